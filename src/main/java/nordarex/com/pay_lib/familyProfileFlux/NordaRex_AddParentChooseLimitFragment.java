/*
 * Lets the user enter a monthly limit in Brazilian reais, either while sharing a card with a new
 * family member or when changing an existing member's limit. The factory used decides the mode.
 * newInstance stores contact, card and brand arguments with the update flag false, while
 * updateLimitInstance stores only the card and customer ids with the flag true. onCreate copies
 * the arguments into fields, and onCreateView wires the button for the chosen mode. Both modes
 * turn the typed text into whole cents through parseAmount. Add mode hands the limit to the host
 * activity's confirmation screen, and update mode sends it to NordaRex_FamilyProfileManager after
 * a confirmation dialog.
 */
package nordarex.com.pay_lib.familyProfileFlux;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import nordarex.com.pay_lib.NordaRex_CardDetailsAdvancedPersistence;
import nordarex.com.pay_lib.NordaRex_ConfigManagerActivity;
import nordarex.com.pay_lib.NordaRex_CreditCardSharedDetails;
import nordarex.com.pay_lib.MoneyMaskWithSpace;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import rx.functions.Action0;

public class NordaRex_AddParentChooseLimitFragment extends Fragment {
    private static final String ARGS_SHAREDDETAIL = "args_shared_detail";
    private static final String ARGS_CONTACT_NAME = "args_contact_name";
    private static final String ARGS_PHONE_NUMBER = "args_phone_number";
    private static final String ARGS_CARD_ID = "args_card_id";
    private static final String ARGS_CARD_NUM = "args_card_num";
    private static final String ARGS_CUSTOMER_ID = "args_customer_id";
    private static final String ARGS_LIMIT_CHANGE = "args_limit_change";
    private static final String ARGS_BRANDID = "args_brandId";

    /**
     * Shared card details, carried forward to the confirmation screen. They stay null in update
     * mode, which never puts them in the arguments.
     */
    private NordaRex_CreditCardSharedDetails sharedDatails;
    private String contactName, contactPhoneNumber, cardId, cardNumber, customerId;
    /**
     * Card brand passed through to the confirmation screen. It reads as 0 in update mode because
     * no byte is stored there.
     */
    private byte brandId;

    private View view;
    private TextInputEditText limitInput;
    /**
     * Chooses the button behaviour in onCreateView; true only for fragments built by
     * updateLimitInstance.
     */
    private boolean isUpdateLimit;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them, so all
     * state travels through the arguments bundle instead.
     */
    public NordaRex_AddParentChooseLimitFragment() { }

    public static NordaRex_AddParentChooseLimitFragment newInstance(NordaRex_CreditCardSharedDetails sharedDatails, byte brandId, String contactPhoneNumber, String contactName, String cardId, String cardNumber) {
        NordaRex_AddParentChooseLimitFragment fragment = new NordaRex_AddParentChooseLimitFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARGS_SHAREDDETAIL, sharedDatails);
        args.putString(ARGS_CONTACT_NAME, contactName);
        args.putString(ARGS_PHONE_NUMBER, contactPhoneNumber);
        args.putString(ARGS_CARD_ID, cardId);
        args.putString(ARGS_CARD_NUM, cardNumber);
        // In add mode the customer id is explicitly null and the update flag false.
        args.putBoolean(ARGS_LIMIT_CHANGE, false);
        args.putString(ARGS_CUSTOMER_ID, null);
        args.putByte(ARGS_BRANDID, brandId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the limit-change mode. Shared details and brand id are not stored, so onCreate leaves
     * them null and 0, and the update path never reads them.
     */
    public static NordaRex_AddParentChooseLimitFragment updateLimitInstance(String customerId, String cardId) {
        NordaRex_AddParentChooseLimitFragment fragment = new NordaRex_AddParentChooseLimitFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_CARD_ID, cardId);
        args.putString(ARGS_CUSTOMER_ID, customerId);
        args.putBoolean(ARGS_LIMIT_CHANGE, true);
        args.putString(ARGS_CONTACT_NAME, null);
        args.putString(ARGS_PHONE_NUMBER, null);
        args.putString(ARGS_CARD_NUM, null);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read here, before onCreateView runs, so the mode flag is already set when
        // the button is wired.
        if (getArguments() != null) {
            sharedDatails = getArguments().getParcelable(ARGS_SHAREDDETAIL);
            contactName = getArguments().getString(ARGS_CONTACT_NAME);
            contactPhoneNumber = getArguments().getString(ARGS_PHONE_NUMBER);
            cardId = getArguments().getString(ARGS_CARD_ID);
            cardNumber = getArguments().getString(ARGS_CARD_NUM);
            customerId = getArguments().getString(ARGS_CUSTOMER_ID);
            isUpdateLimit = getArguments().getBoolean(ARGS_LIMIT_CHANGE);
            brandId = getArguments().getByte(ARGS_BRANDID);
        }
    }

