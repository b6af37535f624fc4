/*
 * Formats a date field with the "##/##/####" pattern from InputMask and passes focus on once the
 * field holds a full date. setWatcherView can point the watcher at a different field later.
 */
package nordarex.com.pay_lib;

import android.text.Editable;
import android.widget.EditText;

import com.github.dalraro.masks.InputMask;

import nordarex.com.pay_lib.addCardContinueFlux.NordaRex_InsertedAdditionalData;

/**
 * Shows a birth date as "DD/MM/YYYY" while it is typed (slashes go in before the third and fifth
 * digits, digits past the eighth are dropped). A complete date moves the focus to nextField when
 * one is given. Both views may be null.
 */
public class NordaRex_DataNascTextWatcher extends InputMask implements NordaRex_InsertedAdditionalData.AdditionalDataTextWatcher {

    private EditText nextField;

    public NordaRex_DataNascTextWatcher(EditText editText, EditText nextField) {
        super(editText, "##/##/####");
        this.nextField = nextField;
    }

    @Override
    public void afterTextChanged(Editable s) {
        super.afterTextChanged(s);
        // A length of 10 means the mask is full: eight digits plus two slashes, e.g. "01/02/1990".
        // The mask runs first, so s is already formatted when it is measured.
        if (s.length() == 10 && nextField != null) {
            nextField.requestFocus();
        }
    }

    @Override
    public void setWatcherView(EditText formField) {
        // Rebinds only the inherited editText field. nextField stays as the constructor set it.
        this.editText = formField;
    }
}
