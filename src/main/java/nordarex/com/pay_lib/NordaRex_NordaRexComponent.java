/*
 * Renders a pay button with a strip showing the user's default card, and picks the button's click
 * action from the session and card state. The constructor inflates the views, copies the paytypes
 * and accepted brands into the shared NordaRex_AcceptPaymentTypesUtil, and reads the active card
 * from NordaRex_Lib4all. initiateObject is the one place that sets click listeners and fills the
 * card strip. It runs on XML inflation, on attach, and again when the card-list refresh started by
 * updateUserData completes. State is shared through singletons (NordaRex_Lib4all,
 * NordaRex_UserManager, NordaRex_UserPersistence, NordaRex_AcceptPaymentTypesUtil), so what the
 * button does depends on values those hold when it is clicked.
 */
package nordarex.com.pay_lib;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.enableGPSFlux.NordaRex_CheckGPSContinueActivity;
import nordarex.com.pay_lib.utils.NordaRex_AcceptPaymentTypesUtil;

import java.util.ArrayList;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Custom button based on the RelativeLayout.
 */
public class NordaRex_NordaRexComponent extends RelativeLayout {
    /**
     * compButton is the clickable area whose listener initiateObject replaces on every run;
     * ccLayout holds the card strip, which stays hidden until a default card is shown.
     */
    private RelativeLayout compButton,ccLayout;
    private TextView ccDigits,ccType,buttonText;
    private ImageView ccIcon,logo;
    /**
     * The initial empty list is replaced in the constructor by NordaRex_Lib4all.getPaymentType();
     * the compatibility check on click never reads this field.
     */
    protected ArrayList<PAYTYPE> paytypeValue = new ArrayList<>();
    /**
     * Whenever initiateObject runs with a session it overwrites this field with the user's default
     * card, so a value passed to setActiveCard lasts only until the next such run.
     */
    private NordaRex_CreditCard activeCard;
    /**
     * Starts as the same global NordaRex_AcceptedCards instance the constructor reads;
     * setAcceptedCardslist replaces it.
     */
    private NordaRex_AcceptedCards acceptedCardslist = NordaRex_AcceptedCards.getInstance();

    /**
     * Code-built instances pass null attributes, so both construction paths share the same view
     * and singleton setup.
     */
    public NordaRex_NordaRexComponent(Context context) {
        this(context, null);
    }

    /**
     * The paytypes and brand ids are pushed into the util once here; setPaytypeValue and
     * setAcceptedCardslist overwrite them later.
     */
    public NordaRex_NordaRexComponent(Context context, AttributeSet attrs) {
        super(context,attrs);
        // Both constructors inflate the views here. initiateObject and the other view methods use
        // the fields set by inflate.
        inflate();
        activeCard = NordaRex_Lib4all.getActiveCC();
        paytypeValue = NordaRex_Lib4all.getPaymentType();
        // These values are pushed into the shared NordaRex_AcceptPaymentTypesUtil, which the pay
        // button's check reads.
        NordaRex_AcceptPaymentTypesUtil.getInstance().setBrandId(NordaRex_AcceptedCards.getInstance().getAcceptedCards());
        NordaRex_AcceptPaymentTypesUtil.getInstance().setPaytypes(paytypeValue);
    }

    @Override
    protected void onFinishInflate() {
        // This callback runs only when the component is built from an XML layout; code-built
        // instances get their first initiateObject call on attach instead.
        super.onFinishInflate();
        // Running initiateObject more than once is harmless for listeners, because
        // setOnClickListener replaces the previous one.
        initiateObject();
    }

    /**
     * Sets the paytypes to be used in the paymentProcess.
     * <br><br>
     * To define your own paytypes, you have to create an ArrayList<PAYTYPE> with the values you want, like this: <br><br>
     * <t>ArrayList<PAYTYPE> paytypeArray = new ArrayList<>(); <br>
     *    paytypeArray.add(PAYTYPE.CREDIT);<br>
     *    4all_Component.setPaytypeValue(paytypeArray);<br><br>
     *
     * @param paytypeArray ArrayList of PAYTYPE Values.
     *
     * */
    public void setPaytypeValue(ArrayList<PAYTYPE> paytypeArray){
        paytypeValue = paytypeArray;
        // The list is also stored in the shared NordaRex_AcceptPaymentTypesUtil, which the click
        // check reads instead of this field.
        NordaRex_AcceptPaymentTypesUtil.getInstance().setPaytypes(paytypeArray);
    }

