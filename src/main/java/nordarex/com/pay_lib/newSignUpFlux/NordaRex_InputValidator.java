/*
 * Checks one candidate password against the library's password rules. A validator is built per
 * input through newInstance, which captures the initial phone, the initial email and the CPF
 * reduced to digits. Each check tests one rule and, when that rule is broken, usually overwrites
 * errorMessage with a Portuguese text, so getErrorMessage reports the last broken rule checked.
 * The return sense differs by method: isValidLength, containsNumber, containsUppercase and
 * containsLowercase return false on failure. containsEmailAddress, isSequence, containsCpfSequence
 * and containsPhoneSequence return true on failure.
 */
package nordarex.com.pay_lib.newSignUpFlux;

import java.util.regex.Pattern;

import nordarex.com.pay_lib.NordaRex_Lib4all;

public class NordaRex_InputValidator {
    private String inputString;
    /**
     * Starts as an empty string and is never reset, so it keeps the message of the most recent
     * failing check.
     */
    private String errorMessage;
    private String phoneNumber;
    private String email;
    private String cpf;

    private NordaRex_InputValidator(String string) {

        this.inputString = string;
        this.errorMessage = "";

        this.phoneNumber = NordaRex_Lib4all.getInstance().getInitialPhone();
        this.email = NordaRex_Lib4all.getInstance().getInitialEmail();
        try {
            // Keeps only digits, e.g. "111.222.333-44" becomes "11122233344". If the CPF cannot be
            // read, the empty value turns the CPF check off.
            this.cpf = NordaRex_Lib4all.getCpf().replaceAll("[\\D]", "");
        } catch (Exception e) { this.cpf = ""; }

        // Keeps the last nine characters, e.g. "5511987654321" becomes "987654321", so only that
        // tail takes part in the phone check.
        if (this.phoneNumber.length() > 9) this.phoneNumber = this.phoneNumber.substring(this.phoneNumber.length() - 9);
    }

    public static NordaRex_InputValidator newInstance(String string) {

        return new NordaRex_InputValidator(string);
    }

    public String getErrorMessage() { return this.errorMessage; }
    public boolean isSameString(String str) { return inputString.equals(str); }

    public boolean isValidLength() {
        // mínimo de 6 caracteres
        if (this.inputString.length() < 6) {
            this.errorMessage = "Senha deve conter mais de 6 caracteres";
            return false;
        }
        return true;
    }

    public boolean containsEmailAddress() {
        // Não pode conter o e-mail
        if (this.email != null && !this.email.isEmpty()) {
            if (this.inputString.contains(this.email.split("@")[0])) {
                this.errorMessage = "Senha não pode conter seu email";
                return true;
            }
            return false;
        }
        return false;
    }

    public boolean containsNumber() {
        // Precisa ter números
        if ( !this.inputString.matches(".*\\d+.*") ) {
            this.errorMessage = "Senha precisa conter pelo menos um dígito";
            return false;
        }
        return true;
    }

    public boolean containsUppercase() {
        // precisa ter maiúsculas
        boolean result = !this.inputString.equals(this.inputString.toLowerCase());
        if (!result) {
            this.errorMessage = "Senha precisa conter pelo menos uma letra maiúscula";
        }
        return result;
    }

    public boolean containsLowercase() {
        // precisa ter minúsculas
        boolean result = !this.inputString.equals(this.inputString.toUpperCase());
        if (!result) {
            this.errorMessage = "Senha precisa conter pelo menos uma letra minúscula";
        }
        return result;
    }

    public boolean isSequence() {
        String filterString = null;
        // The letter strings wrap around the alphabet ends, so "yzab" and "bazy" count as
        // sequences. The digit strings wrap the same way, so "8901" and "1098" match.
        String alphabet = "xyzabcdefghijklmnopqrstuvwxyzabc";
        String reversedAlphabet = "cbazyxwvutsrqponmlkjihgfedcbazyx";
        String numbers = "7890123456789012";
        String reverseNumbers = "2109876543210987";

        // Slides a four-character window over the lower-cased input: "Pass1234" is checked as
        // "pass", "ass1", "ss12", "s123" and "1234", and "1234" is found in numbers. Inputs
        // shorter than four characters skip the loop and return false.
        for ( int i = 0; i < (this.inputString.length() - 3); i++ ) {

            char a = this.inputString.charAt(i);
            char b = this.inputString.charAt(i + 1);
            char c = this.inputString.charAt(i + 2);
            char d = this.inputString.charAt(i + 3);

            filterString = String.valueOf(new char[]{a, b, c, d});
            filterString = filterString.toLowerCase();
            // Pattern.quote makes characters such as '.' or '*' match literally, and the
            // surrounding .* turn matches into a substring test.
            filterString = ".*" + Pattern.quote(filterString) + ".*";

            // Branches are tried in this order, so the first matching window decides the message;
            // four equal digits, as in "a7777b", get the repeated-digits message.
            if (alphabet.matches(filterString)) {
                this.errorMessage = "Senha não pode conter caracteres sequenciais";
                return true;
            } else if (reversedAlphabet.matches(filterString)) {
                this.errorMessage = "Senha não pode conter caracteres sequenciais";
                return true;
            } else if (numbers.matches(filterString)) {
                this.errorMessage = "Senha não pode conter dígitos sequenciais";
                return true;
            } else if (reverseNumbers.matches(filterString)) {
                this.errorMessage = "Senha não pode conter dígitos sequenciais";
                return true;
            } else if ("0000".matches(filterString) ||
                    "1111".matches(filterString) ||
                    "2222".matches(filterString) ||
                    "3333".matches(filterString) ||
                    "4444".matches(filterString) ||
                    "5555".matches(filterString) ||
                    "6666".matches(filterString) ||
                    "7777".matches(filterString) ||
                    "8888".matches(filterString) ||
                    "9999".matches(filterString) ) {

                // verificando se possui 4 dígitos repetidos
                this.errorMessage = "Senha não pode conter muitos dígitos repetidos";
                return true;
            }
        }
        return false;
    }

