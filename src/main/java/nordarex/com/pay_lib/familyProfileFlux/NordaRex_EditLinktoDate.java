/*
 * Lets the user set the expiry date of a shared card's link, typed as dd/MM/yyyy through an input
 * mask. onCreateView inflates the layout, then initiViews binds the views and registers this
 * fragment as the click listener for both buttons, then chargerData fills in the stored date. That
 * order matters because chargerData uses views that initiViews binds. On save, add mode stores the
 * typed text locally and goes back. Update mode converts the text to yyyy-MM-dd, sends it through
 * the family profile manager, and stores the original text locally only after the request
 * succeeds.
 */
package nordarex.com.pay_lib.familyProfileFlux;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.dalraro.masks.InputMask;

import nordarex.com.pay_lib.NordaRex_CardDetailsAdvancedPersistence;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.R;

import rx.functions.Action0;

/**
 * The fragment to edit the expiration date of the link of a shared card.
 */
public class NordaRex_EditLinktoDate extends Fragment implements View.OnClickListener
{
    private FrameLayout button_sharedetails_salvar, button_sharedetails_cancel;
    private TextView text_addparent_chooselimit, edittext_addparent_insert_date;
    /**
     * The root view is kept so that initiViews can look up its children after onCreateView assigns
     * it.
     */
    private View view;
    private NordaRex_LoadingAnimation load;
    private boolean addSharedCard;
    private String cardId, customerId;

    /**
     * @param addSharedCard True when a shared card is being added, so the date is only stored locally
     * @param cardId Card id of the shared card.
     * @param customerId Customer id of the shared card.
     * @return A new instance of fragment NordaRex_EditLinktoDate
     */
    public static NordaRex_EditLinktoDate newInstance(boolean addSharedCard, String cardId, String customerId)
    {
        NordaRex_EditLinktoDate fragment = new NordaRex_EditLinktoDate();
        Bundle args = new Bundle();
        args.putBoolean("addSharedCard", addSharedCard);
        args.putString("cardId", cardId);
        args.putString("customerId", customerId);
        fragment.setArguments(args);
        return fragment;
    }

    public NordaRex_EditLinktoDate()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments the flag stays false and the ids stay null, so save goes through
        // updateDate.
        if (getArguments() != null)
        {
            addSharedCard = bundle.getBoolean("addSharedCard");
            cardId = bundle.getString("cardId");
            customerId = bundle.getString("customerId");
        }

        // Change toolbar title
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Definir prazo do vínculo");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_four_all__edit_linkto_date, container, false);
        load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow().getDecorView());
        initiViews();
        chargerData();
        overrideFonts(getContext(), view);
        return view;
    }

    private void initiViews(){
        button_sharedetails_salvar = (FrameLayout) view.findViewById(R.id.button_sharedetails_salvar);
        button_sharedetails_cancel = (FrameLayout) view.findViewById(R.id.button_sharedetails_cancel);
        text_addparent_chooselimit = (TextView) view.findViewById(R.id.text_addparent_chooselimit);
        edittext_addparent_insert_date = (TextView) view.findViewById(R.id.edittext_addparent_insert_date);

        // The same date field is looked up as a TextInputEditText to attach the mask; the
        // "##/##/####" pattern matches the dd/MM/yyyy layout that updateDate splits on.
        TextInputEditText dateMask = (TextInputEditText) view.findViewById(R.id.edittext_addparent_insert_date);
        InputMask mask = new InputMask((TextInputEditText) view.findViewById(R.id.edittext_addparent_insert_date),  "##/##/####");
        dateMask.addTextChangedListener(mask);

        button_sharedetails_salvar.setOnClickListener(this);
        button_sharedetails_cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // The text is read before the id check, and the cancel path ignores it.
        String value = edittext_addparent_insert_date.getText().toString();
        if(v.getId() == R.id.button_sharedetails_salvar)
        {
            // Update mode shows the animation first; each path in updateDate that ends without an
            // exception stops it.
            if (!addSharedCard)
            {
                load.start();
                updateDate(value);
            }
            else
            {
                // Add mode checks only for empty text, so a partial entry such as "12/03" is
                // stored as typed.
                if (value.isEmpty())
                {
                    Toast.makeText(getContext(), "Data Inválida.", Toast.LENGTH_SHORT).show();
                    edittext_addparent_insert_date.setText("");
                    load.stop();
                    return;
                }
                NordaRex_CardDetailsAdvancedPersistence.getInstance().setExpirationDate(value);
                getActivity().onBackPressed();
            }

        }
        // This is a separate if rather than an else, but the two ids differ, so only one branch
        // runs per click.
        if(v.getId() == R.id.button_sharedetails_cancel)
        {
            getActivity().onBackPressed();
        }
    }

    /**
     * A null value means no date is stored yet, so the layout's own text stays; otherwise the
     * stored dd/MM/yyyy text fills both the input and the label.
     */
    public void chargerData()
    {
        String date = NordaRex_CardDetailsAdvancedPersistence.getInstance().getExpirationDate();
        if (date != null)
        {
            edittext_addparent_insert_date.setText(date);
            text_addparent_chooselimit.setText(date);
        }
    }

    /**
     * Recursively gives every leaf TextView the Dosis typeface from assets. Each level catches and
     * prints its own exceptions, so the other views are still processed.
     */
    private void overrideFonts(final Context context, final View v)
    {
        try
        {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++)
                {
                    View child = vg.getChildAt(i);
                    overrideFonts(context, child);
                }
            }
            else if (v instanceof TextView)
            {
                ((TextView) v).setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Dosis-Regular_4all.ttf"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void updateDate (final String value){

        // Empty input stops the animation and asks for a date.
        if (!value.isEmpty())
        {
            // String.split drops trailing empty pieces, so a half-typed "12/03/" yields two tokens
            // and is rejected. Any three pieces pass, even if they do not form a real date.
            String[] token = value.split("/");

            if(token.length == 3)
            {
                // dd/MM/yyyy -> yyyy-MM-dd
                final String date = token[2] + "-" + token[1] + "-" + token[0];

                // Only the last value argument carries the date; the numeric ones are 0 and the
                // other references are null.
                NordaRex_FamilyProfileManager.getSharedInstance().updateSharedCard(cardId, null, customerId, 0, null,
                        null, 0, 0, 0, date, new Action0()
                        {
                            @Override
                            public void call()
                            {
                                // The persistence is updated only on success, so a failed request
                                // leaves the old date stored.
                                NordaRex_CardDetailsAdvancedPersistence.getInstance().setExpirationDate(value);
                                load.stop();
                                Toast.makeText(getContext(), "Data alterada com sucesso", Toast.LENGTH_SHORT).show();
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                        },
                        new Action0()
                        {
                            @Override
                            public void call() {

                                load.stop();
                                Toast.makeText(getContext(), "Ocorreu um problema ao alterar a data.",
                                        Toast.LENGTH_SHORT).show();
                            }
                });

                load.stop();
            }
            else
            {
                Toast.makeText(getContext(), "Data Inválida.", Toast.LENGTH_SHORT).show();
                // The field is cleared so the user types the whole date again.
                edittext_addparent_insert_date.setText("");
                load.stop();
            }

        }
        else {
            load.stop();
            Toast.makeText(getContext(), "Informe uma data", Toast.LENGTH_SHORT).show();
        }

    }
}
