/*
 * Holds one customer's profile, contact data, session id and card list, plus the rule for choosing
 * the card to pay with. getDefaultCC picks a card by walking the list in a fixed order of
 * preference. getJsonUser turns the profile into an org.json object, sending only the fields that
 * are set.
 */
package nordarex.com.pay_lib;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class NordaRex_User implements  Cloneable{

    //ESSENCIAIS
    private String employer;
    private String jobPosition;
    /**
     * Email and phone start as empty strings, not null, so getJsonUser writes "" for them until
     * they are set.
     */
    private String userEmail = "";
    private String userPhone = "";

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    /**
     * The constructor creates this list, but setCcList can replace it with any list, including
     * null; getDefaultCC recreates it when it is null.
     */
    private ArrayList<NordaRex_CreditCard> ccList;

    public ArrayList<NordaRex_CreditCard> getCreditCardList(){
        return ccList;
    }


    private String userCPF;
    private String userBirthDate;

    //PERSONAL INFORMATIONS
    private String customerID;
    private String sessionId;
    private String fullName;
    private boolean getEmailExtracts;


    //CONSTRUCTOR
    public NordaRex_User(){
        ccList = new ArrayList<>();
    }

    /**
     * The copy is shallow: it shares the same ccList and card objects with the original, so card
     * changes show in both. Because the class implements Cloneable, super.clone does not throw and
     * the return-this path is not reached.
     */
    public NordaRex_User clone() {
        try {
            return (NordaRex_User) super.clone();
        } catch (CloneNotSupportedException e) {
        }

        return this;
    }

    /**
     * Preference order: the first card flagged default wins. Otherwise the first card with status
     * 1 qualifies if it has no shared details, if its first shared detail is the provider, or if
     * one detail belongs to this customer with status 1.
     */
    public NordaRex_CreditCard getDefaultCC(){
        if (ccList == null){
            ccList = new ArrayList<>();
        }

        for(NordaRex_CreditCard card:ccList){
            if(card.isDefault()){
                return card;
            }
        }

        if(!ccList.isEmpty()){

            for(NordaRex_CreditCard card:ccList){

                // Cards with any status other than 1 are never chosen by this fallback, even if
                // they are the only card.
                if(card.getStatus() == 1){

                    if(card.getSharedDetails() != null && card.getSharedDetails().size() >0){
                        if(card.getSharedDetails().get(0).isProvider()){
                            return card;
                        } else {
                            // shared card: usable only if this customer has an active share
                            NordaRex_CreditCardSharedDetails detailsAux;
                            for(NordaRex_CreditCardSharedDetails cardDetails:card.getSharedDetails()){
                                detailsAux = cardDetails;
                                if(Objects.equals(detailsAux.getCustomerId(), getCustomerID()) && detailsAux.getStatus() == 1){
                                    return card;
                                }
                            }
                        }
                    } else {
                        // A status-1 card with null or empty shared details counts as the
                        // customer's own card and is returned at once.
                        return card;
                    }
                }
            }
        }

        // Null when the list is empty or no card meets the rules above; callers must handle that.
        return null;
    }

    public void clearCardList(){
        ccList.clear();
    }

    public String getUserCPF() {
        return userCPF;
    }

    public void setUserCPF(String userCPF) {
        this.userCPF = userCPF;
    }

    public String getUserBirthDate() {
        return userBirthDate;
    }

    public void setUserBirthDate(String userBirthDate) {
        this.userBirthDate = userBirthDate;
    }

    public JSONObject getJsonUser(){
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("email", userEmail);
            jsonObject.put("phone", userPhone);
            jsonObject.put("fullName", fullName);

            if(userCPF != null){
                // Keeps digits only, for example "123.456.789-09" becomes "12345678909".
                jsonObject.put("cpf", userCPF.replaceAll("[^\\d]", ""));
            }

            if(fullName != null){
                jsonObject.put("fullName", fullName);
            }

            if(customerID != null){
                jsonObject.put("customerId", customerID);
            }

            if(userBirthDate != null) {
                jsonObject.put("birthdate", userBirthDate);
            }

            // The value "noToken" marks that there is no session, and then sessionToken is left
            // out of the object.
            if(!NordaRex_SessionToken.getSessionToken().equals("noToken")){
                jsonObject.put("sessionToken", NordaRex_SessionToken.getSessionToken());
            }

            if(sessionId != null){
                jsonObject.put("sessionId", sessionId);
            }

            if(jobPosition != null){
                jsonObject.put("jobPosition", jobPosition);
            }

            if(employer != null){
                jsonObject.put("employer", employer);
            }

        } catch (JSONException e) {
            // On a JSONException the whole object is discarded and null is returned, so callers
            // must null-check.
            e.printStackTrace();
            jsonObject = null;
        }

        return jsonObject;
    }

    public void setCcList(ArrayList<NordaRex_CreditCard> ccList) {
        this.ccList = ccList;
    }

    public boolean isGetEmailExtracts() {
        return getEmailExtracts;
    }

    public void setGetEmailExtracts(boolean getEmailExtracts) {
        this.getEmailExtracts = getEmailExtracts;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public ArrayList<NordaRex_CreditCard> getCcList() {
        return ccList;
    }

    public String getCustomerID() {
        return customerID;
    }

    public void setCustomerID(String customerID) {
        this.customerID = customerID;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getEmployer() {
        return employer;
    }

    public String getJobPosition() {
        return jobPosition;
    }

    public void setEmployer(String employer) {
        this.employer = employer;
    }

    public void setJobPosition(String jobPosition) {
        this.jobPosition = jobPosition;
    }
}
