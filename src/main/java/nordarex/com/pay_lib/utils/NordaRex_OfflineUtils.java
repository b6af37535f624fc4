/*
 * Builds the payment query string for an offline transaction. Callers chain the put methods to
 * fill a map with the session token, card ID, transaction ID and amount, then call
 * generateQueryString. It lays these out as an inner A/B/C/E string, encrypts that with the
 * session token and wraps the result as A=<session ID>&B=<cipher text>. Each instance holds its
 * own map.
 */
package nordarex.com.pay_lib.utils;

import java.net.URLEncoder;
import java.util.HashMap;

public class NordaRex_OfflineUtils {
    private static final String SESSION_TOKEN = "sessionToken";
    private static final String CARD_ID = "cardId";
    private static final String TRANSACTION_ID = "transactionId";
    private static final String AMOUNT = "amount";

    /**
     * Filled by the put methods; putting a key twice keeps the last value.
     */
    private HashMap<String,String> transactionData;
    private String userSessionID;

    private NordaRex_OfflineUtils(String userSessionID) {
        this.userSessionID = userSessionID;
        transactionData = new HashMap<>();
    }

    public static NordaRex_OfflineUtils create(String userSessionID) {
        return new NordaRex_OfflineUtils(userSessionID);
    }

    public NordaRex_OfflineUtils putSessionToken( String userSessionToken) {
        this.transactionData.put(SESSION_TOKEN,userSessionToken);
        return this;
    }

    public NordaRex_OfflineUtils putCardID(String cardId) {
        this.transactionData.put(CARD_ID, cardId);
        return this;
    }

    public NordaRex_OfflineUtils putTransactionID(String transactionId) {
        this.transactionData.put(TRANSACTION_ID, transactionId);
        return this;
    }

    public NordaRex_OfflineUtils putAmount( String amount) {
        this.transactionData.put(AMOUNT, amount);
        return this;
    }

    private String buildString(String sessionToken, String cardId, String transactionId, String amount) {
        // Position fixes each field's meaning: A is the session token, B the card ID, C the
        // transaction ID and E the amount. A missing field is printed as the text null.
        String transactionDataString = "A=%s&B=%s&C=%s&E=%s";
        return String.format(transactionDataString, sessionToken, cardId, transactionId, amount);
    }

    /**
     * The session token is passed to NordaRex_AESUtil.encrypt as its second argument, and the
     * output is URL-encoded. Any failure yields an empty B value rather than an exception.
     */
    private String criptoData(String transactionDataString) {
        String result;
        try {
            result = URLEncoder.encode(NordaRex_AESUtil.encrypt(transactionDataString, transactionData.get(SESSION_TOKEN)), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    public String generateQueryString() {
        String result;
        try {
            // Only the session token is URL-encoded in the inner string, and the outer session ID
            // is not encoded. Any exception yields an empty string.
            String queryString = buildString(URLEncoder.encode(transactionData.get(SESSION_TOKEN), "UTF-8"), transactionData.get(CARD_ID), transactionData.get(TRANSACTION_ID), transactionData.get(AMOUNT));
            result = String.format("A=%s&B=%s", this.userSessionID, criptoData(queryString));
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }
}
