/*
 * Shows instructions for turning on GPS, addressing the user by first name, and forwards its
 * button press to the host. onAttach stores the host as the listener, so the host must implement
 * OnSetGPSConfigListener. The reason text is built in onViewCreated from a format string and the
 * name that NordaRex_Lib4all returns.
 */
package nordarex.com.pay_lib.enableGPSFlux;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link NordaRex_SetGPSInstructionsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NordaRex_SetGPSInstructionsFragment extends Fragment {
    public NordaRex_SetGPSInstructionsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment NordaRex_SetGPSInstructionsFragment.
     */
    public static NordaRex_SetGPSInstructionsFragment newInstance() {
        // The arguments bundle is empty; no parameters are passed to this fragment.
        NordaRex_SetGPSInstructionsFragment fragment = new NordaRex_SetGPSInstructionsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are not read, so this check has no effect.
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_four_all__set_gpsinstructions, container, false);
    }

    @Override
    public void onViewCreated(View fragView,@Nullable Bundle savedInstanceState) {
        super.onViewCreated(fragView, savedInstanceState);

        View habilitate = fragView.findViewById(R.id.button_gpsConfig_habilitate);
        habilitate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uses the listener that onAttach set; onDetach clears it again.
                mListener.onGPSConfigScreenButton();
            }
        });

        // The string resource is used as a format pattern that takes the name as its one argument.
        String reason = getResources().getString(R.string.newSignup_enableGPS_Config);
        String firstName = "";
        try {
            // Keeps the first space-separated word with a leading space; for example, "Ana Souza"
            // gives " Ana". If the call or the split throws, for instance because getFullName
            // returns null, the name stays empty and the text is shown without it.
            firstName = " " + NordaRex_Lib4all.getFullName().split(" ")[0];
        } catch (Exception e) {
            //erro, permanecerá como string vazia
        }
        ((TextView) fragView.findViewById(R.id.textview_gpsInstructionsFrag_reasontext)).setText(String.format(reason, firstName));
        // Fonts are replaced after the text is set, over the whole inflated view tree.
        NordaRex_SystemUtils.overrideFonts(getContext(), fragView);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnSetGPSConfigListener) {
            mListener = (OnSetGPSConfigListener) context;
        } else {
            // A host that does not implement the interface fails at attach time rather than on the
            // first click.
            throw new RuntimeException(context.toString() + " must implement OnSetGPSConfigListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private OnSetGPSConfigListener mListener;
    public interface OnSetGPSConfigListener {
        void onGPSConfigScreenButton();
    }
}
