/*
 * Password entry screen in the sign-up flow. It inflates the shared insert-password layout, hides
 * the forgot-password button, and keeps an RxJava subscriber plus a loading overlay for a password
 * request. The host activity must implement OnAddPasswordListener or onAttach throws. The
 * subscriber is replaced each time sendPassword runs and is unsubscribed in onDetach.
 */
package nordarex.com.pay_lib.newSignUpFlux;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import rx.Subscriber;

public class NordaRex_AddPasswordFragment extends Fragment  {

    private OnAddPasswordListener mListener;
    private TextInputEditText password;
    private Subscriber passwordSubscriber;
    private NordaRex_LoadingAnimation load;

    public NordaRex_AddPasswordFragment() { }

    public interface OnAddPasswordListener {
        void onPasswordInserted(String password);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.nordarex_fragment_insert_password, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        password = (TextInputEditText) view.findViewById(R.id.newflux_edittext_insertPassword_password);
        // The layout also carries a forgot-password button, which this screen hides so only
        // password entry is offered.
        view.findViewById(R.id.newflux_button_insertPassword_forgotPassword).setVisibility(View.GONE);
        view.findViewById(R.id.newflux_button_insertPassword_sendPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        NordaRex_SystemUtils.overrideFonts(getContext(), view);
    }

    private void sendPassword(String password) {
        // Unsubscribes any earlier request first, so only the newest subscriber reacts to a
        // result.
        if (this.passwordSubscriber!=null) this.passwordSubscriber.unsubscribe();
        this.passwordSubscriber = requestSubscriber();

        // The overlay is attached to the activity's decor view, so it covers the whole window and
        // not just this fragment.
        this.load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow().getDecorView());
        load.start();
    }

    private Subscriber requestSubscriber() {
        return new Subscriber() {
            @Override
            public void onCompleted() {
                sendPassword(password.getText().toString());
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                load.stop();
                NordaRex_SystemUtils.showThrowableMessage(e, getContext());
            }

            @Override
            public void onNext(Object o) {
            }
        };
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnAddPasswordListener) {
            mListener = (OnAddPasswordListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnAddPasswordListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // passwordSubscriber stays null until sendPassword has run; in that case the catch absorbs
        // the exception.
        try {
            this.passwordSubscriber.unsubscribe();
        } catch (Exception e) { e.printStackTrace(); }
    }
}
