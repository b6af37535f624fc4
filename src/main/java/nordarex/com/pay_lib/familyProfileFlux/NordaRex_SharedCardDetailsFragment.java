/*
 * Shows one shared credit card: who provides it, who benefits, the masked number, the brand logo,
 * and the available balance, amount spent and monthly limit. From here the user can delete the
 * share or open the limit and advanced screens. newInstance packs the card, last digits and brand
 * id into the arguments, onCreate unpacks them, and onCreateView combines them with the persisted
 * user to fill the layout and wire the buttons. A confirmed delete calls the family profile
 * manager, removes the card from local persistence, pops the back stack and notifies the host. The
 * host must implement OnRemoveSharedCard and is cast to NordaRex_ConfigManagerActivity for
 * navigation.
 */
package nordarex.com.pay_lib.familyProfileFlux;

import android.app.DatePickerDialog;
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
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_ConfigManagerActivity;
import nordarex.com.pay_lib.NordaRex_CreditCardSharedDetails;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.R;

import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONException;

import retrofit2.Response;

import rx.functions.Action1;

public class NordaRex_SharedCardDetailsFragment extends Fragment {

    private static final String ARG_PARCELABLE_CARD = "arg_parcelable_card";
    private static final String ARG_STRING_LASTDIGIT = "arg_string_last_digit";
    private static final String ARG_BYTE_BRANDID = "arg_byte_brandid";

    private NordaRex_CreditCardSharedDetails sharedCard;
    private String lastDigit;
    private byte brandId;
    /**
     * Set to false in onCreateView and passed unchanged to the advanced options screen.
     */
    private boolean isAddSharedCard;
    /**
     * Root inflated in onCreateView, kept so onResume can restyle every TextView inside it.
     */
    private View view;

    /**
     * Dialog title and message chosen in onCreateView depending on whether the current user
     * provides the card or receives it.
     */
    private String alertTitle;
    private String alertMessage;

    private DatePickerDialog fromDatePickerDialog;
    private RadioButton radioButtonSeg;
    private TextView inputEditText;
    private ImageView imageView;

    /**
     * Pattern with a literal "R$ " prefix and two fixed decimals, so 12345 cents shows as R$
     * 123.45, using the default locale's decimal separator.
     */
    private DecimalFormat df = new DecimalFormat("R$ 0.00");

    /**
     * Static reference to the most recent newInstance result, shared by every caller of
     * getInstance.
     */
    private static NordaRex_SharedCardDetailsFragment fragment;

    /**
     * A new overlay is created for each confirmed delete, and both the success and error callbacks
     * stop it.
     */
    private NordaRex_LoadingAnimation load;

    /**
     * Host set in onAttach and cleared in onDetach, notified after a successful delete.
     */
    private OnRemoveSharedCard mListener;

    /**
     * Returns the fragment most recently built by newInstance, or null if none has been built yet;
     * nothing in this class resets it.
     */
    public static NordaRex_SharedCardDetailsFragment getInstance() {
        return fragment;
    }

