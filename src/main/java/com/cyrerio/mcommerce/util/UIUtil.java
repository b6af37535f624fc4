/*
 * Static helpers for Android screens: info and yes/no dialogs, accent- and case-insensitive text
 * highlighting, spinner selection by value, number parsing that falls back to zero, field
 * formatting where zero or null shows blank, and icon tinting below Lollipop. None of them keep
 * state; highlight matches against normaliza's copy of the text while colouring the original.
 */
package com.cyrerio.mcommerce.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrerio.mcommerce.R;

import java.text.Normalizer;

public class UIUtil {

    public static void showDialogConfirm(Context ctx, String msg, String titulo, DialogInterface.OnClickListener listener) {
        showDialogConfirm(ctx, msg, titulo, ctx.getString(R.string.text_sim), ctx.getString(R.string.text_nao), false, listener);
    }

    public static void showDialogConfirm(Context ctx, String msg, String titulo, boolean cancelable, DialogInterface.OnClickListener listener) {
        showDialogConfirm(ctx, msg, titulo, ctx.getString(R.string.text_sim), ctx.getString(R.string.text_nao), cancelable, listener);
    }

    /**
     * One listener serves both buttons, so it must tell them apart by its which argument
     * (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    public static void showDialogConfirm(Context ctx, String msg, String titulo, String textoSim, String textoNao, boolean cancelable, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(titulo)
                .setMessage(msg)
                .setPositiveButton(textoSim, listener)
                .setNegativeButton(textoNao, listener);

        builder.setCancelable(cancelable);

        builder.show();
    }

    public static void showDialog(Context ctx, String msg, String titulo) {
        new AlertDialog.Builder(ctx)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(titulo)
                .setMessage(msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Colours every occurrence of search in s with corRGB, matching against normaliza(s); search
     * is used as given, so it must already be lowercase and accent-free. Example: "cafe" in "Café
     * e CAFE" matches the normalized "cafe e cafe" at 0 and 7, colouring [0,4) and [7,11) of the
     * original. No match or an empty search returns s unchanged.
     */
    public static CharSequence highlight(String search, String s, int corRGB) {
        String normalizedText = normaliza(s);

        int start = normalizedText.indexOf(search);
        if (start < 0 || search.isEmpty()) {
            return s;
        } else {
            Spannable highlighted = new SpannableString(s);
            while (start >= 0) {
                int spanStart = Math.min(start, s.length());
                int spanEnd = Math.min(start + search.length(), s.length());

                highlighted.setSpan(new ForegroundColorSpan(corRGB), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Resuming at the end of the last match keeps matches from overlapping, and
                // indexOf returning -1 ends the loop.
                start = normalizedText.indexOf(search, spanEnd);
            }

            return highlighted;
        }
    }

    /**
     * s lowercased and without accents, as highlight compares it: "Café" gives "cafe".
     */
    public static String normaliza(String s) {
        // NFD splits accented letters into a base letter plus combining marks, which the regex
        // strips before lowercasing.
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
    }

    /**
     * Selects the first position whose item equals o and leaves the selection unchanged when none
     * does; the adapter must be a BaseAdapter.
     */
    public static void setSelectedSpinner(Spinner sp, Object o) {
        BaseAdapter adapter = (BaseAdapter) sp.getAdapter();

        for (int i = 0; i < adapter.getCount(); i++) {

            if (adapter.getItem(i).equals(o)) {
                sp.setSelection(i);
                break;
            }
        }
    }

    /**
     * Null or unparseable text yields 0 after printing the stack trace, so bad input looks the
     * same as "0".
     */
    public static int getValorNumericoInt(String s) {
        int i = 0;
        try {
            i = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return i;
    }


    public static void populaItem(EditText ed, String value) {
        if (ed != null) {
            if (value != null) {
                ed.setText(value);
            } else {
                ed.setText("");
            }
        }
    }

    /**
     * Zero and negative values show as an empty field.
     */
    public static void populaItem(EditText ed, int value) {
        if (ed != null) {
            if (value > 0) {
                ed.setText(value+ "");
            } else {
                ed.setText("");
            }
        }
    }

    /**
     * Zero becomes an empty string; i must not be null, since the comparison unboxes it.
     */
    public static String getTexto(Long i) {
        return ((i == 0) ? "" : i + "");
    }

    public static long getValorNumericoLong(String s) {
        long i = 0;
        try {
            i = Long.parseLong(s);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Zero becomes an empty string; other values use Double's own text, so 3 shows as "3.0".
     */
    public static String getTexto(Double i) {
        return ((i == 0) ? "" : i + "");
    }

    public static String getTexto(String i) {
        return ((i == null) ? "" : i);
    }


    /**
     * Acts only below Lollipop (API 21). SRC_IN replaces the drawable's colours with cor_principal
     * while keeping its shape, and it is applied to a Button's background or to each non-null
     * compound drawable of other views.
     */
    public static void drawableTint(Context context, TextView... textViews) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            int color = ContextCompat.getColor(context, R.color.cor_principal);

            for (TextView textView : textViews) {
                if (textView instanceof Button) {
                    textView.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                } else {
                    for (Drawable draw : textView.getCompoundDrawables()) {
                        // mutate() gives the drawable its own state, so the filter doesn't reach
                        // other views sharing the same resource.
                        if (draw != null && draw.mutate() != null)
                            draw.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    }
                }
            }
        }
    }

    /**
     * Below Lollipop only, filters each top-level item icon that exists; submenu items aren't
     * visited.
     */
    public static void drawableTintMenu(Context context, Menu menu) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            int color = ContextCompat.getColor(context, R.color.menu_textcolor);

            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);

                if (item.getIcon() != null) {
                    item.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }
}
