/*
 * Runs one of two change flows, chosen by the argument that newInstance stores. whatWasClicked
 * picks the hint, the keyboard type and the action bar title, and the send button's handler picks
 * the server call. phoneChangeToken is the shared state of the phone flow: null means the number
 * has not been sent yet, and once set, the next press confirms with the code. Every server
 * failure, and an e-mail reply that is not successful, goes through onError to
 * NordaRex_SystemUtils.showThrowableMessage; done shows a toast and pops the back stack.
 */
package nordarex.com.pay_lib;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

import rx.functions.Action1;

/**
 * Changes the account's e-mail ("E-mail") or phone ("Telefone"), the value NordaRex_MyDataFragment
 * passes. An e-mail is sent at once. A phone takes two steps: the new number asks the server for
 * an SMS code (phoneChangeToken), then the code typed confirms it. The stored user gets the new
 * value once the server accepts it, and the screen closes.
 */
public class NordaRex_ChangeUserDataFragment extends Fragment {

    public static final String EMAIL = "E-mail";
    public static final String PHONE = "Telefone";
    private static final String ARG_WHAT = "what_was_clicked";

    private String whatWasClicked;
    private String phoneChangeToken;
    private EditText value;
    private EditText challenge;

    public static NordaRex_ChangeUserDataFragment newInstance(String whatWasClicked) {
        NordaRex_ChangeUserDataFragment fragment = new NordaRex_ChangeUserDataFragment();
        Bundle args = new Bundle();
        args.putString(ARG_WHAT, whatWasClicked);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments whatWasClicked stays null, which the send handler treats as the
            // e-mail flow, since only PHONE selects the phone one.
            whatWasClicked = getArguments().getString(ARG_WHAT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nordarex_fragment_change_user_data, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        value = (EditText) view.findViewById(R.id.changeUserData_value);
        challenge = (EditText) view.findViewById(R.id.changeUserData_challenge);
        value.setHint(whatWasClicked);
        // Anything but PHONE gets an e-mail text keyboard, a null choice included.
        value.setInputType(PHONE.equals(whatWasClicked) ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        view.findViewById(R.id.changeUserData_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone number is reduced to digits before both calls, so "(51) 98765-4321" is
                // sent as "51987654321" in the request and again in the confirmation.
                if (!PHONE.equals(whatWasClicked)) changeEmail(value.getText().toString().trim());
                else if (phoneChangeToken == null) changePhone(value.getText().toString().replaceAll("[^\\d]", ""));
                else confirmPhone(value.getText().toString().replaceAll("[^\\d]", ""), challenge.getText().toString());
            }
        });
        NordaRex_SystemUtils.overrideFonts(getContext(), view);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(whatWasClicked);
    }

    /**
     * One handler is shared by all three calls, so every failure is reported the same way.
     */
    private final Action1<Throwable> onError = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            NordaRex_SystemUtils.showThrowableMessage(throwable, getContext());
        }
    };

    private void changeEmail(final String email) {
        NordaRex_UserManager.getInstance().changeEmailAddress(email, null, new Action1<Response<Void>>() {
            @Override
            public void call(Response<Void> response) {
                if (response.isSuccessful()) {
                    NordaRex_UserPersistence.getInstance().setUserEmail(email);
                    done();
                } else {
                    // HttpException wraps the rejected response so it is reported through onError
                    // like a network failure.
                    onError.call(new HttpException(response));
                }
            }
        }, onError);
    }

    private void changePhone(String phone) {
        NordaRex_UserManager.getInstance().changePhoneWithAction(phone, null, new Action1<JsonObject>() {
            @Override
            public void call(JsonObject jsonObject) {
                // The token is kept for confirmPhone; from now on the send button confirms instead
                // of asking for a new code.
                phoneChangeToken = jsonObject.get("phoneChangeToken").getAsString();
                // The number field is locked so the digits confirmed and stored are the ones the
                // code was sent for.
                value.setEnabled(false);
                challenge.setVisibility(View.VISIBLE);
                // The view can be gone if the reply arrives after it was destroyed; the fields
                // above are set regardless, and only the button label is skipped.
                if (getView() == null) return;
                ((Button) getView().findViewById(R.id.changeUserData_send)).setText(R.string.nordarex_changeUserData_confirm);
            }
        }, onError);
    }

    private void confirmPhone(final String phone, String code) {
        NordaRex_UserManager.getInstance().finishChangePhoneWithAction(phoneChangeToken, code, new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                // Stored only after the server confirms the code, in the same digit-only form that
                // was sent.
                NordaRex_UserPersistence.getInstance().setUserPhone(phone);
                done();
            }
        }, onError);
    }

    private void done() {
        // A reply can arrive after the fragment has left its activity; then nothing is shown and
        // the back stack is left alone.
        if (getActivity() == null) return;
        Toast.makeText(getContext(), R.string.nordarex_changeUserData_done, Toast.LENGTH_SHORT).show();
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