    public boolean containsCpfSequence() { // CPF deve ser String limpa de caracteres especiais
        String filterString = null;

        if (this.cpf != null && !this.cpf.isEmpty()) {
            // Tests every six-character window: with CPF digits "12345678909", a password
            // containing "345678" is rejected. Passwords under six characters, and an empty CPF,
            // give false.
            for (int i = 0; i < (this.inputString.length() - 5); i++) {
                char a = this.inputString.charAt(i);
                char b = this.inputString.charAt(i + 1);
                char c = this.inputString.charAt(i + 2);
                char d = this.inputString.charAt(i + 3);
                char e = this.inputString.charAt(i + 4);
                char f = this.inputString.charAt(i + 5);

                filterString = String.valueOf(new char[]{a, b, c, d, e, f});
                filterString = ".*" + Pattern.quote(filterString) + ".*";
                if ( cpf.matches(filterString) ) {
                    this.errorMessage = "Senha não pode conter dígitos do CPF";
                    return true;
                }
            }
        } else return false;

        return false;
    }

    public boolean containsPhoneSequence() {
        String filterString = null;

        if (this.phoneNumber != null && !this.phoneNumber.isEmpty()) {
            // Same six-character window test, against the nine phone characters kept by the
            // constructor.
            for (int i = 0; i < (this.inputString.length() - 5); i++) {
                char a = this.inputString.charAt(i);
                char b = this.inputString.charAt(i + 1);
                char c = this.inputString.charAt(i + 2);
                char d = this.inputString.charAt(i + 3);
                char e = this.inputString.charAt(i + 4);
                char f = this.inputString.charAt(i + 5);

                filterString = String.valueOf(new char[]{a, b, c, d, e, f});
                filterString = ".*" + Pattern.quote(filterString) + ".*";
                if ( phoneNumber.matches(filterString) ) {
                    this.errorMessage = "Senha não pode conter dígitos do telefone";
                    return true;
                }
            }
        } else return false;

        return false;
    }

    public boolean containSingleCharacter() {
        try {
            String firstChar = String.valueOf(this.inputString.charAt(0));
            // Deletes every copy of the first character; if nothing is left, the input is one
            // repeated character, so "aaaa" gives true and "aaab" false. An empty input throws on
            // charAt(0) and gives false.
            return this.inputString.replaceAll(Pattern.quote(firstChar), "").isEmpty();
        } catch (Exception ignored) { }
        return false;
    }

    public boolean isEmptyString() {
        return this.inputString.isEmpty();
    }

    public boolean isNumberSequence() {
        int prevValue;
        // A non-digit first character, or an empty input, gives false.
        try { prevValue = Integer.parseInt(String.valueOf(inputString.charAt(0))); } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        try {
            for (int i = 1; i < inputString.length(); i++ ) {
                int actualValue;
                try { actualValue = Integer.parseInt(String.valueOf(inputString.charAt(i)));
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                    return false;
                }

                // Adds 10 when the digit drops, so a wrap from 9 to 0 still counts as a step of
                // one. "7890" runs 7, 8, 9, then 0 becomes 10, giving true; "1243" fails at the
                // 4-to-3 step. A single digit gives true because the loop never runs.
                if (actualValue < prevValue) actualValue = actualValue + 10;

                if (actualValue - prevValue == 1) prevValue = actualValue;
                else return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean isReverseNumberSequence() {


        try {
            int prevValue;
            // Reverses the input and reuses the ascending test, so "3210" (reversed "0123") and
            // "1098" (reversed "8901") give true.
            String reverseString = new StringBuilder(inputString).reverse().toString();

            try {prevValue = Integer.parseInt(String.valueOf(reverseString.charAt(0)));} catch (Exception e) {
                e.printStackTrace();
                return false;}

            try {
                for (int i = 1; i < inputString.length(); i++ ) {
                    int actualValue;
                    try { actualValue = Integer.parseInt(String.valueOf(reverseString.charAt(i)));}
                    catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                        return false;}

                    if (actualValue < prevValue) actualValue = actualValue + 10;

                    if (actualValue - prevValue == 1) prevValue = actualValue;
                    else return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean existsOnString(String str) {
        // Containment in the opposite direction: true when the whole input appears inside str.
        return str.contains(this.inputString);
    }
}