    /**
     * Sets the Accepted Cards in the paymentProcess.
     *
     * @param acceptedCardslist AcceptedCard object.
     *
     * */
    public void setAcceptedCardslist(NordaRex_AcceptedCards acceptedCardslist){
        this.acceptedCardslist = acceptedCardslist;
        // The brand ids go into the shared NordaRex_AcceptPaymentTypesUtil singleton.
        NordaRex_AcceptPaymentTypesUtil.getInstance().setBrandId(acceptedCardslist.getAcceptedCards());
    }

    /**
     * Inflates the view for the component: declares all of the component`s views, sets the custom font
     *
     * and atributes it needs (atm, only background color, if setted)
     * */
    protected void inflate(){
        // Inflating with this view as the root attaches the layout's children directly to this
        // RelativeLayout, so the findViewById calls below find them.
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.nordarex_component_4all,this);
        compButton = (RelativeLayout) findViewById(R.id.rl_component4all_buttonLayout);
        ccLayout = (RelativeLayout) findViewById(R.id.rl_component4all_ccLayout);
        // The strip starts invisible so nothing shows before initiateObject decides whether a card
        // exists.
        ccLayout.setVisibility(INVISIBLE);
        ccIcon = (ImageView) findViewById(R.id.image_component4all_ccIcon);
        ccDigits = (TextView) findViewById(R.id.textView_component4all_ccFinalDigit);
        ccType = (TextView) findViewById(R.id.textView_component4all_ccType);
        buttonText = (TextView) findViewById(R.id.textview_component4all_buttontext);
        logo = (ImageView) findViewById(R.id.imageview_component4all_logo);

