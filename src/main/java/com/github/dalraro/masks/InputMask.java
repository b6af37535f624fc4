/*
 * Does all its work in afterTextChanged, which rebuilds the whole text from its digits on every
 * change instead of tracking the single edit. The mask is fixed at construction; the card number
 * and expiry watchers pass their own masks and may extend afterTextChanged.
 */
package com.github.dalraro.masks;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Applies a mask while the user types: each '#' takes the next digit and every other character of
 * the mask is copied as it is. A literal is only written when a digit follows it, so deleting
 * works backwards through the separators, and digits past the mask are dropped.
 * "##/##/####" turns "25121990" into "25/12/1990"; "(##) #####-####" turns "51987654321" into
 * "(51) 98765-4321". The field may be null: the text is formatted through the Editable itself.
 */
public class InputMask implements TextWatcher {

    protected EditText editText;
    private String mask;
    private boolean isUpdating;

    public InputMask(EditText editText, String mask) {
        this.editText = editText;
        this.mask = mask;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // s.replace below fires the watchers again; this flag makes that nested call return at
        // once instead of formatting recursively.
        if (isUpdating) {
            return;
        }
        String digits = s.toString().replaceAll("\\D", "");
        StringBuilder formatted = new StringBuilder();
        int next = 0;
        // next is checked before each step, so the loop stops right after the last digit: "##/##"
        // with digits "12" gives "12", and with "123" gives "12/3".
        for (int i = 0; i < mask.length() && next < digits.length(); i++) {
            char c = mask.charAt(i);
            formatted.append(c == '#' ? digits.charAt(next++) : c);
        }
        // Replacing only when the text differs leaves an already formatted text and its cursor
        // untouched.
        if (!formatted.toString().equals(s.toString())) {
            isUpdating = true;
            s.replace(0, s.length(), formatted);
            isUpdating = false;
            if (editText != null) {
                // replace can leave the cursor in the middle of the text, so it is moved after the
                // last character.
                editText.setSelection(editText.length());
            }
        }
    }
}
