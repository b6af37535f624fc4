/*
 * Keeps the active customer in memory and mirrors it to Paper local storage under the single key
 * "defaultUser". The stored user is read once when the singleton is created. Most setters change
 * the in-memory user and then rewrite the whole object, so storage matches memory after each call.
 * clearUser also clears the session token, tying logout state to this store.
 */
package nordarex.com.pay_lib;

import io.paperdb.Book;
import io.paperdb.Paper;

import java.util.ArrayList;

public class NordaRex_UserPersistence {

    //USER BOOK TO SAVE
    private Book userBook;
    /**
     * The in-memory copy; getActiveUser returns this live object. Changes made through it are
     * stored only when a later method here writes.
     */
    private NordaRex_User activeUser;
    private static NordaRex_UserPersistence instance;

    private NordaRex_UserPersistence(){
        // Uses Paper's default book, so Paper must be initialised before the first getInstance
        // call.
        userBook = Paper.book();

        // The stored user is loaded once at construction. When nothing has been saved, an empty
        // NordaRex_User is used.
        activeUser = userBook.read("defaultUser", new NordaRex_User());
    }

    public static NordaRex_UserPersistence getInstance() {

        if (instance == null) {
            instance = new NordaRex_UserPersistence();
        }

        return instance;
    }

    public String getUserEmail(){
        return  activeUser.getUserEmail();
    }

    public void setUserEmail(String userEmail) {
        activeUser.setUserEmail(userEmail);
        // Writing the entire user after each field change keeps the stored copy complete rather
        // than patching single fields.
        userBook.write("defaultUser", activeUser);
    }

    public String getUserPhone(){
        return  activeUser.getUserPhone();
    }

    public void setUserPhone(String userPhone) {
        activeUser.setUserPhone(userPhone);
        userBook.write("defaultUser", activeUser);
    }

    public NordaRex_User getActiveUser() {
        return activeUser;
    }

    public void clearCardList(){
        activeUser.clearCardList();
        userBook.write("defaultUser", activeUser);
    }

    /**
     * Cards are matched by creditCardId, so cc and its id must be non-null. If several cards share
     * that id, all of them become default.
     */
    public void setDefaultCC(NordaRex_CreditCard cc){
        ArrayList<NordaRex_CreditCard> ccList = activeUser.getCreditCardList();

        boolean achouUm = false;
        for(NordaRex_CreditCard creditCardAux: ccList){
            if(cc.getCreditCardId().equals(creditCardAux.getCreditCardId())){
                creditCardAux.setDefault(true);
                achouUm = true;
            }
        }

        // When no card matches, no flags change and nothing is written; otherwise every other card
        // is cleared, leaving the match as the only default.
        if(achouUm){
            for(NordaRex_CreditCard creditCardAux: ccList) {
                if (!cc.getCreditCardId().equals(creditCardAux.getCreditCardId())) {
                    creditCardAux.setDefault(false);
                }
            }

            userBook.write("defaultUser", activeUser);
        }
    }

    public void setCCList(ArrayList<NordaRex_CreditCard> cardList){
        // Replaces the list in memory only; it reaches storage with the next method here that
        // writes.
        activeUser.setCcList(cardList);
    }



    public void updateUserInfos(String cpf, String birthDate){

        // A null argument keeps the current value, but the user is written either way.
        if (cpf != null)
            activeUser.setUserCPF(cpf);

        if(birthDate != null)
            activeUser.setUserBirthDate(birthDate);

        userBook.write("defaultUser", activeUser);
    }


    public void clearUser(){
        // The store gets a separate empty user, and the session token is cleared as well.
        activeUser = new NordaRex_User();
        userBook.write("defaultUser", new NordaRex_User());
        NordaRex_SessionToken.clearToken();
    }

    public void setEmailExtracts(boolean getEmailExtracts){
        activeUser.setGetEmailExtracts(getEmailExtracts);
        userBook.write("defaultUser", activeUser);
    }

    public void setFullName(String fullName){
        activeUser.setFullName(fullName);
        userBook.write("defaultUser", activeUser);
    }

    public void setCPF(String cpf){
        activeUser.setUserCPF(cpf);
        userBook.write("defaultUser", activeUser);
    }

    public void setBirthdate(String birthdate){
        activeUser.setUserBirthDate(birthdate);
        userBook.write("defaultUser", activeUser);
    }

    public void setCustomerId(String customerId){
        activeUser.setCustomerID(customerId);
        userBook.write("defaultUser", activeUser);
    }

    public void setSessionId(String sessionId){
        activeUser.setSessionId(sessionId);
        userBook.write("defaultUser", activeUser);
    }

    public void setEmployer(String employer){
        activeUser.setEmployer(employer);
        userBook.write("defaultUser", activeUser);
    }

    public void setJobPosition(String jobPosition){
        activeUser.setJobPosition(jobPosition);
        userBook.write("defaultUser", activeUser);
    }

    public void updateUser(NordaRex_User user){
        // The given object is kept by reference, so later changes the caller makes to it also
        // change the active user.
        activeUser = user;
        userBook.write("defaultUser", activeUser);
    }
}
