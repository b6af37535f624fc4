/*
 * Shows a card-entry form: number, expiry, holder name and CVV fields, plus a row that names the
 * card type. newInstance stores whether the form is shown. onCreate reads that flag, onCreateView
 * inflates the layout and adds the formatting watchers, onViewCreated applies fonts and may hide
 * the form, and onStart wires the focus, click and type-menu listeners. The card type is kept in
 * cardType; it is set from the payment types the library allows and from the context menu. Callers
 * read the entered data through getCCValues, getCVV and toString, and restyle the form with
 * unHoverForms, shakeCCForms, blockCCLayout and showCCLayout.
 */
package nordarex.com.pay_lib;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

public class NordaRex_ContinueRegistrationFragment extends Fragment implements View.OnCreateContextMenuListener {


    /**
     * The flag travels in the argument bundle rather than a field, so it is still there when the
     * fragment is recreated; onCreate copies it into isCCForm.
     */
    public static NordaRex_ContinueRegistrationFragment newInstance(boolean showCCForms) {
        NordaRex_ContinueRegistrationFragment fragment = new NordaRex_ContinueRegistrationFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARGS_SHOWLAYOUT, showCCForms);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stays false when no arguments were set; in that case onViewCreated hides the card form.
     */
    private boolean isCCForm = false;
    private RelativeLayout ccLayout;
    private TextInputEditText ccNumber;
    private TextInputEditText ccDate;
    private TextInputEditText ccCVV;
    private TextInputEditText ccHolder;
    /**
     * Root of the inflated layout, kept so that onStart and hideCCForms can look up child views
     * after onCreateView has returned.
     */
    private View view;

    private static final String ARGS_SHOWLAYOUT = "must_show_layout";
    private TextView ccType;
    /**
     * Card type code: 1 credit, 2 debit, 3 debit and credit, 4 when both payment types are allowed
     * and none has been picked yet, 0 before onStart sets it.
     */
    private int cardType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isCCForm = getArguments().getBoolean(ARGS_SHOWLAYOUT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Every field lookup and listener below depends on this layout holding all the ids used in
        // this class, inside ccLayout.
        view = inflater.inflate(R.layout.nordarex_fragment_continue_registration, container, false);

        ccNumber = (TextInputEditText) view.findViewById(R.id.contFragment_ccNumberField);
        ccDate = (TextInputEditText) view.findViewById(R.id.contFragment_ccDateField);
        ccCVV = (TextInputEditText) view.findViewById(R.id.contFragment_ccCVVField);
        ccLayout = (RelativeLayout) view.findViewById(R.id.contFragment_ccLayout);
        ccHolder = (TextInputEditText) view.findViewById(R.id.contFragment_ccNameField);
        ccType = (TextView) view.findViewById(R.id.contFragment_ccType);

        // watchers de formatacao nos campos
        ccDate.addTextChangedListener(new NordaRex_CardExpirationTextWatcher(ccDate,ccCVV));
        ccNumber.addTextChangedListener(new NordaRex_CardNumberTextWatcher(ccNumber));
        overrideFonts(getContext(), getView());

        return view;
    }

