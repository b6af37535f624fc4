/*
 * Reuses InputMask with the "##/##" mask and adds a focus step after each formatting pass.
 */
package nordarex.com.pay_lib;

import android.text.Editable;
import android.widget.EditText;

import com.github.dalraro.masks.InputMask;

/**
 * Shows the expiry date as "MM/YY": the slash is put in once a third digit is typed, digits past
 * the fourth are dropped, and a complete date moves the focus to the security code field.
 */
public class NordaRex_CardExpirationTextWatcher extends InputMask {

    private EditText nextField;

    public NordaRex_CardExpirationTextWatcher(EditText dateField, EditText nextField) {
        super(dateField, "##/##");
        this.nextField = nextField;
    }

    @Override
    public void afterTextChanged(Editable s) {
        super.afterTextChanged(s);
        // The length is read after the base class has reformatted, so 5 means "MM/YY" is full. Any
        // later change that leaves five characters, such as retyping the last digit, moves the
        // focus again; a null nextField skips the move.
        if (s.length() == 5 && nextField != null) {
            nextField.requestFocus();
        }
    }
}
