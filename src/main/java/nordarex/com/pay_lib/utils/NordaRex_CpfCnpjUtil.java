/*
 * Both public checks share isValid, which rejects bad shapes before any arithmetic. It runs
 * checkDigit twice per number: once over the digits before the first check digit, and once
 * including that digit.
 */
package nordarex.com.pay_lib.utils;

/**
 * Checks Brazilian CPF (11 digits) and CNPJ (14 digits) numbers by their two check digits. The
 * callers strip the mask first, so only digits are expected.
 */
public class NordaRex_CpfCnpjUtil {

    private static final int[] CPF_WEIGHTS = {11, 10, 9, 8, 7, 6, 5, 4, 3, 2};
    /**
     * The first check digit skips the first weight through the offset in checkDigit, and the
     * second uses the whole table. For a CPF that means 10 down to 2 over 9 digits, then 11 down
     * to 2 over 10.
     */
    private static final int[] CNPJ_WEIGHTS = {6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2};

    public static boolean isValidCPF(String cpf) {
        return isValid(cpf, 11, CPF_WEIGHTS);
    }

    public static boolean isValidCNPJ(String cnpj) {
        return isValid(cnpj, 14, CNPJ_WEIGHTS);
    }

    /**
     * A number of one repeated digit (such as "00000000000") passes the arithmetic but is not a
     * valid document, so it is rejected.
     */
    private static boolean isValid(String doc, int length, int[] weights) {
        if (doc == null || doc.length() != length || !doc.matches("\\d+") || doc.matches("(\\d)\\1*")) {
            return false;
        }
        int first = checkDigit(doc, length - 2, weights);
        int second = checkDigit(doc, length - 1, weights);
        return first == doc.charAt(length - 2) - '0' && second == doc.charAt(length - 1) - '0';
    }

    /**
     * Sums the first count digits, weighted by the last count weights; 11 minus the remainder
     * gives the digit, or 0 when that is 10 or 11.
     */
    private static int checkDigit(String doc, int count, int[] weights) {
        int sum = 0;
        int offset = weights.length - count;
        for (int i = 0; i < count; i++) {
            sum += (doc.charAt(i) - '0') * weights[offset + i];
        }
        // Example: a sum of 295 leaves 9, so the digit is 11 − 9 = 2; a remainder of 0 or 1 gives
        // 11 or 10, and so 0.
        int digit = 11 - (sum % 11);
        return digit >= 10 ? 0 : digit;
    }
}
