/*
 * Has one job: a tap on its only button calls onContinueButtonClicked on the host, which decides
 * what follows. The listener is taken in onAttach and dropped in onDetach, so it is set only while
 * the fragment is attached.
 */
package nordarex.com.pay_lib.newSignUpFlux;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

/**
 * Last screen of a login-only sign-up. Its button tells the host, which must implement
 * OnSucessLoginListener, that the user is done.
 */
public class NordaRex_SucessLoginFragment extends Fragment {

    private OnSucessLoginListener mListener;

    public interface OnSucessLoginListener {
        void onContinueButtonClicked();
    }

    public static NordaRex_SucessLoginFragment newInstance() {
        return new NordaRex_SucessLoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nordarex_fragment_sucess_login, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.sucessLogin_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button exists only while the view does, which falls between onAttach and
                // onDetach, so the listener is set when this runs.
                mListener.onContinueButtonClicked();
            }
        });
        // Applies the library font to every text in the inflated layout.
        NordaRex_SystemUtils.overrideFonts(getContext(), view);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface fails at attach time with a RuntimeException, before the
        // screen is shown.
        if (context instanceof OnSucessLoginListener) {
            mListener = (OnSucessLoginListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnSucessLoginListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
