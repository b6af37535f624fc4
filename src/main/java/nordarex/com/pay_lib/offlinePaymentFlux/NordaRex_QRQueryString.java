/*
 * Abstract base for URL-style QR payment models. It keeps the raw string and re-parses it with
 * Android's Uri on every getter call. Each field lives in a single-letter query parameter: a marks
 * the code as FINTECH, b is the version, c the pay mode, e the amount in cents, f the merchant, g
 * the instalments, h the pay-type flags and i the card flags. Subclasses supply the transaction
 * id, date and offline flag. The static getQueryPayType maps c to a QR type without creating an
 * instance.
 */
package nordarex.com.pay_lib.offlinePaymentFlux;

import android.net.Uri;

import nordarex.com.pay_lib.NordaRex_AcceptedCards;
import nordarex.com.pay_lib.PAYTYPE;

import java.util.ArrayList;

public abstract class NordaRex_QRQueryString implements NordaRex_PaymentModel {
    private String queryString;

    protected NordaRex_QRQueryString(String url) {
        this.queryString = url;
    }

    /**
     * Subclasses call this hook on the stored string. It only parses, without altering the text.
     */
    protected Uri requestSanitizer(String url) {
        return Uri.parse(url);
    }

    public boolean isFintechUrl() {
        String valueA;
        boolean isFintech = false;
        try {
            valueA = requestSanitizer(queryString).getQueryParameter("a");
            // A missing a parameter causes a NullPointerException that is swallowed, so the result
            // is false. Only the exact, case-sensitive "FINTECH" passes.
            isFintech = valueA.equals("FINTECH");
        } catch (Exception e) {
        }

        return isFintech;
    }

    public String getQueryVersion() {
        // "-1.0" remains only if parsing throws. A parsed URL without b returns null.
        String queryVersion = "-1.0";
        try {
            queryVersion = requestSanitizer(queryString).getQueryParameter("b");
        } catch (Exception e) {
        }
        return queryVersion;
    }

    public PAYSTATE getQueryPayType() {
        String queryPayType = requestSanitizer(queryString).getQueryParameter("c");
        PAYSTATE type;
        // Matching ignores case. A missing c makes equalsIgnoreCase throw a NullPointerException
        // to the caller.
        if (queryPayType.equalsIgnoreCase("PAY_ONLINE")) {
            type = PAYSTATE.ONLINE;
        } else if (queryPayType.equalsIgnoreCase("PAY_OFFLINE")) {
            type = PAYSTATE.OFFLINE;
        } else {
            type = PAYSTATE.NOT_FOUND;
        }
        return type;
    }

    public String getAmount() {
        return requestSanitizer(queryString).getQueryParameter("e");
    }

    @Override
    public int getAmountValue() {
        // e=1250 gives 1250 cents. A missing or non-numeric e throws NumberFormatException.
        return Integer.parseInt(getAmount());
    }

    @Override
    public String getMerchantName() {
        // Parses with Uri.parse directly, so an override of requestSanitizer does not apply to
        // this getter.
        Uri sanitizedURI = Uri.parse(queryString);
        return sanitizedURI.getQueryParameter("f");
    }

    public int getInstallmentNumber() {
        int instalments = 0;
        try {
            // A missing or non-numeric g is swallowed, leaving 0.
            instalments = Integer.parseInt(requestSanitizer(queryString).getQueryParameter("g"));
        } catch (Exception e) {
        }
        return instalments;
    }

    public ArrayList<PAYTYPE> getPayTypes() {
        String paytypes = requestSanitizer(queryString).getQueryParameter("h");
        ArrayList<PAYTYPE> final_paytypes = new ArrayList<>();
        try {
            // h holds positional flags: "10" gives [CREDIT] and "11" gives [CREDIT, DEBIT]. A
            // missing h or a one-character "1" stops at the exception and keeps what was already
            // added, so "1" gives [CREDIT].
            if (paytypes.charAt(0) == '1')
                final_paytypes.add(PAYTYPE.CREDIT);
            if (paytypes.charAt(1) == '1')
                final_paytypes.add(PAYTYPE.DEBIT);
        } catch (Exception e) {
        }
        return final_paytypes;
    }

    public NordaRex_AcceptedCards.NordaRex_AcceptedCardsBuilder getAcceptedCreditCards() {
        String creditcards = requestSanitizer(queryString).getQueryParameter("i");
        NordaRex_AcceptedCards.NordaRex_AcceptedCardsBuilder cards = NordaRex_AcceptedCards.setup();
        try {
            // i holds nine positional flags in this order. For example, "110000000" enables Visa
            // and MasterCard. A shorter string applies only the flags it contains.
            if (creditcards.charAt(0) == '1')
                cards.acceptsVisa();
            if (creditcards.charAt(1) == '1')
                cards.acceptsMasterCard();
            if (creditcards.charAt(2) == '1')
                cards.acceptsDiners();
            if (creditcards.charAt(3) == '1')
                cards.acceptsElo();
            if (creditcards.charAt(4) == '1')
                cards.acceptsAmericanExpress();
            if (creditcards.charAt(5) == '1')
                cards.acceptsDiscover();
            if (creditcards.charAt(6) == '1')
                cards.acceptsAura();
            if (creditcards.charAt(7) == '1')
                cards.acceptsJCB();
            if (creditcards.charAt(8) == '1')
                cards.acceptsHyperCard();
        } catch (Exception e) {
        }
        return cards;
    }

    protected String getQueryString() {
        return queryString;
    }

    /**
     * Unlike the instance method, this comparison is case-sensitive. A missing c maps to UNDEFINED
     * instead of throwing.
     */
    public static NordaRex_QRCodeType getQueryPayType(String queryString) {
        String queryPayType = Uri.parse(queryString).getQueryParameter("c");
        NordaRex_QRCodeType type;
        switch (queryPayType == null ? "" : queryPayType) {
            case "PAY_ONLINE":
                type = NordaRex_QRCodeType.QUERYSTRING_MERCHANT_ONLINE;
                break;
            case "PAY_OFFLINE":
                type = NordaRex_QRCodeType.QUERYSTRING_MERCHANT_OFFLINE;
                break;
            default:
                type = NordaRex_QRCodeType.UNDEFINED;
                break;
        }
        return type;
    }

}
