/*
 * Callback that receives a purchase's status, operation id, category, value and payment type.
 */
package nordarex.com.pay_lib;

public interface NordaRex_PurchaseCall {
    Void call(String status, String operationId, String category, String value, PAYTYPE type);
}
