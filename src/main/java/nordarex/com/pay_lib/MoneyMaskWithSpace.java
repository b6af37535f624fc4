/*
 * Rebuilds the whole field from its digits after each edit, so deleting the last digit shifts
 * every digit one place right: "R$ 123,45" loses its "5" and becomes "R$ 12,34".
 */
package nordarex.com.pay_lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Money input: the typed digits are cents, shown with the locale's currency symbol, a plain space
 * and its separators. With pt-BR, typing 1, 2, 3, 4, 5 gives "R$ 123,45".
 */
public class MoneyMaskWithSpace implements TextWatcher {

    private EditText editText;
    private NumberFormat numberFormat;
    private String symbol;
    private boolean isUpdating;

    public MoneyMaskWithSpace(EditText editText, Locale locale) {
        this.editText = editText;
        // Fixing both bounds at 2 keeps the cents visible: the digits "100" show "1,00", not "1".
        this.numberFormat = NumberFormat.getNumberInstance(locale);
        this.numberFormat.setMinimumFractionDigits(2);
        this.numberFormat.setMaximumFractionDigits(2);
        // Currency.getInstance needs a locale with a country, such as pt-BR; a language-only
        // locale throws IllegalArgumentException.
        this.symbol = Currency.getInstance(locale).getSymbol(locale);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * An input without digits is left empty, so the field can be cleared.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (isUpdating) {
            return;
        }
        String digits = s.toString().replaceAll("\\D", "");
        // BigDecimal keeps the digits exact at any length. movePointLeft(2) turns "12345" into
        // 123.45, and grouping adds thousands separators, so "123456" shows "R$ 1.234,56" with
        // pt-BR.
        String formatted = digits.isEmpty() ? "" : symbol + " " + numberFormat.format(new BigDecimal(digits).movePointLeft(2));
        if (!formatted.equals(s.toString())) {
            isUpdating = true;
            s.replace(0, s.length(), formatted);
            isUpdating = false;
            // Unlike InputMask, the field is used here without a null check, so one must be given.
            editText.setSelection(editText.length());
        }
    }
}
