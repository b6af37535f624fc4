/*
 * Lets the user set the maximum number of transactions for a shared card, either storing it
 * locally for a card being added or sending it to the server. The mode and the card and customer
 * ids come from arguments keyed "addSharedCard", "cardId" and "customerId". onCreateView shows the
 * current maximum from the card-details persistence singleton. On save, the typed integer is
 * either put there directly, after which the screen closes, or sent through the family profile
 * manager, with the persistence updated only in the success callback. The field
 * numberOfTransaction carries the parsed value from the click handler to that callback, so it must
 * be assigned before updateLimit runs.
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
import nordarex.com.pay_lib.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import rx.functions.Action0;

/**
 * The fragment to edit the maximum number of transactions of a shared card.
 */
public class NordaRex_EditLimitNumberofTransactions extends Fragment
{

    private FrameLayout button_sharedetails_salvar, button_sharedetails_cancel;
    private TextView text_addparent_chooselimit;
    private EditText edittext_addparent_insertlimit_limit;

    private NordaRex_LoadingAnimation load;

    /**
     * Holds the count parsed in the click handler; updateLimit's success callback stores this
     * field rather than its own local value.
     */
    private int numberOfTransaction;

    String cardId;
    String customerId;
    private boolean addSharedCard;

    public static NordaRex_EditLimitNumberofTransactions newInstance(boolean addSharedCard, String cardId, String customerId)
    {
        NordaRex_EditLimitNumberofTransactions fragment = new NordaRex_EditLimitNumberofTransactions();
        Bundle args = new Bundle();
        args.putBoolean("addSharedCard", addSharedCard);
        args.putString("cardId", cardId);
        args.putString("customerId", customerId);
        fragment.setArguments(args);
        return fragment;
    }

    public NordaRex_EditLimitNumberofTransactions()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments the flag stays false and the ids stay null, so save takes the
        // server-update path.
        if (getArguments() != null)
        {
            addSharedCard = bundle.getBoolean("addSharedCard");
            cardId = bundle.getString("cardId");
            customerId = bundle.getString("customerId");
        }

        // Change toolbar title
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Definir máximo de transações");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Zero or below counts as no limit and leaves the label's layout text.
        int maxTransactions = NordaRex_CardDetailsAdvancedPersistence.getInstance().getTotalTransactionLimit();
        View v = inflater.inflate(R.layout.fragment_four_all__edit_limit_numberof_transactions, container, false);
        load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow().getDecorView());
        edittext_addparent_insertlimit_limit = (EditText) v.findViewById(R.id.edittext_addparent_insertlimit_limit);

        button_sharedetails_salvar = (FrameLayout) v.findViewById(R.id.button_sharedetails_salvar);
        button_sharedetails_cancel = (FrameLayout) v.findViewById(R.id.button_sharedetails_cancel);

        text_addparent_chooselimit = (TextView) v.findViewById(R.id.text_addparent_chooselimit);

        //if there is a valid limit
        if (maxTransactions > 0)
        {
            String valor = String.valueOf(maxTransactions);
            text_addparent_chooselimit.setText(valor);
            text_addparent_chooselimit.setTextColor(getActivity().getResources().getColor(R.color.colorNormalGrey));

        }

        button_sharedetails_salvar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The label shows the raw input before any check, so it displays the typed text
                // even if saving later fails.
                text_addparent_chooselimit.setText(edittext_addparent_insertlimit_limit.getText().toString());
                if (!edittext_addparent_insertlimit_limit.getText().toString().isEmpty())
                {
                    // The input must be a plain decimal integer within int range, or
                    // Integer.parseInt throws NumberFormatException; 2147483648 already fails.
                    numberOfTransaction = Integer.parseInt(edittext_addparent_insertlimit_limit.getText().toString());
                }

                String str_limit = edittext_addparent_insertlimit_limit.getText().toString();

                // The animation starts before updateLimit, which stops it on empty input and in
                // both callbacks.
                if (!addSharedCard){
                    load.start();
                    updateLimit(edittext_addparent_insertlimit_limit.getText().toString());

                } else {

                    if(!str_limit.isEmpty()){
                        numberOfTransaction = Integer.parseInt(edittext_addparent_insertlimit_limit.getText().toString());
                        // Local mode stores the count and closes the screen; empty input does
                        // nothing and the screen stays open.
                        NordaRex_CardDetailsAdvancedPersistence.getInstance().setTotalTransactionLimit(numberOfTransaction);

                        getActivity().onBackPressed();
                    }

                }

            }
        });

        button_sharedetails_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                getActivity().onBackPressed();
            }
        });

        //load font
        overrideFonts(getContext(), v);

        return v;
    }

    /**
     * Recursively sets the Dosis typeface from assets on every leaf TextView. Each level catches
     * and prints its own exceptions, so one failing view does not stop the rest.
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

    /**
     * Strips everything but digits, "." and ",", then parses with the locale's number format into
     * a BigDecimal; throws ParseException when nothing parsable remains.
     */
    public static BigDecimal parseAmount(String amount, Locale locale) throws ParseException {
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        if (format instanceof DecimalFormat) {
            ((DecimalFormat) format).setParseBigDecimal(true);
        }
        return (BigDecimal) format.parse(amount.replaceAll("[^\\d.,]",""));
    }


    private void updateLimit (final String str_limit)
    {
        if (!str_limit.isEmpty())
        {
            // Empty input was handled above, so parseInt sees at least one character.
            int limit = Integer.parseInt(str_limit);

            // The count goes in the argument after the first two zeros, and the monthly-limit
            // argument is 0; the other values are 0 or null.
            NordaRex_FamilyProfileManager.getSharedInstance().updateSharedCard(cardId, null, customerId, 0, null, null,
                    0, limit, 0, null, new Action0()
                    {
                        @Override
                        public void call()
                        {
                            // For non-empty input this field equals limit above, because the click
                            // handler assigned it before calling updateLimit.
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setTotalTransactionLimit(numberOfTransaction);
                            load.stop();
                            Toast.makeText(getContext(), "Limite alterado com sucesso", Toast.LENGTH_SHORT).show();
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    },
                    new Action0()
                    {
                        @Override
                        public void call()
                        {
                            // On failure the persistence keeps its old count and the screen stays
                            // open for another try.
                            load.stop();
                            Toast.makeText(getContext(), "Ocorreu um problema ao alterar o limite.", Toast.LENGTH_SHORT).show();
                        }
                    });

        }
        else
        {
            load.stop();
            Toast.makeText(getContext(), "Informe um valor", Toast.LENGTH_SHORT).show();
        }

    }
}
