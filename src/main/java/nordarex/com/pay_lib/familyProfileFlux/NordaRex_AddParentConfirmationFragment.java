/*
 * Shows a summary of a card share before it is sent: the account holder's full name, the contact's
 * name and phone, the card, and the monthly limit. Its arguments come from the limit screen, with
 * the limit in cents. Confirming reads the advanced options held in the
 * NordaRex_CardDetailsAdvancedPersistence singleton. It passes them with the phone, card id and
 * limit to NordaRex_FamilyProfileManager.addSharedCard, showing a loading overlay until a callback
 * stops it. Success and cancellation are reported to the host, which must implement
 * OnFinishedAddingParent or onAttach throws.
 */
package nordarex.com.pay_lib.familyProfileFlux;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_CardDetailsAdvancedPersistence;
import nordarex.com.pay_lib.NordaRex_ConfigManagerActivity;
import nordarex.com.pay_lib.NordaRex_CreditCardSharedDetails;
import nordarex.com.pay_lib.NordaRex_CreditCardSubFragment;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;
import nordarex.com.pay_lib.utils.Schedules;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;

import rx.Subscriber;
import rx.functions.Action0;

public class NordaRex_AddParentConfirmationFragment extends Fragment {
    private static final String ARG_SHARED_DETAILS = "shared_details";
    private static final String ARG_CONTACT_NAME = "arg_contact_name";
    private static final String ARG_PHONE_NUMBER = "arg_phone_number";
    private static final String ARG_CARD_ID = "arg_card_id";
    private static final String ARG_CARD_NUM = "arg_card_num";
    private static final String ARG_BRANDID = "arg_brandid";
    private static final String ARG_MONTHLY_LIMIT = "arg_monthly_limit";

    private byte brandid;
    private String contactName, phoneNumber, cardId, cardNumber;
    /**
     * Monthly limit in cents, as computed by the limit screen; it is divided by 100 only for
     * display.
     */
    private int monthlyLimit;
    NordaRex_CreditCardSharedDetails sharedDetails;

    /**
     * In a DecimalFormat pattern "R" and "$" are literal, and the dot stands for the default
     * locale's decimal separator. So 123456 cents shows as "R$ 1234.56" or "R$ 1234,56" depending
     * on the device locale.
     */
    private DecimalFormat df = new DecimalFormat("R$ 0.00");
    private View view;

    /**
     * Host callback, set in onAttach and cleared in onDetach. The success paths check it for null
     * because the request can finish after detach.
     */
    private OnFinishedAddingParent mListener;

    /**
     * Implemented by the host activity. onAddParentCanceled is called when the user accepts the
     * cancel dialog, and onAddParentSuccess when the share request succeeds.
     */
    public interface OnFinishedAddingParent {
        void onAddParentCanceled();
        void onAddParentSuccess();
    }

    /**
     * A new overlay is created on each confirm tap, and the callbacks stop whichever instance was
     * assigned last.
     */
    private NordaRex_LoadingAnimation load;

