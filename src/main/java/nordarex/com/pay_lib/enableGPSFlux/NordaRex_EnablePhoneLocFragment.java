/*
 * A screen that asks the user to turn on phone location and reports the button press to its host.
 * The host must implement OnPhoneLocFragmentInteraction. onAttach stores the host as the listener
 * and onDetach clears it.
 */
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
 * A simple {@link Fragment} subclass that asks the user to enable
 * the phone location.
 */
public class NordaRex_EnablePhoneLocFragment extends Fragment {

    public NordaRex_EnablePhoneLocFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_four_all__enable_phone_loc, container, false);
    }

    @Override
    public void onViewCreated(View fragView,@Nullable Bundle savedInstanceState) {
        super.onViewCreated(fragView, savedInstanceState);
        View enableGPS = fragView.findViewById(R.id.button_enablePhoneLoc_enableGPS);
        enableGPS.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onButtonPressed();
            }
        });
        NordaRex_SystemUtils.overrideFonts(getContext(), fragView);
    }

    /**
     * The null check skips the callback when a click comes in after onDetach has cleared the
     * listener.
     */
    public void onButtonPressed() {
        if (mListener != null) {
            mListener.onClickToEnableGPS();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails at attach time with a
        // RuntimeException, not later on the first click.
        if (context instanceof OnPhoneLocFragmentInteraction) {
            mListener = (OnPhoneLocFragmentInteraction) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnSetGPSConfigListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener on detach keeps the fragment from holding on to the old host.
        mListener = null;
    }

    private OnPhoneLocFragmentInteraction mListener;

    public interface OnPhoneLocFragmentInteraction {
        void onClickToEnableGPS();
    }
}
