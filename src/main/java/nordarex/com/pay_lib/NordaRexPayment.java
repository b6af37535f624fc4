/*
 * Public static entry point into the payment library: every method forwards to shared singletons
 * (NordaRex_Lib4all, NordaRex_UserManager, NordaRex_SessionToken, NordaRex_NordaRexURLS,
 * NordaRex_AcceptPaymentTypesUtil), so settings made here persist until overwritten. Login state
 * is read from the session token, where the literal "noToken" means nobody is logged in; login,
 * logout, user screens and payment all branch on that check. initLib must run first, because it
 * initialises Paper storage and the server URLs the other calls rely on. The payment flow either
 * opens the login screens, the card list, or the GPS continue screen, depending on the session,
 * the default card and the accepted payment types.
 */
package nordarex.com.pay_lib;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.JsonObject;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.PreChatForm;
import com.zopim.android.sdk.prechat.ZopimChatActivity;
import com.zopim.android.sdk.widget.ChatWidgetService;

import nordarex.com.pay_lib.enableGPSFlux.NordaRex_CheckGPSContinueActivity;
import nordarex.com.pay_lib.profileOptionsFlux.NordaRex_ProfileOptions;
import nordarex.com.pay_lib.utils.NordaRex_AcceptPaymentTypesUtil;

import io.paperdb.Paper;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import rx.functions.Action0;
import rx.functions.Action1;

public class NordaRexPayment {

    /**
     * Stores the action on the shared NordaRex_Lib4all instance as the pre-purchase step; nothing
     * here invokes it.
     */
    public static void setPurchase(NordaRex_PurchaseCall action) {
        NordaRex_Lib4all.getInstance().setPrePurchase(action);
    }

    public static void onResumeComponent() {
        NordaRex_Lib4all.getInstance().onResumeComponent();
    }

    /**
     * The component registered here is the one setComponentText and animate later cast and call,
     * so this must run before either of them.
     */
    public static void setNordaRexComponent(NordaRex_NordaRexComponent componente, Context mContext) {
        NordaRex_Lib4all.getInstance().setNordaRexComponent(componente, mContext);
    }

    /**
     * Casts whatever component was last registered through setNordaRexComponent, so that
     * registration must come first.
     */
    public static void setComponentText(String textButton){
        ((NordaRex_NordaRexComponent) NordaRex_Lib4all.getNordaRexComponent()).setButtonText(textButton);
    }

    /**
     * Flag on the shared instance: login sets it to true before opening the screens and both
     * callLoginWithPayment overloads set it to false, so each entry point overwrites whatever an
     * earlier call left.
     */
    public static void setOnlyLogin(Boolean value) {
        NordaRex_Lib4all.getInstance().setOnlyLogin(value);
    }

    public static void updateUserData(HashMap<String, String> informacoes, Action1<Response<Void>> onSucess, Action1<Throwable> onFail){
        NordaRex_UserManager.getInstance().updateUserInfoWithAction(informacoes, onSucess, onFail);
    }

    public static JSONObject getPersistedUser() {
        // Returns a clone of the active user's JSON while a token exists, and an empty JSONObject
        // when the token is "noToken", so callers can test keys with has() instead of checking for
        // null.
        if (!NordaRex_SessionToken.getSessionToken().equals("noToken")) {
            return NordaRex_UserPersistence.getInstance().getActiveUser().clone().getJsonUser();
        } else {
            return new JSONObject();
        }
    }

    public static void getUpdatedUser(String[] fields, Action1<JsonObject> onSucess, Action1<Throwable> onFail) {
        NordaRex_UserManager.getInstance().updateUserWithAction(fields, onSucess, onFail);
    }

    public static void logout(final Activity mContext) {
        // Logout only runs while someone is logged in; with no session the call does nothing.
        if (!NordaRex_SessionToken.getSessionToken().equals("noToken")) {
            // logoutWithLoad always receives a non-null action: the callback registered through
            // setLogoutCallback if there is one, otherwise an empty Action0.
            if (NordaRex_Lib4all.getInstance().getLogoutCallback() != null) {
                NordaRex_UserManager.getInstance().logoutWithLoad(mContext, NordaRex_Lib4all.getInstance().getLogoutCallback());
            } else {
                NordaRex_UserManager.getInstance().logoutWithLoad(mContext, new Action0() {
                    @Override
                    public void call() {

                    }
                });
            }
        }
    }