    public static NordaRex_AddParentConfirmationFragment newInstance(NordaRex_CreditCardSharedDetails sharedDatails, byte brandId, String phoneNumber, String contactName, String cardId, String cardNumber, int monthlyLimit)
    {
        NordaRex_AddParentConfirmationFragment fragment = new NordaRex_AddParentConfirmationFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SHARED_DETAILS, sharedDatails);
        args.putString(ARG_CONTACT_NAME, contactName);
        args.putByte(ARG_BRANDID, brandId);
        args.putString(ARG_PHONE_NUMBER, phoneNumber);
        args.putString(ARG_CARD_ID, cardId);
        args.putString(ARG_CARD_NUM, cardNumber);
        args.putInt(ARG_MONTHLY_LIMIT, monthlyLimit);
        fragment.setArguments(args);
        return fragment;
    }

    public NordaRex_AddParentConfirmationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            sharedDetails = getArguments().getParcelable(ARG_SHARED_DETAILS);
            brandid = getArguments().getByte(ARG_BRANDID);
            contactName = getArguments().getString(ARG_CONTACT_NAME);
            phoneNumber = getArguments().getString(ARG_PHONE_NUMBER);
            cardId = getArguments().getString(ARG_CARD_ID);
            cardNumber = getArguments().getString(ARG_CARD_NUM);
            monthlyLimit = getArguments().getInt(ARG_MONTHLY_LIMIT);
        }
        NordaRex_SystemUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast or a null action bar throws. The exception is only printed, so the keyboard
        // hiding and font pass still run.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Confirmação");
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        NordaRex_SystemUtils.hideKeyboard(getActivity());
        // Fonts are applied here, after onCreateView has assigned view.
        overrideFonts(getContext(), view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.nordarex_fragment_add_parent_confirmation, container, false);

        try {
            // The name comes from the persisted user JSON. If fullName is absent, getString throws
            // JSONException, which is printed, and the field keeps its layout text.
            String providerName = NordaRexPayment.getPersistedUser().getString("fullName");
            ((TextView)view.findViewById(R.id.text_addparent_confirmationprovidername)).setText(providerName);
        } catch (JSONException e) { e.printStackTrace(); }

        // A null or empty contact name leaves the layout's default text.
        if(contactName != null && !contactName.isEmpty()) { ((TextView)view.findViewById(R.id.text_addparent_confirmationbenefitedname)).setText(contactName); }
        // Skips the first two characters and formats the rest as area code, five digits and the
        // remainder. For "0011222223333" the result is "(11) 22222-3333". The number needs at
        // least nine characters or substring throws.
        String phone = "("+phoneNumber.substring(2,4) + ") " + phoneNumber.substring(4,9) + "-"+ phoneNumber.substring(9);
        ((TextView)view.findViewById(R.id.text_addparent_confirmationphone)).setText(phone);
        NordaRex_CreditCardSubFragment fragment = NordaRex_CreditCardSubFragment.newInstance(cardId, false);

        // The card view is added through this fragment's child fragment manager into a frame inside
        // this fragment's layout.
        if (getChildFragmentManager().findFragmentById(R.id.frame_addparent_confirmationcard) == null) {
            // After the view is recreated, the child manager may already hold the card fragment in
            // that frame, so it is added only when the frame is empty. Otherwise the instance
            // built above is discarded.
            getChildFragmentManager().beginTransaction().add(R.id.frame_addparent_confirmationcard, fragment).commit();
        }

        String formattedLimit = df.format((double)monthlyLimit/100);
        ((TextView)view.findViewById(R.id.text_addparent_confirmationlimit)).setText(formattedLimit);

        view.findViewById(R.id.button_addparent_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "Sim" reports cancellation to the host, which decides what to show next; "Não"
                // only closes the dialog.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Atenção")
                        .setMessage("Realmente deseja cancelar?")
                        .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mListener.onAddParentCanceled();
                            }
                        })
                        .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(R.drawable.nordarex_logo_4all).show();
            }
        });

        view.findViewById(R.id.button_addparent_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup)getActivity().getWindow().getDecorView());
                load.start();

                // Week days are stored as a boxed list and copied into an int array; a null list
                // is passed on as a null array.
                ArrayList<Integer> list = NordaRex_CardDetailsAdvancedPersistence.getInstance().getWeekDays();
                int []weekDays = null;
                if(list != null) {
                    weekDays = new int [list.size()];
                    for (int i=0; i < weekDays.length; i++)
                    {
                        weekDays[i] = list.get(i);
                    }
                }

                // This subscriber and the two Action0 callbacks below all go to addSharedCard.
                // onNext and the first action do the same success work, and onError and the second
                // action both stop the overlay.
                Subscriber subscriber = requestSubscriber();

                // These values come from NordaRex_CardDetailsAdvancedPersistence, so anything set
                // in the advanced options screen before confirming is sent. The limit screen
                // resets transactionPriceLimit to 0.
                int totalTransactionLimit = NordaRex_CardDetailsAdvancedPersistence.getInstance().getTotalTransactionLimit();
                int transactionPriceLimit = NordaRex_CardDetailsAdvancedPersistence.getInstance().getTransactionPriceLimit();
                ArrayList<Schedules> schedules = NordaRex_CardDetailsAdvancedPersistence.getInstance().getSchedules();
                String link = NordaRex_CardDetailsAdvancedPersistence.getInstance().getExpirationDate();

                // The request pairs the monthly limit in cents with the interval constants MONTHS
                // and 1.
                NordaRex_FamilyProfileManager.getSharedInstance().addSharedCard(phoneNumber, weekDays, schedules, transactionPriceLimit, totalTransactionLimit, cardId, monthlyLimit, link,
                        NordaRex_FamilyProfileManager.IntervalType.MONTHS, 1, subscriber, new Action0() {
                            @Override
                            public void call() {
                                if (getContext() != null) Toast.makeText(getContext(), "Cartão compartilhado com sucesso", Toast.LENGTH_SHORT).show();
                                load.stop();
                                if (mListener != null) mListener.onAddParentSuccess();
                            }
                        }, new Action0() {
                            @Override
                            public void call() {
                                // Failure stops the overlay and shows a dialog asking the user to
                                // check whether the card was already shared with this person, or
                                // to retry.
                                load.stop();
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("Perfil família")
                                        .setMessage("Ocorreu um problema ao compartilhar seu cartão, verifique se você já compartilhou seu com essa pessoa ou tente novamente")
                                        .setPositiveButton(android.R.string.ok, null)
                                        .setIcon(R.drawable.nordarex_logo_4all).show();
                            }
                        });
            }
        });
        // Opens the advanced options screen through the host, passing true along with the card,
        // brand and contact data this screen holds.
        view.findViewById(R.id.layout_button_advanced_options).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NordaRex_ConfigManagerActivity)getActivity()).addSharedCardDetailsAdvancedFragment(true, sharedDetails, cardNumber, brandid, phoneNumber, cardId);
            }
        });
        return view;
    }

    /**
     * Builds the Rx subscriber for addSharedCard. onCompleted does nothing. onError prints the
     * error, stops the overlay and shows its message, and onNext toasts, stops the overlay and
     * reports success. Context and listener are checked because the result may arrive after the
     * fragment is detached.
     */
    private Subscriber requestSubscriber(){
        return new Subscriber() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                load.stop();
                if (getContext() != null) NordaRex_SystemUtils.showThrowableMessage(e, getContext());
            }

            @Override
            public void onNext(Object o) {
                if (getContext() != null) Toast.makeText(getContext(), "Cartão compartilhado com sucesso", Toast.LENGTH_SHORT).show();
                load.stop();
                if (mListener != null) mListener.onAddParentSuccess();
            }
        };
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity itself must implement the interface; otherwise attaching throws a
        // RuntimeException.
        if (context instanceof OnFinishedAddingParent) {
            mListener = (OnFinishedAddingParent) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that late callbacks don't reach a host the fragment has left.
        mListener = null;
    }

    /**
     * Same depth-first font pass as the limit screen: every TextView below view gets the bundled
     * Dosis font, and failures are printed per view without stopping the walk.
     */
    private void overrideFonts(final Context context, final View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(context, child);
                }
            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Dosis-Regular_4all.ttf"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
