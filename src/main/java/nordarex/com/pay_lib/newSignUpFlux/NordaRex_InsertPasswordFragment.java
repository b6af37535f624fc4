/*
 * Collects a new password in two passes that share one layout. The first pass checks the typed
 * text with NordaRex_InputValidator for length, email address, sequence, CPF and phone rules. When
 * the text passes, the fragment replaces itself in R.id.libmain_rl with a confirmation instance
 * that carries the text in its arguments. The second pass compares new input with that carried
 * value and, on a match, hands it to the hosting activity through OnInsertPinListener. The mode is
 * read from the arguments in onCreate, which runs before onViewCreated builds the views and click
 * handling that depend on it.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

public class NordaRex_InsertPasswordFragment extends Fragment {

    private ImageView img;
    private OnInsertPinListener mListener;
    private TextInputEditText pin;
    private RelativeLayout pinBorder;
    private TextView header;
    /**
     * Text typed on the first pass. It is only filled in confirmation mode and stays null
     * otherwise.
     */
    private String savedPin;
    /**
     * Chooses which branch the continue button runs. It stays false when the fragment has no
     * arguments or is on its first pass.
     */
    private boolean isPinConfirmation;
    /**
     * Strength hint, shown only on the first pass.
     */
    private TextView strongPinAlert;

    public NordaRex_InsertPasswordFragment() {
        // Required empty public constructor
    }

    /**
     * Both values go into the arguments bundle so the fragment can rebuild its mode after
     * recreation. The pin value is read back only when isPinConfirmation is true, so the first
     * pass can pass null.
     */
    public static NordaRex_InsertPasswordFragment newInstance(boolean isPinConfirmation, String pin) {
        NordaRex_InsertPasswordFragment fragment = new NordaRex_InsertPasswordFragment();
        Bundle args = new Bundle();
        args.putBoolean("ARG_ISCONFIRMATION", isPinConfirmation);
        args.putString("ARG_PIN", pin);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment made with the bare constructor has no arguments and falls back to first-pass
        // mode.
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
        strongPinAlert = view.findViewById(R.id.newSignup_textView_strongpin_alert);
        // In confirmation mode the header text is replaced and the strength hint is hidden,
        // because this pass only compares the input.
        if(isPinConfirmation){
            header.setText("Confirme sua senha. \n");
            strongPinAlert.setVisibility(View.GONE);
        }

        Button continueButton = view.findViewById(R.id.newSignup_button_insertPin_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isPinConfirmation){
                    NordaRex_InputValidator inputValidator = NordaRex_InputValidator.newInstance(pin.getText().toString());
                    // The text is rejected if any one of these checks fails. Checking stops at the
                    // first failure, so an input that is too short never reaches the email or
                    // sequence checks.
                    if (!inputValidator.isValidLength() || inputValidator.containsEmailAddress() || inputValidator.isSequence() || inputValidator.containsCpfSequence() || inputValidator.containsPhoneSequence()){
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
                        // The text is read before the field is cleared, because the next instance
                        // compares against this value.
                        String insertedPin = pin.getText().toString();
                        pin.setText("");
                        setInputCorrect();
                        // Adding to the back stack lets Back return to the first pass. The new
                        // instance gets the accepted text as ARG_PIN.
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.libmain_rl, NordaRex_InsertPasswordFragment.newInstance(true, insertedPin))
                                .addToBackStack("nordarex_Fragment_on_ScreenManager")
                                .commit();
                    }


                } else {

                    NordaRex_InputValidator inputValidator = NordaRex_InputValidator.newInstance(pin.getText().toString());

                    // Matches against savedPin from the first pass. On a mismatch the user stays
                    // here and can type again.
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
     * Returns false only when the validator reports the text as empty, and true for any other
     * input.
     */
    private boolean verifyCorrectPin(String pin){
        NordaRex_InputValidator pinInputValidator = NordaRex_InputValidator.newInstance(pin);
        if(pinInputValidator.isEmptyString()){
            return false;
        } else {
            return true;
        }
    }

    /**
     * Green icon tint and normal border mark accepted input.
     */
    private void setInputCorrect(){
        img.setColorFilter(ContextCompat.getColor(getContext(), R.color.nordarexGraphGreen));
        pinBorder.setBackground(getResources().getDrawable(R.drawable.nordarex_form_accountform_rounded));
    }

    /**
     * Red icon tint and error border mark rejected input.
     */
    private void setInputError(){
        img.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorDarkRed));
        pinBorder.setBackground(getResources().getDrawable(R.drawable.nordarex_form_accountform_rounded_error));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, otherwise attaching fails at once.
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
        // Dropped on detach so the fragment keeps no reference to the activity.
        mListener = null;
    }

    /**
     * Receives the confirmed text once the second pass matches the first.
     */
    public interface OnInsertPinListener {
        void onSavedPin(String pin);
    }
}
