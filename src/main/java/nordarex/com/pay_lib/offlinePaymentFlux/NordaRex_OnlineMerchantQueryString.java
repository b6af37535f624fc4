/*
 * Payment model for URL-style QR query strings used for online merchant payments. It is built only
 * when the a parameter equals FINTECH. It supplies the transaction id, a current-time date and the
 * offline-acceptance flag on top of the base class's parsing.
 */
package nordarex.com.pay_lib.offlinePaymentFlux;

import android.net.Uri;

import java.util.Date;

public class NordaRex_OnlineMerchantQueryString extends NordaRex_QRQueryString {

    private NordaRex_OnlineMerchantQueryString(String url) {
        super(url);
    }

    public static NordaRex_OnlineMerchantQueryString newInstance(String urlQueryString) throws Exception {
        NordaRex_OnlineMerchantQueryString queryString = new NordaRex_OnlineMerchantQueryString(urlQueryString);
        if (!queryString.isFintechUrl()) throw new RuntimeException("not a fintech url");
        return queryString;
    }

    @Override
    public String getTransactionId() {
        // Yields null when d is missing, unlike the offline variant, which returns "".
        return requestSanitizer(getQueryString()).getQueryParameter("d");
    }

    @Override
    public Date getPaymentDate() {
        return new Date();
    }

    @Override
    public boolean acceptsOfflinePayment() {
        Uri sanitizedRequest = requestSanitizer(getQueryString());
        String bool = sanitizedRequest.getQueryParameter("j");
        boolean result = false;
        try {
            // A null j is caught, so a missing flag means false, and only "T" means true.
            result = bool.equals("T");
        } catch (Exception e) {
        }
        return result;
    }
}