    public static void setUserPreference(HashMap<String, Boolean> preferencias, Action1<Response<Void>> onSucess, Action1<Throwable> onFail) {
        NordaRex_UserManager.getInstance().setUserPreferences(preferencias, onSucess, onFail);
    }

    /**
     * Animação sobre o botão utilizado (geralmente o botão de pagamento)
     *
     * @param animacao TRUE liga e FALSE desliga a animação
     */
    public static void animate(boolean animacao) {
        ((NordaRex_NordaRexComponent) NordaRex_Lib4all.getNordaRexComponent()).animateButton(animacao);
    }

    /**
     * Opens the user configuration screen only for a logged-in user; with the "noToken" sentinel
     * it throws a checked Exception instead of starting anything.
     */
    public static void showUserScreen(Context context) throws Exception {
        if (!NordaRex_SessionToken.getSessionToken().equals("noToken") && NordaRex_SessionToken.getSessionToken() != null) {
            Intent intent = new Intent(context, NordaRex_ConfigManagerActivity.class);
            context.startActivity(intent);
        } else {
            throw new Exception("no logged user in system");
        }
    }

    /**
     * Same check as the overload above, but passes the chosen profile options to the screen under
     * SHOW_SCREEN_EXTRA.
     */
    public static void showUserScreen(Context context, NordaRex_ProfileOptions options) throws Exception {
        if (!NordaRex_SessionToken.getSessionToken().equals("noToken") && NordaRex_SessionToken.getSessionToken() != null) {
            Intent intent = new Intent(context, NordaRex_ConfigManagerActivity.class);
            intent.putExtra(NordaRex_ConfigManagerActivity.SHOW_SCREEN_EXTRA, options);
            context.startActivity(intent);
        } else {
            throw new Exception("no logged user in system");
        }
    }

    public static void setLoginCallBack(NordaRex_LoginCallback callback) {
        NordaRex_Lib4all.getInstance().setLoginCallback(callback);
    }

    /**
     * Opens the login screens in login-only mode and marks that no card should be added and paid
     * for; calling it while a user is logged in throws.
     */
    public static void login(Context context, NordaRex_LoginCallback callback) throws Exception {
        if (NordaRex_SessionToken.getSessionToken().equals("noToken")) {
            Intent intent = new Intent(context, NordaRex_ScreenManager.class);
            setOnlyLogin(true);
            context.startActivity(intent);
            // The callback and the add-card flag are stored right after startActivity, which
            // returns without waiting for the new screen to be created.
            NordaRex_Lib4all.getInstance().setLoginCallback(callback);
            NordaRex_Lib4all.setAddCCAndPay(false);
        } else {
            throw new Exception("Sistema já possui usuário logado.");
        }
    }

    /**
     * Unlike the overload above, this leaves the login callback untouched, so the one set through
     * setLoginCallBack (or an earlier login call) stays in effect.
     */
    public static void login(Context context) throws Exception {
        if (NordaRex_SessionToken.getSessionToken().equals("noToken")) {
            Intent intent = new Intent(context, NordaRex_ScreenManager.class);
            setOnlyLogin(true);
            context.startActivity(intent);
            NordaRex_Lib4all.setAddCCAndPay(false);
        } else {
            throw new Exception("Sistema já possui usuário logado.");
        }
    }

