/*
 * Read-only view of a payment decoded from a QR code, shared by the query-string and
 * underlined-string models. Amounts are integers in cents, which the payment screen divides by 100
 * for display.
 */
package nordarex.com.pay_lib.offlinePaymentFlux;

import java.util.Date;

public interface NordaRex_PaymentModel {

    int getAmountValue();

    Date getPaymentDate();

    boolean acceptsOfflinePayment();

    String getMerchantName();

    String getTransactionId();

    /**
     * Pay mode taken from a query string's c parameter. NOT_FOUND covers any other value.
     */
    enum PAYSTATE {
        ONLINE(1),
        OFFLINE(2),
        NOT_FOUND(-1);

        private int value;

        PAYSTATE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
