/*
 * Reads the text of scanned QR codes. One method splits an ampersand query string into a JSON
 * object of session and transaction fields, and another splits an underscore-separated merchant
 * code by position. getQRCodeType and isNordaRexQRCode classify a code, and handleQRCode hands the
 * raw text to the payment activity. Values come from key=value segments through getQueryData, so
 * the key names in the text are ignored and only position matters.
 */
package nordarex.com.pay_lib.utils;

import android.content.Context;
import android.content.Intent;

import nordarex.com.pay_lib.offlinePaymentFlux.NordaRex_OnlineMerchantQueryString;
import nordarex.com.pay_lib.offlinePaymentFlux.NordaRex_PaymentActivity;
import nordarex.com.pay_lib.offlinePaymentFlux.NordaRex_QRCodeType;
import nordarex.com.pay_lib.offlinePaymentFlux.NordaRex_QRCodeUnderlinedString;
import nordarex.com.pay_lib.offlinePaymentFlux.NordaRex_QRQueryString;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class NordaRex_QRCodeQueryUtil {

    /**
     * Expects A=<session>&B=<URL-encoded data>, where the decoded data splits into four or five
     * key=value parts; with five parts the fourth is a PIN and the fifth the amount. Any
     * exception, including too few parts, gives an empty object.
     */
    public static JSONObject unwrapOfflineQueryString(String queryString) {
        JSONObject object;
        try {
            object = new JSONObject();
            String[] unwrappedQuery = queryString.split("&");
            object.put("sessionId", getQueryData(unwrappedQuery[0]));
            String[] unwrappedTransactionData = new String(URLDecoder.decode(getQueryData(unwrappedQuery[1]), "UTF-8")).split("&");
            // The session token is decoded twice: once as part of the whole B value and again on
            // its own.
            object.put("sessionToken", URLDecoder.decode(getQueryData(unwrappedTransactionData[0]), "UTF-8"));
            object.put("cardId", getQueryData(unwrappedTransactionData[1]));
            object.put("transactionId", getQueryData(unwrappedTransactionData[2]));
            if (unwrappedTransactionData.length == 5) {
                object.put("pin", getQueryData(unwrappedTransactionData[3]));
                object.put("amount", getQueryData(unwrappedTransactionData[4]));
            } else {
                object.put("amount", getQueryData(unwrappedTransactionData[3]));
            }
        } catch (Exception ex) {
            object = new JSONObject();
        }
        return object;
    }

    public static JSONObject unwrapMerchantQRCode(String queryString) {
        JSONObject object;
        try {
            object = new JSONObject();
            // Segments 2-4 are required. With fewer than five segments the array index throws out
            // of the method, since only JSONException is caught.
            String[] unwrappedQuery = queryString.split("_");
            object.put("transactionId", getQueryData(unwrappedQuery[2]));
            object.put("merchantName", getQueryData(unwrappedQuery[3]));
            object.put("cnpj", getQueryData(unwrappedQuery[4]));
            // Extended fields are only read when all of them are present
            if (unwrappedQuery.length > 11) {
                object.put("CPN", getQueryData(unwrappedQuery[5]));
                object.put("campaignID", getQueryData(unwrappedQuery[6]));
                object.put("parcelas", getQueryData(unwrappedQuery[7]));
                object.put("payModes", getQueryData(unwrappedQuery[8]));
                object.put("bandeiras", getQueryData(unwrappedQuery[9]));
                object.put("merchantId", getQueryData(unwrappedQuery[10]));
                object.put("blobOfflinePayment", getQueryData(unwrappedQuery[11]));
            }
        } catch (JSONException e) {
            object = new JSONObject();
        }
        return object;
    }

    private static String getQueryData(String query) {
        // Returns null when a segment has no '=' or more than one, as with an '=' inside the
        // value; JSONObject.put with a null value leaves that key out.
        return query.split("=").length == 2 ? query.split("=")[1] : null;
    }

    private static boolean isMerchantLinedQRCode(String base64QrCode) {
        try {
            NordaRex_QRCodeUnderlinedString underlinedString = NordaRex_QRCodeUnderlinedString.newInstance(base64QrCode);
            return underlinedString != null;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isMerchantQueryStringQRCode(String queryString) {
        try {
            NordaRex_OnlineMerchantQueryString onlineMerchantQueryString = NordaRex_OnlineMerchantQueryString.newInstance(queryString);
            return onlineMerchantQueryString != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static NordaRex_QRCodeType getQRCodeType(String qrCode) {
        // The lined-string form is tried first, and NordaRex_QRQueryString decides the type only
        // when that parser throws or returns null.
        return isMerchantLinedQRCode(qrCode) ?
                NordaRex_QRCodeType.LINEDSTRING :
                NordaRex_QRQueryString.getQueryPayType(qrCode);
    }

    public static boolean isNordaRexQRCode(String qrCode) {

        return getQRCodeType(qrCode) != NordaRex_QRCodeType.UNDEFINED;
    }

    public static void handleQRCode(String qrCode,Context context) {
        Intent intentPayment = new Intent(context, NordaRex_PaymentActivity.class);
        // No parsing or type check happens here; any string is forwarded.
        intentPayment.putExtra("the_qr_code_value_read", qrCode);
        context.startActivity(intentPayment);
    }
}