    /**
     * Any checked exception from storing the id is printed and rethrown unchecked, so a bad id
     * stops the caller instead of being silently ignored.
     */
    public static void setApplicationId(String applicationId) {
        try {
            NordaRex_Lib4all.getInstance().setApplicationId(applicationId);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }


    /**
     * Método de inicialização. Deve ser chamado ao abrir o APP, geralmente na SplashActivity
     *
     * @param contexto {@link Context}
     */
    public static void initLib(Context contexto) {
        // Paper storage is initialised before anything else so later persistence calls have a
        // backing store; both fraud rules are then switched on, which means calling setCPFRule or
        // setBirthdateRule before initLib would be overwritten here.
        Paper.init(contexto);
        setBirthdateRule(true);
        setCPFRule(true);
        // The service and vault URLs come from res/values/nordarex_config.xml for every server type.
        NordaRex_NordaRexURLS.getNordaRexURLS().setURLs(contexto.getString(R.string.nordarex_service_url),
                contexto.getString(R.string.nordarex_vault_url));

    }

    /**
     * Maps the "noToken" sentinel to null, so callers never see the sentinel string itself.
     */
    public static String getUserSessionToken() {
        if (NordaRex_SessionToken.getSessionToken().equals("noToken")) {
            return null;
        } else {
            return NordaRex_SessionToken.getSessionToken();
        }
    }

    public static boolean isLogged() {
        return !NordaRex_SessionToken.getSessionToken().equals("noToken");
    }

    public static void setProductionServer(boolean isproduction) {
        NordaRex_NordaRexURLS.getNordaRexURLS().setProduction(isproduction);
    }

    public static void setServerType(NordaRex_NordaRexURLS.URLType type) {
        NordaRex_NordaRexURLS.getNordaRexURLS().setUrl(type);
    }

    /**
     * Asking for a TLSv1.2 SSLContext throws NoSuchAlgorithmException when the platform lacks it,
     * which is caught and printed; otherwise Play Services updates the security provider if
     * needed.
     */
    public static void setProvider(Activity atividade) {
        try {
            SSLContext.getInstance("TLSv1.2");
            ProviderInstaller.installIfNeeded(atividade);
        } catch (GooglePlayServicesRepairableException e) {
            // For a repairable Play Services error this builds the error dialog for the reported
            // status code with request code 0; an unavailable Play Services is only logged.
            GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), atividade, 0);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play Services not available.");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

    }

    /**
     * The callback is stored on the shared instance before the card list opens, and the three
     * extras tell that screen it is in pick mode and which cards to show.
     */
    public static void pickCreditCard(Context context, boolean showProvidedCardsList, boolean showOnlyCreditCard, NordaRex_PickCardCallback callback) {
        Intent intent = new Intent(context, NordaRex_CreditCardListManager.class);
        intent.putExtra("pickCard_extra", true);
        intent.putExtra("must_show_provided_cards_from_third_party", showProvidedCardsList);
        intent.putExtra("show_only_credit_card_type", showOnlyCreditCard);
        NordaRex_Lib4all.getInstance().setCallback(callback);
        context.startActivity(intent);
    }

    //<editor-fold desc="pre config">

    public static void setPreCall(NordaRex_PreCallButton mCall) {
        NordaRex_Lib4all.getInstance().setButtonPreCall(mCall);
    }

    public static void setLogoutCallback(Action0 mCall) {
        NordaRex_Lib4all.getInstance().setLogoutCallback(mCall);
    }

    public static NordaRex_CreditCard getDefaultCC() {
        return NordaRex_Lib4all.getActiveCC();
    }

    /**
     * Translates the enum into the integer the library stores: CREDIT becomes 1, DEBIT 2, and any
     * other value, such as ANY, falls through to 3.
     */
    public static void setPaymentType(PAYTYPE type) {

        switch (type) {
            case CREDIT:
                NordaRex_Lib4all.setPaymentType(1);
                break;
            case DEBIT:
                NordaRex_Lib4all.setPaymentType(2);
                break;
            default:
                NordaRex_Lib4all.setPaymentType(3);
                break;
        }
    }

    //</editor-fold>

    //<editor-fold desc="antecipate debt">

    public static void startDebtPayment(AppCompatActivity context, String debtID) {
        // Adds the debt payment fragment on top of the activity's root content view through the
        // framework fragment manager; commit schedules the transaction rather than running it at
        // once.
        context.getFragmentManager().beginTransaction().add(android.R.id.content, NordaRex_DebtPayFragment.newInstance(debtID)).commit();
    }

    //</editor-fold>

    //<editor-fold desc="customer fields control">

    public static void setCPFRule(boolean cpfOption) {
        NordaRex_Lib4all.setCpfFraudRule(cpfOption);
    }

    /**
     * @deprecated Este método está depreciado e não tem efeito.
     */
    @Deprecated
    public static void setNeedsFullName(boolean fullNameOption) {
    }

    /**
     * Package-private, so apps cannot change it directly; in this class only initLib calls it,
     * always with true.
     */
    static void setBirthdateRule(boolean birthdateOption) {
        NordaRex_Lib4all.setBirthdateFraudRule(birthdateOption);
    }

    public static void setURLTerms(String urlTerm) {
        NordaRex_Lib4all.setTermsURL(urlTerm);
    }

    /**
     * @deprecated Este método está depreciado e não tem efeito.
     */
    @Deprecated
    public static void setNeedsBirthdate(boolean birthdate) {
    }

