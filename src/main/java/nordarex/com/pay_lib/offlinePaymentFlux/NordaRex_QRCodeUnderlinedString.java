/*
 * Payment model for a compact QR payload. The payload is Base64 text with a marker character
 * inserted at index 3. Once decoded, it is an underscore-separated record that starts with X_PAY_.
 * newInstance validates and decodes it, and buildHash splits the fields into a map that the
 * getters read. The date is always the current time, and offline payment is always accepted.
 */
package nordarex.com.pay_lib.offlinePaymentFlux;

import android.util.Base64;

import java.util.Date;
import java.util.HashMap;

public class NordaRex_QRCodeUnderlinedString implements NordaRex_PaymentModel {
    private HashMap<String, String> savedValues;

    private NordaRex_QRCodeUnderlinedString(String url) {
        this.savedValues = buildHash(url);
    }

    public static NordaRex_QRCodeUnderlinedString newInstance(String base64Url) throws Exception {
        // The character at index 3 is a marker that is removed before decoding. For example,
        // "abcXdef" becomes "abcdef". Input shorter than 4 characters throws
        // StringIndexOutOfBoundsException to the caller.
        final String urlWithBase64Removed = base64Url.substring(0, 3) + base64Url.substring(4);
        final String url = new String(Base64.decode(urlWithBase64Removed.getBytes(), Base64.DEFAULT));
        // Both conditions must hold: the decoded text must start with X_PAY_, and the removed
        // character must be 'X'.
        if (isFintechURL(url) && base64Url.charAt(3) == 'X') {
            return new NordaRex_QRCodeUnderlinedString(url);
        } else {
            throw new RuntimeException("not a fintech url");
        }
    }

    private static boolean isFintechURL(String url) {
        // Decoded text shorter than 6 characters throws StringIndexOutOfBoundsException instead of
        // returning false.
        return url.substring(0, 6).equals("X_PAY_");
    }

    private static HashMap<String, String> buildHash(String url) {
        HashMap<String, String> values = new HashMap<>();
        try {
            // Index 0 holds X and index 1 holds PAY, so the fields start at index 2. Any
            // underscore inside a value shifts the later fields. When fields are missing, the
            // exception is caught after the earlier puts, leaving a partial map.
            String[] splittedString = url.split("_");
            values.put("transactionId", splittedString[2]);
            values.put("amount", splittedString[3]);
            values.put("merchantName", splittedString[4]);
            values.put("cnpj", splittedString[5]);
            values.put("CPN", splittedString[6]);
            values.put("campaignId", splittedString[7]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }


    @Override
    public int getAmountValue() {
        // Throws NumberFormatException when the amount field was absent.
        return Integer.parseInt(savedValues.get("amount"));
    }

    @Override
    public String getMerchantName() {
        return savedValues.get("merchantName");
    }

    @Override
    public Date getPaymentDate() {
        return new Date();
    }

    @Override
    public String getTransactionId() {
        return savedValues.get("transactionId");
    }

    @Override
    public boolean acceptsOfflinePayment() {
        return true;
    }

}
