/*
 * Shows one stored payment card: its masked final digits, a brand logo chosen by numeric brand id,
 * and a credit/debit label. The card id and the change-button flag arrive through the arguments
 * bundle, and onResume redraws the card. It first looks the card up in the active user's stored
 * card list and only requests it through NordaRex_CreditCardManager when no stored card matches.
 * The change button opens the card picker with whatever callback was last given to setCallback.
 */
package nordarex.com.pay_lib;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import rx.functions.Action1;

public class NordaRex_CreditCardSubFragment extends Fragment {

    private static final String ARG_CCID = "creditcard_id";
    private static final String ARG_CALLBACK = "pickcard_callback";
    private static final String ARG_BUTTON_VISIBILITY = "change_button_visibility";
    private String cc_id;
    /**
     * Not kept in the arguments bundle. Only setCallback assigns it, and it is handed unchanged to
     * the card picker, so it must be set before the change button is tapped.
     */
    private NordaRex_PickCardCallback callback;
    private boolean isChangeButtonVisible;

    /**
     * @param cc_id The credit card id used in the content of this fragment.
     * @return A new instance of fragment NordaRex_CreditCardSubFragment.
     */
    public static NordaRex_CreditCardSubFragment newInstance(String cc_id, boolean isButtonVisible) {
        // Both values go into the arguments bundle so that onCreate can read them back after the
        // framework builds the fragment through the empty constructor.
        NordaRex_CreditCardSubFragment fragment = new NordaRex_CreditCardSubFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CCID, cc_id);
        args.putBoolean(ARG_BUTTON_VISIBILITY, isButtonVisible);
        fragment.setArguments(args);
        return fragment;
    }

    public NordaRex_CreditCardSubFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, cc_id stays null and the change button flag stays false.
        if (getArguments() != null) {
            cc_id = getArguments().getString(ARG_CCID);
            isChangeButtonVisible = getArguments().getBoolean(ARG_BUTTON_VISIBILITY);
        }
        // Keeps this same object across activity recreation, so cc_id, the button flag and the
        // callback survive configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.nordarex_fragment_credit_card_sub, container, false);
    }

    public void setCallback(NordaRex_PickCardCallback _callback) {
        this.callback = _callback;
    }

    /**
     * Network path: shows the loading overlay, then fills the views when the details arrive. On
     * error it only hides the overlay, leaving the previous card's values on screen. The view must
     * already exist, because the overlay is shown before the request starts.
     */
    public void updateCreditCard(String cc_id) {
        setCc_id(cc_id);
        getView().findViewById(R.id.ll_cardsub_loading).setVisibility(View.VISIBLE);
        NordaRex_CreditCardManager.getSharedInstance().getCardDetails(cc_id, new Action1<JsonObject>() {
            @Override
            public void call(final JsonObject cardDetail) {
                // The reply arrives later. If the view has since been destroyed or is not on
                // screen, nothing is touched.
                if(getView() != null && getView().isShown()) {
                    getView().findViewById(R.id.ll_cardsub_loading).setVisibility(View.GONE);
                    TextView tv = (TextView) getView().findViewById(R.id.textView_ccsub_ccFinalDigit);
                    // Any double-quote characters are removed from lastDigits, so a value of
                    // "1234" with quotes is shown as the mask string, three spaces, then 1234.
                    tv.setText(getResources().getString(R.string.component_ccMask) + "   " + cardDetail.get("lastDigits").getAsString().replaceAll("\"", ""));

                    // Only ids 1 to 9 select a logo. Any other id leaves whatever image the view
                    // already had.
                    Byte brandID = cardDetail.get("brandId").getAsByte();
                    ImageView v = (ImageView) getView().findViewById(R.id.image_ccsub_ccIcon);
                    if (brandID == 1) {
                        v.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_visalogo));
                    }
                    if (brandID == 2) {
                        v.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_mastercardlogo));
                    }
                    if (brandID == 3) {
                        v.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_diners));
                    }
                    if (brandID == 4) {
                        v.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_elo));
                    }
                    if (brandID == 5) {
                        v.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_amex));
                    }
                    if (brandID == 6) {
                        v.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_discover));
                    }
                    if (brandID == 7) {
                        v.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_aura));
                    }
                    if (brandID == 8) {
                        v.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_jcb));
                    }
                    if (brandID == 9) {
                        v.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_hiper));
                    }

                    // Type 1 is labelled credit and 2 debit; any other value, 0 included, is
                    // labelled as both.
                    switch (cardDetail.get("type").getAsInt()) {
                        case 1:
                            tv = (TextView) getView().findViewById(R.id.textView_ccsub_ccType);
                            tv.setText("CREDITO");
                            break;
                        case 2:
                            tv = (TextView) getView().findViewById(R.id.textView_ccsub_ccType);
                            tv.setText("DEBITO");
                            break;
                        default:
                            tv = (TextView) getView().findViewById(R.id.textView_ccsub_ccType);
                            tv.setText("DEBITO E CREDITO");
                            break;
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                if (getView() != null) {
                    getView().findViewById(R.id.ll_cardsub_loading).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Offline path: scans the active user's stored cards for an exact id match and fills the views
     * at once, hiding the overlay after each match. If several stored cards share the id, each one
     * repaints the views and the last match wins.
     */
    public void updateCreditCardOffline(String cc_id) {
        setCc_id(cc_id);
        getView().findViewById(R.id.ll_cardsub_loading).setVisibility(View.VISIBLE);
        boolean found = false;
        ArrayList<NordaRex_CreditCard> ccList = NordaRex_UserPersistence.getInstance().getActiveUser().getCcList();
        for(NordaRex_CreditCard auxCC : ccList) {
            if(auxCC.getCreditCardId().equals(cc_id)) {
                found = true;

                TextView tv = (TextView) getView().findViewById(R.id.textView_ccsub_ccFinalDigit);
                // Uses the stored card number with quotes removed, in the same display format as
                // the network path.
                tv.setText(getResources().getString(R.string.component_ccMask) + "   " + auxCC.getCreditCardNumber().replaceAll("\"", ""));

                Byte brandID = auxCC.getBrandId();
                ImageView v = (ImageView) getView().findViewById(R.id.image_ccsub_ccIcon);
                if(brandID == 1) {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_visalogo));
                }
                if(brandID == 2) {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_mastercardlogo));
                }
                if(brandID == 3) {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_diners));
                }
                if (brandID == 4) {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_elo));
                }
                if (brandID == 5) {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_amex));
                }
                if(brandID == 6) {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_discover));
                }
                if (brandID == 7) {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_aura));
                }
                if(brandID == 8) {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_jcb));
                }
                if(brandID == 9) {
                    v.setImageDrawable(getResources().getDrawable(R.drawable.nordarex_logo_creditcardbox_hiper));
                }

                // Type 1 is labelled credit, type 2 debit, and any other value both, as in the
                // network path.
                switch (auxCC.getCcType()) {
                    case 1:
                        tv = (TextView) getView().findViewById(R.id.textView_ccsub_ccType);
                        tv.setText("CREDITO");
                        break;
                    case 2:
                        tv = (TextView) getView().findViewById(R.id.textView_ccsub_ccType);
                        tv.setText("DEBITO");
                        break;
                    default:
                        tv = (TextView) getView().findViewById(R.id.textView_ccsub_ccType);
                        tv.setText("DEBITO E CREDITO");
                        break;
                }
                getView().findViewById(R.id.ll_cardsub_loading).setVisibility(View.GONE);
            }
        }

        // No stored card matched, for example when cc_id is null, so the details are fetched
        // instead. That path keeps the overlay visible until the reply arrives.
        if(!found) {
            updateCreditCard(cc_id);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs once the view exists and before onResume fills in the texts. It replaces the
        // typeface of every TextView in the layout.
        overrideFonts(getContext(), getView());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the card from the current cc_id every time the fragment resumes.
        updateCreditCardOffline(cc_id);
        
        // The button is only ever hidden here, never shown, so otherwise its visibility comes from
        // the layout. INVISIBLE keeps its space, and the click listener below is still attached.
        if (!isChangeButtonVisible) {
            getView().findViewById(R.id.textButton_ccsub_changeCC).setVisibility(View.INVISIBLE);
        }

        getView().findViewById(R.id.textButton_ccsub_changeCC).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NordaRexPayment.pickCreditCard(getContext(), true, false, callback);
            }
        });
    }

    /**
     * Also writes the id into the arguments bundle, so a fragment rebuilt from its arguments shows
     * the last chosen card.
     */
    public void setCc_id(String cc_id) {
        this.cc_id = cc_id;
        getArguments().putString(ARG_CCID, cc_id);
    }

    /**
     * Walks the view tree depth-first and loads the font asset again for each TextView leaf. Any
     * exception, such as a missing asset, is printed and stops the walk, so views already visited
     * keep the new font.
     */
    private void overrideFonts(final Context context, final View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(context, child);
                }
            } else if (v instanceof TextView ) {
                ((TextView) v).setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Dosis-Regular_4all.ttf"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
