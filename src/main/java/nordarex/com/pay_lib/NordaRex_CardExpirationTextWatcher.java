package nordarex.com.pay_lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Shows the expiry date as "MM/YY": the slash is put in once a third digit is typed, digits past
 * the fourth are dropped, and a complete date moves the focus to the security code field.
 */
public class NordaRex_CardExpirationTextWatcher implements TextWatcher {

    private EditText dateField;
    private EditText nextField;
    private boolean isUpdating;

    public NordaRex_CardExpirationTextWatcher(EditText dateField, EditText nextField) {
        this.dateField = dateField;
        this.nextField = nextField;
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
        if (digits.length() > 4) {
            digits = digits.substring(0, 4);
        }
        String formatted = digits.length() > 2 ? digits.substring(0, 2) + "/" + digits.substring(2) : digits;
        if (!formatted.equals(s.toString())) {
            isUpdating = true;
            s.replace(0, s.length(), formatted);
            isUpdating = false;
            dateField.setSelection(dateField.length());
        }
        if (digits.length() == 4 && nextField != null) {
            nextField.requestFocus();
        }
    }
}
