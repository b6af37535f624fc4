/*
 * Process-wide singleton holding one application id string; callers set it with setId and later
 * read it back through getInstance().getId(), and it stays null until set.
 */
package nordarex.com.pay_lib;

public class NordaRex_AppId {

    private static NordaRex_AppId ourInstance = new NordaRex_AppId();
    private String id;

    public static NordaRex_AppId getInstance() {
        if(ourInstance == null)
            ourInstance = new NordaRex_AppId();
        return ourInstance;
    }

    private NordaRex_AppId() {

    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return this.id;
    }
}
