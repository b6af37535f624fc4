/*
 * Payment model read from a URL-style QR query string that marks the merchant as accepting offline
 * payment. newInstance refuses strings whose a parameter is not FINTECH. The getters re-parse the
 * stored string through the base class's requestSanitizer on every call. Besides the base fields,
 * this model exposes the k and l parameters, and it reports an empty transaction id instead of
 * null.
 */
package nordarex.com.pay_lib.offlinePaymentFlux;

import android.net.Uri;

import java.util.Date;

public class NordaRex_OfflineMerchantQueryString extends NordaRex_QRQueryString {

    private NordaRex_OfflineMerchantQueryString(String url) {
        super(url);
    }

    public static NordaRex_OfflineMerchantQueryString newInstance(String urlQueryString) throws Exception {
        NordaRex_OfflineMerchantQueryString queryString = new NordaRex_OfflineMerchantQueryString(urlQueryString);
        // The RuntimeException leaves the method like any declared Exception, and the factory
        // catches both and returns null.
        if (!queryString.isFintechUrl()) throw new RuntimeException("not a fintech url");
        return queryString;
    }

    @Override
    public Date getPaymentDate() {
        // The QR carries no date, so every call returns the current time.
        return new Date();
    }

    @Override
    public String getTransactionId() {
        // Returns "" rather than null when d is absent or parsing throws, so callers never see
        // null here.
        try {
            Uri sanitizedURI = requestSanitizer(getQueryString());
            final boolean hasTransaction = sanitizedURI.getQueryParameterNames().contains("d");
            if (hasTransaction) {
                return sanitizedURI.getQueryParameter("d");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public boolean acceptsOfflinePayment() {
        Uri sanitizedRequest = requestSanitizer(getQueryString());
        String bool = sanitizedRequest.getQueryParameter("j");
        boolean result = false;
        try {
            // A missing j makes bool null, and the NullPointerException is swallowed, leaving
            // false. Only the exact, case-sensitive "T" yields true.
            result = bool.equals("T");
        } catch (Exception e) {
        }
        return result;
    }

    public String getMerchantBlob() {
        // Returns null when k is absent.
        return requestSanitizer(getQueryString()).getQueryParameter("k");
    }

    public String getMerchantKeyId() {
        // Returns null when l is absent.
        return requestSanitizer(getQueryString()).getQueryParameter("l");
    }
}
