/*
 * Verifies the SMS code that completes customer creation. The typed code is sent automatically
 * once the field reaches six characters, or when the send button is tapped. It goes to
 * NordaRex_UserManager with the temporary token and the initial PIN. onNext stores the returned
 * session data; onCompleted then fetches the phone and email, persists them with the customer id,
 * and tells the host through OnSignedUpListener. The onlyLogin flag travels from newInstance,
 * through the fragment arguments and onCreate, to that callback.
 */
package nordarex.com.pay_lib.newSignUpFlux;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.NordaRex_SessionToken;
import nordarex.com.pay_lib.NordaRex_UserManager;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;
import rx.functions.Action1;

public class NordaRex_ChallengeSignupFragment extends Fragment {
    /**
     * Arguments key for the flag that onCreate reads. Keeping it in the arguments Bundle instead
     * of only a field lets it survive the system re-creating the fragment.
     */
    private static final String ARGS_ONLYLOGIN = "user_must_only_create_account";
    private OnSignedUpListener mListener;
    private TextInputEditText challenge;
    /**
     * Holds the subscriber of the newest creation request, so a resubmission can unsubscribe the
     * previous one.
     */
    private Subscriber creationSubscriber;
    private NordaRex_LoadingAnimation load;
    private boolean isOnlyLogin;

    public NordaRex_ChallengeSignupFragment() {}

