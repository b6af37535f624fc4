/*
 * Collects a card from the child form, checks the user's age and the card fields, then registers
 * the card through three chained calls to the card manager before notifying the host activity. The
 * continue button reads the form that onStart stored in contRegFrag, so a tap depends on onStart
 * having run. addCC calls canAddCard first and then ccIsValid. It then sends the card to the
 * vault, adds it with the vault's temporary token, and persists it under the ID found last in the
 * user's card list. Success reaches the activity through OnCreditCardAddedListener, and each
 * failed network step stops the loading animation and shows the error.
 */
package nordarex.com.pay_lib.addCardContinueFlux;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_ContinueRegistrationFragment;
import nordarex.com.pay_lib.NordaRex_CreditCard;
import nordarex.com.pay_lib.NordaRex_CreditCardManager;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.NordaRex_SessionToken;
import nordarex.com.pay_lib.NordaRex_UserManager;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_AcceptPaymentTypesUtil;
import nordarex.com.pay_lib.utils.NordaRex_DateUtils;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.Date;

import org.json.JSONException;

import rx.functions.Action0;
import rx.functions.Action1;

/**
 * Card entry screen. The card form lives in a child fragment that the first onStart creates and
 * later starts keep.
 * The host activity must implement OnCreditCardAddedListener or onAttach throws.
 */
public class NordaRex_AddCardContinueFragment extends Fragment {
    /**
     * Set in onStart; read by the button handler, by the validation, and by the error callbacks
     * that shake the form.
     */
    private NordaRex_ContinueRegistrationFragment contRegFrag;
    private OnCreditCardAddedListener mListener; // Atacha-se Á ACTIVITY, NAO AO FRAGMENT!!

