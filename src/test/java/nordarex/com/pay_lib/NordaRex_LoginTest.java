/*
 * Drives the library's screens end to end by building each activity with Robolectric from the
 * intent that the previous screen started, because Robolectric never launches started activities
 * on its own. Each test makes a fresh account on PaymentServer with ids from newIds, types into
 * EditTexts and clicks views, then waits with TestServers.waitFor for replies that arrive off the
 * main thread. idle() drains the paused main looper after each click, so that posted UI work and
 * fragment changes land before the next lookup. setUp clears the persisted user and resets the
 * single NordaRex_Lib4all instance, so no test inherits a session or half-filled forms from
 * another.
 */
package nordarex.com.pay_lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.cyrerio.mcommerce.MainActivity;
import com.cyrerio.mcommerce.TestServers;
import com.cyrerio.mcommerce.checkout.CartActivity;
import com.cyrerio.mcommerce.checkout.PagamentoActivity;
import com.cyrerio.mcommerce.perfil.UsuarioLoginActivity;
import com.cyrerio.mcommerce.provider.DBHandler;
import com.cyrerio.mcommerce.provider.PedidoNovoProvider;
import com.cyrerio.mcommerce.provider.PedidoProvider;
import com.cyrerio.mcommerce.provider.PerfilProvider;
import com.cyrerio.mcommerce.provider.ProdutoProvider;
import com.cyrerio.mcommerce.server.ServerDelegate;
import com.cyrerio.mcommerce.vo.PedidoItemMCommerceVO;
import com.cyrerio.mcommerce.vo.ProdutoMCommerceVO;
import com.cyrerio.vo.EnderecoVO;
import com.google.gson.JsonParser;

import nordarex.com.pay_lib.enableGPSFlux.NordaRex_CheckGPSContinueActivity;
import nordarex.com.pay_lib.newSignInFlux.NordaRex_BlockedPasswordFragment;
import nordarex.com.pay_lib.newSignInFlux.NordaRex_SignInFluxActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;

import standin.PaymentServer;
import standin.ShopServer;