    @Override
    public String toString(){
        String value;
        // Joins number, expiry and CVV as "number | date | cvv". If this is called before
        // onCreateView, the fields are null, the exception is caught, and an empty string is
        // returned.
        try {
            value = ccNumber.getText() + " | " + ccDate.getText() + " | " + ccCVV.getText();
        }catch (Exception e){
            e.printStackTrace();
            value = "";
        }
        return value;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NordaRex_SystemUtils.overrideFonts(getContext(), view);
        // Hiding happens here rather than in onCreateView because the flag can also be changed
        // through setCCForm before the view is created.
        if (!isCCForm) {
            hideCCForms();
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        // Each of the four focus listeners gives its field's box and icon the same drawables that
        // unHoverForms uses, so focusing a field clears the error look that shakeCCForms left on
        // that field only. Losing focus changes nothing except bringToFront. Exceptions, for
        // example getActivity() returning null after detach, are caught and printed.
        view.findViewById(R.id.contFragment_ccNumberField).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(final View v, boolean hasFocus) {
                try {
                    if (hasFocus) {
                        view.findViewById(R.id.continueRegistration_ccNumberForm).setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.nordarex_form_accountform_squared));
                        ((ImageView) ccLayout.findViewById(R.id.continueRegistration_ccIcon)).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.nordarex_icon_form_cc));
                    }
                    view.bringToFront();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        view.findViewById(R.id.contFragment_ccNameField).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                try {


                    if (hasFocus) {
                        view.findViewById(R.id.continueRegistration_ccNameForm).setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.nordarex_form_accountform_squared));
                        ((ImageView) ccLayout.findViewById(R.id.continueRegistration_ccNameIcon)).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.nordarex_icon_form_person));
                    }
                    view.bringToFront();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        view.findViewById(R.id.contFragment_ccDateField).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                try {


                    if (hasFocus) {
                        // The expiry and CVV boxes use the bottom-left and bottom-right rounded
                        // drawables, matching their place at the corners of the form.
                        view.findViewById(R.id.continueRegistration_ccDateForm).setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.nordarex_form_accountform_roundedbottom_left));
                        ((ImageView) ccLayout.findViewById(R.id.continueRegistration_ccDateIcon)).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.nordarex_icon_form_callendar));
                    }
                    view.bringToFront();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        view.findViewById(R.id.contFragment_ccCVVField).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                try {
                    if (hasFocus) {
                        view.findViewById(R.id.continueRegistration_ccCVVForm).setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.nordarex_form_accountform_roundedbottom_right));
                        ((ImageView) ccLayout.findViewById(R.id.continueRegistration_ccCVVIcon)).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.nordarex_icon_form_lock));
                    }
                    view.bringToFront();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });


        // Tapping the accepted-cards label opens a dialog built around a
        // NordaRex_AcceptedCardsView; its positive button only dismisses the dialog.
        view.findViewById(R.id.textview_continueRegistration_acceptedCards).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {



                LayoutInflater.from(getActivity());

                NordaRex_AcceptedCardsView layout = new NordaRex_AcceptedCardsView(getContext());
                final AlertDialog dialog = new AlertDialog.Builder(getContext())
                        .setTitle("Cartões Aceitos")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }



                        })
                        .setView(layout)
                        .setIcon(R.drawable.nordarex_logo_4all)
                        .create();

                dialog.show();

            }
        });

        // cardType is saved first because setCreditType and setDebitType overwrite it. Example:
        // the user picked debit (2) before the fragment restarted; with both types allowed, the
        // defaults set 1 and then 4, and the step below puts back 2.
        int chosenType = cardType;
        // Credit wins when both types are allowed; the next block then overrides that with the
        // "choose a type" prompt and code 4.
        if(NordaRex_Lib4all.getPaymentType().contains(PAYTYPE.CREDIT))
            setCreditType();
        else if(NordaRex_Lib4all.getPaymentType().contains(PAYTYPE.DEBIT))
            setDebitType();

        // With both types allowed, the type row shows a prompt, shows the caret icon and opens the
        // context menu on tap, so the user has to choose.
        if(NordaRex_Lib4all.getPaymentType().contains(PAYTYPE.DEBIT) && NordaRex_Lib4all.getPaymentType().contains(PAYTYPE.CREDIT)){
            cardType = 4;
            ccType.setText("Selecione o tipo de cartão");
            ccLayout.setOnCreateContextMenuListener(this);
            ccLayout.findViewById(R.id.continueRegistration_ccCaratIcon).setVisibility(View.VISIBLE);

            ccLayout.findViewById(R.id.nordarex_form_cc_checkboxes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().openContextMenu(view);
                }
            });
        }

        // A type already picked from the menu is applied again after the defaults above.
        if (chosenType == 1)
            setCreditType();
        else if (chosenType == 2)
            setDebitType();
        else if (chosenType == 3)
            setDebitCreditType();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);


        // The item id is what onContextItemSelected switches on: 1 is debit and credit, 2 is
        // debit, 3 is credit. The order argument sets the position, with Menu.NONE being 0.
        if(NordaRex_Lib4all.getPaymentType().contains(PAYTYPE.DEBIT) && NordaRex_Lib4all.getPaymentType().contains(PAYTYPE.CREDIT)){
            menu.add(Menu.NONE, 1, Menu.NONE, "Débito e Crédito");
            menu.add(Menu.NONE, 2, 1, "Débito");
            menu.add(Menu.NONE, 3,2, "Crédito");
        }else if(NordaRex_Lib4all.getPaymentType().contains(PAYTYPE.DEBIT)){
            // With debit only allowed, debit has order 0 and is listed before "Débito e Crédito",
            // which has order 1. The credit-only branch orders its items the same way.
            menu.add(Menu.NONE, 1, 1, "Débito e Crédito");
            menu.add(Menu.NONE, 2,Menu.NONE, "Débito");
        }else if(NordaRex_Lib4all.getPaymentType().contains(PAYTYPE.CREDIT)) {
            menu.add(Menu.NONE, 1, 1, "Débito e Crédito");
            menu.add(Menu.NONE, 3,Menu.NONE, "Crédito");
        }


    }

    /**
     * Sets code 1 and makes the type row open the context menu on tap, so the user can change the
     * type later.
     */
    private void setCreditType() {
        ccType.setText("Crédito");
        cardType = 1;
        ccLayout.setOnCreateContextMenuListener(this);
        ccLayout.findViewById(R.id.continueRegistration_ccCaratIcon).setVisibility(View.VISIBLE);

        ccLayout.findViewById(R.id.nordarex_form_cc_checkboxes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().openContextMenu(view);
            }
        });

    }

    /**
     * Same wiring as setCreditType, with code 2.
     */
    private void setDebitType(){
        ccType.setText("Débito");
        cardType = 2;
        ccLayout.setOnCreateContextMenuListener(this);
        ccLayout.findViewById(R.id.continueRegistration_ccCaratIcon).setVisibility(View.VISIBLE);

        ccLayout.findViewById(R.id.nordarex_form_cc_checkboxes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().openContextMenu(view);
            }
        });


    }

    /**
     * Sets code 3 without touching listeners; it is reached only from the menu or from the saved
     * choice in onStart, after one of the other setters has already wired the row.
     */
    private void setDebitCreditType(){
        ccType.setText("Débito e Crédito");
        cardType = 3;
    }

    public int getCcType() {
        return cardType;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Menu ids map onto type codes as follows: 1 gives code 3, 2 gives code 2, and 3 gives
        // code 1.
        switch (item.getItemId()) {
            case 1:
                setDebitCreditType();
                break;

            case 2:
                setDebitType();
                break;
            case 3:
                setCreditType();
                break;
            // Ids this fragment did not add return false, so the menu event stays unhandled here.
            default:
                return false;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Only enables the four fields again; it does not change visibility, so a form hidden by
     * hideCCForms stays hidden.
     */
    public void showCCLayout(){
        ccLayout.findViewById(R.id.contFragment_ccNumberField).setEnabled(true);
        ccLayout.findViewById(R.id.contFragment_ccDateField).setEnabled(true);
        ccLayout.findViewById(R.id.contFragment_ccNameField).setEnabled(true);
        ccLayout.findViewById(R.id.contFragment_ccCVVField).setEnabled(true);
    }
    /**
     * Disables input in the four fields and leaves their drawables and values as they are.
     */
    public void blockCCLayout(){
        ccLayout.findViewById(R.id.contFragment_ccNumberField).setEnabled(false);

        ccLayout.findViewById(R.id.contFragment_ccNameField).setEnabled(false);
        ccLayout.findViewById(R.id.contFragment_ccDateField).setEnabled(false);
        ccLayout.findViewById(R.id.contFragment_ccCVVField).setEnabled(false);
    }
    public ViewGroup getCCLayout(){
        return ccLayout;
    }

    /**
     * Builds a card from the current field text. The CVV is not put on the card and is read
     * separately through getCVV. cardType is copied as it stands, so it can be 4 when the user
     * never picked a type.
     */
    public NordaRex_CreditCard getCCValues(){
        String ccNum = ccNumber.getText().toString();
        String ccVal = ccDate.getText().toString();

        NordaRex_CreditCard cc = new NordaRex_CreditCard();
        cc.setCreditCardNumber(ccNum);
        cc.setCredicardExpirationDate(ccVal);
        cc.setCardHolderName(ccHolder.getText().toString());
        cc.setBrandId(getCardBrandID());
        cc.setCcType(cardType);
        // The first card of a user who has no saved cards is marked as the default one.
        if(NordaRex_UserManager.getInstance().getUserCardList().size() == 0){
            cc.setDefault(true);
        }
        return cc;
    }

    public String getCVV(){
        return ccCVV.getText().toString();
    }

    public boolean isCCForm() {
        return isCCForm;
    }

    /**
     * Only changes the flag. After onViewCreated has run, this neither hides nor shows the form.
     */
    public void setCCForm(boolean CCForm) {
        isCCForm = CCForm;
    }

    public View getEmailError(){
        return null;
    }

    /**
     * Resets all five boxes and four icons to their normal drawables, undoing shakeCCForms for
     * every field at once.
     */
    public void unHoverForms() {
        ccLayout.findViewById(R.id.continueRegistration_ccNumberForm).setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.nordarex_form_accountform_squared));
        ccLayout.findViewById(R.id.continueRegistration_ccNameForm).setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.nordarex_form_accountform_squared));
        ccLayout.findViewById(R.id.continueRegistration_ccDateForm).setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.nordarex_form_accountform_roundedbottom_left));
        ccLayout.findViewById(R.id.continueRegistration_ccCVVForm).setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.nordarex_form_accountform_roundedbottom_right));
        ccLayout.findViewById(R.id.nordarex_form_cc_checkboxes).setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.nordarex_form_accountform_roundedtop));

        ((ImageView) ccLayout.findViewById(R.id.continueRegistration_ccIcon)).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.nordarex_icon_form_cc));
        ((ImageView) ccLayout.findViewById(R.id.continueRegistration_ccNameIcon)).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.nordarex_icon_form_person));
        ((ImageView) ccLayout.findViewById(R.id.continueRegistration_ccDateIcon)).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.nordarex_icon_form_callendar));
        ((ImageView) ccLayout.findViewById(R.id.continueRegistration_ccCVVIcon)).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.nordarex_icon_form_lock));
    }

    /**
     * Sets the whole card layout to GONE, so it takes no space in the parent.
     */
    public void hideCCForms(){
        Log.d("hideccforms", "escondi campos");
        view.findViewById(R.id.contFragment_ccLayout).setVisibility(View.GONE);
    }


    /**
     * Hides the library's loading indicator, then swaps every box and icon to its error drawable;
     * focusing a field or calling unHoverForms brings the normal look back.
     */
    public void shakeCCForms(){
        NordaRex_Lib4all.getInstance().showLoad(false);
        ccLayout.findViewById(R.id.continueRegistration_ccNumberForm).setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.nordarex_form_accountform_squared_error));
        ccLayout.findViewById(R.id.continueRegistration_ccNameForm).setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.nordarex_form_accountform_squared_error));
        ccLayout.findViewById(R.id.continueRegistration_ccDateForm).setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.nordarex_form_accountform_roundedbottom_left_error));
        ccLayout.findViewById(R.id.continueRegistration_ccCVVForm).setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.nordarex_form_accountform_roundedbottom_right_error));
        ccLayout.findViewById(R.id.nordarex_form_cc_checkboxes).setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.nordarex_form_accountform_roundedtop_error));

        ((ImageView) ccLayout.findViewById(R.id.continueRegistration_ccIcon)).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.nordarex_icon_form_cc_error));
        ((ImageView) ccLayout.findViewById(R.id.continueRegistration_ccNameIcon)).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.nordarex_icon_form_person_error));
        ((ImageView) ccLayout.findViewById(R.id.continueRegistration_ccDateIcon)).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.nordarex_icon_form_callendar_error));
        ((ImageView) ccLayout.findViewById(R.id.continueRegistration_ccCVVIcon)).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.nordarex_icon_form_lock_error));
    }


    /**
     * Walks the view tree depth-first and sets the bundled font on each TextView that is not a
     * ViewGroup. A null view matches neither type, so nothing happens. Any exception, such as a
     * missing asset, is swallowed and stops the rest of the walk.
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
        }
    }


    /**
     * Removes the logo of each brand that NordaRex_AcceptedCards does not accept; removeView only
     * takes direct children, so view must be the logos' parent. The last line then clears every
     * remaining child.
     */
    private void defineValidCards(View view){
        NordaRex_AcceptedCards acceptedlist = NordaRex_AcceptedCards.getInstance();
        if(!acceptedlist.acceptsVisa())
            ((ViewGroup)view).removeView(view.findViewById(R.id.imageview_continueRegistration_visaLogo));
        if(!acceptedlist.acceptsMasterCard())
            ((ViewGroup)view).removeView(view.findViewById(R.id.imageview_continueRegistration_masterLogo));
        if(!acceptedlist.acceptsAmericanExpress())
            ((ViewGroup)view).removeView(view.findViewById(R.id.imageview_continueRegistration_amexLogo));
        if(!acceptedlist.acceptsDiners())
            ((ViewGroup)view).removeView(view.findViewById(R.id.imageview_continueRegistration_dinersLogo));
        if(!acceptedlist.acceptsDiscover())
            ((ViewGroup)view).removeView(view.findViewById(R.id.imageview_continueRegistration_discoverLogo));
        if(!acceptedlist.acceptsAura())
            ((ViewGroup)view).removeView(view.findViewById(R.id.imageview_continueRegistration_auraLogo));
        if(!acceptedlist.acceptsElo())
            ((ViewGroup)view).removeView(view.findViewById(R.id.imageview_continueRegistration_eloLogo));
        if(!acceptedlist.acceptsJCB())
            ((ViewGroup)view).removeView(view.findViewById(R.id.imageview_continueRegistration_jcbLogo));
        if(!acceptedlist.acceptsHyperCard())
            ((ViewGroup)view).removeView(view.findViewById(R.id.imageview_continueRegistration_hiperLogo));
        ((ViewGroup)view).removeAllViews();
    }

    public byte getCardBrandID() {
        // All whitespace is stripped first, so a number shown in groups of four by the number
        // watcher is matched as plain digits.
        String ccNum = ccNumber.getText().toString().replaceAll("\\s+", "");

        // The patterns are tested in order and the first match wins, so more specific prefixes
        // come first. Example: "3841001234" matches the hiper pattern (9) before the diners "38"
        // prefix (3). "4011123456" gives elo (4), not visa. "5067..." gives elo, not aura or
        // mastercard.
        byte bandeira;
        //hiper
        if (ccNum.matches("(384100|384140|384160|606282)[0-9]+$")) {
            bandeira = 9;
        }  //elo
        else if (ccNum.matches("(636368|636369|438935|504175|451416|636297|5067|4576|4011|506699)[0-9]+$")) {
            bandeira = 4;

        }//jcb
        else if (ccNum.matches("(3528|3529|353|354|355|356|357|358)[0-9]+$")) {
            bandeira = 8;
        }//discover
        else if (ccNum.matches("(6011|644|645|646|647|648|649|65)[0-9]+$")) {
            bandeira = 6;
        }//dinners
        else if (ccNum.matches("(300|301|302|303|304|305|3095|36|38|39)[0-9]+$")) {
            bandeira = 3;
        }
        // americanexpres
        else if (ccNum.matches("(34|37)[0-9]+$")) {
            bandeira = 5;
        }// aura
        else if (ccNum.matches("50[0-9]+$")) {
            bandeira = 7;
        }


        // visa
        else if (ccNum.matches("4[0-9]+$")) {
            bandeira = 1;
        }
        //mastercard
        else if (ccNum.matches("5[0-9]+$")) {
            bandeira = 2;
        } else {
            bandeira = 0;
        }

        return bandeira;
    }



}
