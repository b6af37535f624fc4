/*
 * Asks whether to pay with the current default card and lets the user pick another card in an
 * embedded sub-fragment. Each onStart places a NordaRex_CreditCardSubFragment for
 * NordaRexPayment.getDefaultCC() in the child container. When the sub-fragment reports a card id,
 * the matching card from the active user's list becomes the active and default card, first locally
 * and then through NordaRex_Lib4all while a loading overlay runs. The yes and no buttons pass true
 * or false to the host's OnPayWithDefault.
 */
package nordarex.com.pay_lib.newSignUpFlux;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_CreditCard;
import nordarex.com.pay_lib.NordaRex_CreditCardSubFragment;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.NordaRex_PickCardCallback;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.ArrayList;

import rx.functions.Action0;
import rx.functions.Action1;

public class NordaRex_PayWithThisFragment extends Fragment {
    /**
     * The host activity, set in onAttach and cleared in onDetach.
     */
    private OnPayWithDefault mListener;
    private Button noButton;
    private Button yesButton;
    /**
     * Child container that holds the card sub-fragment.
     */
    private FrameLayout ccLayout;

    public NordaRex_PayWithThisFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.nordarex_fragment_pay_with_this, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        noButton = view.findViewById(R.id.button_paywiththis_noButton);
        yesButton = view.findViewById(R.id.button_paywiththis_yesButton);
        ccLayout = view.findViewById(R.id.fragment_paywiththis_ccFrag);

        NordaRex_SystemUtils.overrideFonts(getContext(),view);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so the sub-fragment always reflects the current default card.
        // getDefaultCC must return a card here, since its id is read directly.
        final NordaRex_CreditCardSubFragment nordaRex_creditCardSubFragment = NordaRex_CreditCardSubFragment.newInstance(NordaRexPayment.getDefaultCC().getCreditCardId(), true);
        nordaRex_creditCardSubFragment.setCallback(new NordaRex_PickCardCallback() {
            @Override
            public void callBack(String cardId) {
                ArrayList<NordaRex_CreditCard> ccList = NordaRex_UserPersistence.getInstance().getActiveUser().getCcList();
                // A linear scan over the user's cards. Only the first card with the reported id is
                // used, and an id that matches none changes nothing.
                for(NordaRex_CreditCard auxCC : ccList){
                    if(auxCC.getCreditCardId().equals(cardId)){
                        // The sub-fragment is told which card is now selected, so its display
                        // follows the pick.
                        nordaRex_creditCardSubFragment.setCc_id(cardId);
                        // The active and persisted default change before the remote call, so they
                        // stay changed even if that call fails.
                        NordaRex_Lib4all.setActiveCC(auxCC);
                        NordaRex_UserPersistence.getInstance().setDefaultCC(auxCC);
                        // The overlay sits on the window's decor view, so it covers the whole
                        // screen during the request.
                        final NordaRex_LoadingAnimation load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow().getDecorView());
                        load.start();
                        // The success and error callbacks both only stop the overlay, so a failure
                        // is not reported to the user here.
                        NordaRex_Lib4all.getInstance().setDefaultCreditCard(auxCC, new Action0() {
                            @Override
                            public void call() {
                                load.stop();
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                load.stop();
                            }
                        });

                        break;
                    }
                }
            }
        });

        // Using replace in the child manager means repeated starts swap the sub-fragment instead
        // of stacking copies.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_paywiththis_ccFrag, nordaRex_creditCardSubFragment)
                .commit();

        // Set on each start, each assignment replacing the previous listener.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonPressed(true);
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonPressed(false);
            }
        });
    }

    /**
     * Does nothing while detached, because mListener is null then.
     */
    public void onButtonPressed(boolean payWithThis) {
        if (mListener != null) {
            mListener.onShouldPayWithDefault(payWithThis);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnPayWithDefault, or attaching throws.
        if (context instanceof OnPayWithDefault) {
            mListener = (OnPayWithDefault) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSetGPSConfigListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Gets true when the user accepts the shown card and false when they decline.
     */
    public interface OnPayWithDefault {
        void onShouldPayWithDefault(boolean shouldPayWithDefault);
    }
}
