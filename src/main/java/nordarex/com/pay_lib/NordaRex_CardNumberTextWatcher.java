package nordarex.com.pay_lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Shows the card number in groups of four digits: "4111111111111111" becomes
 * "4111 1111 1111 1111". Anything but digits is dropped.
 */
public class NordaRex_CardNumberTextWatcher implements TextWatcher {

    private EditText editText;
    private boolean isUpdating;

    public NordaRex_CardNumberTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (isUpdating) {
            return;
        }
        String digits = s.toString().replaceAll("\\D", "");
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && i % 4 == 0) {
                formatted.append(' ');
            }
            formatted.append(digits.charAt(i));
        }
        if (!formatted.toString().equals(s.toString())) {
            isUpdating = true;
            s.replace(0, s.length(), formatted);
            isUpdating = false;
            editText.setSelection(editText.length());
        }
    }
}
