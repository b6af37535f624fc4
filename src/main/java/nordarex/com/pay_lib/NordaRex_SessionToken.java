package nordarex.com.pay_lib;

import io.paperdb.Paper;

/**
 * Session token kept in Paper storage. "noToken" stands for no session.
 */
public class NordaRex_SessionToken {

    private static String paperToken = "session Token";

    public static void setSessionToken(String token) {

        // Written at once: the calls made right after login (card list, account data) read it.
        Paper.book().write(paperToken,token);

    }

    public static String getSessionToken() {
        return Paper.book().read(paperToken, "noToken");
    }

    public static void clearToken(){
        Paper.book().write(paperToken,"noToken");
    }
}
