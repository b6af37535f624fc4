/*
 * A custom payment view that renders a pay button and, when a card is active, that card's masked
 * number, type label and brand icon. inflate builds the views and tints the button, and
 * initiateObject then wires the click handlers according to login and card state. The handlers
 * route to the login/screen manager, to the card list manager, or through payment-type and brand
 * checks to the GPS check activity. The accepted payment types and card brands live both in this
 * instance and in the NordaRex_AcceptPaymentTypesUtil singleton. The setters keep the two in step,
 * because the button checks the singleton while the card picker callback checks the instance
 * fields.
 */
package nordarex.com.pay_lib;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import nordarex.com.pay_lib.enableGPSFlux.NordaRex_CheckGPSContinueActivity;
import nordarex.com.pay_lib.utils.NordaRex_AcceptPaymentTypesUtil;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.ArrayList;

public class NordaRex_NordaRexInstantiatedComponent extends NordaRex_NordaRexComponent {


    /**
     * Payment types this component accepts, sent to the next screen as an extra and checked again
     * when a card is picked. With the one-argument constructor it stays an empty list until
     * setPaytypeValue is called.
     */
    protected ArrayList<PAYTYPE> paytypeValue = new ArrayList<>();
    private NordaRex_AcceptedCards acceptedCardslist = NordaRex_AcceptedCards.getInstance();

    /**
     * Card shown in the component; it is null until it is set from NordaRex_Lib4all, setActiveCard
     * or the user's default card in initiateObject.
     */
    private NordaRex_CreditCard activeCard;
    private RelativeLayout ccLayout;
    private RelativeLayout compButton;
    private ImageView ccIcon;
    private TextView ccDigits;
    private TextView ccType;
    private TextView buttonText;

    public NordaRex_NordaRexInstantiatedComponent(Context context) {
        super(context);
    }

