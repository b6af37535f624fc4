/*
 * Shows a sign-up screen that greets the user by first name with a rationale text before a card is
 * added, and passes the continue tap to the hosting activity. The host must implement
 * OnRationalListener, which onAttach checks. The name comes from the library's in-memory full
 * name, or from the persisted user JSON when reading that name throws.
 */
package nordarex.com.pay_lib.newSignUpFlux;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NordaRex_AddCCRationaleFragment extends Fragment {

    private OnRationalListener mListener;

    public NordaRex_AddCCRationaleFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_four_all__add_ccrationale, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String finalText;
        try {
            String rationale = getResources().getString(R.string.newflux_addcc_rationale);
            // Only the first word is used: "Ana Maria Souza" splits on single spaces to "Ana",
            // which is inserted with a leading space into the string resource's format
            // placeholder.
            String name = NordaRex_Lib4all.getFullName().split(" ")[0];
            finalText = String.format(rationale, " " + name);
        } catch (Exception e){
            // Fallback for when the in-memory name cannot be read: the persisted user's "fullName"
            // field is used instead. If that field is absent, the JSONException is only printed
            // and name stays null.
            JSONObject persisted = NordaRexPayment.getPersistedUser();
            String rationale = getResources().getString(R.string.newflux_addcc_rationale);
            String name = null;
            try {
                name = " " + persisted.getString("fullName").split(" ")[0];
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            finalText = String.format(rationale, " " + name);
        }

        ((TextView) view.findViewById(R.id.textview_addCCRationaleFrag_rationale)).setText(finalText);

        // Runs after the text is set, so the whole inflated tree, the rationale included, gets the
        // library fonts.
        NordaRex_SystemUtils.overrideFonts(getContext(), view);
        view.findViewById(R.id.newSignup_button_AddCCRationale_continue).setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                mListener.onRationaleButtonClicked();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, so the click handler can call mListener without a type check.
        if (context instanceof OnRationalListener) {
            mListener = (OnRationalListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnRationalListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnRationalListener {
        void onRationaleButtonClicked();
    }
}