    public static NordaRex_ChallengeSignupFragment newInstance(boolean onlyLogin){
        NordaRex_ChallengeSignupFragment fragment = new NordaRex_ChallengeSignupFragment();
        Bundle b = new Bundle();
        b.putBoolean(ARGS_ONLYLOGIN, onlyLogin);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nordarex_fragment_insert_challenge, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        challenge = (TextInputEditText) view.findViewById(R.id.contFragment_challengeField);

        // Only SMS resending is offered on this screen; the e-mail resend button is hidden.
        view.findViewById(R.id.continueRegistration_sendEmailButton).setVisibility(View.GONE);
        RelativeLayout resendSms = (RelativeLayout) view.findViewById(R.id.continueRegistration_sendSMSButton);
        resendSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resendSmS();
            }
        });

        view.findViewById(R.id.button_insertchallenge_sendchallenge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendChallenge(challenge.getText().toString());
            }
        });

        // Created here, before any send can happen, because sendChallenge and both subscriber
        // callbacks use load without a null check.
        load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow().getDecorView());
        challenge.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) {
                // Fires on every edit once the field holds six or more characters, so typing a
                // seventh character sends again. Each send drops the previous subscriber, so only
                // the latest request's result is handled.
                if(editable.length() > 5) sendChallenge(editable.toString());
            }
        });
        NordaRex_SystemUtils.overrideFonts(getContext(), view);
    }

    private void resendSmS() {
        NordaRex_Lib4all.getInstance().showDialog("Reenvio de código","O código foi enviado para o telefone identificado.",
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // resendSMS is called from the listener handed to showDialog, not directly from
                // the button tap.
                NordaRex_UserManager.getInstance().resendSMS("creationToken");
            }
        }, null);
    }

    private void sendChallenge(String s) {
        load.start();
        // The catch covers the first send, when creationSubscriber is still null.
        try { this.creationSubscriber.unsubscribe(); } catch (Exception e) {/* ignored */ }
        this.creationSubscriber = getSubscriber();
        // The request carries the temporary token from useTempToken, the typed code s, and the PIN
        // the library stored earlier in the flow.
        String pin = NordaRex_Lib4all.getInstance().getInitialPin();

        NordaRex_UserManager.getInstance().completeCustomerCreation(NordaRex_UserManager.getInstance().useTempToken(), s, pin, creationSubscriber);
    }

    private Subscriber getSubscriber() {
        return new Subscriber<JsonObject>() {
            @Override
            public void onCompleted() {
                // Runs after onNext has stored the session token and id. The follow-up request
                // names the two fields whose values the success callback reads.
                String[] info = {"phoneNumber", "emailAddress"};
                NordaRex_UserManager.getInstance().updateUserWithAction(info, new Action1<JsonObject>() {
                    @Override
                    public void call(JsonObject jsonObject) {
                        load.stop();
                        // The response must contain customerId, emailAddress and phoneNumber. A
                        // missing key makes Gson's get return null, so getAsString would throw.
                        NordaRex_UserPersistence.getInstance().setCustomerId(jsonObject.get("customerId").getAsString());
                        NordaRex_UserPersistence.getInstance().setUserEmail(jsonObject.get("emailAddress").getAsString());
                        NordaRex_UserPersistence.getInstance().setUserPhone(jsonObject.get("phoneNumber").getAsString());

                        NordaRex_Lib4all.getInstance().refreshComponent();
                        // The host is notified only after persistence and refreshComponent, using
                        // the flag read in onCreate.
                        mListener.userSignedUp(isOnlyLogin);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        load.stop();

                        try {
                            // Only an HttpException yields a JSON body with error.message. For any
                            // other throwable the cast fails and the catch just prints it. Either
                            // way the text only goes to the log, not to the user.
                            HttpException he = (HttpException) throwable;
                            JSONObject mError = new JSONObject(he.response().errorBody().string()).getJSONObject("error");
                            String error = mError.getString("message");
                            Log.d("erro update", error);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.d("erro update","complete creation -> erro ao completar",throwable);
                        // The follow-up request may finish after the fragment has left its
                        // activity; without a context no dialog can be built.
                        if (getContext() == null) return;
                        new AlertDialog.Builder(getContext())
                                .setTitle(R.string.networkOperationErrorTitle)
                                .setMessage(R.string.networkOperationErrorCreationError)
                                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        // Confirming the error clears the stored user and finishes
                                        // the library flow, instead of leaving the user on this
                                        // screen.
                                        NordaRex_UserPersistence.getInstance().clearUser();
                                        NordaRex_Lib4all.getInstance().finish();
                                    }
                                }).show();
                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                // A failure of the creation call itself only shows the message and leaves the
                // stored user as is, unlike the failure path of the follow-up request.
                load.stop();
                NordaRex_SystemUtils.showThrowableMessage(e, getContext());
            }

            @Override
            public void onNext(JsonObject jsonObject) {
                NordaRex_SessionToken.setSessionToken(jsonObject.get("sessionToken").getAsString());
                NordaRex_UserPersistence.getInstance().setSessionId(jsonObject.get("sessionId").getAsString());
                // Each value is copied into persistence only when the matching library flag asks
                // for it; for example, the CPF is stored only under the CPF fraud rule.
                if (NordaRex_Lib4all.isCpfFraudRule()) NordaRex_UserPersistence.getInstance().setCPF(NordaRex_Lib4all.getCpf());

                if (NordaRex_Lib4all.isNeedsFullName()) NordaRex_UserPersistence.getInstance().setFullName(NordaRex_Lib4all.getFullName());
                if (NordaRex_Lib4all.isBirthdateFraudRule()) NordaRex_UserPersistence.getInstance().setBirthdate(NordaRex_Lib4all.getBirthdate());

                Log.d("logado:","token recebido");
            }
        };
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            this.isOnlyLogin = getArguments().getBoolean(ARGS_ONLYLOGIN);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnSignedUpListener) {
            mListener = (OnSignedUpListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnSignedUpListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Both calls are wrapped because load or creationSubscriber can still be null if the view
        // was never created or nothing was sent.
        try { this.load.stop(); } catch (Exception e){ /* ignored */  }
        try { this.creationSubscriber.unsubscribe();} catch (Exception e){ /* ignored */  }
    }

    public interface OnSignedUpListener {
        void userSignedUp(boolean onlyLogin);
    }
}
