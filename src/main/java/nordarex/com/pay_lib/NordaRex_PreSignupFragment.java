/*
 * Chooses its header text and which identifier form to open from one flag, which onCreate reads
 * from the Bundle built by newInstance. The continue click takes the form NordaRex_Lib4all already
 * holds rather than building one. It registers that form as the current initial fragment and adds
 * it on top in NordaRex_ScreenManager, so the host must be that activity.
 */
package nordarex.com.pay_lib;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

/**
 * Root screen of NordaRex_ScreenManager. Its button opens the identifier form: the login form
 * when only logging in, the initial form when the flow goes on to pay. The form shown is made
 * NordaRex_Lib4all's "initial" fragment, because NordaRex_UserManager.startCustomerLogin acts on
 * its reply only while that fragment is visible.
 */
public class NordaRex_PreSignupFragment extends Fragment {

    private static final String ARG_ONLYLOGIN = "only_login";
    private boolean onlyLogin;

    public static NordaRex_PreSignupFragment newInstance(boolean onlyLogin) {
        NordaRex_PreSignupFragment fragment = new NordaRex_PreSignupFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_ONLYLOGIN, onlyLogin);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments onlyLogin keeps its default of false, so the pay header and the
        // initial form are used.
        if (getArguments() != null) {
            onlyLogin = getArguments().getBoolean(ARG_ONLYLOGIN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nordarex_fragment_pre_signup, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.preSignup_header)).setText(onlyLogin ? R.string.nordarex_preSignup_loginHeader : R.string.nordarex_preSignup_payHeader);
        view.findViewById(R.id.preSignup_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both forms come from NordaRex_Lib4all, so replies routed through it reach the
                // very instance being shown.
                NordaRex_InitialFragment form = onlyLogin ? NordaRex_Lib4all.getInstance().getInitialLoginFrag() : NordaRex_Lib4all.getInstance().getInitialFrag();
                // The form is registered before it is added, so it is already the initial fragment
                // by the time a login reply can arrive.
                NordaRex_Lib4all.getInstance().putInitialFrag(form);
                ((NordaRex_ScreenManager) getActivity()).addFragmentOnTop(form);
            }
        });
        NordaRex_SystemUtils.overrideFonts(getContext(), view);
    }
}
