/*
 * Screen that shows a QR-coded charge and pays it. onCreate reads the scanned text from the
 * intent, builds a payment model through the factory, registers itself with NordaRexPayment as the
 * purchase callback, and fills in the amount, merchant, date and card options. When the payment
 * component calls back through call, the credit path either offers an offline QR code when there
 * is no network or starts a transaction whose result arrives in the shared subscriber field.
 * Responses open a confirmation QR screen or add the success fragment, whose interaction callback
 * closes the activity with RESULT_OK.
 */
package nordarex.com.pay_lib.offlinePaymentFlux;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_AcceptedCards;
import nordarex.com.pay_lib.NordaRex_DebtPayFragment;
import nordarex.com.pay_lib.NordaRex_NordaRexInstantiatedComponent;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.NordaRex_PurchaseCall;
import nordarex.com.pay_lib.NordaRex_TransactionManager;
import nordarex.com.pay_lib.PAYTYPE;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_DateUtils;
import nordarex.com.pay_lib.utils.NordaRex_QRCodeQueryUtil;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.ArrayList;
import java.util.Locale;

import rx.Subscriber;

public class NordaRex_PaymentActivity extends AppCompatActivity implements NordaRex_PurchaseCall,
        NordaRex_SuccessPaymentFragment.OnFragmentInteractionListener, NordaRex_DebtPayFragment.PayCallback {
    /**
     * Intent extra key under which the caller passes the scanned QR text, read once in onCreate.
     */
    public static final String EXTRA_QRCODE_VALUE = "the_qr_code_value_read";
    private String qrCode;
    /**
     * Holds the one outstanding request. Each new payment unsubscribes the previous one, and
     * onDestroy unsubscribes the last.
     */
    private Subscriber<JsonObject> subscriber;
    /**
     * Null until the first online request. A new one is created per request and is stopped by the
     * subscriber callbacks or at the start of the next credit call.
     */
    private NordaRex_LoadingAnimation loadingAnimation;
    /**
     * Null when the factory cannot build a model from the QR text.
     */
    private NordaRex_PaymentModel paymentValues;
    private NordaRex_NordaRexInstantiatedComponent instantiatedComponent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nordarex_activity_payment_flux);
        // definindo a fonte da tela tag e nos componentes
        NordaRex_SystemUtils.overrideFonts(this, findViewById(R.id.comp_payDetailsFrag_4allcomponent));

        // The same view that received the font override is registered with NordaRexPayment so the
        // library can drive it.
        instantiatedComponent = (NordaRex_NordaRexInstantiatedComponent) findViewById(R.id.comp_payDetailsFrag_4allcomponent);
        NordaRexPayment.setNordaRexComponent(instantiatedComponent, this);
        qrCode = getIntent().getStringExtra(EXTRA_QRCODE_VALUE);
        NordaRex_PaymentModelFactory factory = new NordaRex_PaymentModelFactory(qrCode);
        // NordaRex_QRCodeQueryUtil decides the QR type, and that type selects which model class
        // the factory builds.
        paymentValues = factory.getPaymentModel(NordaRex_QRCodeQueryUtil.getQRCodeType(qrCode));
        NordaRexPayment.initLib(this); //init4allpayment
        NordaRexPayment.setPurchase(this);
        // defineValues reads both paymentValues and instantiatedComponent, so it must run after
        // they are set.
        defineValues();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If no payment was ever started, subscriber is null, and the resulting
        // NullPointerException ends in the catch.
        try {
            //removendo pendencia de memoria
            subscriber.unsubscribe();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, for example after logging in, so user data and the
        // button label match the current login state.
        instantiatedComponent.initiateObject();
        instantiatedComponent.updateUserData();
        if (!NordaRexPayment.isLogged())
            instantiatedComponent.setButtonText("ENTRAR");
        else instantiatedComponent.setButtonText("PAGAR");

    }

    /**
     * Callback from the payment component with the chosen card and pay type. Only CREDIT and DEBIT
     * are handled, and the method always returns null to satisfy its Void signature.
     */
    @Override
    public Void call(String sessionToken, String cardId, String email, String phone, PAYTYPE payType) {

        if (payType == PAYTYPE.CREDIT) {
            try {
                // On the first call loadingAnimation is null, so stop throws and is caught. On
                // later calls it halts the spinner left by the previous request.
                loadingAnimation.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!NordaRex_SystemUtils.isNetworkAvailable(this)) {
                // Without network, a dialog appears only when the model accepts offline payment.
                // Otherwise the call returns with no feedback. Underlined-string models always
                // accept.
                if (paymentValues.acceptsOfflinePayment()) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.networkOperationErrorTitle)
                            .setMessage(R.string.paymentNotCompleted_payOffline)
                            .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // "Sim" hands the merchant name, transaction id and amount in
                                    // cents to NordaRexPayment to render an offline QR code.
                                    NordaRexPayment.generateAndShowOfflineQrCode(NordaRex_PaymentActivity.this,
                                            paymentValues.getMerchantName(),
                                            paymentValues.getTransactionId(),
                                            paymentValues.getAmountValue());
                                }
                            })
                            .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .setIcon(R.drawable.nordarex_logo_4all)
                            .show();
                }
            } else {
                // The spinner is attached to the window's decor view so it covers the whole
                // screen. The subscriber callbacks stop it.
                loadingAnimation = new NordaRex_LoadingAnimation(this, (ViewGroup) this.getWindow().getDecorView());
                loadingAnimation.start();

                // Offline query strings whose c parameter is PAY_OFFLINE go to the offline
                // transaction call, which receives the whole model rather than just its
                // transaction id.
                if (paymentValues instanceof NordaRex_OfflineMerchantQueryString &&
                        ((NordaRex_QRQueryString)paymentValues).getQueryPayType() == NordaRex_PaymentModel.PAYSTATE.OFFLINE) {
                    // Dropping the previous subscriber stops a late response from an earlier
                    // attempt from driving this attempt's spinner or screens.
                    if (subscriber != null)
                        subscriber.unsubscribe();
                    subscriber = requestSubscriber(true);
                    NordaRex_TransactionManager.getInstance().payCreditOfflineTransactionWithSubscriber(
                            (NordaRex_OfflineMerchantQueryString) paymentValues,
                            cardId,
                            paymentValues.getAmountValue(),
                            subscriber);
                } else if (paymentValues instanceof NordaRex_QRCodeUnderlinedString) {
                    if (subscriber != null)
                        subscriber.unsubscribe();
                    subscriber = requestSubscriber(true);
                    // Underlined strings carry no instalment field, so exactly one instalment is
                    // sent.
                    NordaRex_TransactionManager.getInstance().payCreditTransactionWithSubscriber(
                            paymentValues.getTransactionId(),
                            cardId,
                            paymentValues.getAmountValue(),
                            1,
                            subscriber
                    );
                } else {
                    if (subscriber != null)
                        subscriber.unsubscribe();
                    subscriber = requestSubscriber(true);
                    // Every remaining model here is a query string, so the cast holds. The
                    // instalment count comes from g and is 0 when g is missing.
                    NordaRex_TransactionManager.getInstance().payCreditTransactionWithSubscriber(
                            paymentValues.getTransactionId(),
                            cardId,
                            paymentValues.getAmountValue(),
                            ((NordaRex_QRQueryString) paymentValues).getInstallmentNumber(),
                            subscriber
                    );
                }
            }
        } else if (payType == PAYTYPE.DEBIT) {
            // Debit is switched off. The dialog reports it unavailable, and its confirm button
            // falls back to the offline QR code, as on the no-network credit path.
            new AlertDialog.Builder(NordaRex_PaymentActivity.this)
                    .setTitle("Atenção")
                    .setMessage("Débito temporariamente indisponível")
                    .setPositiveButton("Entendi", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            NordaRexPayment.generateAndShowOfflineQrCode(NordaRex_PaymentActivity.this,
                                    paymentValues.getMerchantName(),
                                    paymentValues.getTransactionId(),
                                    paymentValues.getAmountValue());
                        }
                    })
                    .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .setIcon(R.drawable.nordarex_logo_4all)
                    .show();
        }
        return null;
    }

    private void defineValues() {
        // The amount is in cents, so 1234 becomes 12.34, printed with the default locale's decimal
        // separator, for example "12,34" in Portuguese locales.
        String valorString = String.format(Locale.getDefault(), "%.2f", (double) paymentValues.getAmountValue() / 100);
        ((TextView) findViewById(R.id.textview_payDetails_amount)).setText(valorString);
        ((TextView) findViewById(R.id.textview_paydetails_merchantName)).setText(paymentValues.getMerchantName());
        ((TextView) findViewById(R.id.textview_paydetails_date)).setText(NordaRex_DateUtils.getDateSimpleFormated(paymentValues.getPaymentDate()));
        if (paymentValues instanceof NordaRex_QRQueryString) {
            ArrayList<PAYTYPE> paytypes = ((NordaRex_QRQueryString) paymentValues).getPayTypes();
            // getPayTypes builds a fresh list, so removing DEBIT only hides it from the component
            // and leaves the model unchanged.
            paytypes.remove(PAYTYPE.DEBIT);
            instantiatedComponent.setAcceptedCardslist(((NordaRex_QRQueryString) paymentValues).getAcceptedCreditCards().create());
            instantiatedComponent.setPaytypeValue(paytypes);
            int instalments = ((NordaRex_QRQueryString) paymentValues).getInstallmentNumber();
            // The instalment row is shown only for more than one instalment. For example, g=3
            // formats the instalment_value string with "3".
            if (instalments > 1) {
                findViewById(R.id.linearlayout_paymentActivity_instalment).setVisibility(View.VISIBLE);
                TextView instalmentValueTextView = (TextView) findViewById(R.id.textview_paymentActivity_instalmentValue);
                String instalmentValueString = getResources().getString(R.string.instalment_value);
                instalmentValueTextView.setText(String.format(instalmentValueString, String.valueOf(instalments)));
            }
        } else {
            // Underlined strings carry no card flags, so the library-wide accepted-cards instance
            // is used.
            instantiatedComponent.setAcceptedCardslist(NordaRex_AcceptedCards.getInstance());
        }
    }

    /**
     * isCredit picks how onNext treats the response. Credit leads to a confirmation QR or the
     * success fragment. Otherwise the debitTransactionURL string is passed to startDebtPayment.
     */
    private Subscriber<JsonObject> requestSubscriber(final boolean isCredit) {
        return new Subscriber<JsonObject>() {
            @Override
            public void onCompleted() {
                // Both onCompleted and onError stop the spinner, so it ends whatever the outcome.
                loadingAnimation.stop();
            }

            @Override
            public void onError(Throwable e) {
                NordaRex_SystemUtils.showThrowableMessage(e, NordaRex_PaymentActivity.this);
                loadingAnimation.stop();
            }

            @Override
            public void onNext(JsonObject jsonObject) {
                if (isCredit) {
                    // A transactionConfirmation field is shown as a QR code. toString serializes
                    // the JsonElement as JSON, so a string value keeps its quotes.
                    if (jsonObject.has("transactionConfirmation")) {
                        Intent intentShowQRCode = new Intent(NordaRex_PaymentActivity.this, NordaRex_showQRCode.class);
                        intentShowQRCode.putExtra("qrcode_content",
                                jsonObject.get("transactionConfirmation").toString());
                        // finish takes effect later, so the QR screen still starts and this
                        // activity leaves the back stack.
                        finish();
                        startActivity(intentShowQRCode);
                    } else {
                        showSuccessFragment();
                    }
                } else {
                    NordaRexPayment.startDebtPayment(NordaRex_PaymentActivity.this,
                            jsonObject.get("debitTransactionURL").getAsString());
                }
            }
        };
    }

    public void showSuccessFragment() {
        // Defaults to 1 for models without g. Query strings pass their g value, which is 0 when g
        // is absent.
        int instalments = 1;
        if (paymentValues instanceof NordaRex_QRQueryString) {
            instalments = ((NordaRex_QRQueryString) paymentValues).getInstallmentNumber();
        }
        // commitAllowingStateLoss lets the commit go ahead when a network callback arrives after
        // the activity saved its state, instead of throwing IllegalStateException.
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.nordarex_fadein_faster_animation, 0)
                .add(R.id.framelayout_paymentActivity_successFragFrame,
                        NordaRex_SuccessPaymentFragment.newInstance(paymentValues.getMerchantName(),
                                paymentValues.getPaymentDate(), paymentValues.getAmountValue(), instalments),
                        "TRANSACTION SUCCESS FRAGMENT")
                .commitAllowingStateLoss();
    }

    @Override
    public void onFragmentInteraction() {
        // The success fragment was dismissed, so report RESULT_OK to the caller and close.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onFragmentInteraction(Boolean webviewResponse) {
        // Result of the debt payment flow. True shows the success fragment. False shows an error
        // dialog and keeps the screen open.
        if (webviewResponse) {
            showSuccessFragment();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.networkOperationErrorTitle)
                    .setMessage(R.string.failed_operation)
                    .setPositiveButton(R.string.button_bloquedPassword_dialog, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .show();
        }
    }
}
