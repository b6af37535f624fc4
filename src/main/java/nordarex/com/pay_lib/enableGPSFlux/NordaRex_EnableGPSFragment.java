package nordarex.com.pay_lib.enableGPSFlux;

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
 * A simple {@link Fragment} subclass.
 * Use the {@link NordaRex_EnableGPSFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NordaRex_EnableGPSFragment extends Fragment {

    // the fragment initialization parameters
    public static final String ARG_ASKS_CC = "user_should_add_creditCard";
    /**
     * Read from the arguments in onCreate. It stays false when no arguments were set.
     */
    private boolean askForCreditCard;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param askForCC whether the user should add a credit card.
     * @return A new instance of fragment NordaRex_EnableGPSFragment.
     */
    public static NordaRex_EnableGPSFragment newInstance(boolean askForCC) {
        // The flag is kept in the arguments Bundle so it survives when the framework re-creates
        // the fragment.
        NordaRex_EnableGPSFragment fragment = new NordaRex_EnableGPSFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_ASKS_CC, askForCC);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates fragments through this no-argument constructor, so it must stay
     * public and empty.
     */
    public NordaRex_EnableGPSFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            askForCreditCard = getArguments().getBoolean(ARG_ASKS_CC);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.nordarex_fragment_enable_gps, container, false);
    }

    @Override
    public void onViewCreated(View fragView,@Nullable Bundle savedInstanceState) {
        super.onViewCreated(fragView, savedInstanceState);

        // Clicks are forwarded to the host activity set in onAttach.
        View enableGPS = fragView.findViewById(R.id.button_enableGPSFrag_showAskWindow);
        enableGPS.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mListener.onAsksGPSEnabling();
            }
        });

        NordaRex_SystemUtils.overrideFonts(getContext(), fragView);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnEnablingUserGeoLoc. Attaching to any other context throws at
        // once.
        if (context instanceof OnEnablingUserGeoLoc) {
            mListener = (OnEnablingUserGeoLoc) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnEnablingUserGeoLoc");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to its activity after detaching.
        mListener = null;
    }

    private OnEnablingUserGeoLoc mListener;
    public interface OnEnablingUserGeoLoc {
        void onAsksGPSEnabling();
    }
}