    /**
     * Stored separately from the CPF fraud rule set by setCPFRule, so the two flags can differ.
     */
    public static void setNeedsCPF(boolean cpf) {
        NordaRex_Lib4all.setNeedsCpf(cpf);
    }
    //</editor-fold>

    //<editor-fold desc="nordarex components">

    /**
     * Used to set the color of 4all components when user has not login
     *
     * @param componentsColor a color provided by ContextCompat on 'getColor(context, id)' format
     */
    public static void setNordarexComponentsColor(int componentsColor) {
        // Takes an already resolved color int; the overload below takes a hexadecimal string
        // instead and both go to the same shared instance.
        NordaRex_Lib4all.getInstance().setNordarexComponentsColor(componentsColor);
    }

    /**
     * Used to set the color of 4all components when user has not login
     *
     * @param hexadecimalComponentColor an hexadecimal color e.g: "#4fe410"
     */
    public static void setNordarexComponentsColor(String hexadecimalComponentColor) {
        NordaRex_Lib4all.getInstance().setNordarexComponentsColor(hexadecimalComponentColor);
    }

    //</editor-fold>

    //<editor-fold desc="in app help chat">

    /**
     * Shows in app help chat based on Zopim.
     *
     * @param context Android context.
     */
    public static void showInAppHelpChat(Context context) {
        // The chat account key comes from string resources, and the floating chat widget service
        // is disabled before the chat screen is opened.
        ZopimChat.init(context.getString(R.string.zopimchat_AccountKey));
        ChatWidgetService.disable();
        // setup Pre-chat form
        PreChatForm preChatForm = new PreChatForm.Builder()
                .name(PreChatForm.Field.REQUIRED)
                .email(PreChatForm.Field.REQUIRED)
                .phoneNumber(PreChatForm.Field.REQUIRED)
                .department(PreChatForm.Field.REQUIRED_EDITABLE)
                .message(PreChatForm.Field.REQUIRED)
                .build();

        // Configure user info in chat box
        VisitorInfo.Builder visitorInfo = new VisitorInfo.Builder();

        // Fills chat boxes with persisted user's data
        try {
            // When nobody is logged in this is an empty object, so none of the has() checks pass
            // and the visitor info stays blank.
            JSONObject accountData = getPersistedUser();
            if (accountData.has("email")) {
                visitorInfo.email(accountData.getString("email"));
            }
            if (accountData.has("phone")) {
                visitorInfo.phoneNumber(accountData.getString("phone"));
            }
            if (accountData.has("fullName")) {
                visitorInfo.name(accountData.getString("fullName"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Placed in finally so the chat opens with the pre-chat form even when reading the
            // stored user throws; the visitor info built so far is still applied.
            ZopimChat.SessionConfig cfg = new ZopimChat.SessionConfig().preChatForm(preChatForm);
            ZopimChat.setVisitorInfo(visitorInfo.build());
            // to the user the chat will be started
            ZopimChatActivity.startActivity(context, cfg);
            ZopimChat.trackEvent("Started chat with mandatory pre-chat form");
        }
    }

    //</editor-fold>

    //<editor-fold desc="offline qr code">

    /**
     * This method unwrap a {@code qrCodeBase64} param and retrieves ec, transactionID and the amount of the transaction.
     *
     * @param qrCodeBase64 Base64-encoded offline QR Code
     * @return A {@code JSONObject} with the following format: {"ec": value, "transactionId": value, "amount": value}
     * @throws JSONException where the keys of {@code JSONObject} doesn't exist
     */
    public static JSONObject unwrapBase64OfflineQrCode(String qrCodeBase64) throws JSONException {
        JSONObject qrCodeInfo = new JSONObject();
        // Base64.DEFAULT decoding throws IllegalArgumentException on malformed input, and the
        // bytes are turned into text with the platform default charset.
        String decodedString = new String(Base64.decode(qrCodeBase64, Base64.DEFAULT));
        // The decoded text is split on underscores; for example "a_b_T1_500_EC9" gives parts "a",
        // "b", "T1", "500", "EC9", so the transaction id is "T1", the amount "500" and ec "EC9".
        String[] parts = decodedString.split("_");

        // Parts 0 and 1 are skipped; input with fewer than five underscore-separated parts throws
        // ArrayIndexOutOfBoundsException here, not JSONException.
        String transactionId = parts[2];
        String amount = parts[3];
        String ec = parts[4];

        qrCodeInfo.put("ec", ec);
        qrCodeInfo.put("transactionId", transactionId);
        qrCodeInfo.put("amount", amount);

        return qrCodeInfo;
    }

    /**
     * Generate an offline QR Code and shows on {@code activity} context.
     */
    public static void generateAndShowOfflineQrCode(AppCompatActivity activity, String ec, String transactionId, int amount) {
        // The amount is sent as a String extra, so 500 is passed as "500" alongside the ec and
        // transaction id extras.
        Intent offlineQrCodeIntent = new Intent(activity, NordaRex_QrCodeActivity.class);
        offlineQrCodeIntent.putExtra("qrcode_ec",ec);
        offlineQrCodeIntent.putExtra("qrcode_transactionId",transactionId);
        offlineQrCodeIntent.putExtra("qrcode_amount", String.valueOf(amount));
        activity.startActivity(offlineQrCodeIntent);
    }

    //</editor-fold>

    /**
     * Fluxo de login e pagamento é disparado a partir deste método
     *
     * @param contexto Context é requerido como padrão Java para criar um fluxo de telas!!!
     */
    public static void callLoginWithPayment(Context contexto) {
        // Three paths: no session opens login plus payment, a session with a default card checks
        // card compatibility, and a session without cards opens the card list.
        if (NordaRex_SessionToken.getSessionToken().equals("noToken")) {
            // The pre-call is a gate: with none registered the flow always continues, otherwise
            // its onComponentClick result decides, and returning false stops the flow without any
            // screen.
            if (NordaRex_Lib4all.getInstance().getButtonPreCall() == null || NordaRex_Lib4all.getInstance().getButtonPreCall().onComponentClick()) {
                try {
                    // Marks that after login the user should add a card and pay; the try only
                    // prints an exception from starting the screen.
                    NordaRex_Lib4all.setAddCCAndPay(true);
                    Intent intent = new Intent(contexto, NordaRex_ScreenManager.class);
                    setOnlyLogin(false);
                    contexto.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Both an empty card list and a missing default card send the user to the card list
            // branch instead of reading the default card.
            if (!NordaRex_UserManager.getInstance().getUserCardList().isEmpty() && NordaRex_UserManager.getInstance().getDefaultUserCC() != null) {


                NordaRex_CreditCard activeCard = NordaRex_UserManager.getInstance().getDefaultUserCC();
                NordaRex_AcceptPaymentTypesUtil paymentTypesUtil = NordaRex_AcceptPaymentTypesUtil.getInstance();

                if (NordaRex_Lib4all.getInstance().getButtonPreCall() == null || NordaRex_Lib4all.getInstance().getButtonPreCall().onComponentClick()) {
                    // Card type 1 maps to CREDIT and 2 to DEBIT; any other type leaves ANY,
                    // matching the numbers setPaymentType stores.
                    PAYTYPE type = PAYTYPE.ANY;
                    if (activeCard.getCcType() == 1) {
                        type = PAYTYPE.CREDIT;
                    }
                    if (activeCard.getCcType() == 2) {
                        type = PAYTYPE.DEBIT;
                    }
                    // Passes when the accepted list holds the card's type, holds both DEBIT and
                    // CREDIT, or the card type is 3. Example: accepted [CREDIT] with a type 2 card
                    // gives DEBIT, not in the list, not both, not 3, so the error dialog is shown.
                    if (paymentTypesUtil.getPaytypes().contains(type) || ((paymentTypesUtil.getPaytypes().contains(PAYTYPE.DEBIT) && paymentTypesUtil.getPaytypes().contains(PAYTYPE.CREDIT)) || (activeCard.getCcType() == 3))) {
                        Intent intent = new Intent(contexto, NordaRex_CheckGPSContinueActivity.class);
                        // NEW_TASK lets the screen start even when the given context is not an
                        // Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        contexto.startActivity(intent);
                    } else {
                        // The dialog only informs and dismisses; no screen is started and no state
                        // changes on this path.
                        new AlertDialog.Builder(contexto).setTitle("Erro ao fazer o pagamento").setMessage("Tipo de cartão ativo não é compatível com o tipo de pagamento a ser realizado.").setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                }
            } else {
                // The pre-call is consulted only here and in the other branches, so it runs once
                // per call whichever path is taken.
                if (NordaRex_Lib4all.getInstance().getButtonPreCall() == null || NordaRex_Lib4all.getInstance().getButtonPreCall().onComponentClick()) {
                    Intent intent = new Intent(contexto, NordaRex_CreditCardListManager.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    NordaRex_Lib4all.getInstance().setOnlyLogin(false);
                    contexto.startActivity(intent);
                }
            }
        }
    }

    /**
     * Fluxo de login e pagamento é disparado a partir deste método.
     *
     * @param contexto                Context é requerido como padrão Java para criar um fluxo de telas!!!
     * @param acceptedPaymentOptions  Formas de pagamento conforme {@link PAYTYPE}
     * @param acceptedCardFlagsCodes  Bandeiras dos cartões de crédito (Integers)
     */
    public static void callLoginWithPayment(Context contexto, ArrayList<PAYTYPE> acceptedPaymentOptions, ArrayList<Integer> acceptedCardFlagsCodes) {
        // The caller's lists go into the shared util that the checks below and the card steps read.
        NordaRex_AcceptPaymentTypesUtil.getInstance().setPaytypes(acceptedPaymentOptions);
        // Card brand codes are stored in the same shared util, replacing whatever an earlier call
        // set, before any session check.
        NordaRex_AcceptPaymentTypesUtil.getInstance().setBrandId(acceptedCardFlagsCodes);
        // From here the flow is identical to the one-argument overload, except the compatibility
        // check now reads the lists just stored.
        if (NordaRex_SessionToken.getSessionToken().equals("noToken")) {
            if (NordaRex_Lib4all.getInstance().getButtonPreCall() == null || NordaRex_Lib4all.getInstance().getButtonPreCall().onComponentClick()) {
                try {
                    NordaRex_Lib4all.setAddCCAndPay(true);
                    Intent intent = new Intent(contexto, NordaRex_ScreenManager.class);
                    setOnlyLogin(false);
                    contexto.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Like the other overload, this checks that the card list is not empty and a default
            // card is set before reading the default card.
            if (!NordaRex_UserManager.getInstance().getUserCardList().isEmpty() && NordaRex_UserManager.getInstance().getDefaultUserCC() != null) {

                NordaRex_CreditCard activeCard = NordaRex_UserManager.getInstance().getDefaultUserCC();
                NordaRex_AcceptPaymentTypesUtil paymentTypesUtil = NordaRex_AcceptPaymentTypesUtil.getInstance();

                if (NordaRex_Lib4all.getInstance().getButtonPreCall() == null || NordaRex_Lib4all.getInstance().getButtonPreCall().onComponentClick()) {
                    PAYTYPE type = PAYTYPE.ANY;
                    if (activeCard.getCcType() == 1) {
                        type = PAYTYPE.CREDIT;
                    }
                    if (activeCard.getCcType() == 2) {
                        type = PAYTYPE.DEBIT;
                    }
                    // Example: accepted [DEBIT, CREDIT] lets any card through, while a type 4 card
                    // gives ANY and passes only when ANY or both types are accepted.
                    if (paymentTypesUtil.getPaytypes().contains(type) || ((paymentTypesUtil.getPaytypes().contains(PAYTYPE.DEBIT) && paymentTypesUtil.getPaytypes().contains(PAYTYPE.CREDIT)) || (activeCard.getCcType() == 3))) {
                        Intent intent = new Intent(contexto, NordaRex_CheckGPSContinueActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        contexto.startActivity(intent);
                    } else {
                        new AlertDialog.Builder(contexto).setTitle("Erro ao fazer o pagamento").setMessage("Tipo de cartão ativo não é compatível com o tipo de pagamento a ser realizado.").setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                }
            } else {
                if (NordaRex_Lib4all.getInstance().getButtonPreCall() == null || NordaRex_Lib4all.getInstance().getButtonPreCall().onComponentClick()) {
                    Intent intent = new Intent(contexto, NordaRex_CreditCardListManager.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    NordaRex_Lib4all.getInstance().setOnlyLogin(false);
                    contexto.startActivity(intent);
                }
            }
        }
    }

    @Deprecated
    public static void setPreDefinedFields(HashMap<String, String> adicionais) {
        // Has the same effect as setCustomerData: both replace the added fields on the shared
        // instance.
        NordaRex_Lib4all.setAddedFields(adicionais);
    }

    public static void setCustomerData(HashMap<String, String> customerAdditionalSystemData) {
        NordaRex_Lib4all.setAddedFields(customerAdditionalSystemData);
    }
}