/**
 * The library's login (password, SMS code, lacking data), sign-up, password recovery and logout, each from its
 * public call, and the checkout paying through the library; against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class NordaRex_LoginTest {

    /**
     * One password is shared by account(), signInWithPassword and cardOnTheAccount. An account
     * made with it can therefore be logged into both through the screens and through direct posts.
     */
    static final String PASSWORD = "Ab7#kq9w";
    /**
     * Static and only ever incremented, so two newIds calls within the same microsecond, even in
     * different tests of one run, still differ.
     */
    static int seq;
    Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before any account is added or any screen is opened, since all of them reach the
        // servers that TestServers sets up.
        TestServers.start();
        NordaRex_JobsTest.settle();
        app = RuntimeEnvironment.getApplication();
        // Drops any user an earlier test persisted, so each test starts logged out and
        // getPersistedUser starts empty.
        NordaRex_UserPersistence.getInstance().clearUser();
        // the library keeps its forms in one instance: a fresh one, as after a finished flow
        NordaRex_Lib4all.getInstance().resetComponent();
    }

    /** A fresh e-mail and phone (area code and number, as the forms take it), so no two tests share an account. */
    static String[] newIds() {
        // Microseconds plus the counter, reduced below 10^7 so the number fits seven phone digits.
        // For example, n = 42 gives the phone 51990000042 through %07d, and n = 1234567 gives
        // 51991234567. The e-mail's user part carries the same n.
        long n = (System.nanoTime() / 1000 + ++seq) % 10000000L;
        return new String[]{"user" + n + "@exemplo.com", String.format("5199%07d", n)};
    }

    static void idle() {
        // Runs every task queued on the main looper, which Robolectric keeps paused, so handlers
        // and callbacks posted by the last action have finished when the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // performClick runs only the listener itself. Idling afterwards lets the fragment
        // transactions and posted work it queued complete.
        idle();
    }

    /** The next activity a starts, once it has started one. */
    static Intent next(final Activity a) throws Exception {
        // Peeking does not consume the intent, so waitFor can poll it repeatedly.
        // getNextStartedActivity then removes it, so a second next() on the same activity waits
        // for a further start.
        TestServers.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** A dialog other than before, once it shows. */
    static Dialog newDialog(final Dialog before) throws Exception {
        // The identity comparison with before skips the dialog already handled, so successive
        // calls in a loop each return a new dialog. Passing null accepts the first dialog that
        // shows.
        TestServers.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static String message(Dialog d) {
        // android.R.id.message is the message view of a standard AlertDialog layout.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static void ok(Dialog d) {
        // button1 is an AlertDialog's positive button. The click is followed by idle so that
        // whatever it triggers has run.
        d.findViewById(android.R.id.button1).performClick();
        idle();
    }

    /** The SMS code the stand-in sends after before, once sent. */
    static String newSms(final String before) throws Exception {
        // before is the code read before the action. The test waits until a different code
        // appears, so a code left over from an earlier login is never taken. before may be null
        // when no code has been sent yet.
        TestServers.waitFor(() -> PaymentServer.lastSmsCode() != null && !PaymentServer.lastSmsCode().equals(before));
        return PaymentServer.lastSmsCode();
    }

    /** An account with every datum on the stand-in; gives its e-mail and phone. */
    static String[] account(String password) {
        String[] id = newIds();
        // With a null password the account has none. loginWithSmsCode uses this to sign in by SMS
        // code instead of by password.
        PaymentServer.addAccount(id[0], id[1], password, "Fulano de Tal", "52998224725", "1990-05-04");
        return id;
    }

    /** The screen manager's identifier form filled and sent. */
    static Activity identify(Activity sm, String email, String phone) {
        // preSignup_continue brings up the identifier form. The phone is typed only when given,
        // because a login by e-mail alone leaves that field empty.
        click(sm, R.id.preSignup_continue);
        type(sm, R.id.initial_email, email);
        if (phone != null) type(sm, R.id.initial_phone, phone);
        click(sm, R.id.initial_continue);
        return sm;
    }

    /** login(): the library's screen manager, its identifier form sent. */
    static Activity startLogin(String email, String phone) throws Exception {
        // login() needs an activity to start the screen manager from, so an empty host activity is
        // built just for that.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NordaRexPayment.login(host);
        // The intent login() started is replayed into a Robolectric-built NordaRex_ScreenManager,
        // which then has its identifier form filled.
        return identify(Robolectric.buildActivity(NordaRex_ScreenManager.class, next(host)).setup().get(), email, phone);
    }

    /** An existing account: the "Finalizar Login" dialog confirmed; gives the sign-in screen it opens. */
    static NordaRex_SignInFluxActivity toSignIn(Activity sm) throws Exception {
        // null as before, since no dialog has been seen yet. The exact text proves this is the
        // dialog for an account that was found.
        Dialog d = newDialog(null);
        assertEquals("Encontramos seu cadastro. Clique OK para continuar.", message(d));
        ok(d);
        // Confirming the dialog makes the screen manager start the sign-in screen. That screen is
        // built from the intent it started.
        return Robolectric.buildActivity(NordaRex_SignInFluxActivity.class, next(sm)).setup().get();
    }

    /** The sign-in screen's result handed to the screen manager, which closes. */
    static void finish(Activity sm, final Activity signIn) throws Exception {
        // The sign-in screen finishes only after the server answers, hence the wait.
        TestServers.waitFor(signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // Robolectric does not deliver results between activities. receiveResult matches signIn's
        // own intent to the request the manager started it with, which is why signIn.getIntent()
        // is passed.
        shadowOf(sm).receiveResult(signIn.getIntent(), Activity.RESULT_OK, null);
        // The manager is expected to close as soon as it gets the RESULT_OK.
        assertTrue(sm.isFinishing());
    }

    static void signInWithPassword(Activity sm) throws Exception {
        NordaRex_SignInFluxActivity s = toSignIn(sm);
        type(s, R.id.newflux_edittext_insertPassword_password, PASSWORD);
        click(s, R.id.newflux_button_insertPassword_sendPassword);
        finish(sm, s);
    }

    /** POSTs a JSON body to the stand-in (path under its root); gives the reply, or "HTTP <status>" when it refuses. */
    static String post(String path, String json) throws Exception {
        // No headers are set, and the body is written as raw UTF-8 JSON.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8090/" + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        // Any status other than 200 is returned as text instead of thrown, so
        // logoutFromTheDrawerEndsTheSession can compare the result with "HTTP 401".
        if (c.getResponseCode() != 200) return "HTTP " + c.getResponseCode();
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token.
            return in.useDelimiter("\\A").next();
        }
    }

    static String accountData(String token) throws Exception {
        // The empty data array asks for no particular fields. The tests only look for a sessionId
        // in the reply, or for the refusal status.
        return post("customer/getAccountData", "{\"sessionToken\":\"" + token + "\",\"data\":[]}");
    }

    @Test
    public void loginWithPasswordStoresTheSessionAndCallsBack() throws Exception {
        // A one-element array lets the lambda store the token it receives.
        final String[] back = new String[1];
        NordaRexPayment.setLoginCallBack((token, email, phone) -> back[0] = token);
        String[] id = account(PASSWORD);
        signInWithPassword(startLogin(id[0], null));
        assertTrue(NordaRexPayment.isLogged());
        // The token handed to the callback must be the one the library persisted. accountData then
        // shows the server accepts it as a live session.
        assertEquals(NordaRexPayment.getUserSessionToken(), back[0]);
        assertTrue(accountData(back[0]).contains("\"sessionId\""));
        assertEquals(id[0], NordaRexPayment.getPersistedUser().getString("email"));
        assertEquals("Fulano de Tal", NordaRexPayment.getPersistedUser().getString("fullName"));
    }

    @Test
    public void loginWithSmsCode() throws Exception {
        String[] id = account(null);
        // Read before the login starts, so newSms waits for the code this login sends.
        String before = PaymentServer.lastSmsCode();
        Activity sm = startLogin(id[0], null);
        NordaRex_SignInFluxActivity s = toSignIn(sm);
        type(s, R.id.contFragment_challengeField, newSms(before));
        finish(sm, s);
        assertTrue(NordaRexPayment.isLogged());
        // the masked e-mail of startLogin was replaced by the account's own, and the session id is the session's
        assertEquals(id[0], NordaRexPayment.getPersistedUser().getString("email"));
        String sessionId = NordaRexPayment.getPersistedUser().getString("sessionId");
        // The persisted sessionId must appear, quoted, in the server's account data for the
        // persisted session token.
        assertTrue(accountData(NordaRexPayment.getUserSessionToken()).contains("\"sessionId\":\"" + sessionId + "\""));
    }

    @Test
    public void loginWithLackingDataSendsTheData() throws Exception {
        String[] id = newIds();
        // Nulls for the name, document and birthdate make an account that lacks the data the login
        // form then asks for.
        PaymentServer.addAccount(id[0], id[1], null, null, null, null);
        String before = PaymentServer.lastSmsCode();
        Activity sm = startLogin(id[0], null);
        // The first dialog is confirmed before the test looks for the data form in the screen
        // manager's fragments.
        ok(newDialog(null));
        // the login form asks for full name and birthdate (CPF only when setNeedsCPF)
        assertNotNull(((AppCompatActivity) sm).getSupportFragmentManager().findFragmentById(R.id.fragment_addDataLogin_fields));
        type(sm, R.id.input_additionaldatafrag_fullName, "Beltrana Dias");
        // The birthdate is typed as the digits DDMMYYYY. The assertion below expects 31121985 to
        // come back as 1985-12-31.
        type(sm, R.id.input_additionaldatafrag_birthday, "31121985");
        click(sm, R.id.addDataLogin_continueButton);
        // After the data is sent, the screen manager starts the sign-in screen itself, with no
        // found-account dialog in between.
        NordaRex_SignInFluxActivity s = Robolectric.buildActivity(NordaRex_SignInFluxActivity.class, next(sm)).setup().get();
        type(s, R.id.contFragment_challengeField, newSms(before));
        finish(sm, s);
        // the account now holds them: the account data read after login brought them back
        assertEquals("Beltrana Dias", NordaRexPayment.getPersistedUser().getString("fullName"));
        assertEquals("1985-12-31", NordaRexPayment.getPersistedUser().getString("birthdate"));
    }

    @Test
    public void forgotPasswordSendsTheRecoveryEmail() throws Exception {
        String[] id = account(PASSWORD);
        NordaRex_SignInFluxActivity s = toSignIn(startLogin(id[0], null));
        click(s, R.id.newflux_button_insertPassword_forgotPassword);
        // The first click opens the recovery form and the second sends it. Only the confirmation
        // dialog's text is checked.
        click(s, R.id.button_forgotPasswordFragment_sendEmail);
        assertEquals("E-mail enviado!\nConfira sua caixa de entrada.", message(newDialog(null)));
    }

    @Test
    public void signUpCreatesTheAccountAndCallsBack() throws Exception {
        String[] id = newIds();
        final String[] back = new String[3];
        NordaRexPayment.setLoginCallBack((token, email, phone) -> {
            back[0] = token;
            back[1] = email;
            back[2] = phone;
        });
        // With both an e-mail and a phone that have no account, the manager goes to the sign-up
        // form rather than to a dialog, so the test waits for that form's continue button.
        Activity sm = startLogin(id[0], id[1]);
        TestServers.waitFor(() -> sm.findViewById(R.id.startSignup_continue) != null);
        type(sm, R.id.input_additionaldatafrag_fullName, "Ciclano Souza");
        type(sm, R.id.input_additionaldatafrag_birthday, "01021992");
        click(sm, R.id.startSignup_continue);
        TestServers.waitFor(() -> sm.findViewById(R.id.newSignup_edittext_insertPin_pin) != null);
        // Read before the PIN steps, so any code sent during or after them counts as new.
        String before = PaymentServer.lastSmsCode();
        // The same PIN is typed twice, once to enter it and once to confirm it, and both entries
        // are sent by the same continue button.
        type(sm, R.id.newSignup_edittext_insertPin_pin, "Zq4#mw8r");
        click(sm, R.id.newSignup_button_insertPin_continue);
        type(sm, R.id.newSignup_edittext_insertPin_pin, "Zq4#mw8r");
        click(sm, R.id.newSignup_button_insertPin_continue);
        // Typing the SMS code is enough to send it. No click follows before the success screen
        // appears.
        type(sm, R.id.contFragment_challengeField, newSms(before));
        TestServers.waitFor(() -> sm.findViewById(R.id.sucessLogin_continue) != null);
        click(sm, R.id.sucessLogin_continue);
        assertTrue(sm.isFinishing());
        assertEquals(NordaRexPayment.getUserSessionToken(), back[0]);
        assertEquals(id[0], back[1]);
        // The callback gets the phone with 55 put in front of what the form took. For example,
        // 51990000042 comes back as 5551990000042.
        assertEquals("55" + id[1], back[2]);
    }

    // ---- the error codes the screens branch on

    @Test
    public void startLoginCode325MarksTheField() throws Exception {
        // This identifier is not an e-mail and matches no account. The test expects the
        // inexistentEmail error on the e-mail field and no error on the phone field.
        final Activity sm = startLogin("fulano", null);
        TestServers.waitFor(() -> ((EditText) sm.findViewById(R.id.initial_email)).getError() != null);
        assertEquals(app.getString(R.string.nordarex_initial_inexistentEmail), ((EditText) sm.findViewById(R.id.initial_email)).getError().toString());
        assertNull(((EditText) sm.findViewById(R.id.initial_phone)).getError());
    }

    @Test
    public void wrongPasswordCode429ThenBlockedCode433LeadsToRecovery() throws Exception {
        String[] id = account(PASSWORD);
        NordaRex_SignInFluxActivity s = toSignIn(startLogin(id[0], null));
        Dialog d = null;
        // Two wrong passwords each bring up the incorrect-password dialog. d carries the previous
        // dialog, so newDialog waits for the new one instead of returning the one just confirmed.
        for (int i = 0; i < 2; i++) {
            type(s, R.id.newflux_edittext_insertPassword_password, "errada" + i);
            click(s, R.id.newflux_button_insertPassword_sendPassword);
            d = newDialog(d);
            assertEquals("Senha incorreta", message(d));
            ok(d);
        }
        // The third wrong try is expected to block the password. Once its dialog is confirmed, the
        // sign-in frame holds NordaRex_BlockedPasswordFragment.
        type(s, R.id.newflux_edittext_insertPassword_password, "errada2");
        click(s, R.id.newflux_button_insertPassword_sendPassword);
        d = newDialog(d);
        assertTrue(message(d).startsWith("Senha bloqueada"));
        ok(d);
        assertTrue(s.getSupportFragmentManager().findFragmentById(R.id.signInFlux_frame) instanceof NordaRex_BlockedPasswordFragment);
        click(s, R.id.button_bloquedPasswordFragment_sendEmail);
        assertEquals("E-mail enviado!", message(newDialog(d)));
        // Sending the recovery e-mail from the blocked screen leaves the user logged out.
        assertFalse(NordaRexPayment.isLogged());
    }

    /**
     * Depth-first search of the view tree that returns the first TextView whose text equals text,
     * or null when none does. contentEquals compares against any CharSequence, including spanned
     * text.
     */
    static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        // The instanceof check in the condition ends the loop at once for a view that is not a
        // group.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = withText(((ViewGroup) v).getChildAt(i), text);
            if (r != null) return r;
        }
        return null;
    }

    /** The shop's own user logged in (the stand-in's data), and the main screen with the catalogue fetched. */
    MainActivity shopLogin() throws Exception {
        DBHandler.finaliza();
        com.facebook.FacebookSdk.sdkInitialize(app);
        final Activity shop = Robolectric.buildActivity(UsuarioLoginActivity.class).setup().get();
        type(shop, com.cyrerio.mcommerce.R.id.ed_perfil_email, "cliente@exemplo.com");
        type(shop, com.cyrerio.mcommerce.R.id.ed_perfil_senha, "segredo1");
        // The shop's login button is found by its label, not by an id.
        withText(shop.getWindow().getDecorView(), "Entrar").performClick();
        TestServers.waitFor(shop::isFinishing);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen counts as ready only once the payment-methods file exists in the files
        // dir and product 101 is in ProdutoProvider, because the checkout test reads both.
        TestServers.waitFor(() -> new File(app.getFilesDir(), "meios_pagamento_server.json").exists()
                && new ProdutoProvider(app).getProdutoByID(101) != null);
        return main;
    }

    static String field(String json, String name) {
        // A refused post returns the text "HTTP <status>", which is not a JSON object, so
        // getAsJsonObject throws and the chain below stops at the first refusal.
        return new JsonParser().parse(json).getAsJsonObject().get(name).getAsString();
    }

    /** A Visa credit card put on an account through the stand-in (its login and vault); gives its id. */
    static String cardOnTheAccount(String email) throws Exception {
        // Each reply feeds the next call: the loginToken, then the sessionToken from completeLogin
        // with PASSWORD, the vault accessKey, the cardNonce from prepareCard, and finally the
        // cardId.
        String login = field(post("customer/startLogin", "{\"identifier\":\"" + email + "\"}"), "loginToken");
        String token = field(post("customer/completeLogin", "{\"loginToken\":\"" + login + "\",\"password\":\"" + PASSWORD + "\"}"), "sessionToken");
        String key = field(post("customer/requestVaultKey", "{\"sessionToken\":\"" + token + "\"}"), "accessKey");
        String nonce = field(post("vault/customer/prepareCard", "{\"accessKey\":\"" + key + "\",\"cardData\":{\"type\":1,\"cardholderName\":"
                + "\"FULANO DE TAL\",\"cardNumber\":\"4111111111111111\",\"expirationDate\":\"1230\",\"securityCode\":\"123\"}}"), "cardNonce");
        String card = field(post("customer/addCreditCard", "{\"sessionToken\":\"" + token + "\",\"cardNonce\":\"" + nonce + "\"}"), "cardId");
        // Logging this session out leaves the app to sign in with a session of its own.
        post("customer/logout", "{\"sessionToken\":\"" + token + "\"}");
        return card;
    }

    @Test
    @Config(qualifiers = "w360dp-h1400dp")
    public void checkoutLogsInAndPaysWithTheLibraryAndSendsItsPaymentWithTheOrder() throws Exception {
        String[] id = account(PASSWORD);
        String card = cardOnTheAccount(id[0]);
        MainActivity main = shopLogin();
        ProdutoMCommerceVO p = new ProdutoProvider(app).getProdutoByID(101);
        // One unit of product 101 is added to the cart at the product's own price.
        PedidoNovoProvider.addItemCarrinho(app, new PedidoItemMCommerceVO(p, p.getType(), 1, p.getPrice(), 0));
        EnderecoVO end = new EnderecoVO(ServerDelegate.getInstance(app).getEnderecoByCEP("90010000"));
        end.setNumero(100);
        end.setDestinatario("Cliente Exemplo");
        // The address comes from the CEP lookup, completed with a house number and a recipient,
        // and is stored as the order's delivery address.
        PedidoNovoProvider.setInformacoesEndereco(app, end.toMapObject());
        // the cart, as the main menu opens it, and its finish button
        main.invalidateOptionsMenu();
        idle();
        // The cart opens through the menu item's action view. That is why the options menu is
        // rebuilt and the looper idled first.
        shadowOf(main).getOptionsMenu().findItem(com.cyrerio.mcommerce.R.id.action_cart).getActionView().performClick();
        final CartActivity cart = Robolectric.buildActivity(CartActivity.class, next(main)).setup().get();
        // The finish button is pressed only after the cart's loading bar has gone.
        TestServers.waitFor(() -> cart.findViewById(com.cyrerio.mcommerce.R.id.ln_barra_loading).getVisibility() != View.VISIBLE);
        cart.findViewById(com.cyrerio.mcommerce.R.id.bt_finalizar_compra).performClick();
        ActivityController<PagamentoActivity> pc = Robolectric.buildActivity(PagamentoActivity.class, next(cart)).setup();
        final PagamentoActivity pag = pc.get();
        // The "Conta 4all" text view has no listener of its own. The loop below climbs its parents
        // until it reaches the clickable row.
        View row = withText(pag.getWindow().getDecorView(), "Conta 4all");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        idle();
        // logged out, the library's button opens its login
        final View button = pag.findViewById(com.cyrerio.mcommerce.R.id.ln_pagamento_4all);
        // While no one is logged in, the library's button inside the payment screen starts
        // NordaRex_ScreenManager.
        button.findViewById(R.id.rl_component4all_buttonLayout).performClick();
        Activity sm = Robolectric.buildActivity(NordaRex_ScreenManager.class, next(pag)).setup().get();
        // The payment screen is paused and stopped while the library's login runs, then restarted
        // and resumed, as when the user comes back to it.
        pc.pause().stop();
        signInWithPassword(identify(sm, id[0], null));
        pc.restart().resume();
        // back at the payment, the button shows the account's card and pays with it
        TestServers.waitFor(() -> button.findViewById(R.id.rl_component4all_ccLayout).getVisibility() == View.VISIBLE);
        // Location permission is granted and GPS enabled before paying, so the flow can pass
        // NordaRex_CheckGPSContinueActivity.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A static flag on ShopServer. The finally block resets it so that a failure here does not
        // leave it on for later tests.
        ShopServer.onlinePaymentApproved = true;
        try {
            button.findViewById(R.id.rl_component4all_buttonLayout).performClick();
            // The pay click starts the GPS check activity, which has to be built before the
            // payment can finish.
            Robolectric.buildActivity(NordaRex_CheckGPSContinueActivity.class, next(pag)).setup();
            TestServers.waitFor(pag::isFinishing);
        } finally {
            ShopServer.onlinePaymentApproved = false;
        }
        assertEquals(Activity.RESULT_OK, shadowOf(pag).getResultCode());
        // The last order in progress must carry the library's payment: its type, the session token
        // as the transaction token, and the card added by cardOnTheAccount.
        Map<String, String> sent = new PedidoProvider(app).getUltimoPedidoEmAndamento().getMapPagamento();
        assertEquals("4ALL", sent.get("PAGAMENTO_TIPO"));
        assertEquals(NordaRexPayment.getUserSessionToken(), sent.get("4ALL_TRANSACTION_TOKEN"));
        assertEquals(card, sent.get("4ALL_CARD_ID"));
        assertEquals("1", sent.get("4ALL_TIPO"));
    }

    @Test
    @Config(qualifiers = "w360dp-h1400dp")
    public void logoutFromTheDrawerEndsTheSession() throws Exception {
        // account(PASSWORD)[0] is the e-mail, and no phone is needed for this login.
        signInWithPassword(startLogin(account(PASSWORD)[0], null));
        String token = NordaRexPayment.getUserSessionToken();
        // the drawer offers Logout to a user logged in to the shop
        MainActivity main = shopLogin();
        ((DrawerLayout) main.findViewById(com.cyrerio.mcommerce.R.id.drawer_layout)).openDrawer(Gravity.START);
        idle();
        ExpandableListView drawer = (ExpandableListView) main.findViewById(com.cyrerio.mcommerce.R.id.left_drawer);
        View row = withText(drawer, "Logout");
        // performItemClick with the row's own position fires the drawer's item listener as a tap
        // would.
        drawer.performItemClick(row, drawer.getPositionForView(row), 0);
        // The Logout item asks for confirmation first, and only confirming it ends the session.
        ok(newDialog(null));
        TestServers.waitFor(() -> !NordaRexPayment.isLogged());
        // After logout, the persisted user is an empty JSON object, the old token is refused with
        // HTTP 401, and the shop's own logged-in user is gone too.
        assertEquals("{}", NordaRexPayment.getPersistedUser().toString());
        assertEquals("HTTP 401", accountData(token));
        assertNull(new PerfilProvider(app).getUsuarioLogado());
    }
}
