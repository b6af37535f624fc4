/*
 * Shows the stored per-transaction limit, reads a new value from a money-masked field and saves it
 * in cents. onCreateView reads the current cents value and shows it as a reais string. The save
 * listener removes the mask characters, parses the text with parseAmount in the pt-BR locale and
 * moves the decimal point two places to get cents. The value is then stored directly, or passed to
 * updateLimit, which calls NordaRex_FamilyProfileManager and stores it only when the request
 * succeeds.
 */
package nordarex.com.pay_lib.familyProfileFlux;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import nordarex.com.pay_lib.NordaRex_CardDetailsAdvancedPersistence;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.MoneyMaskWithSpace;
import nordarex.com.pay_lib.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import rx.functions.Action0;

/**
 * Edits the per-transaction limit of a shared card. The limit is kept as an int number of cents in
 * NordaRex_CardDetailsAdvancedPersistence. When adding a shared card it is only stored there;
 * otherwise it is sent through NordaRex_FamilyProfileManager first.
 */
public class NordaRex_EditLimitForTransactionFragment extends Fragment {

    private EditText edittext_addparent_insertlimit_limit;

    private TextView text_addparent_chooselimit;

    private FrameLayout button_sharedetails_salvar;
    private FrameLayout button_sharedetails_cancel;

    private boolean addSharedCard;
    private String cardId;
    private String customerId;

    private static final String ARG_ADDSHARED_CARD = "addSharedCard";
    private static final String ARG_CARD_ID = "cardId";
    private static final String ARG_CUSTOMER_ID = "customerId";
    /**
     * Keeps the arguments, but only onCreate reads them.
     */
    private Bundle bundle;

    /**
     * Formats a reais value with the prefix and two decimals, taking the decimal separator from
     * the default locale. For example, 1550 cents becomes 15.5 and is shown as "R$ 15.50" (with a
     * comma in pt-BR).
     */
    private DecimalFormat df = new DecimalFormat("R$ 0.00");

    private NordaRex_LoadingAnimation load;
    public NordaRex_EditLimitForTransactionFragment() {
        // Required empty public constructor
    }

