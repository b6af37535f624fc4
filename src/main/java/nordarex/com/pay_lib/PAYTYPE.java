package nordarex.com.pay_lib;

/**
 * The card kind a payment accepts. ANY allows either debit or credit.
 */
public enum PAYTYPE {
    DEBIT, // Debito
    CREDIT, // Credito
    ANY // Qualquer um
}
