/*
 * Lets the user set a shared card's monthly spending limit as a currency amount, and either send
 * it to the server or only keep it locally. newInstance packs the mode flag and the card and
 * customer ids into the arguments, and onCreate reads them back. onCreateView shows the current
 * limit from the card-details persistence singleton and wires the buttons. When addSharedCard is
 * false, save starts the loading animation and updateLimit sends the value in cents through the
 * family profile manager, updating the persistence only after the request succeeds. When it is
 * true, the value goes straight into the persistence and the screen closes.
 */
package nordarex.com.pay_lib.familyProfileFlux;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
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
 * The fragment to edit the monthly limit (recurring balance) of a shared card.
 * Use the {@link NordaRex_EditLimitMonthFragment#newInstance} factory method to
 * create an instance of this fragment.
 * A simple {@link Fragment} subclass.
 */
public class NordaRex_EditLimitMonthFragment extends Fragment {

    /**
     * Formats a cents value divided by 100 with two decimals and an "R$ " prefix, using the
     * default locale's decimal separator; under pt-BR, 123456 cents shows as "R$ 1234,56".
     */
    private DecimalFormat df = new DecimalFormat("R$ 0.00");

    private FrameLayout button_sharedetails_salvar, button_sharedetails_cancel;
    private TextView text_addparent_chooselimit;
    private EditText edittext_addparent_insertlimit_limit;

    private NordaRex_LoadingAnimation load;

    private int limitMonth;

    /**
     * True means the limit is only stored locally for a card still being added; false means it is
     * sent to the server.
     */
    boolean addSharedCard;
    String cardId;
    String customerId;
    Bundle bundle;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment NordaRex_EditLimitMonthFragment.
     */
    public static NordaRex_EditLimitMonthFragment newInstance(boolean addSharedCard, String cardId, String customerId) {
        NordaRex_EditLimitMonthFragment fragment = new NordaRex_EditLimitMonthFragment();
        Bundle args = new Bundle();
        // The flag is stored under the "isEdit" key even though it carries addSharedCard; onCreate
        // reads the same key, so both places must change together.
        args.putBoolean("isEdit", addSharedCard);
        args.putString("cardId", cardId);
        args.putString("customerId", customerId);
        fragment.setArguments(args);
        return fragment;
    }

    public NordaRex_EditLimitMonthFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }

        // The arguments are dereferenced without a null check, so the fragment must be created
        // through newInstance.
        bundle = getArguments();

        addSharedCard = bundle.getBoolean("isEdit");
        cardId = bundle.getString("cardId");
        customerId = bundle.getString("customerId");

        Log.v("teste", "Está editando? " + addSharedCard);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Definir limite mensal");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The recurring balance is kept in cents; zero or below counts as no limit, and the label
        // keeps its layout text.
        int limitValue = NordaRex_CardDetailsAdvancedPersistence.getInstance().getRecurringBalance();

        View v = inflater.inflate(R.layout.fragment_four_all__edit_limit_month, container, false);

        load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow().getDecorView());
        edittext_addparent_insertlimit_limit = (EditText) v.findViewById(R.id.edittext_addparent_insertlimit_limit);

        // The money mask formats the typed text; the save code strips "R$" and "." from it before
        // parsing.
        edittext_addparent_insertlimit_limit.addTextChangedListener(new MoneyMaskWithSpace(edittext_addparent_insertlimit_limit, new Locale("pt", "BR")));

        button_sharedetails_salvar = (FrameLayout) v.findViewById(R.id.button_sharedetails_salvar);
        button_sharedetails_cancel = (FrameLayout) v.findViewById(R.id.button_sharedetails_cancel);

        text_addparent_chooselimit = (TextView) v.findViewById(R.id.text_addparent_chooselimit);

        //if limit is valid
        if (limitValue > 0){
            String limit = df.format(limitValue / 100.0);

            text_addparent_chooselimit.setText(limit);
            text_addparent_chooselimit.setTextColor(getActivity().getResources().getColor(R.color.colorNormalGrey));
        }

        button_sharedetails_salvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String str_limit = edittext_addparent_insertlimit_limit.getText().toString();

                // The animation starts before updateLimit, which stops it on empty input and in
                // both request callbacks.
                if (!addSharedCard){
                    load.start();
                    updateLimit(edittext_addparent_insertlimit_limit.getText().toString());
                }else{

                    if(!str_limit.isEmpty()){

                        // Dropping "." removes pt-BR thousands separators so only the "," decimal
                        // separator remains: "R$ 1.234,56" becomes " 1234,56", which parseAmount
                        // reads as 1234.56.
                        str_limit = str_limit.replace(".", "").replace("R$", "");

                        try {

                            BigDecimal amount = parseAmount(str_limit, new Locale("pt", "BR"));

                            // value in cents
                            int limit = (int) Math.round(Double.parseDouble(String.valueOf(amount)) * 100);

                            // On a parse failure nothing is stored and the screen stays open with
                            // no message.
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setRecurringBalance(limit);

                            // The screen closes only after the value is already in the
                            // persistence.
                            getActivity().onBackPressed();

                        } catch (Exception e) {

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

        //load font
        overrideFonts(getContext(), v);

        return v;
    }

    //load font
    private void overrideFonts(final Context context, final View v) {
        // Walks the view tree depth first and gives every leaf TextView, EditTexts included, the
        // Dosis typeface from assets. Each call has its own try, so an exception on one view is
        // printed and its siblings are still processed.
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

    /**
     * Keeps only digits, "." and ",", then parses with the locale's number format, asking
     * DecimalFormat for a BigDecimal so no precision is lost. In pt-BR, "1234,56" gives 1234.56.
     * Throws ParseException when nothing parsable is left, for example on an empty string.
     */
    public static BigDecimal parseAmount(String amount, Locale locale) throws ParseException {
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        if (format instanceof DecimalFormat) {
            ((DecimalFormat) format).setParseBigDecimal(true);
        }
        return (BigDecimal) format.parse(amount.replaceAll("[^\\d.,]",""));
    }



    private void updateLimit (String str_limit){

        // Empty input stops the animation that the save button started and asks for a value.
        if(!str_limit.isEmpty()){

            str_limit = str_limit.replace(".", "").replace("R$", "");

            try {

                BigDecimal amount = parseAmount(str_limit, new Locale("pt", "BR"));

                // value in cents
                final int limit = (int) Math.round(Double.parseDouble(String.valueOf(amount)) * 100);

                // Only the fourth argument, the monthly limit in cents, carries a value; the other
                // numeric arguments are 0 and the other references are null.
                NordaRex_FamilyProfileManager.getSharedInstance().updateSharedCard(cardId, null, customerId, limit, null, null,
                        0, 0, 0, null, new Action0() {
                            @Override
                            public void call() {

                                // The persistence is updated only on success, so a failed request
                                // leaves the old limit stored.
                                NordaRex_CardDetailsAdvancedPersistence.getInstance().setRecurringBalance(limit);
                                load.stop();
                                // The callback can arrive after the fragment is detached; the
                                // toast and back-stack pop are then skipped, although the stored
                                // limit has already been updated.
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
                // A parse failure is only printed; no request is sent.
                e.printStackTrace();
            }

        } else {
            load.stop();
            Toast.makeText(getContext(), "Informe um valor para o limite mensal", Toast.LENGTH_SHORT).show();
        }

    }
}
