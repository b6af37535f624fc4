/*
 * The mask holds 19 digits: 16 give four groups, up to three more form a fifth group, and a
 * twentieth digit is dropped.
 */
package nordarex.com.pay_lib;

import android.widget.EditText;

import com.github.dalraro.masks.InputMask;

/**
 * Shows the card number in groups of four digits: "4111111111111111" becomes
 * "4111 1111 1111 1111". Anything but digits is dropped.
 */
public class NordaRex_CardNumberTextWatcher extends InputMask {

    public NordaRex_CardNumberTextWatcher(EditText editText) {
        super(editText, "#### #### #### #### ###");
    }
}
