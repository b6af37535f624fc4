/*
 * Turns raw QR text into a payment model by dispatching on an already detected QR type. It returns
 * null instead of throwing when the type is UNDEFINED or null, or when the chosen model rejects
 * the text.
 */
package nordarex.com.pay_lib.offlinePaymentFlux;

public class NordaRex_PaymentModelFactory {
    private String url;

    public NordaRex_PaymentModelFactory(String qrCodeValue) {
        this.url = qrCodeValue;
    }

    public NordaRex_PaymentModel getPaymentModel(NordaRex_QRCodeType type) {
        NordaRex_PaymentModel paymentModel = null;
        try {
            // A null type makes the switch throw a NullPointerException, which is caught.
            // UNDEFINED matches no case, so both leave paymentModel null.
            switch (type) {
                case QUERYSTRING_MERCHANT_ONLINE:
                    paymentModel = NordaRex_OnlineMerchantQueryString.newInstance(url);
                    break;
                case QUERYSTRING_MERCHANT_OFFLINE:
                    paymentModel = NordaRex_OfflineMerchantQueryString.newInstance(url);
                    break;
                case LINEDSTRING:
                    paymentModel = NordaRex_QRCodeUnderlinedString.newInstance(url);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paymentModel;
    }
}