    /**
     * Takes the active card and payment types from NordaRex_Lib4all once, at construction time.
     */
    public NordaRex_NordaRexInstantiatedComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both values are read only here; later changes in NordaRex_Lib4all reach this view only
        // through setActiveCard or setPaytypeValue.
        activeCard = NordaRex_Lib4all.getActiveCC();
        paytypeValue = NordaRex_Lib4all.getPaymentType();
    }

    @Override
    protected void inflate() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.nordarex_component_4all, this, true);

        compButton = (RelativeLayout) findViewById(R.id.rl_component4all_buttonLayout);
        compButton.setVisibility(View.VISIBLE);

        ccLayout = (RelativeLayout) findViewById(R.id.rl_component4all_ccLayout);
        ccIcon = (ImageView) ccLayout.findViewById(R.id.image_component4all_ccIcon);
        ccDigits = (TextView) ccLayout.findViewById(R.id.textView_component4all_ccFinalDigit);
        ccType = (TextView) ccLayout.findViewById(R.id.textView_component4all_ccType);

        buttonText = (TextView) view.findViewById(R.id.textview_component4all_buttontext);

        if(NordaRex_Lib4all.getInstance().isColorChanged()){
            int color = NordaRex_Lib4all.getInstance().getNordarexComponentsColor();
            // A hex color is already an ARGB int and is used as is, while otherwise the int is a
            // color resource id resolved through ContextCompat. SRC mode replaces the background's
            // pixels with that color.
            if(NordaRex_Lib4all.getInstance().isHexaColor()){
                compButton.getBackground().setColorFilter(color, PorterDuff.Mode.SRC);
            }else{
                compButton.getBackground().setColorFilter(ContextCompat.getColor(getContext(),color),PorterDuff.Mode.SRC);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void initiateObject() {
        compButton.setEnabled(true);

        // A session token equal to "noToken" means no user is logged in.
        if (NordaRex_SessionToken.getSessionToken().equals("noToken")) {
            //mudar comportamento do botão pra abrir a tela de login
            ccLayout.setVisibility(View.INVISIBLE);

            compButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // If a pre-call hook is registered and returns false, the click is
                            // dropped; the other two button listeners follow the same rule.
                            if (NordaRex_Lib4all.getInstance().getButtonPreCall() != null) {
                                if (!NordaRex_Lib4all.getInstance().getButtonPreCall().onComponentClick()) {
                                    return;
                                }
                            }

                            try {
                                invalidate();
                                // Sets the add-card-and-pay flag and clears the login-only mode
                                // before opening the screen manager with the accepted card brands
                                // and payment types.
                                NordaRex_Lib4all.setAddCCAndPay(true);
                                Intent i = new Intent(getContext(), NordaRex_ScreenManager.class);
                                NordaRexPayment.setOnlyLogin(false);

                                i.putExtra("cardList_to_check_payment", acceptedCardslist.getAcceptedCards());
                                i.putExtra("accepted_paytypes_to_check_payment", paytypeValue);

                                getContext().startActivity(i);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

        } else {
            //Se o usuario não tem nenhum cartão associado então o componente
            //tem que fazer uma chamada pra adicionar cartão
            if (activeCard == null) {
                activeCard = NordaRex_UserManager.getInstance().getDefaultUserCC();
            }

            if (activeCard != null) {
                try {
                    ccLayout.setVisibility(View.VISIBLE);
                    ccIcon = (ImageView) ccLayout.findViewById(R.id.image_component4all_ccIcon);
                    ccDigits = (TextView) ccLayout.findViewById(R.id.textView_component4all_ccFinalDigit);
                    ccType = (TextView) ccLayout.findViewById(R.id.textView_component4all_ccType);
                    // The card number has any double-quote characters stripped and is shown after
                    // the mask string and three spaces, so a stored value of "\"1234\"" is
                    // displayed as the mask followed by 1234.
                    ccDigits.setText(getResources().getString(R.string.component_ccMask) +
                            "   " + activeCard.getCreditCardNumber().replaceAll("\"", ""));

                    // A card type code of 1 is shown as credit, 2 as debit, and any other value
                    // with the combined debit/credit label.
                    switch (activeCard.getCcType()) {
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

                    setIcon(ccIcon, activeCard.getBrandId());

                    findViewById(R.id.textButton_component4all_changeCC).setOnClickListener(
                            new OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // Opens the card picker; requestCallback validates the chosen
                                    // card before it replaces the active one.
                                    NordaRexPayment.pickCreditCard(getContext(),
                                            true, false, requestCallback());
                                }
                            }
                    );

                } catch (java.lang.Exception e) {
                    // If filling the card views throws, the card area is hidden, but the pay
                    // button listener below is still attached.
                    e.printStackTrace();
                    ccLayout.setVisibility(View.INVISIBLE);
                }

                compButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (NordaRex_Lib4all.getInstance().getButtonPreCall() != null) {
                                    if (!NordaRex_Lib4all.getInstance().getButtonPreCall().onComponentClick()) {
                                        return;
                                    }
                                }

                                // Maps the card type code to a PAYTYPE: 1 gives CREDIT, 2 gives
                                // DEBIT, and anything else gives ANY.
                                PAYTYPE type = PAYTYPE.ANY;
                                if (activeCard.getCcType() == 1) {
                                    type = PAYTYPE.CREDIT;
                                }

                                if (activeCard.getCcType() == 2) {
                                    type = PAYTYPE.DEBIT;
                                }

                                NordaRex_AcceptPaymentTypesUtil paytypesUtil = NordaRex_AcceptPaymentTypesUtil.getInstance();
                                // The type alert shows only when the accepted list lacks the
                                // card's type, does not hold both DEBIT and CREDIT, and the card
                                // type is not 3. For example, a list of [CREDIT] and a card of
                                // type 2 shows the alert. A list of [DEBIT, CREDIT] never does,
                                // and a type-3 card always passes to the brand check.
                                if (!paytypesUtil.getPaytypes().contains(type) &&  (!paytypesUtil.getPaytypes().contains(PAYTYPE.DEBIT) || !paytypesUtil.getPaytypes().contains(PAYTYPE.CREDIT)) &&
                                        activeCard.getCcType() != 3) {
                                    new AlertDialog.Builder(getContext())
                                            .setTitle("Erro ao fazer o pagamento")
                                            .setMessage("Tipo de cartão ativo não é compatível com o tipo de pagamento a ser realizado.")
                                            .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                }else if (!paytypesUtil.listContainsBrandId(activeCard.getBrandId())) {
                                    new AlertDialog.Builder(getContext())
                                            .setTitle("Erro ao fazer o pagamento")
                                            .setMessage("Bandeira não é compatível com o tipo de pagamento a ser realizado.")
                                            .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                } else {
                                    // Both checks passed, so the button is unlocked and the GPS
                                    // check activity is started in a new task with the same extras
                                    // the login path sends.
                                    unlockButton();
                                    Intent i = new Intent(getContext(), NordaRex_CheckGPSContinueActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i.putExtra("cardList_to_check_payment", acceptedCardslist.getAcceptedCards());
                                    i.putExtra("accepted_paytypes_to_check_payment", paytypeValue);

                                    getContext().startActivity(i);
                                }
                            }
                        }
                );

            } else {
                // With no card available, the card area is removed from layout and the button
                // opens the card list manager.
                ccLayout.setVisibility(View.GONE);
                //mudar comportamento do botão pra abrir a tela de cadastro
                compButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (NordaRex_Lib4all.getInstance().getButtonPreCall() != null) {
                                    if (!NordaRex_Lib4all.getInstance().getButtonPreCall().onComponentClick()) {
                                        return;
                                    }
                                }

                                Intent i = new Intent(getContext(),
                                        NordaRex_CreditCardListManager.class);
                                NordaRex_Lib4all.getInstance().setOnlyLogin(false);
                                getContext().startActivity(i);
                            }
                        }
                );
            }
        }

        // Fonts are applied after all views are set up, so that text set above also gets the
        // library font.
        NordaRex_SystemUtils.overrideFonts(getContext(), this);
    }

    /**
     * Builds the callback for the card picker. It loads the saved card by id and rejects it if its
     * payment type is not in paytypeValue or its brand is not in acceptedCardslist. Otherwise it
     * makes the card active and reruns initiateObject so the views and listeners reflect the new
     * card.
     */
    private NordaRex_PickCardCallback requestCallback(){
        return new NordaRex_PickCardCallback() {
            @Override
            public void callBack(String cardId) {
                NordaRex_CreditCardPersistence persistence = NordaRex_CreditCardPersistence.getInstance();
                NordaRex_CreditCard card = persistence.getSavedCreditCard(cardId);

                if(!paytypeValue.contains(card.getPaytype())){
                    showCCAlert("Tipo de cartão não é valido para esta transação");
                }else if(!acceptedCardslist.listContains(card.getBrandId())){
                    showCCAlert("Marca do cartão não é valida para esta transação");
                }else{
                    setActiveCard(card);
                    initiateObject();
                    invalidate();
                    refreshDrawableState();
                }
            }
        };
    }

    @Override
    public void setPaytypeValue(ArrayList<PAYTYPE> paytypeValue) {
        this.paytypeValue = paytypeValue;
        NordaRex_AcceptPaymentTypesUtil util = NordaRex_AcceptPaymentTypesUtil.getInstance();
        util.setPaytypes(paytypeValue);
    }

    @Override
    public void setAcceptedCardslist(NordaRex_AcceptedCards acceptedCardslist) {
        this.acceptedCardslist = acceptedCardslist;
        NordaRex_AcceptPaymentTypesUtil util = NordaRex_AcceptPaymentTypesUtil.getInstance();
        util.setBrandId(acceptedCardslist.getAcceptedCards());
    }

    /**
     * Shows a dialog that cannot be dismissed by tapping outside it. Cancel closes it, while the
     * positive button reopens the picker with a new callback, so the user can retry until a valid
     * card is chosen or they cancel.
     */
    public void showCCAlert(String message){
        new AlertDialog.Builder(getContext()).setTitle(R.string.cannot_select_card)
                .setMessage(message)
                .setCancelable(false).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).setPositiveButton(R.string.button_bloquedPassword_dialog, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                NordaRexPayment.pickCreditCard(getContext(),
                        true, false, requestCallback());
            }
        }).show();
    }

    @Override
    public void setActiveCard(NordaRex_CreditCard activeCard) {
        this.activeCard = activeCard;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateUserData();
        NordaRex_SystemUtils.overrideFonts(getContext(), this);
    }

    @Override
    public void updateUserData() {
        super.updateUserData();
    }

    @Override
    public void setButtonText(String text) {
        // Needs inflate to have run, since buttonText is assigned there.
        buttonText.setText(text);
    }

}