    /**
     * The arguments bundle is empty because the fragment takes no parameters.
     */
    public static NordaRex_AddCardContinueFragment newInstance() {
        NordaRex_AddCardContinueFragment fragment = new NordaRex_AddCardContinueFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nordarex_fragment_add_card, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.button_addCardContinueFrag_continue).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The card values and CVV are read when the button is tapped, so they
                        // reflect what the form holds at that moment.
                        addCC(contRegFrag.getCCValues(), contRegFrag.getCVV());
                    }
                }
        );
        NordaRex_SystemUtils.overrideFonts(getContext(), view); // Alterando as fontes
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is the host activity itself; onDetach clears it, so a success arriving
        // after detach skips the notification.
        if (context instanceof OnCreditCardAddedListener) {
            mListener = (OnCreditCardAddedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnCreditCardAddedListener");
        }
    }

    private void addCC(final NordaRex_CreditCard cc, final String cvv)
    {
        // An age rejection shows a non-cancelable dialog and makes no network call.
        if(!canAddCard()){
            AlertDialog d1 = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.networkOperationErrorTitle)
                    .setMessage(R.string.user_cannot_add_card)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .setIcon(R.drawable.nordarex_logo_4all)
                    .show();
        }
        else {
            // Validation reads the form again instead of using cc and cvv, and it shakes the form
            // itself when it fails.
            if (ccIsValid(contRegFrag.getCCValues(), contRegFrag.getCVV(), contRegFrag.getCcType())) {
                // The loading overlay covers the whole window through the decor view, and every
                // success and error branch below stops it.
                final NordaRex_LoadingAnimation load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup)getActivity().getWindow().getDecorView());
                load.start();
                // Step one stores the card and CVV in the vault; only when it succeeds does step
                // two register the card, using the temporary vault token that the manager keeps.
                NordaRex_CreditCardManager.getSharedInstance().sendCardToVaultWithAction(NordaRex_SessionToken.getSessionToken(), cc, cvv,
                        new Action0() {
                            @Override
                            public void call() {
                                NordaRex_CreditCardManager.getSharedInstance().addCreditCardWithAction(NordaRex_SessionToken.getSessionToken(),
                                        NordaRex_CreditCardManager.getSharedInstance().getTempVaultToken(), false, new Action0() {
                                            @Override
                                            public void call() {
                                                // The new card's ID is taken from the last entry of
                                                // the user's card list, read after the add step
                                                // succeeds.
                                                NordaRex_CreditCardManager.getSharedInstance().addCardToPersistanceWithAction(
                                                        NordaRex_UserManager.getInstance().getUserCardList().get(NordaRex_UserManager.getInstance().getUserCardList().size() - 1).getCreditCardId(),
                                                        new Action0() {
                                                            @Override
                                                            public void call() {
                                                                // The overlay is stopped before the card is handed
                                                                // to the activity, because the shown host finishes
                                                                // on this call.
                                                                load.stop();
                                                                if (mListener != null)
                                                                    mListener.onAddedCC(cc);
                                                            }
                                                        }, new Action1<Throwable>() {
                                                            @Override
                                                            public void call(Throwable throwable) {
                                                                load.stop();
                                                                // If the fragment was detached while the request
                                                                // ran, there is no context to show the error in, so
                                                                // the callback returns without showing anything.
                                                                if (getActivity() == null) return;
                                                                NordaRex_SystemUtils.showThrowableMessage(throwable, getContext());
                                                            }
                                                        }
                                                );
                                            }
                                        }, new Action1<Throwable>() {
                                            @Override
                                            public void call(Throwable throwable) {
                                                load.stop();
                                                if (getActivity() == null) return;
                                                // Vault and add failures shake the form, while the
                                                // persistence failure handler above only shows the
                                                // message.
                                                contRegFrag.shakeCCForms();
                                                NordaRex_SystemUtils.showThrowableMessage(throwable, getContext());
                                            }
                                        });
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                load.stop();
                                if (getActivity() == null) return;
                                contRegFrag.shakeCCForms();
                                NordaRex_SystemUtils.showThrowableMessage(throwable, getContext());
                            }
                        }, getActivity());
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a success callback skips the notification once the activity is gone.
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The child form is looked up first, so a restart or a recreated fragment reuses the
        // existing form instead of stacking a second one.
        contRegFrag = (NordaRex_ContinueRegistrationFragment) getChildFragmentManager().findFragmentById(R.id.fl_addCardContinueFrag_ccFrame);
        if (contRegFrag == null) {
            contRegFrag = NordaRex_ContinueRegistrationFragment.newInstance(true);
            getChildFragmentManager().beginTransaction().replace(R.id.fl_addCardContinueFrag_ccFrame, contRegFrag).commit();
        }

    }

    /**
     * Implemented by the host activity, which receives the card once it has been vaulted, added
     * and persisted.
     */
    public interface OnCreditCardAddedListener {
        void onAddedCC(NordaRex_CreditCard cc);
    }

    /**
     * Allows a card only when the persisted user's birthdate is more than 18 years before now.
     */
    private boolean canAddCard(){
        boolean valid = false;
        try {
            String birthdate = NordaRexPayment.getPersistedUser().getString("birthdate");
            Date dateOfBirth = NordaRex_DateUtils.getStringAsDate(birthdate);

            // The check is strictly greater than, so a difference of 18 is rejected and 19 is
            // accepted. A missing birthdate key raises JSONException and leaves valid false.
            if(NordaRex_DateUtils.getDiffYears(dateOfBirth, new Date()) > 18)
                valid = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return valid;
    }

    /**
     * Checks the required fields, the type code and the brand against the accepted brand list; on
     * any failure it shakes the form and returns false.
     */
    private boolean ccIsValid(NordaRex_CreditCard auxCC, String cvv, int ccType){
        boolean okFields = true;

        if(auxCC.getCredicardExpirationDate().length() <= 0)
            okFields = false;
        if(auxCC.getCreditCardNumber().length() <= 0)
            okFields = false;
        if(cvv.length() <= 0)
            okFields = false;
        // Any type code above 3 is rejected.
        if(ccType > 3)
            okFields = false;

        // check for payment type accepted for credit card
        if(!NordaRex_AcceptPaymentTypesUtil.getInstance().getBrandIds().contains(new Integer(auxCC.getBrandId())))
        {
            // The brand warning appears only when the other fields passed, so an incomplete form
            // gets just the shake and no brand warning.
            if(okFields) {
                Log.d("add cc frag", "tipo de cartao nao aceito pela aplicacao ----> " + (int) auxCC.getBrandId());
                AlertDialog d1 = new AlertDialog.Builder(getContext())
                        .setTitle("Aviso Importante")
                        .setMessage("Este cart\u00e3o n\u00e3o \u00e9 aceito para esta transa\u00e7\u00e3o, por favor escolha outro cart\u00e3o.")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(R.drawable.nordarex_logo_4all)
                        .create();
                d1.show();
            }
            okFields = false;
        }

        if(okFields)
            return true;
        else {
            contRegFrag.shakeCCForms();
            return false;
        }
    }

}
