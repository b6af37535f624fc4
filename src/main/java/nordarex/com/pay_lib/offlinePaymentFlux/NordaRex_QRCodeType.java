package nordarex.com.pay_lib.offlinePaymentFlux;

/**
 * Kinds of QR payload that the payment model factory can build.
 */
public enum NordaRex_QRCodeType {
    QUERYSTRING_MERCHANT_ONLINE, QUERYSTRING_MERCHANT_OFFLINE, LINEDSTRING, UNDEFINED
}