    /**
     * Both this method and the framework's recreation path deliver these values through the
     * arguments Bundle, so they survive a fragment being recreated.
     */
    public static NordaRex_SharedCardDetailsFragment newInstance(NordaRex_CreditCardSharedDetails sharedCard, String lastDigit, byte brandId) {

        fragment = new NordaRex_SharedCardDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARCELABLE_CARD, sharedCard);
        args.putString(ARG_STRING_LASTDIGIT, lastDigit);
        args.putByte(ARG_BYTE_BRANDID, brandId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Empty public constructor the framework needs to reinstantiate the fragment; the data then
     * comes back from getArguments.
     */
    public NordaRex_SharedCardDetailsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // newInstance always sets these arguments, and onCreateView requires sharedCard to be
        // non-null.
        if (getArguments() != null) {
            sharedCard = getArguments().getParcelable(ARG_PARCELABLE_CARD);
            lastDigit = getArguments().getString(ARG_STRING_LASTDIGIT);
            brandId = getArguments().getByte(ARG_BYTE_BRANDID);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Wrapped because the cast or getSupportActionBar can fail when the host has no support
        // action bar; the title is then left as is.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Detalhes");
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        }catch (Exception e){
            e.printStackTrace();
        }

        // Runs on every resume, walking the whole inflated tree to apply the bundled font.
        overrideFonts(getContext(), this.view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.nordarex_fragment_shared_card_details, container, false);

        String providerName = "";
        String benefitedName = "";
        String benefitedEmail = "";
        String benefitedPhoneNumber = "";

        // Each value read from the persisted user JSON throws if its key is missing, leaving that
        // value and any later ones as empty strings.
        try {
            benefitedName    = NordaRexPayment.getPersistedUser().getString("fullName");
            benefitedEmail   = NordaRexPayment.getPersistedUser().getString("email");
            benefitedPhoneNumber = NordaRexPayment.getPersistedUser().getString("phone");
        }catch (JSONException e){e.printStackTrace();}

        // Provider: the user's own full name is the provider, and the card identifier names the
        // beneficiary. Receiver: the identifier names the provider, and the user's phone is shown
        // as the beneficiary.
        if(sharedCard.isProvider()){
            providerName = benefitedName;
            benefitedName = sharedCard.getIdentifier();
            alertTitle = "Atenção";
            alertMessage = "Realmente deseja excluir?";
        }
        else{
            providerName = sharedCard.getIdentifier();
            benefitedName = benefitedPhoneNumber;
            alertTitle = "Excluir cartão";
            alertMessage = "Você deseja mesmo excluir este cartão compartilhado por " + providerName;
        }

        // Only the beneficiary text is formatted, and it becomes null unless its length is 7, 10,
        // 11 or 13.
        benefitedName = formatStringAsPhoneNumber(benefitedName);

        ((TextView) view.findViewById(R.id.text_sharedetails_providername)).setText(providerName);
        ((TextView) view.findViewById(R.id.text_sharedetails_benefitedname)).setText(benefitedName);
        ((TextView) view.findViewById(R.id.text_sharedetails_sharedcard)).setText("**** **** **** " + lastDigit);

        ImageView imageView = (ImageView)view.findViewById(R.id.img_card);

        // Brand ids 1 to 9 pick a logo; any other id keeps whatever image the layout defines.
        if (brandId == 1) {
            imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_visalogo));
        }
        if (brandId == 2) {
            imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_mastercardlogo));
        }
        if (brandId == 3) {
            imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_diners));
        }
        if (brandId == 4) {
            imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_elo));
        }
        if (brandId == 5) {
            imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_amex));
        }
        if (brandId == 6) {
            imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_discover));
        }
        if (brandId == 7) {
            imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_aura));
        }
        if (brandId == 8) {
            imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_jcb));
        }
        if (brandId == 9) {
            imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_hiper));
        }

        // Amounts arrive in cents and are divided by 100 for display.
        String balance = df.format((double)sharedCard.getBalance() / 100.00);
        ((TextView) view.findViewById(R.id.text_sharedetails_available)).setText(balance);

        // Spent is the monthly limit minus the remaining balance, for example 50000 minus 12345
        // gives 37655, shown as R$ 376.55, with the limit shown as R$ 500.00.
        String spent = df.format((double)(sharedCard.getRecurringBalance() - sharedCard.getBalance()) / 100.00);
        ((TextView) view.findViewById(R.id.text_sharedetails_spent)).setText(spent);

        String limit = df.format((double)sharedCard.getRecurringBalance() / 100.00);
        ((TextView)view.findViewById(R.id.text_sharedetails_monthlylimit)).setText(limit);

        isAddSharedCard = false;

        // Advanced options exist only for the provider and are hidden from the receiver.
        if(!sharedCard.isProvider()){
            view.findViewById(R.id.layout_button_advanced_options).setVisibility(View.GONE);
        }
        else {
            view.findViewById(R.id.layout_button_advanced_options).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((NordaRex_ConfigManagerActivity) getActivity()).showSharedCardDetailsAdvancedFragment(isAddSharedCard, sharedCard, lastDigit, brandId);
                }
            });
        }

        view.findViewById(R.id.button_sharedetails_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delete runs only after the user picks "Sim"; "Não" just closes the dialog.
                new AlertDialog.Builder(getActivity())
                        .setTitle(alertTitle)
                        .setMessage(alertMessage)
                        .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int whichButton) {
                                // The overlay is attached to the window's decor view so it covers
                                // the whole screen during the request.
                                load = new NordaRex_LoadingAnimation(
                                        getContext(),
                                        (ViewGroup) getActivity().getWindow().getDecorView());
                                load.start();

                                // The server delete is keyed by customer id and card id, and its
                                // two callbacks handle success and failure.
                                NordaRex_FamilyProfileManager.getSharedInstance().deleteSharedCard(sharedCard.getCustomerId(),
                                        sharedCard.getCardId(),

                                        new Action1<Response<Void>>() {
                                            @Override
                                            public void call(Response<Void> voidResponse) {
                                                List<NordaRex_CreditCardSharedDetails> cardsFromPersistence;
                                                cardsFromPersistence = NordaRex_FamilyProfilePersistance.getInstance().getSharedCards();

                                                // Local copies are matched on both card id and
                                                // identifier, ignoring case, and the loop stops
                                                // after the first match so at most one entry is
                                                // removed.
                                                for (NordaRex_CreditCardSharedDetails card: cardsFromPersistence){
                                                    if (card.getCardId().equalsIgnoreCase(sharedCard.getCardId()) &&
                                                        card.getIdentifier().equalsIgnoreCase(sharedCard.getIdentifier())) {

                                                        NordaRex_FamilyProfilePersistance.getInstance().removeSharedCard(card);
                                                        break;
                                                    }
                                                }

                                                // The overlay is stopped before the attachment check
                                                // so it does not stay running if the user has
                                                // already left the screen.
                                                load.stop();
                                                // If the fragment was detached during the request,
                                                // the toast, navigation and listener call are
                                                // skipped.
                                                if (getActivity() == null) {
                                                    return;
                                                }
                                                Toast.makeText(getContext(), "Cartão removido com sucesso.", Toast.LENGTH_SHORT).show();
                                                // Popping the back stack returns to the previous
                                                // screen, and the listener then lets the host
                                                // refresh its list.
                                                getActivity().getSupportFragmentManager().popBackStack();
                                                mListener.onSharedCardRemoved();
                                            }
                                        }, new Action1<Throwable>() {
                                            @Override
                                            public void call(Throwable throwable) {
                                                // On failure the confirm dialog is closed and the
                                                // local list is left unchanged.
                                                dialog.dismiss();
                                                load.stop();
                                                if (getContext() != null) {
                                                    Toast.makeText(getContext(), "Não foi possível remover o cartão, verifique sua conexão e tente novamente.", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                            }
                        })
                        .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(R.drawable.nordarex_logo_4all)
                        .show();
            }
        });

        // Opens the monthly limit editor for this card, identified by customer id and card id.
        view.findViewById(R.id.button_sharedetails_changelimit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NordaRex_ConfigManagerActivity) getActivity()).showChangeMonthlyLimitFragment(sharedCard.getCustomerId(), sharedCard.getCardId());
            }
        });

        return view;
    }

    /**
     * Inserts separators by digit count, for example 1234567 gives 123-4567, 1234567890 gives
     * (123) 456-7890, 12345678901 gives 1 (234) 567-8901, and 1234567890123 gives +12 (34)
     * 56789-0123.
     */
    public static String formatStringAsPhoneNumber(String phoneNumberWithoutFormatting) {

        String formattedPhoneNumber = null;

        switch(phoneNumberWithoutFormatting.length()) {
            case 7:
                formattedPhoneNumber = String.format("%s-%s",
                        phoneNumberWithoutFormatting.substring(0,3),
                        phoneNumberWithoutFormatting.substring(3,7));
                break;
            case 10:
                formattedPhoneNumber = String.format("(%s) %s-%s",
                        phoneNumberWithoutFormatting.substring(0,3),
                        phoneNumberWithoutFormatting.substring(3,6),
                        phoneNumberWithoutFormatting.substring(6,10));
                break;
            case 11:
                formattedPhoneNumber = String.format("%s (%s) %s-%s",
                        phoneNumberWithoutFormatting.substring(0,1),
                        phoneNumberWithoutFormatting.substring(1,4),
                        phoneNumberWithoutFormatting.substring(4,7),
                        phoneNumberWithoutFormatting.substring(7,11));
                break;
            case 13:
                formattedPhoneNumber = String.format("+%s (%s) %s-%s",
                        phoneNumberWithoutFormatting.substring(0,2),
                        phoneNumberWithoutFormatting.substring(2,4),
                        phoneNumberWithoutFormatting.substring(4,9),
                        phoneNumberWithoutFormatting.substring(9,13));
                break;
            // Any other length, including empty, returns null rather than the input.
            default:
                break;
        }

        return formattedPhoneNumber;
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // Enforces the host contract at attach time, so a host without OnRemoveSharedCard fails
        // immediately instead of at delete time.
        if(context instanceof OnRemoveSharedCard)
            mListener = (OnRemoveSharedCard)context;

        else throw new RuntimeException(context.toString()
                + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment holds no reference to a detached activity.
        mListener = null;
    }

    /**
     * Implemented by the host activity so it can react after a shared card is deleted.
     */
    public interface OnRemoveSharedCard{
        void onSharedCardRemoved();
    }

    /**
     * Recurses depth first through view groups and sets the Dosis font on each TextView leaf; any
     * failure, such as a missing asset, is printed and the remaining views are skipped.
     */
    private void overrideFonts(final Context context, final View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                // Recursing into children reaches TextViews nested at any depth.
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
