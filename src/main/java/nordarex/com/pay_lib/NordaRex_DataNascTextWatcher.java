package nordarex.com.pay_lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import nordarex.com.pay_lib.addCardContinueFlux.NordaRex_InsertedAdditionalData;

/**
 * Shows a birth date as "DD/MM/YYYY" while it is typed (slashes go in before the third and fifth
 * digits, digits past the eighth are dropped). A complete date moves the focus to nextField when
 * one is given. Both views may be null: the text is formatted through the Editable itself.
 */
public class NordaRex_DataNascTextWatcher implements TextWatcher, NordaRex_InsertedAdditionalData.AdditionalDataTextWatcher {

    private EditText editText;
    private EditText nextField;
    private boolean isUpdating;

    public NordaRex_DataNascTextWatcher(EditText editText, EditText nextField) {
        this.editText = editText;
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
        if (digits.length() > 8) {
            digits = digits.substring(0, 8);
        }
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i == 2 || i == 4) {
                formatted.append('/');
            }
            formatted.append(digits.charAt(i));
        }
        if (!formatted.toString().equals(s.toString())) {
            isUpdating = true;
            s.replace(0, s.length(), formatted);
            isUpdating = false;
            if (editText != null) {
                editText.setSelection(editText.length());
            }
        }
        if (digits.length() == 8 && nextField != null) {
            nextField.requestFocus();
        }
    }

    @Override
    public void setWatcherView(EditText formField) {
        this.editText = formField;
    }
}
