/*
 * Backs the identifier form and the card form nested inside it. onViewCreated binds the two
 * fields, puts a fresh card form in the child frame and wires the continue button to startLogin.
 * startLogin clears earlier marks, picks the identifier, stores it with both typed values in
 * NordaRex_Lib4all, shows the loader and hands off to NordaRex_UserManager. The reply comes back
 * through the public marks, the getters and continueLogin, all of which reach views bound in
 * onViewCreated.
 */
package nordarex.com.pay_lib;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

/**
 * Identifier form: e-mail and phone. Continue starts the customer login with the e-mail, or with
 * the phone when no e-mail was typed. When the server knows no such account,
 * NordaRex_Lib4all.startUserCreation calls continueLogin, which opens the sign-up screen with
 * both values. The card form (a NordaRex_ContinueRegistrationFragment) feeds the card asked for by
 * NordaRex_UserManager.startCustomerCreation; the sign-up of NordaRex_ScreenManager adds the card
 * after the account exists, so the form stays hidden. The getters and marks touch the views, so
 * they throw while the form was never shown; the callers catch that and fall back to the login
 * form.
 */
public class NordaRex_InitialFragment extends Fragment {

    private EditText email;
    private EditText phone;
    private NordaRex_ContinueRegistrationFragment cardForm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nordarex_fragment_initial, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        email = (EditText) view.findViewById(R.id.initial_email);
        phone = (EditText) view.findViewById(R.id.initial_phone);
        // Resets both fields to their normal backgrounds before any error mark is set.
        unHoverForms();

        // A new card form is made each time the view is created. getCreditCardInfo, getCVV and
        // shakeCreditCardForm all read this instance.
        cardForm = NordaRex_ContinueRegistrationFragment.newInstance(true);
        // replace swaps out whatever fragment already sits in the frame, so a recreated view does
        // not stack a second card form.
        getChildFragmentManager().beginTransaction().replace(R.id.initial_cardFrame, cardForm).commit();

        view.findViewById(R.id.initial_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLogin();
            }
        });
        NordaRex_SystemUtils.overrideFonts(getContext(), view);
    }

    private void startLogin() {
        // Clears the marks from an earlier attempt, so only this attempt's result shows.
        unHoverForms();
        setInexistentEmail(false);
        setInexistentPhone(false);
        String identifier = getInsertedEmail().isEmpty() ? getInsertedPhone() : getInsertedEmail();
        // Neither field holds anything usable, which includes a phone of only punctuation that
        // getInsertedPhone reduces to "". Both fields are marked and no request is sent.
        if (identifier.isEmpty()) {
            shakeEmailForm();
            shakePhoneForm();
            return;
        }
        // Kept for the password recovery screens and the password rules of the sign-up.
        NordaRex_Lib4all.setIdentifier(identifier);
        NordaRex_Lib4all.getInstance().setInitialEmail(getInsertedEmail());
        NordaRex_Lib4all.getInstance().setInitialPhone(getInsertedPhone());
        NordaRex_SystemUtils.hideKeyboard(getActivity());
        NordaRex_Lib4all.getInstance().showLoad(true);
        // The last argument is true only for the login-only subclass, so one form serves both
        // flows.
        NordaRex_UserManager.getInstance().startCustomerLogin(identifier, false, this instanceof NordaRex_InitialLoginFragment);
    }

    /**
     * The identifier has no account yet: sign-up goes on with the typed e-mail and phone.
     */
    public void continueLogin() {
        ((NordaRex_ScreenManager) getActivity()).showUserCreation(getInsertedEmail(), getInsertedPhone());
    }

    public String getInsertedEmail() {
        // Trimmed, so a field holding only spaces counts as no e-mail.
        return email.getText().toString().trim();
    }

    /**
     * Digits only, e.g. "(51) 99999-1234" gives "51999991234".
     */
    public String getInsertedPhone() {
        return phone.getText().toString().replaceAll("[^\\d]", "");
    }

    public NordaRex_CreditCard getCreditCardInfo() {
        return cardForm.getCCValues();
    }

    public String getCVV() {
        return cardForm.getCVV();
    }

    public void setInexistentEmail(boolean inexistent) {
        // A null error clears the field's error message.
        email.setError(inexistent ? getString(R.string.nordarex_initial_inexistentEmail) : null);
    }

    public void setInexistentPhone(boolean inexistent) {
        phone.setError(inexistent ? getString(R.string.nordarex_initial_inexistentPhone) : null);
    }

    public void shakeEmailForm() {
        // Marks the field by swapping in the error background, and unHoverForms restores the
        // normal one. No animation runs here.
        email.setBackgroundResource(R.drawable.nordarex_form_accountform_roundedtop_error);
    }

    public void shakePhoneForm() {
        phone.setBackgroundResource(R.drawable.nordarex_form_accountform_roundedbottom_error);
    }

    public void shakeCreditCardForm() {
        cardForm.shakeCCForms();
    }

    private void unHoverForms() {
        // The rounded top goes on the e-mail field and the rounded bottom on the phone field,
        // matching the error drawables set by the shake methods.
        email.setBackgroundResource(R.drawable.nordarex_form_accountform_roundedtop);
        phone.setBackgroundResource(R.drawable.nordarex_form_accountform_roundedbottom);
    }
}