        // When a custom color is configured, the button background is tinted with it in PorterDuff
        // SRC mode. isHexaColor marks the value as a ready color int; otherwise it is treated as a
        // color resource id and resolved through ContextCompat.getColor.
        if(NordaRex_Lib4all.getInstance().isColorChanged()){
            int color = NordaRex_Lib4all.getInstance().getNordarexComponentsColor();
            if(NordaRex_Lib4all.getInstance().isHexaColor()){
                compButton.getBackground().setColorFilter(color, PorterDuff.Mode.SRC);
            }else{
                compButton.getBackground().setColorFilter(ContextCompat.getColor(getContext(),color), PorterDuff.Mode.SRC);
            }
        }
        // Only the button label gets the font here; overrideFonts applies the same asset to every
        // TextView when the view is attached.
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/Dosis-Regular_4all.ttf");
        buttonText.setTypeface(font);
    }

    /**
     * Initiates the 4all_Component, adding OnClickListeners to the Change Credit Card button and the component's button.
     *
     * Based upon the user having a Default Card, it also sets his Credit Card data in the Credit Card View.
     * */
    public void initiateObject(){
        // The button is re-enabled on every run, whichever branch follows.
        compButton.setEnabled(true);

        // The "noToken" value marks the state with no logged-in session. In that case the button
        // opens NordaRex_ScreenManager with setAddCCAndPay(true), and the card strip stays hidden.
        if (NordaRex_SessionToken.getSessionToken().equals("noToken")){
            ccLayout.setVisibility(INVISIBLE);
            compButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Gate shared by all three click listeners: with no pre-call hook registered
                    // the click proceeds; otherwise the hook's onComponentClick result decides
                    // whether anything happens.
                    if(NordaRex_Lib4all.getInstance().getButtonPreCall() == null || NordaRex_Lib4all.getInstance().getButtonPreCall().onComponentClick()){
                        try{
                            NordaRex_NordaRexComponent.this.invalidate() ;
                            // Both flags are set before the activity starts so the started screen
                            // can read them.
                            NordaRex_Lib4all.setAddCCAndPay(true);
                            Intent i = new Intent(getContext(), NordaRex_ScreenManager.class);
                            NordaRexPayment.setOnlyLogin(false);
                            getContext().startActivity(i);
                        }catch (Exception e){
                            // Any failure while starting the screen is printed and swallowed, so
                            // the click then has no visible effect.
                            e.printStackTrace();
                        }
                    }
                }
            });
        }else{
            // The default card comes from NordaRex_UserManager rather than from the card read in
            // the constructor.
            activeCard = NordaRex_UserManager.getInstance().getDefaultUserCC();
            if(activeCard != null){
                try{
                    ccLayout.setVisibility(VISIBLE);
                    // The text is the mask string, three spaces, then the stored number with every
                    // double quote removed; for example, a stored "\"1234\"" is shown as the mask
                    // followed by "   1234".
                    ccDigits.setText(getResources().getString(R.string.component_ccMask)+"   "+activeCard.getCreditCardNumber().replaceAll("\"",""));
                    // Card type 1 shows the credit label and 2 the debit label; any other value,
                    // such as 3, shows the combined label.
                    switch (activeCard.getCcType()){
                        case 1:
                            ccType.setText(R.string.credit_label);
                            break;
                        case 2:
                            ccType.setText(R.string.debt_label);
                            break;
                        default:
                            ccType.setText(R.string.debt_credit_label);
                            break;
                    }
                    setIcon(ccIcon,activeCard.getBrandId());

                    // The change-card button only gets a listener when a default card exists. It
                    // opens the card list with default_extra set to true.
                    findViewById(R.id.textButton_component4all_changeCC).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent(getContext(),NordaRex_CreditCardListManager.class);
                            NordaRex_Lib4all.getInstance().setOnlyLogin(false);
                            i.putExtra("default_extra",true);
                            getContext().startActivity(i);
                        }
                    });

                }catch(Exception e){
                    // If filling the strip throws, for example on a null card number, the strip is
                    // hidden, but the pay listener below is still attached.
                    ccLayout.setVisibility(View.INVISIBLE);
                }
                compButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(NordaRex_Lib4all.getInstance().getButtonPreCall() == null || NordaRex_Lib4all.getInstance().getButtonPreCall().onComponentClick()){
                            // The card checked here comes from NordaRex_Lib4all.getActiveCC(), not
                            // from the activeCard field, so setActiveCard has no effect on this
                            // check.
                            NordaRex_CreditCard rightCard = NordaRex_Lib4all.getActiveCC();
                            NordaRex_AcceptPaymentTypesUtil paytypesUtil = NordaRex_AcceptPaymentTypesUtil.getInstance();
                            // The card type maps to a PAYTYPE: 1 becomes CREDIT, 2 becomes DEBIT,
                            // and any other value stays ANY.
                            PAYTYPE card;
                            card = PAYTYPE.ANY;
                            if (rightCard.getCcType() == 1) {
                                card = PAYTYPE.CREDIT;
                            }
                            if (rightCard.getCcType() == 2) {
                                card = PAYTYPE.DEBIT;
                            }
                            // The payment is blocked only when all three hold: the accepted
                            // paytypes lack this card's type, they do not hold both DEBIT and
                            // CREDIT, and the card type is not 3. For example, a credit card (type
                            // 1) with paytypes [DEBIT] is blocked, while any card passes once both
                            // DEBIT and CREDIT are accepted. The check reads the shared
                            // NordaRex_AcceptPaymentTypesUtil, not this component's paytypeValue.
                            if (!paytypesUtil.getPaytypes().contains(card) &&((!paytypesUtil.getPaytypes().contains(PAYTYPE.DEBIT) || !paytypesUtil.getPaytypes().contains(PAYTYPE.CREDIT))&& rightCard.getCcType() != 3)) {
                                // The button is re-enabled before the error dialog is shown, so
                                // the user can retry after changing card.
                                unlockButton();
                                new android.support.v7.app.AlertDialog.Builder(getContext())
                                        .setTitle("Erro ao fazer o pagamento")
                                        .setMessage("Tipo de cart\u00e3o ativo n\u00e3o \u00e9 compat\u00edvel com o tipo de pagamento a ser realizado.")

                                                // Specifying a listener allows you to take an action before dismissing the dialog.
                                                // The dialog is automatically dismissed when a dialog button is clicked.
                                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            } else {
                                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when getContext()
                                // is not an Activity context.
                                Intent i = new Intent(getContext(), NordaRex_CheckGPSContinueActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getContext().startActivity(i);
                            }
                        }
                    }
                });
            }else{
                // GONE removes the strip from the layout, unlike INVISIBLE in the other branches,
                // which keeps its space reserved.
                ccLayout.setVisibility(GONE);
                // With a session but no default card, the button sends the user to the card list
                // to pick or add one.
                compButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(NordaRex_Lib4all.getInstance().getButtonPreCall() == null || NordaRex_Lib4all.getInstance().getButtonPreCall().onComponentClick()){
                            // Unlike the change-card button, this intent carries no default_extra.
                            Intent i = new Intent(getContext(), NordaRex_CreditCardListManager.class);
                            NordaRex_Lib4all.getInstance().setOnlyLogin(false);
                            getContext().startActivity(i);
                        }
                    }
                });
            }
        }

    }

    /**
     *
     * Not functional, can be implemented if needed.
     *
     */
    public void lockButton(){
    }

    /**
     *
     *  Enables the component.
     *
     */
    public void unlockButton(){
        try {
            // Any exception while enabling is printed and ignored.
            compButton.setEnabled(true);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sets the view and layout for the card view.
     *
     * The card is defined by it`s provider.
     * VisaCard   = 1; <br>
     * MasterCard = 2; <br>
     * Diners     = 3; <br>
     * ELO        = 4; <br>
     * AMEX       = 5; <br>
     * Discover   = 6; <br>
     * Aura       = 7; <br>
     * JCB        = 8; <br>
     * Hiper      = 9; <br>
     * */
    public void setIcon(ImageView v, byte id){
        // These are independent checks on the byte id: only ids 1 to 9 change the image, and any
        // other id, such as 0 or 10, leaves the current drawable in place.
        if(id == 1)
            v.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.nordarex_logo_creditcardbox_visalogo));
        if(id == 2)
            v.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.nordarex_logo_creditcardbox_mastercardlogo));
        if(id == 3)
            v.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.nordarex_logo_creditcardbox_diners));
        if(id == 4)
            v.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.nordarex_logo_creditcardbox_elo));
        if(id == 5)
            v.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.nordarex_logo_creditcardbox_amex));
        if(id == 6)
            v.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.nordarex_logo_creditcardbox_discover));
        if(id == 7)
            v.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.nordarex_logo_creditcardbox_aura));
        if(id == 8)
            v.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.nordarex_logo_creditcardbox_jcb));
        if(id == 9)
            v.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.nordarex_logo_creditcardbox_hiper));

    }

    /**
     * Enables or disables the Change Credit Card Text Button, depending on the enabled value.
     *
     * @param enabled Boolean true for enabling the button, false for disabling it.
     *
     */
    public void enableCCButton(Boolean enabled){
        // The Boolean is unboxed by setEnabled, so a null argument throws a NullPointerException.
        findViewById(R.id.textButton_component4all_changeCC).setEnabled(enabled);
    }

    /**
     * Sets, externally, the Credit Card to be used in the transaction.
     *
     * */
    public void setActiveCard(NordaRex_CreditCard activeCard){
        // Only the field changes; nothing is redrawn, and initiateObject overwrites this value
        // whenever it runs with a session.
        this.activeCard = activeCard;
    }

    /**
     * Define the desired text for the component's button
     *
     * @param text The string to be set in the button
     *
     * */
    public void setButtonText(String text){
        // Replaces the label set by the layout; the typeface set in inflate is kept.
        buttonText.setText(text);
    }

    /**
     * This method is used to animate the button's logo.
     *
     * To start the animation for the 4all Button, use animateButton(true);
     *
     * To stop the animation for the 4all Button, use animateButton(false);
     *
     * @param animate Boolean, true for animating the logo, false for stopping the animation of the logo.
     * */

    public void animateButton(Boolean animate){
        // true swaps the logo for the empty circle and starts the rotation animation; false
        // restores the regular logo and clears the animation. A null argument fails on unboxing.
        if(animate){
            Animation rotationAnim = AnimationUtils.loadAnimation(getContext(),R.anim.nordarex_rotation_animation);
            logo.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.nordarex_logo_emptycircle));
            logo.startAnimation(rotationAnim);
        }else{
            logo.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.nordarex_logo_4all));
            logo.clearAnimation();
        }
    }

    /**
     * Updates user's data, both from the user and the credit card data. It is called when the component is attached to the window.
     *
     * */
    public void updateUserData(){
        // Without a session nothing is fetched, and the component keeps the state initiateObject
        // set up.
        if(!NordaRex_SessionToken.getSessionToken().equals("noToken")){

            // Only the phone number and e-mail fields are requested in the user update.
            final String[] array = {"phoneNumber", "emailAddress"};
            NordaRex_UserManager.getInstance().updateUserWithAction(array, new Action1<JsonObject>() {
                @Override
                public void call(JsonObject jsonObject) {
                    // Each field is stored only when present in the response, so a missing key
                    // leaves the persisted value unchanged.
                    if (jsonObject.has("phoneNumber")) {
                        NordaRex_UserPersistence.getInstance().setUserPhone(jsonObject.get("phoneNumber").getAsString());
                    }
                    if (jsonObject.has("emailAddress")) {
                        NordaRex_UserPersistence.getInstance().setUserEmail(jsonObject.get("emailAddress").getAsString());
                    }
                    // The current card list is kept so the error handler below can restore it if
                    // the refresh fails.
                    final ArrayList<NordaRex_CreditCard> oldList = NordaRex_UserManager.getInstance().getUserCardList();
                    // The card list is fetched on a new thread and delivered on the main thread,
                    // so the views can be touched in the callbacks. doOnCompleted runs
                    // initiateObject only after a successful completion, so the strip reflects the
                    // refreshed default card; on error it is not re-run.
                    NordaRex_CreditCardManager.getSharedInstance().getCreditCardList().subscribeOn(
                            Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                            .doOnCompleted(new Action0() {
                                @Override
                                public void call() {
                                    NordaRex_NordaRexComponent.this.initiateObject();
                                }
                            })
                            .subscribe(new Action1<JsonObject>() {
                                           @Override
                                           public void call(JsonObject object) {
                                               Gson gson = new Gson();
                                               // Gson turns the cardList array into one JsonObject
                                               // per card, which the loop below reads field by
                                               // field.
                                               JsonObject[] list = gson.fromJson(object.getAsJsonArray("cardList"), JsonObject[].class);
                                               // Persistence is cleared before rebuilding, so
                                               // afterwards it holds only the cards the loop adds.
                                               NordaRex_UserPersistence.getInstance().clearCardList();
                                               for (JsonObject elem : list) {
                                                   NordaRex_CreditCard cc = new NordaRex_CreditCard();
                                                   cc.setCreditCardId(elem.get("cardId").getAsString());
                                                   cc.setBrandId(elem.get("brandId").getAsByte());
                                                   cc.setCreditCardNumber(elem.get("lastDigits").getAsString());
                                                   cc.setCredicardExpirationDate(elem.get("expirationDate").getAsString());
                                                   cc.setCreditCardStatus(elem.get("status").getAsByte());
                                                   // The default flag depends only on whether the key
                                                   // is present, not on its value: a card carrying
                                                   // "default": false is still marked default.
                                                   cc.setDefault(elem.has("default"));
                                                   cc.setCcType(elem.get("type").getAsInt());


                                                   // Any card with a sharedDetails key is marked
                                                   // shared, even when the array is empty; only the
                                                   // first element of the array is read.
                                                   if (elem.has("sharedDetails")) {
                                                       JsonArray array = elem.getAsJsonArray("sharedDetails");
                                                       cc.setShared(true);
                                                       if (array.size() > 0) {
                                                           JsonObject sharedDetails = array.get(0).getAsJsonObject();
                                                           NordaRex_CreditCardSharedDetails details = new NordaRex_CreditCardSharedDetails();
                                                           details.setCardId(elem.get("cardId").getAsString());
                                                           details.setProvider(sharedDetails.get("provider").getAsBoolean());
                                                           details.setCustomerId(sharedDetails.get("customerId").getAsString());
                                                           details.setIdentifier(sharedDetails.get("identifier").getAsString());
                                                           details.setStatus(sharedDetails.get("status").getAsInt());
                                                           details.setBalance(sharedDetails.get("balance").getAsInt());
                                                           details.setIntervalType(sharedDetails.get("intervalType").getAsInt());
                                                           details.setIntervalValue(sharedDetails.get("intervalValue").getAsInt());
                                                           details.setRecurringBalance(sharedDetails.get("recurringBalance").getAsInt());
                                                           details.setLastRecurringDate(sharedDetails.get("lastRecurringDate").getAsString());
                                                           details.setNextRecurringDate(sharedDetails.get("nextRecurringDate").getAsString());
                                                           cc.getSharedDetails().add(details);
                                                       }
                                                   }
                                                   // Only cards with status 1 are persisted; for
                                                   // example, a card with status 2 is parsed and then
                                                   // dropped.
                                                   if (cc.getCreditCardStatus() == 1) {
                                                       NordaRex_CreditCardManager.getSharedInstance().addCardToPersistance(cc);
                                                   }

                                               }
                                               // When the server returns exactly one card, a second
                                               // copy of it is built and made the active card
                                               // through setActiveCC, with no status check. Its
                                               // shared details are attached after setActiveCC is
                                               // called.
                                               if (list.length == 1) {
                                                   JsonObject elem = list[0];
                                                   NordaRex_CreditCard cc = new NordaRex_CreditCard();
                                                   cc.setCreditCardId(elem.get("cardId").getAsString());
                                                   cc.setBrandId(elem.get("brandId").getAsByte());
                                                   cc.setCreditCardNumber(elem.get("lastDigits").getAsString());
                                                   cc.setCredicardExpirationDate(elem.get("expirationDate").getAsString());
                                                   cc.setCreditCardStatus(elem.get("status").getAsByte());
                                                   cc.setDefault(elem.has("default"));
                                                   cc.setCcType(elem.get("type").getAsInt());
                                                   NordaRex_Lib4all.setActiveCC(cc);
                                                   if (elem.has("sharedDetails")) {
                                                       JsonArray array = elem.getAsJsonArray("sharedDetails");
                                                       if (array.size() > 0) {
                                                           JsonObject sharedDetails = array.get(0).getAsJsonObject();
                                                           NordaRex_CreditCardSharedDetails details = new NordaRex_CreditCardSharedDetails();
                                                           details.setCardId(elem.get("cardId").getAsString());
                                                           details.setProvider(sharedDetails.get("provider").getAsBoolean());
                                                           details.setCustomerId(sharedDetails.get("customerId").getAsString());
                                                           details.setIdentifier(sharedDetails.get("identifier").getAsString());
                                                           details.setStatus(sharedDetails.get("status").getAsInt());
                                                           details.setBalance(sharedDetails.get("balance").getAsInt());
                                                           details.setIntervalType(sharedDetails.get("intervalType").getAsInt());
                                                           details.setIntervalValue(sharedDetails.get("intervalValue").getAsInt());
                                                           details.setRecurringBalance(sharedDetails.get("recurringBalance").getAsInt());
                                                           details.setLastRecurringDate(sharedDetails.get("lastRecurringDate").getAsString());
                                                           details.setNextRecurringDate(sharedDetails.get("nextRecurringDate").getAsString());
                                                           cc.getSharedDetails().add(details);
                                                       }
                                                   }
                                               }
                                           }
                                       },
                                    new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            // On a card-list failure the trace is printed and the
                                            // list captured before the request is put back into
                                            // persistence.
                                            throwable.printStackTrace();
                                            NordaRex_UserPersistence.getInstance().setCCList(oldList);
                                        }
                                    });
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    // Only HTTP errors from the user update are handled: the error body is parsed
                    // as JSON and logged under the tag "erro". Other throwables are ignored, and a
                    // body that fails to parse is printed.
                    if (throwable instanceof HttpException) {
                        try {
                            JSONObject json = new JSONObject(((HttpException) throwable).response().errorBody().string());
                            Log.d("erro", json.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Fades out the card view, if it is visible.
     * */
    public void removeCCView(){
        // The fade starts only when the strip is showing. The visibility property itself is left
        // as VISIBLE, so how the strip ends up looking depends on the animation resource.
        if(ccLayout != null && ccLayout.getVisibility() == VISIBLE){
            Animation anim1 = AnimationUtils.loadAnimation(getContext(),R.anim.nordarex_fadeout_animation);
            ccLayout.startAnimation(anim1);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // On attach, listeners are first set from the cached state, then the asynchronous refresh
        // starts and calls initiateObject again when it completes, and finally the custom font is
        // applied to every text view.
        super.onAttachedToWindow();
        initiateObject();
        updateUserData();
        overrideFonts(getContext(), this);
    }

    /**
     * Walks the view tree depth-first: each ViewGroup recurses into its children, and each
     * TextView, including its subclasses, gets a newly created Typeface from the asset. Every call
     * has its own try block, so a failure on one child is printed and its siblings are still
     * visited.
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