    /**
     * Turns masked currency text into a BigDecimal using the locale's separators. Every character
     * other than digits, dots and commas is removed first, so a currency prefix or spaces don't
     * stop the parse. For example "R$ 1.234,56" becomes "1.234,56", which the pt-BR format reads
     * as 1234.56, since there the dot groups thousands and the comma marks decimals. Throws
     * ParseException when nothing numeric is left, such as for an empty string.
     */
    static public BigDecimal parseAmount(String amountString, Locale locale) throws ParseException {
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        // setParseBigDecimal makes parse return a BigDecimal instead of a Long or Double, which
        // the cast below relies on and which keeps the cents exact.
        if (format instanceof DecimalFormat) {
            ((DecimalFormat) format).setParseBigDecimal(true);
        }
        return (BigDecimal) format.parse(amountString.replaceAll("[^\\d.,]",""));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.nordarex_fragment_add_parent_choose_limit, container, false);
        limitInput = (TextInputEditText) view.findViewById(R.id.edittext_addparent_insertlimit_limit);
        // The mask reformats the field as the user types, using the same pt-BR locale that
        // parseAmount is given later.
        limitInput.addTextChangedListener(new MoneyMaskWithSpace(limitInput, new Locale("pt", "BR")));

        // Update mode relabels the button and asks for confirmation before sending; add mode goes
        // straight to the confirmation screen.
        if(isUpdateLimit){
            ((TextView)view.findViewById(R.id.text_button_showconfirmation)).setText("Salvar");
            view.findViewById(R.id.button_addparent_showconfirmation).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The text is captured when the button is pressed, so the dialog message and
                    // updateLimit both use this snapshot.
                    final String str_limit = limitInput.getText().toString();
                    String newLimitText = String.format("Confirmar a alteração do limite para %s",str_limit);
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.networkOperationErrorTitle)
                            .setMessage(newLimitText)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    updateLimit(str_limit);
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(R.drawable.nordarex_logo_4all).show();
                }
            });
        }
        else{
            view.findViewById(R.id.button_addparent_showconfirmation).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String str_limit = limitInput.getText().toString();
                    // Empty input shows a toast instead of parsing. A ParseException on other
                    // input is only printed, leaving the user on this screen.
                    if (!str_limit.isEmpty()) {
                        BigDecimal value;
                        try {
                            value = parseAmount(str_limit, new Locale("pt","BR"));
                            // Moving the point two places gives cents, e.g. 1234.56 becomes
                            // 123456. The int cast drops any further fractional digits, and a
                            // double beyond int range saturates at Integer.MAX_VALUE.
                            int limit = (int) value.movePointRight(2).doubleValue();
                            sharedDatails.setRecurringBalance(limit);
                            // The same limit goes into both the shared details object and the
                            // persistence singleton. The per-transaction price limit there is
                            // reset to 0 before the confirmation screen reads it.
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setRecurringBalance(limit);
                            NordaRex_CardDetailsAdvancedPersistence.getInstance().setTransactionPriceLimit(0);
                            ((NordaRex_ConfigManagerActivity)getActivity()).showConfirmationFragment(sharedDatails, brandId, contactPhoneNumber, contactName, cardId, cardNumber, limit);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    else{
                        Toast.makeText(getContext(), "Informe um valor para o limite mensal", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        return view;
    }

    /**
     * Sends a changed limit for the existing card and customer. Dots are removed before parsing;
     * since the pt-BR format treats the dot only as a grouping mark, "1.234,56" and "1234,56" both
     * give 123456 cents.
     */
    private void updateLimit(String str_limit){
        if (!str_limit.isEmpty()) {
            BigDecimal value;
            str_limit = str_limit.replace(".","");
            try {
                value = parseAmount(str_limit, new Locale("pt","BR"));
                int limit = (int) value.movePointRight(2).doubleValue();

                // Only the card id, customer id and new limit carry values; the other arguments
                // are null or 0. The first callback shows the success toast and returns to the
                // family profile, and the second shows a failure toast.
                NordaRex_FamilyProfileManager.getSharedInstance().updateSharedCard(cardId, null, customerId, limit, null, null, 0, 0, 0, null,
                        new Action0() {
                            @Override
                            public void call() {
                                // The callback can arrive after the fragment is detached, when
                                // getActivity is null, and then it does nothing.
                                if (getActivity() == null) return;
                                Toast.makeText(getContext(), "Limite alterado com sucesso", Toast.LENGTH_SHORT).show();
                                // Pops every back stack entry down to and including the one named
                                // "familyProfile", then asks the host to show the family profile
                                // again with false.
                                getActivity().getSupportFragmentManager().popBackStack("familyProfile", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                ((NordaRex_ConfigManagerActivity)getActivity()).showFamilyProfile(false);
                            }
                        }, new Action0() {
                            @Override
                            public void call() {
                                if (getContext() != null) Toast.makeText(getContext(), "Ocorreu um problema ao alterar o limite.", Toast.LENGTH_SHORT).show();
                            }
                        });
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        else{
            Toast.makeText(getContext(), "Informe um valor para o limite mensal", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast throws if the host isn't an AppCompatActivity, and getSupportActionBar can
        // return null. Either exception is caught and printed, so the keyboard hiding and font
        // pass below still run.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Limite");
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        NordaRex_SystemUtils.hideKeyboard(getActivity());
        overrideFonts(getContext(), view);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Walks the view tree depth-first and sets the bundled Dosis font on every TextView leaf,
     * loading it from assets again for each one. Each recursive call has its own try, so a failure
     * on one view is printed and its siblings are still processed.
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