    public static NordaRex_EditLimitForTransactionFragment newInstance(boolean addSharedCard, String cardId, String customerId) {
        NordaRex_EditLimitForTransactionFragment fragment = new NordaRex_EditLimitForTransactionFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_ADDSHARED_CARD, addSharedCard);
        args.putString(ARG_CARD_ID, cardId);
        args.putString(ARG_CUSTOMER_ID, customerId);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            bundle = getArguments();
            this.addSharedCard = bundle.getBoolean(ARG_ADDSHARED_CARD);
            this.cardId = bundle.getString(ARG_CARD_ID);
            this.customerId = bundle.getString(ARG_CUSTOMER_ID);
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Definir limite por transação");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // The limit is stored in cents. A value of 0 or less leaves the label's layout text in
        // place.
        int limitValue = NordaRex_CardDetailsAdvancedPersistence.getInstance().getTransactionPriceLimit();
        View v = inflater.inflate(R.layout.fragment_four_all__edit_limit_for_transaction, container, false);
        load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow().getDecorView());
        edittext_addparent_insertlimit_limit = (EditText) v.findViewById(R.id.edittext_addparent_insertlimit_limit);
        // The mask reformats the text as the user types, using the pt-BR locale, so the parsing
        // below has to strip its symbols first.
        edittext_addparent_insertlimit_limit.addTextChangedListener(new MoneyMaskWithSpace(edittext_addparent_insertlimit_limit, new Locale("pt", "BR")));

        button_sharedetails_salvar = (FrameLayout) v.findViewById(R.id.button_sharedetails_salvar);
        button_sharedetails_cancel = (FrameLayout) v.findViewById(R.id.button_sharedetails_cancel);
        text_addparent_chooselimit = (TextView) v.findViewById(R.id.text_addparent_chooselimit);
        if(limitValue>0){
            String limit = df.format(limitValue/100.00);
            text_addparent_chooselimit.setText(limit);
            text_addparent_chooselimit.setTextColor(getActivity().getResources().getColor(R.color.colorNormalGrey));
        }
        button_sharedetails_salvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                edittext_addparent_insertlimit_limit.getText().toString();
                // The label takes the raw input before any validation, so an empty field also
                // blanks the label.
                text_addparent_chooselimit.setText(edittext_addparent_insertlimit_limit.getText().toString());

                String str_limit = edittext_addparent_insertlimit_limit.getText().toString();
                // The update path passes the raw text along, and updateLimit handles the empty
                // case itself.
                if (!addSharedCard) {
                    load.start();
                    updateLimit(edittext_addparent_insertlimit_limit.getText().toString());
                }else {
                        // Empty input does nothing here and the screen stays open. A parse failure
                        // is caught and ignored, with the same result.
                        if (!str_limit.isEmpty()) {
                            // Removing "." drops the pt-BR thousands separators: "R$ 1.234,56"
                            // becomes " 1234,56", and parseAmount then reads the comma as the
                            // decimal point.
                            str_limit = str_limit.replace(".", "").replace("R$", "");
                            try {
                                BigDecimal amount = parseAmount(str_limit, new Locale("pt", "BR"));
                                // movePointRight is exact, so 1234.56 becomes 123456 cents. The
                                // double-to-int cast truncates any third decimal and saturates at
                                // Integer.MAX_VALUE for amounts that are too large.
                                int limit = (int) amount.movePointRight(2).doubleValue();
                                NordaRex_CardDetailsAdvancedPersistence.getInstance().setTransactionPriceLimit(limit);
                                getActivity().onBackPressed();
                            }catch (Exception e){

                        }
                    }
                }
            }
        });

        button_sharedetails_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        overrideFonts(getContext(), v);

        return v;
    }

    /**
     * Override Fonts of all Children
     *
     * @param context
     * @param view
     */
    private void overrideFonts(final Context context, final View view) {
        try {
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(context, child);
                }
            } else if (view instanceof TextView) {
                ((TextView) view).setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Dosis-Regular_4all.ttf"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Setting parseBigDecimal makes the result an exact BigDecimal instead of a Double. Every
     * character other than digits, dots and commas is removed first, so input such as "R$" leaves
     * an empty string, and parsing it throws ParseException.
     */
    public static BigDecimal parseAmount(String amount, Locale locale) throws ParseException {
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        if (format instanceof DecimalFormat) {
            ((DecimalFormat) format).setParseBigDecimal(true);
        }
        return (BigDecimal) format.parse(amount.replaceAll("[^\\d.,]",""));
    }

    /**
     * The caller has already started the overlay, so each outcome below stops it.
     */
    private void updateLimit(String str_limit) {
        if (!str_limit.isEmpty()) {

            String s = str_limit.replace(".", "").replace("R$", "");


            try {

                BigDecimal amount = parseAmount(s, new Locale("pt", "BR"));
                final int limit = (int) amount.movePointRight(2).doubleValue();

                // The cents limit is the only value supplied besides the ids, and it is stored
                // locally only once the request succeeds.
                NordaRex_FamilyProfileManager.getSharedInstance().updateSharedCard(cardId, null, customerId, 0, null, null, limit,  0,0, null, new Action0() {
                            @Override
                            public void call() {
                                NordaRex_CardDetailsAdvancedPersistence.getInstance().setTransactionPriceLimit(limit);
                                load.stop();
                                // The fragment may have left its activity before the callback
                                // runs, and in that case no toast is shown and the back stack is
                                // not popped.
                                if (getActivity() == null) return;
                                Toast.makeText(getContext(), "Limite alterado com sucesso", Toast.LENGTH_SHORT).show();
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                        },
                        new Action0() {
                            @Override
                            public void call() {
                                load.stop();
                                if (getContext() != null) Toast.makeText(getContext(), "Ocorreu um problema ao alterar o limite.", Toast.LENGTH_SHORT).show();
                            }
                        });
            } catch (ParseException e) {
                // After a parse failure the overlay stops and the trace is printed, but no message
                // is shown and the screen stays open.
                load.stop();
                e.printStackTrace();
            }
        } else {
            // Empty input sends no request and only asks for a value.
            load.stop();
            Toast.makeText(getContext(), "Informe um valor para o limite mensal", Toast.LENGTH_SHORT).show();
        }
    }
}
