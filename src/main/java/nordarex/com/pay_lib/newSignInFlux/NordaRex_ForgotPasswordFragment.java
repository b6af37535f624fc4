/*
 * Lets a user who forgot the password request a recovery e-mail for the identifier from
 * NordaRex_Lib4all, using the same request and subscriber flow as NordaRex_BlockedPasswordFragment
 * but without a rationale text. A tap on the send button cancels any previous subscriber, creates
 * a new one, shows a window-wide loading overlay and calls
 * NordaRex_UserManager.startPasswordRecovery. The subscriber's callbacks stop the overlay and
 * report the result, and onDetach cancels a request still in flight.
 */
package nordarex.com.pay_lib.newSignInFlux;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.NordaRex_UserManager;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import org.json.JSONObject;

import retrofit2.Response;

import rx.Subscriber;

public class NordaRex_ForgotPasswordFragment extends Fragment {

    /**
     * Replaced on every tap; the subscriber callbacks read this field, so they act on the newest
     * overlay.
     */
    private NordaRex_LoadingAnimation load;
    /**
     * Stays null until the first tap; the try blocks around each use absorb the resulting
     * exception.
     */
    private Subscriber recoverySubscriber;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nordarex_fragment_forgot_password, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.button_forgotPasswordFragment_sendEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEmail();
            }
        });

        NordaRex_SystemUtils.overrideFonts(getContext(), view);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    private void sendEmail(){
        try {

            // On the first tap the null field throws, the catch prints it, and the finally still
            // creates the subscriber. On later taps this cancels the older request, so its
            // callbacks cannot stop the overlay started for this one.
            if(!recoverySubscriber.isUnsubscribed()){

                recoverySubscriber.unsubscribe();

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {

            recoverySubscriber = requestSubscriber();

        }

        load = new NordaRex_LoadingAnimation(getContext(),(ViewGroup)getActivity().getWindow().getDecorView());

        load.start();

        // recoverySubscriber is already set at this point, so onDetach can cancel this request.
        NordaRex_UserManager.getInstance().startPasswordRecovery(NordaRex_Lib4all.getIdentifier(),recoverySubscriber);

    }

    /**
     * A new subscriber for each request, since an RxJava Subscriber stays unsubscribed after
     * unsubscribe.
     */
    public Subscriber requestSubscriber() {
        return new Subscriber<Response<Void>>() {
            @Override
            public void onCompleted() {
                load.stop();
            }
            @Override
            public void onError(Throwable e) {
                load.stop();
                NordaRex_SystemUtils.showThrowableMessage(e, getContext());
            }
            @Override
            public void onNext(Response<Void> response) {
                // Only onCompleted, onError or onDetach stop the overlay; this callback leaves it running.
                if (response.isSuccessful()) {
                    new AlertDialog.Builder(getContext())
                            .setTitle("Sucesso ao completar a operação")
                            .setMessage("E-mail enviado!\nConfira sua caixa de entrada.")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(R.drawable.nordarex_logo_4all)
                            .show();
                } else {
                    try {
                        // Reads the message from an {"error":{"message":...}} body; any other
                        // shape, or a failure reading the body, falls back to the generic
                        // connection message.
                        String message = new JSONObject(response.errorBody().string()).getJSONObject("error").getString("message");
                        NordaRex_SystemUtils.showThrowableMessage(new Throwable(message), getContext());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        NordaRex_SystemUtils.showThrowableMessage(new Throwable("Por favor, verifique sua conexão e/ou dados inseridos."), getContext());
                    }
                }
            }
        };
    }



    @Override
    public void onDetach() {
        super.onDetach();
        try {

            // Only an active request is cancelled along with its overlay; if the button was never
            // tapped, the subscriber is null and the exception is caught here.
            if(!recoverySubscriber.isUnsubscribed()){

                recoverySubscriber.unsubscribe();

                load.stop();

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
