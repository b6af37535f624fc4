/*
 * Runs the same two-pass PIN entry and confirmation on a shared layout, without a strength hint.
 * On the first pass, the typed text must pass every NordaRex_InputValidator check before a
 * confirmation instance replaces this one in R.id.libmain_rl, carrying the text in ARG_PIN. On the
 * second pass, the new text must match the carried value before it goes to the host activity
 * through OnInsertPinListener. Rejected input is logged with the validator's error message, shown
 * with a red icon and border, and explained in a dialog.
 */
package nordarex.com.pay_lib.newSignUpFlux;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

public class NordaRex_InsertPinFragment extends Fragment {

    private ImageView img;
    private OnInsertPinListener mListener;
    private TextInputEditText pin;
    private RelativeLayout pinBorder;
    private TextView header;
    /**
     * Holds the first-pass text and is only filled in confirmation mode.
     */
    private String savedPin;
    /**
     * Selects first-pass checking or confirmation matching in the click handler.
     */
    private boolean isPinConfirmation;

    public NordaRex_InsertPinFragment() {
        // Required empty public constructor
    }

    /**
     * For example, newInstance(false, null) starts the flow and newInstance(true, text) builds the
     * confirmation step. The pin value is ignored unless the flag is true.
     */
    public static NordaRex_InsertPinFragment newInstance(boolean isPinConfirmation, String pin) {
        NordaRex_InsertPinFragment fragment = new NordaRex_InsertPinFragment();
        Bundle args = new Bundle();
        args.putBoolean("ARG_ISCONFIRMATION", isPinConfirmation);
        args.putString("ARG_PIN", pin);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fragment acts as a first pass.
        if(getArguments() != null){
            isPinConfirmation = getArguments().getBoolean("ARG_ISCONFIRMATION");
            if(isPinConfirmation){
                savedPin = getArguments().getString("ARG_PIN");
            }

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.nordarex_fragment_insert_pin, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        img = view.findViewById(R.id.imageview_insertpinIcon);
        pinBorder = view.findViewById(R.id.newSignup_rl_insertPin_pin);
        pin = view.findViewById(R.id.newSignup_edittext_insertPin_pin);
        header = view.findViewById(R.id.newSignup_textView_insertPin_header);

        // Only the header changes in confirmation mode. The layout is the same for both passes.
        if(isPinConfirmation){
            header.setText("Confirme sua senha. \n");
        }

        Button continueButton = view.findViewById(R.id.newSignup_button_insertPin_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isPinConfirmation){
                    //isSequence, hasEmailAddress, hasCPF, hasPhone etc
                    NordaRex_InputValidator inputValidator = NordaRex_InputValidator.newInstance(pin.getText().toString());
                    // All five checks must pass. The first failing one stops the rest from
                    // running.
                    if (!inputValidator.isValidLength() || inputValidator.containsEmailAddress() || inputValidator.isSequence() || inputValidator.containsCpfSequence() || inputValidator.containsPhoneSequence()){
                        // Logs why the input was rejected, while the dialog shows one general
                        // message.
                        Log.d("erro criar senha","message : "+inputValidator.getErrorMessage());
                        setInputError();
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(R.string.newSignup_errorTitle)
                                .setMessage(R.string.newSignup_strong_password)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setIcon(R.drawable.nordarex_logo_4all);
                        builder.show();
                    } else {
                        // The text is captured before the field is cleared, since it becomes the
                        // value the next step compares against.
                        String insertedPin = pin.getText().toString();
                        pin.setText("");
                        setInputCorrect();
                        // The confirmation step goes on the back stack, so Back returns to this
                        // first pass.
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.libmain_rl, NordaRex_InsertPinFragment.newInstance(true, insertedPin))
                                .addToBackStack("nordarex_Fragment_on_ScreenManager")
                                .commit();
                    }

                } else {
                    NordaRex_InputValidator inputValidator = NordaRex_InputValidator.newInstance(pin.getText().toString());
                    // Only an exact match with the first-pass value completes the flow. Otherwise
                    // the error styling and dialog let the user retry.
                    if(inputValidator.isSameString(savedPin)){
                        setInputCorrect();
                        mListener.onSavedPin(pin.getText().toString());
                    } else {
                        setInputError();
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(R.string.newSignup_errorTitle)
                                .setMessage(R.string.newSignup_verifyInsertedPin)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setIcon(R.drawable.nordarex_logo_4all);
                        builder.show();
                    }

                }
            }
        });

        NordaRex_SystemUtils.overrideFonts(getContext(),view);
    }

    /**
     * Accepted input: green icon tint and normal border.
     */
    private void setInputCorrect(){
        img.setColorFilter(ContextCompat.getColor(getContext(), R.color.nordarexGraphGreen));
        pinBorder.setBackground(getResources().getDrawable(R.drawable.nordarex_form_accountform_rounded));
    }

    /**
     * Rejected input: red icon tint and error border.
     */
    private void setInputError(){
        img.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorDarkRed));
        pinBorder.setBackground(getResources().getDrawable(R.drawable.nordarex_form_accountform_rounded_error));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to an activity without the listener throws, so this precondition fails early.
        if (context instanceof OnInsertPinListener) {
            mListener = (OnInsertPinListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnInsertPinListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Released on detach so the activity is not kept reachable from this fragment.
        mListener = null;
    }

    /**
     * Called with the confirmed PIN once both passes agree.
     */
    public interface OnInsertPinListener {
        void onSavedPin(String pin);
    }
}
