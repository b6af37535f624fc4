/*
 * Shows the spending rules of a shared card (monthly limit, per-transaction limit, transaction
 * count, reset day, week days, hours and expiration) and sends them to
 * NordaRex_FamilyProfileManager. The values live in the NordaRex_CardDetailsAdvancedPersistence
 * singleton. onCreateView reads them into the rows through getDataAPI, and onResume reads them
 * again each time the user returns from the editor screen that a row's click opens on the host
 * activity. In add mode the save row collects the stored values, parses the monthly limit back
 * from its label and calls addShareCard. The edit-card row lets the user pick another card, and in
 * edit mode updateCard sends that switch at once. Each request outcome stops the shared loading
 * animation.
 */
package nordarex.com.pay_lib.familyProfileFlux;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_CardDetailsAdvancedPersistence;
import nordarex.com.pay_lib.NordaRex_ConfigManagerActivity;
import nordarex.com.pay_lib.NordaRex_CreditCardManager;
import nordarex.com.pay_lib.NordaRex_CreditCardSharedDetails;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.NordaRex_PickCardCallback;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;
import nordarex.com.pay_lib.utils.Schedules;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

import rx.Subscriber;
import rx.functions.Action0;

/**
 * Details screen for a shared card's limits, days, hours and expiration. It is used in add mode,
 * where a save button sends the share, and in edit mode, where the save row is hidden. Values are
 * read from NordaRex_CardDetailsAdvancedPersistence, which the sub-screens opened from onClick
 * write to.
 */
public class Nordarex_SharedCardDetailsAdvancedFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle keys written by the two factory methods and read back in onCreate and getDataAPI.
     */
    private static final String ARG_STRING_PHONE = "arg_string_phone";
    private static final String ARG_STRING_CARDID = "arg_boolean_cardid";
    private static final String ARG_STRING_LASTDIGIT = "arg_string_last_digit";
    private static final String ARG_BYTE_BRANDID = "arg_byte_brandid";
    private static final String ARG_PARCELABLE_CARD = "arg_parcelable_card";
    private static final String ARG_BOOLEAN_ISADDSHAREDCARD = "arg_boolean_addsharedcard";
    private static NordaRex_SharedCardDetailsFragment fragment;

    private NordaRex_LoadingAnimation load;

    /**
     * Formats reais with a literal "R$ " prefix and exactly two decimals. The Brazilian symbols
     * make the decimal separator a comma, and the pattern has no grouping, so 123456 cents divided
     * by 100 prints as "R$ 1234,56". The save branch of onClick parses this label back, so both
     * must keep the same format.
     */
    private DecimalFormat df = new DecimalFormat("R$ 0.00", new DecimalFormatSymbols(new Locale("pt", "BR")));

    private TextView text_limit_month;
    private TextView text_for_transaction;
    private TextView text_max_transaction;
    private TextView text_day_reestablish;
    private TextView text_dayofweek;
    private TextView text_shared_card;
    private TextView text_hour;
    private TextView text_ask_to_buy;
    private TextView text_link_off;
    private TextView text_blocked;
    private TextView text_only_permission;

    private LinearLayout linear_limit_month;
    private LinearLayout linear_limit_for_transaction;
    private LinearLayout linear_max_transactions;
    private LinearLayout linear_recurrence_day;
    private LinearLayout linear_edit_card;
    private LinearLayout layout_dayofweek;
    private LinearLayout layout_hour;
    private LinearLayout layout_link_off;
    private LinearLayout layout_save;

    private ImageView imageView;

    /**
     * Set in onClick from whether the tapped row still shows the "Definir" placeholder text.
     */
    private  boolean isEdit;

    private final static String MORNING_STRING = "7:00:01";
    private final static String AFTERNOON_STRING = "12:00:01";
    private final static String NIGHT_STRING = "19:00:01";
    private final static String DAWN_STRING = "23:00:01";
    private final static String ALLDAY_STRING = "00:00:00";

    private  DatePickerDialog fromDatePickerDialog;

    /**
     * The card label and brand from the arguments. callCardPicker reuses brandId to redraw the
     * logo after another card is chosen.
     */
    private String lastDigit;
    private byte  brandId;

    private String alertTitle;
    private String alertMessage;

    private  String phoneNumber;
    private  String cardId;

    private String selectedContactName;
    private String selectedPhoneNumber;
    /**
     * True in add mode, where initComponents makes the save row clickable. When false, that row is
     * hidden, so the save branch of onClick can only run in add mode.
     */
    private boolean addSharedCard;

    private String     selectedCardNumber;
    private boolean    isCreditCardSelected;
    private String     selectedCardId;
    /**
     * Id of a different card accepted in callCardPicker. It stays null until then, and in that
     * case the save branch falls back to cardId.
     */
    private String     newCardId;
    /**
     * The card being configured. onCreateView, onClick and callCardPicker all dereference it, so
     * the arguments must carry a non-null card.
     */
    private NordaRex_CreditCardSharedDetails sharedCard;


    private RadioButton radioButtonSeg;

    private View view;
    private TextInputEditText phoneInput;
    /**
     * Set to true once callCardPicker has accepted a card different from the current one.
     */
    private  boolean isFragmentAdvanced;

    /**
     * Factory for the flow that also needs the recipient's phone and the source card id, which
     * addShareCard later sends with the share.
     */
    public static  Nordarex_SharedCardDetailsAdvancedFragment newInstance(boolean isAddSharedCard,NordaRex_CreditCardSharedDetails sharedCard, String lastDigit, byte brandId ,String phonenumber, String cardId) {
        Nordarex_SharedCardDetailsAdvancedFragment fragment = new Nordarex_SharedCardDetailsAdvancedFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_BOOLEAN_ISADDSHAREDCARD,isAddSharedCard);
        args.putParcelable(ARG_PARCELABLE_CARD,sharedCard);
        args.putString(ARG_STRING_LASTDIGIT,lastDigit);
        args.putByte(ARG_BYTE_BRANDID,brandId);
        args.putString(ARG_STRING_PHONE, phonenumber);
        args.putString(ARG_STRING_CARDID,cardId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory without phone and card id. After onCreate, phoneNumber and cardId stay null for
     * fragments built this way.
     */
    public static Nordarex_SharedCardDetailsAdvancedFragment newInstanceUpdate(boolean isAddSharedCard, NordaRex_CreditCardSharedDetails sharedCard, String lastDigit, byte brandId ) {
        Nordarex_SharedCardDetailsAdvancedFragment fragment = new Nordarex_SharedCardDetailsAdvancedFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_BOOLEAN_ISADDSHAREDCARD,isAddSharedCard);
        args.putParcelable(ARG_PARCELABLE_CARD,sharedCard);
        args.putString(ARG_STRING_LASTDIGIT,lastDigit);
        args.putByte(ARG_BYTE_BRANDID,brandId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, every field keeps its Java default.
        if (getArguments() != null) {
            addSharedCard = getArguments().getBoolean(ARG_BOOLEAN_ISADDSHAREDCARD);
            sharedCard = getArguments().getParcelable(ARG_PARCELABLE_CARD);
            lastDigit = getArguments().getString(ARG_STRING_LASTDIGIT);
            brandId = getArguments().getByte(ARG_BYTE_BRANDID);
            phoneNumber = getArguments().getString(ARG_STRING_PHONE);
            cardId = getArguments().getString(ARG_STRING_CARDID);
        }
    }

    /**
     * Subscriber handed to addSharedCard. Both of its terminal paths stop the loading animation
     * started by the save click.
     */
    private Subscriber requestSubscriber() {
        return new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // The error is logged, the spinner is stopped, and NordaRex_SystemUtils turns the
                // throwable into a message for the user.
                e.printStackTrace();
                load.stop();
                NordaRex_SystemUtils.showThrowableMessage(e, getContext());
            }

            @Override
            public void onNext(Object o) {
                // The animation is stopped before the detached check, so it stops even when no
                // activity is attached any more.
                load.stop();
                if (getActivity() == null) return;
                Toast.makeText(getContext(), "Cartão compartilhado com sucesso", Toast.LENGTH_SHORT).show();
                    load.stop();
                    // Four pops remove the top four entries of the host's back stack after a
                    // successful share.
                    getActivity().getSupportFragmentManager().popBackStack();
                    getActivity().getSupportFragmentManager().popBackStack();
                    getActivity().getSupportFragmentManager().popBackStack();
                    getActivity().getSupportFragmentManager().popBackStack();
            }
        };
    }


    /**
     * Forwards the collected rules to the manager together with three outcomes: the subscriber and
     * two callbacks. The request always carries an interval of MONTHS with value 1. Amounts are in
     * cents, and expirationDate is whatever string the caller built.
     */
    public void addShareCard(String phoneNumber, int[] weekDays, ArrayList<Schedules> schedules, int transactionPriceLimit, int totalTransactionsLimit, String cardId, int recurringBalance, String expirationDate, NordaRex_FamilyProfileManager.IntervalType intervalType, int intervalValue, String newCardId) {
        NordaRex_FamilyProfileManager.getSharedInstance()
                .addSharedCard(phoneNumber,
                        weekDays,
                        schedules,
                        transactionPriceLimit,
                        totalTransactionsLimit,
                        cardId,
                        recurringBalance,
                        expirationDate,
                        NordaRex_FamilyProfileManager.IntervalType.MONTHS,
                        1,
                        requestSubscriber(), () -> {
                            // Success: a toast appears only while a context exists, then the
                            // spinner is stopped and four back-stack entries are popped, the same
                            // as in the subscriber's onNext.
                            if (getContext() != null) Toast.makeText(getContext(), "Cartão compartilhado com sucesso", Toast.LENGTH_SHORT).show();
                            load.stop();
                            if (getActivity() == null) return;
                            getActivity().getSupportFragmentManager().popBackStack();
                            getActivity().getSupportFragmentManager().popBackStack();
                            getActivity().getSupportFragmentManager().popBackStack();
                            getActivity().getSupportFragmentManager().popBackStack();
                        }, () -> {
                            // Failure: the alert tells the user the card may already be shared
                            // with this person, or asks them to try again.
                            load.stop();
                            if (getActivity() == null) return;
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Perfil família")
                                    .setMessage("Ocorreu um problema ao compartilhar seu cartão, verifique se você já compartilhou seu cartão com essa pessoa ou tente novamente")
                                    .setPositiveButton(android.R.string.ok, null)
                                    .setIcon(R.drawable.nordarex_logo_4all)
                                    .show();
                        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Any exception in this block, such as a host that is not an AppCompatActivity or has no
        // action bar, is only logged. The row updates after the failing line are then skipped.
        try{
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Detalhes");
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
            int balance = NordaRex_CardDetailsAdvancedPersistence.getInstance().getRecurringBalance();
            if (balance > 0) {
                // Amounts are kept in cents. For example, 12345 shows as "R$ 123,45", using a
                // comma as the decimal separator.
                String limit = df.format(balance / 100d);
                text_limit_month.setText(limit);
                text_limit_month.setTextColor(ContextCompat.getColor(getContext(), R.color.colorNormalGrey));
            }

            // As with the monthly limit, only positive values replace the row text. Zero keeps
            // whatever the layout or getDataAPI had set.
            int transactionPriceLimit = NordaRex_CardDetailsAdvancedPersistence.getInstance().getTransactionPriceLimit();
            if (transactionPriceLimit > 0) {
                String limit = df.format(transactionPriceLimit / 100d);
                text_for_transaction.setText(limit);
                text_for_transaction.setTextColor(ContextCompat.getColor(getContext(), R.color.colorNormalGrey));
            }

            int maxTransactions = NordaRex_CardDetailsAdvancedPersistence.getInstance().getTotalTransactionLimit();
            if (maxTransactions > 0) {
                text_max_transaction.setText(String.valueOf(maxTransactions));
                text_max_transaction.setTextColor(ContextCompat.getColor(getContext(), R.color.colorNormalGrey));
            }

            int recurrenceDay = NordaRex_CardDetailsAdvancedPersistence.getInstance().getRecurrenceDay();
            if (recurrenceDay > 0) {
                text_day_reestablish.setText(String.valueOf(recurrenceDay));
                text_day_reestablish.setTextColor(ContextCompat.getColor(getContext(), R.color.colorNormalGrey));
            }

            NordaRex_CardDetailsAdvancedPersistence.getInstance().getWeekDays();

            // An empty or missing expiration puts the "Definir" placeholder back, which onClick
            // later checks for.
            String link = NordaRex_CardDetailsAdvancedPersistence.getInstance().getExpirationDate();
            if(link != null && !link.equals("")){
                text_link_off.setText(link);
            }else{
                text_link_off.setText("Definir");
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Reapplies the Dosis font across the whole inflated tree on every resume.
        overrideFonts(getContext(), view);
    }

    /**
     * Walks the view tree depth-first. Each ViewGroup recurses into its children, and each leaf
     * TextView (Button and EditText included, as subclasses) gets a font loaded from assets. A
     * failure such as a missing asset is logged and stops only the current call, not its caller's
     * loop.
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The order matters here. initComponents must bind the views before getDataAPI writes into
        // them, and load must exist before any click can start it.
        view = inflater.inflate(R.layout.fragment_nordarex__shared_card_details_advanced, container, false);

        initComponents();

        load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup)getActivity().getWindow().getDecorView());
        getDataAPI();

        // The persisted user's "fullName" is only the starting value. A JSONException leaves it as
        // an empty string.
        String providerName = "";
        try {
            providerName = NordaRexPayment.getPersistedUser().getString("fullName");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both branches end with providerName taken from sharedCard's identifier. They differ only
        // in the delete-confirmation title and message they store.
        if(sharedCard.isProvider()){
            alertTitle = "Atenção";
            alertMessage = "Realmente deseja excluir?";
            providerName = sharedCard.getIdentifier();
        }else{
             providerName = sharedCard.getIdentifier();
             alertTitle = "Excluir cartão";
             alertMessage = "Você deseja mesmo excluir este cartão compartilhado por " +providerName ;
        }

        return  view;
    }


    /**
     * Fills every row from the persistence singleton and the card label from the arguments.
     * Amounts are shown when non-zero (negative ones too), while onResume requires positive
     * values.
     */
    private void getDataAPI(){
        int limit_month = NordaRex_CardDetailsAdvancedPersistence.getInstance().getRecurringBalance();
        int limit_value = NordaRex_CardDetailsAdvancedPersistence.getInstance().getTransactionPriceLimit();
        int number_max      = NordaRex_CardDetailsAdvancedPersistence.getInstance().getTotalTransactionLimit();
        int day_reestablish = NordaRex_CardDetailsAdvancedPersistence.getInstance().getRecurrenceDay();
        ArrayList<Integer> day = NordaRex_CardDetailsAdvancedPersistence.getInstance().getWeekDays();
        ArrayList<Schedules> schedules = NordaRex_CardDetailsAdvancedPersistence.getInstance().getSchedules();
        String link                        = NordaRex_CardDetailsAdvancedPersistence.getInstance().getExpirationDate();
        String hour="";
        // Each schedule whose start matches a known time adds its label with a leading space. For
        // example, starts "7:00:01" and "19:00:01" give " Manhã Noite". A start that matches none
        // of them adds nothing.
        if(schedules != null) {
            for (Schedules schedule : schedules) {
                if (schedule.getStart().equals("00:00:00")) {
                    hour = hour + " Dia todo";
                }
                if (schedule.getStart().equals("7:00:01")) {
                    hour = hour + " Manhã";
                }
                if (schedule.getStart().equals("12:00:01")) {
                    hour = hour + " Tarde";
                }
                if (schedule.getStart().equals("19:00:01")) {
                    hour = hour + " Noite";
                }
                if (schedule.getStart().equals("23:00:01")) {
                    hour = hour + " Madrugada";
                }
            }
        }

        ArrayList<String> dayLabels = new ArrayList<>();
        boolean isWeekend = false;
        boolean isSaturday = false;
        boolean isSunday = false;
        boolean isAllDays = false;

        if(day != null) {
            // The weekend label needs exactly two entries that include both 6 and 0. A single 6,
            // or 6 and 0 together with other days, falls through to the per-day labels.
            if (day.size() == 2) {

                for (Integer dayId : day) {
                    if (dayId == 6)
                        isSaturday = true;
                    if (dayId == 0)
                        isSunday = true;
                }
                if (isSaturday && isSunday)
                    isWeekend = true;
            }
            if (day.size() == 7) {
                isAllDays = true;
            }
            // Ids run from 0 for Sunday (Dom) to 6 for Saturday (Sab). Labels follow the stored
            // order, and an id outside 0 to 6 adds no label.
            for (Integer j : day) {
                if (j == 1)
                    dayLabels.add("Seg");
                if (j == 2)
                    dayLabels.add("Ter");
                if (j == 3)
                    dayLabels.add("Qua");
                if (j == 4)
                    dayLabels.add("Qui");
                if (j == 5)
                    dayLabels.add("Sex");
                if (j == 6)
                    dayLabels.add("Sab");
                if (j == 0)
                    dayLabels.add("Dom");
            }
        }

        if(limit_month != 0){
            String limit = df.format(limit_month/ 100d);
            text_limit_month.setText(limit);
            text_limit_month.setTextColor(ContextCompat.getColor(getContext(),R.color.colorNormalGrey));
        }
        if(limit_value != 0) {
            String limit = df.format(limit_value/ 100d);
            text_for_transaction.setText(limit);
            text_for_transaction.setTextColor(ContextCompat.getColor(getContext(),R.color.colorNormalGrey));
        }
        if(number_max != 0) {
            text_max_transaction.setText(String.valueOf(number_max));
            text_max_transaction.setTextColor(ContextCompat.getColor(getContext(),R.color.colorNormalGrey));
        }
        if(day_reestablish != 0) {
            text_day_reestablish.setText(String.valueOf(day_reestablish));
            text_day_reestablish.setTextColor(ContextCompat.getColor(getContext(),R.color.colorNormalGrey));
        }

       // Reads the label and brand from the arguments directly rather than from the lastDigit and
       // brandId fields, so the arguments must be present here.
       Bundle b = getArguments();
       String lastDigits=   b.getString(ARG_STRING_LASTDIGIT);
       byte brand = b.getByte(ARG_BYTE_BRANDID);
       setCardTextBrand(lastDigits, brand);


        String daysText = "";
        if(isWeekend)
            daysText = "Fim de semana";
        else if(isAllDays)
            daysText = "Todos os dias";
        else if(!dayLabels.isEmpty()) {
            for (String days : dayLabels) {
                daysText = daysText + days + " ";
            }
        }
        text_dayofweek.setText(daysText);
        text_dayofweek.setTextColor(ContextCompat.getColor(getContext(),R.color.colorNormalGrey));



        if(hour!=""){
            text_hour.setText(hour);
            text_hour.setTextColor(ContextCompat.getColor(getContext(),R.color.colorNormalGrey));
        }
        // Unlike onResume, an empty expiration string here replaces the placeholder with empty
        // text.
        if(link!=null){
            text_link_off.setText(link);
            text_link_off.setTextColor(ContextCompat.getColor(getContext(),R.color.colorNormalGrey));
        }

    }

    /**
     * Shows the last digits and picks the logo for brand ids 1 to 9. Any other id leaves the
     * current image in place.
     */
    public void setCardTextBrand(String text, byte brandid){
        text_shared_card.setText(text);
        if (brandid == 1) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_visalogo));
        }
        if (brandid == 2) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_mastercardlogo));
        }
        if (brandid == 3) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_diners));
        }
        if (brandid == 4) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_elo));
        }
        if (brandid == 5) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_amex));
        }
        if (brandid == 6) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_discover));
        }
        if (brandid == 7) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_aura));
        }
        if (brandid == 8) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_jcb));
        }
        if (brandid == 9) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_hiper));
        }
    }

    /**
     * Binds every row and makes this fragment the click listener for each of them, which onClick
     * tells apart by view id.
     */
    private void initComponents() {

        text_limit_month = (TextView) view.findViewById(R.id.text_limit_month);
        text_for_transaction = (TextView) view.findViewById(R.id.text_for_transaction);
        text_max_transaction = (TextView) view.findViewById(R.id.text_max_transaction);
        text_day_reestablish = (TextView) view.findViewById(R.id.text_day_reestablish);

        text_dayofweek = (TextView) view.findViewById(R.id.text_dayofweek);
        text_shared_card = (TextView) view.findViewById(R.id.text_shared_card);

        text_hour = (TextView) view.findViewById(R.id.text_hour);
        text_ask_to_buy = (TextView) view.findViewById(R.id.text_ask_to_buy);
        text_link_off = (TextView) view.findViewById(R.id.text_link_off);
        text_blocked = (TextView) view.findViewById(R.id.text_blocked);
        text_only_permission = (TextView) view.findViewById(R.id.text_only_permission);

        imageView = (ImageView) view.findViewById(R.id.img_shared_card);


        linear_limit_month = (LinearLayout) view.findViewById(R.id.linear_limit_Month);
        linear_limit_month.setOnClickListener(this);

        linear_limit_for_transaction = (LinearLayout) view.findViewById(R.id.layout_for_transaction);
        linear_limit_for_transaction.setOnClickListener(this);

        linear_max_transactions = (LinearLayout) view.findViewById(R.id.layout_max_transaction);
        linear_max_transactions.setOnClickListener(this);

        linear_recurrence_day = (LinearLayout) view.findViewById(R.id.layout_day_recurrence);
        linear_recurrence_day.setOnClickListener(this);

        linear_edit_card = (LinearLayout)view.findViewById(R.id.linear_edit_card);
        linear_edit_card.setOnClickListener(this);

        layout_dayofweek = (LinearLayout) view.findViewById(R.id.layout_dayofweek);
        layout_dayofweek.setOnClickListener(this);

        layout_hour      =   (LinearLayout) view.findViewById(R.id.layout_hour);
        layout_hour.setOnClickListener(this);

        layout_link_off = (LinearLayout) view.findViewById(R.id.layout_link_off);
        layout_link_off.setOnClickListener(this);

        // The save row reacts only in add mode. In edit mode it is removed from the layout.
        layout_save = (LinearLayout)view.findViewById(R.id.ll_sharedetails_buttons);
        if(addSharedCard)
            layout_save.setOnClickListener(this);
        else
            layout_save.setVisibility(View.GONE);
    }



    @Override
    public void onClick(View v) {
        // Each row opens its own editor screen on the hosting NordaRex_ConfigManagerActivity, which
        // must be the activity this fragment is attached to. The card and customer ids come from
        // sharedCard.
        if(v.getId() == R.id.linear_limit_Month) {
            // isEdit becomes true when the row holds a real value instead of the "Definir"
            // placeholder.
            isEdit = !text_limit_month.getText().equals("Definir");
            ((NordaRex_ConfigManagerActivity) getActivity()).showSharedCardDetailsLimitMonthFragment(addSharedCard,sharedCard.getCardId(),sharedCard.getCustomerId());
          }

        if(v.getId() == R.id.layout_for_transaction) {
            isEdit = !text_for_transaction.getText().equals("Definir");
            ((NordaRex_ConfigManagerActivity) getActivity()).showSharedCardDetailsLimitForTransactionFragment(addSharedCard,sharedCard.getCardId(),sharedCard.getCustomerId());
        }
        if(v.getId() == R.id.layout_max_transaction) {
            isEdit = !text_max_transaction.getText().equals("Definir");
            ((NordaRex_ConfigManagerActivity) getActivity()).showSharedCardDetailsLimitOfTransactionsFragment(addSharedCard ,sharedCard.getCardId(),sharedCard.getCustomerId());
        }

        if(v.getId() == R.id.layout_day_recurrence) {
            isEdit = !text_day_reestablish.getText().equals("Definir");
            ((NordaRex_ConfigManagerActivity) getActivity()).showSharedCardDetailsRecurrenceDayFragment();
        }

        if(v.getId() == R.id.linear_edit_card){
            callCardPicker();
        }

        if (v.getId() == R.id.layout_dayofweek) {
            isEdit = !text_dayofweek.getText().equals("Definir");
            ((NordaRex_ConfigManagerActivity) getActivity()).showSharedCardDetailsDayOfWeekFragment(addSharedCard, sharedCard.getWeekDays() , sharedCard.getCardId(), sharedCard.getCustomerId());
        }

        // The hour and expiration rows only clear isEdit. When a value is already set, isEdit
        // keeps whatever an earlier click left there.
        if (v.getId() == R.id.layout_hour) {
            if (text_hour.getText().equals("Definir")) {
                isEdit = false;
            }
             ((NordaRex_ConfigManagerActivity) getActivity()).showSharedCardDetailsHourFragment(addSharedCard,sharedCard.getCardId(),sharedCard.getCustomerId());
        }

        if(v.getId() == R.id.layout_link_off){
            if (text_link_off.getText().equals("Definir")) {
                isEdit = false;
            }
            ((NordaRex_ConfigManagerActivity) getActivity()).showSharedCardDetailsLinkToOff(addSharedCard ,sharedCard.getCardId(),sharedCard.getCustomerId());
        }
        // Save: collects the stored week days, limits and schedules, recovers the monthly limit in
        // cents from its label, converts the expiration text, and sends everything through
        // addShareCard.
        if(v.getId() == R.id.ll_sharedetails_buttons){

            ArrayList<Integer> list = NordaRex_CardDetailsAdvancedPersistence.getInstance().getWeekDays();
            // A missing week-day list stays null rather than becoming an empty array.
            int [] weekDays = null;
            if(list != null) {
                 weekDays = new int[list.size()];

                for (int i = 0; i < weekDays.length; i++)
                    weekDays[i] = list.get(i);
            }
            int totalTransactionLimit = NordaRex_CardDetailsAdvancedPersistence.getInstance().getTotalTransactionLimit();
            int transactionPriceLimit = NordaRex_CardDetailsAdvancedPersistence.getInstance().getTransactionPriceLimit();
            ArrayList<Schedules> schedules = NordaRex_CardDetailsAdvancedPersistence.getInstance().getSchedules();
            load.start();
            // The label is the df output, such as "R$ 1234,56". Removing "." and "R$" leaves "
            // 1234,56", and parseAmount reads it as 1234.56 under pt-BR rules, which gives limit
            // 123456.
            String limitStr = text_limit_month.getText().toString();
            int  limit = 0;
            if(!limitStr.isEmpty()) {
                limitStr = limitStr.replace(".", "");
                limitStr = limitStr.replace("R$", "");

                try {
                    // A placeholder such as "Definir" has no digits left after stripping, so
                    // parsing throws, the empty catch runs, and limit stays 0.
                    BigDecimal amount = parseAmount(limitStr, new Locale("pt", "BR"));
                    // The amount is converted to cents exactly.
                    limit = (int) amount.movePointRight(2).doubleValue();
                } catch (Exception e) {
                }
            }

            String link = NordaRex_CardDetailsAdvancedPersistence.getInstance().getExpirationDate();
            String date = "";

            // expiration date may not be set yet
            String[]token = link != null ? link.split("/") : new String[0];
            // The three slash-separated parts are reversed and joined with dashes, so a
            // day/month/year text becomes year-month-day. Any other shape leaves date empty.
            if(token.length == 3) {
                date = token[2] + "-" + token[1] + "-" + token[0];
            }

        // In add mode the card sent is the newly picked one when present, otherwise the cardId
        // from the arguments. The monthly limit comes from the parsed label.
        if(addSharedCard == true) {
            addShareCard(phoneNumber, weekDays, schedules, transactionPriceLimit, totalTransactionLimit, newCardId != null ? newCardId : cardId, limit, date, NordaRex_FamilyProfileManager.IntervalType.MONTHS, 1, newCardId);
        }
        else {
            // This branch sends the card's own stored recurring balance and the raw expiration
            // text, unconverted.
            addShareCard(phoneNumber, weekDays, schedules, transactionPriceLimit, totalTransactionLimit, sharedCard.getCardId(), sharedCard.getRecurringBalance(), link, NordaRex_FamilyProfileManager.IntervalType.MONTHS, 1,newCardId);
            }
        }
    }

    /**
     * Parses a locale-formatted number into an exact BigDecimal. Every character other than
     * digits, "." and "," is stripped first, so currency symbols and spaces are ignored. For
     * pt-BR, "1234,56" parses as 1234.56. A string with no digits throws ParseException.
     */
    public static BigDecimal parseAmount(String amount, Locale locale) throws ParseException {
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        if (format instanceof DecimalFormat) {
            ((DecimalFormat) format).setParseBigDecimal(true);
        }
        return (BigDecimal) format.parse(amount.replaceAll("[^\\d.,]",""));
    }



    /**
     * Opens the card picker and loads the picked card's details. The card is rejected when it is
     * shared with the user by someone else. Otherwise it becomes the new card, unless it equals
     * the current one.
     */
    private void callCardPicker() {
        NordaRexPayment.pickCreditCard(getContext(), false, true, new NordaRex_PickCardCallback() {
            @Override
            public void callBack(String cardId) {
                load.start();
                NordaRex_CreditCardSharedDetails sharedDetails = new NordaRex_CreditCardSharedDetails();
                NordaRex_CreditCardManager.getSharedInstance().getCardDetails(cardId, jsonObject -> {

                    boolean isShared = false;
                    boolean isProvider = false;

                    try{

                        // Only the first sharedDetails entry is checked. A card flagged as shared
                        // but whose first entry says provider is accepted.
                        if (jsonObject.get("shared").getAsBoolean()) {

                            JsonArray array = jsonObject.getAsJsonArray("sharedDetails");
                            JsonObject sharedObj = array.get(0).getAsJsonObject();
                            isShared =  true;
                            isProvider = sharedObj.get("provider").getAsBoolean();
                        }
                        if(isShared && !isProvider){
                            Toast.makeText(getContext(), "Não é possível compartilhar um cartão que não é seu", Toast.LENGTH_SHORT).show();
                            isCreditCardSelected = false;
                            load.stop();
                        }else{

                            // The label is updated right away, but the logo still uses brandId
                            // from the arguments, not the picked card's brand.
                            newCardId = jsonObject.get("cardId").getAsString();
                            selectedCardNumber = jsonObject.get("lastDigits").getAsString();
                            setCardTextBrand(selectedCardNumber,brandId);
                            selectedCardId = cardId;

                            if(sharedCard.getCardId().equals(newCardId)){
                                Toast.makeText(getContext(), "O cartão escolhido é o mesmo selecionado anteriormente", Toast.LENGTH_SHORT).show();
                                load.stop();
                            }
                            else {
                                // updateCard reads sharedCard.getCardId() as the old id, so it
                                // must run before setCardId overwrites that id with the new one.
                                NordaRex_CardDetailsAdvancedPersistence.getInstance().setIsChangeCard(true);
                                if (!addSharedCard)
                                    updateCard(newCardId);
                                sharedCard.setCardId(newCardId);
                                isFragmentAdvanced=true;
                                load.stop();
                            }
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                        load.stop();
                    }

                }, throwable -> {
                    Log.v("teste","Entrou em Call Throwable");
                    throwable.printStackTrace();
                    load.stop();

                });
            }
        });
    }

    /**
     * Sends only the card switch: the old and new ids plus the customer id, with zero or null for
     * every other rule. On success one back-stack entry is popped. On failure a toast is shown
     * when a context exists.
     */
    private void updateCard(String newCard) {
        NordaRex_FamilyProfileManager.getSharedInstance().updateSharedCard(sharedCard.getCardId(), newCard,
                sharedCard.getCustomerId(), 0, null,
                null, 0 , 0 , 0,
                null , () -> {
                    load.stop();
                    if (getActivity() == null) return;
                    Toast.makeText(getContext(), "Cartão alterado com sucesso", Toast.LENGTH_SHORT).show();
                    getActivity().getSupportFragmentManager().popBackStack();
                },
                () -> {
                    load.stop();
                    if (getContext() != null) Toast.makeText(getContext(), "Ocorreu um problema ao alterar o Cartão.", Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * Callback contract with one method for a successful parent addition and one for a cancelled
     * one.
     */
    public interface OnFinishedAddingParent{
        void onAddParentSuccess();
        void onAddParentCanceled();
    }

}
