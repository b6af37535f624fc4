/*
 * Loads the stored day into the field when the view is built. save() writes it back only after the
 * 1 to 31 check, then leaves the screen through the activity's back handling. The persistence
 * singleton is the only link to the card screen, so nothing is returned to the caller.
 */
package nordarex.com.pay_lib.familyProfileFlux;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import nordarex.com.pay_lib.NordaRex_CardDetailsAdvancedPersistence;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

/**
 * The day of the month on which a shared card's monthly limit is restored. Like the other edit
 * screens of a card being shared, the day is kept in NordaRex_CardDetailsAdvancedPersistence, where
 * Nordarex_SharedCardDetailsAdvancedFragment reads it.
 */
public class NordaRex_EditRecurrenceDayFragment extends Fragment {

    private EditText day;

    public static NordaRex_EditRecurrenceDayFragment newInstance() {
        return new NordaRex_EditRecurrenceDayFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nordarex_fragment_edit_recurrence_day, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        day = (EditText) view.findViewById(R.id.editRecurrenceDay_day);
        int saved = NordaRex_CardDetailsAdvancedPersistence.getInstance().getRecurrenceDay();
        // A stored value of 0 or below is treated as unset and leaves the field empty.
        if (saved > 0) {
            day.setText(String.valueOf(saved));
        }
        view.findViewById(R.id.editRecurrenceDay_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        NordaRex_SystemUtils.overrideFonts(getContext(), view);
    }

    private void save() {
        int value = 0;
        try {
            value = Integer.parseInt(day.getText().toString());
        } catch (NumberFormatException e) {
            // stays 0, refused below
        }
        // Text that is empty, not a whole number or too large for an int falls through as 0. For
        // example "0" and "32" are refused and "31" is kept, whatever the month.
        if (value < 1 || value > 31) {
            Toast.makeText(getContext(), R.string.nordarex_editRecurrenceDay_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        NordaRex_CardDetailsAdvancedPersistence.getInstance().setRecurrenceDay(value);
        // Runs only after storing, so the previous screen finds the new day when it reads the
        // persistence again.
        getActivity().onBackPressed();
    }
}
