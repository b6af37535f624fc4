/*
 * Shows a screen for a blocked password with a rationale text formatted with the stored user
 * e-mail, and sends a recovery e-mail through NordaRex_UserManager.startPasswordRecovery when the
 * button is tapped. Each tap cancels the previous request's subscriber, builds a new one from
 * requestSubscriber and starts a window-wide loading overlay, which the subscriber's terminal
 * callbacks stop. The load and recoverySubscriber fields are state shared by sendEmail, the
 * subscriber callbacks and onDetach, so every new request replaces both together.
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
import android.widget.TextView;

import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.NordaRex_UserManager;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import org.json.JSONObject;

import retrofit2.Response;

import rx.Subscriber;

public class NordaRex_BlockedPasswordFragment extends Fragment {

    /**
     * Replaced on every tap; the subscriber callbacks read this field rather than capturing a
     * copy, so they always stop the most recent overlay.
     */
    private NordaRex_LoadingAnimation load;
    /**
     * Null until the first tap; each place that checks it relies on its surrounding catch to
     * absorb the resulting exception.
     */
    private Subscriber recoverySubscriber;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nordarex_fragment_blocked_password, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.button_bloquedPasswordFragment_sendEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEmail();
            }
        });

        // The resource string is used as a format pattern whose one argument is the e-mail held by
        // NordaRex_UserPersistence.
        String rationale = getContext().getResources().getString(R.string.text_boquedPasswordFragment_rationaleText);
        TextView rationaleTextView =  (TextView) view.findViewById(R.id.textview_bloquedPasswordFragment_reasonale);
        rationaleTextView.setText(String.format(rationale,NordaRex_UserPersistence.getInstance().getUserEmail()));

        NordaRex_SystemUtils.overrideFonts(getContext(), view);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    private void sendEmail(){
        try {

            // On the first tap the field is null, so this call throws; the catch prints it and the
            // finally still installs a subscriber. On later taps, unsubscribing the older request
            // matters because its callbacks read the load field and could otherwise stop the
            // overlay started below.
            if(!recoverySubscriber.isUnsubscribed()){

                recoverySubscriber.unsubscribe();

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {

            recoverySubscriber = requestSubscriber();

        }

        // Attached to the activity's decor view so the overlay covers the whole window, not only
        // this fragment's view.
        load = new NordaRex_LoadingAnimation(getContext(),(ViewGroup)getActivity().getWindow().getDecorView());

        load.start();

        // The subscriber is assigned before this call, so onDetach can cancel the request while it
        // is still in flight.
        NordaRex_UserManager.getInstance().startPasswordRecovery(NordaRex_Lib4all.getIdentifier(),recoverySubscriber);

    }

    /**
     * Builds a fresh subscriber for each request, because an RxJava Subscriber stays unsubscribed
     * once unsubscribe has been called.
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
                // The loading overlay is stopped in onCompleted, onError or onDetach, never here.
                if (response.isSuccessful()) {
                    new AlertDialog.Builder(getContext())
                            .setTitle("Sucesso ao completar a operação")
                            .setMessage("E-mail enviado!")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(R.drawable.nordarex_logo_4all)
                            .show();
                } else {
                    try {
                        // Expects an error body shaped like {"error":{"message":"..."}}; a missing
                        // key, an unreadable body or non-JSON text lands in the catch, which shows
                        // the generic connection message instead.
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

            // Cancels only a request still in flight and stops its overlay; if the button was
            // never tapped, the null field throws and the catch absorbs it, leaving nothing to
            // stop.
            if (!recoverySubscriber.isUnsubscribed()) {
                recoverySubscriber.unsubscribe();
                load.stop();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
