/*
 * Works in two stages. onViewCreated places the input fields as a child fragment and validates
 * them on Continue, and startCreation then calls NordaRex_UserManager with the e-mail and phone
 * read from the arguments in onCreate. The host is told only when the server call completes, after
 * the creation token has been stored, and the entered name, CPF and birthdate are passed through
 * unchanged. On an error the message is shown and the host hears nothing.
 */
package nordarex.com.pay_lib.newSignUpFlux;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRex_AdditionalDataFragment;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_UserManager;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import rx.Subscriber;

/**
 * First sign-up step: full name, CPF (when needsCpf) and birthdate, in a
 * NordaRex_AdditionalDataFragment. Continue starts the customer creation for the e-mail and phone
 * of the arguments; the creation token is kept in NordaRex_UserManager, and the host gets the
 * data through StartSignupInterface. The host activity must implement StartSignupInterface.
 */
public class NordaRex_StartSignupFragment extends Fragment {

    private static final String ARG_PHONE = "phone";
    private static final String ARG_EMAIL = "email";
    private static final String ARG_NEEDSCPF = "needsCpf";

    private String phone;
    private String email;
    private boolean needsCpf;
    private NordaRex_AdditionalDataFragment fields;
    private StartSignupInterface mListener;

    public interface StartSignupInterface {
        void onSuccessStartUserCreation(String name, String cpf, String birthdate);
    }

    /**
     * The three values travel as arguments, so they survive a recreation of the fragment.
     */
    public static NordaRex_StartSignupFragment newInstance(String phone, String email, boolean needsCpf) {
        NordaRex_StartSignupFragment fragment = new NordaRex_StartSignupFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PHONE, phone);
        args.putString(ARG_EMAIL, email);
        args.putBoolean(ARG_NEEDSCPF, needsCpf);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the e-mail and phone stay null and needsCpf stays false.
        if (getArguments() != null) {
            phone = getArguments().getString(ARG_PHONE);
            email = getArguments().getString(ARG_EMAIL);
            needsCpf = getArguments().getBoolean(ARG_NEEDSCPF);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nordarex_fragment_start_signup, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The child goes into this fragment's own frame through the child fragment manager, so it
        // lives and dies with this fragment.
        fields = NordaRex_AdditionalDataFragment.newInstance(true, needsCpf, true);
        getChildFragmentManager().beginTransaction().replace(R.id.startSignup_fields, fields).commit();

        view.findViewById(R.id.startSignup_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every invalid field is marked, as in NordaRex_AddInfoLoginFragment.
                boolean valid = true;
                if (!fields.isValidFullName()) {
                    valid = false;
                    fields.hoverFullname();
                }
                if (needsCpf && !fields.isValidCpfCnpj()) {
                    valid = false;
                    fields.hoverCPF();
                }
                if (!fields.isValidBirthdate()) {
                    valid = false;
                    fields.hoverBirthdate();
                }
                if (valid) {
                    // Nothing is sent until all three checks pass; without needsCpf the CPF
                    // reaches the host as null.
                    startCreation(fields.getFullName(), needsCpf ? fields.getCPFValues() : null, fields.getFormatedBirtdate());
                }
            }
        });
        NordaRex_SystemUtils.overrideFonts(getContext(), view);
    }

    private void startCreation(final String name, final String cpf, final String birthdate) {
        NordaRex_UserManager.getInstance().startCustomerCreationWithSubscriber(email, phone, false, false, new Subscriber<JsonObject>() {
            @Override
            public void onCompleted() {
                // onCompleted runs after onNext, so the token is already stored when the host
                // moves on. A null listener means the fragment was detached before the answer, and
                // the result is dropped.
                if (mListener != null) {
                    mListener.onSuccessStartUserCreation(name, cpf, birthdate);
                }
            }

            @Override
            public void onError(Throwable e) {
                // The user stays on this screen with the fields still filled and can tap Continue
                // again.
                e.printStackTrace();
                NordaRex_SystemUtils.showThrowableMessage(e, getContext());
            }

            // The answer must carry a creationToken string.
            @Override
            public void onNext(JsonObject jsonObject) {
                // The SMS and the challenge step of the sign-up send this token.
                NordaRex_UserManager.getInstance().setTempToken(jsonObject.get("creationToken").getAsString());
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Checked here so a wrong host fails as soon as the fragment is attached, not on the first
        // callback.
        if (context instanceof StartSignupInterface) {
            mListener = (StartSignupInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement StartSignupInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a late server answer doesn't call an activity that is gone.
        mListener = null;
    }
}
