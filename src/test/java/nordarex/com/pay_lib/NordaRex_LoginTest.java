package nordarex.com.pay_lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.cyrerio.mcommerce.perfil.UsuarioLoginActivity;
import com.cyrerio.mcommerce.provider.DBHandler;
import com.cyrerio.mcommerce.provider.PerfilProvider;

import nordarex.com.pay_lib.newSignInFlux.NordaRex_BlockedPasswordFragment;
import nordarex.com.pay_lib.newSignInFlux.NordaRex_SignInFluxActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import standin.PaymentServer;

/** The library's login, sign-up, password recovery and logout, each from its public call, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NordaRex_LoginTest {

    static final String PASSWORD = "Ab7#kq9w";
    static int seq;
    Application app;

    @Before
    public void setUp() throws Exception {
        TestServers.start();
        app = RuntimeEnvironment.getApplication();
        NordaRex_UserPersistence.getInstance().clearUser();
        // the library keeps its forms in one instance: a fresh one, as after a finished flow
        NordaRex_Lib4all.getInstance().resetComponent();
    }

    /** A fresh e-mail and phone (area code and number, as the forms take it), so no two tests share an account. */
    static String[] newIds() {
        long n = (System.nanoTime() / 1000 + ++seq) % 10000000L;
        return new String[]{"user" + n + "@exemplo.com", String.format("5199%07d", n)};
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** The next activity a starts, once it has started one. */
    static Intent next(final Activity a) throws Exception {
        TestServers.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** A dialog other than before, once it shows. */
    static Dialog newDialog(final Dialog before) throws Exception {
        TestServers.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static void ok(Dialog d) {
        d.findViewById(android.R.id.button1).performClick();
        idle();
    }

    /** The SMS code the stand-in sends after before, once sent. */
    static String newSms(final String before) throws Exception {
        TestServers.waitFor(() -> PaymentServer.lastSmsCode() != null && !PaymentServer.lastSmsCode().equals(before));
        return PaymentServer.lastSmsCode();
    }

    /** login(): the library's screen manager, its identifier form filled and sent. */
    Activity startLogin(String email, String phone) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NordaRexPayment.login(host);
        final Activity sm = Robolectric.buildActivity(NordaRex_ScreenManager.class, next(host)).setup().get();
        click(sm, R.id.preSignup_continue);
        type(sm, R.id.initial_email, email);
        if (phone != null) type(sm, R.id.initial_phone, phone);
        click(sm, R.id.initial_continue);
        return sm;
    }

    /** An existing account: the "Finalizar Login" dialog confirmed; gives the sign-in screen it opens. */
    NordaRex_SignInFluxActivity toSignIn(Activity sm) throws Exception {
        Dialog d = newDialog(null);
        assertEquals("Encontramos seu cadastro. Clique OK para continuar.", message(d));
        ok(d);
        return Robolectric.buildActivity(NordaRex_SignInFluxActivity.class, next(sm)).setup().get();
    }

    /** The sign-in screen's result handed to the screen manager, which closes. */
    static void finish(Activity sm, final Activity signIn) throws Exception {
        TestServers.waitFor(signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        shadowOf(sm).receiveResult(signIn.getIntent(), Activity.RESULT_OK, null);
        assertTrue(sm.isFinishing());
    }

    /** Logs an account in with its password (the test of that job, and the start of others). */
    String[] loginWithPassword() throws Exception {
        String[] id = newIds();
        PaymentServer.addAccount(id[0], id[1], PASSWORD, "Fulano de Tal", "52998224725", "1990-05-04");
        Activity sm = startLogin(id[0], null);
        NordaRex_SignInFluxActivity s = toSignIn(sm);
        type(s, R.id.newflux_edittext_insertPassword_password, PASSWORD);
        click(s, R.id.newflux_button_insertPassword_sendPassword);
        finish(sm, s);
        return id;
    }

    /** POSTs a JSON body to the stand-in (path under its root); gives the reply, or "HTTP <status>" when it refuses. */
    static String post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8090/" + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        if (c.getResponseCode() != 200) return "HTTP " + c.getResponseCode();
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    static String accountData(String token) throws Exception {
        return post("customer/getAccountData", "{\"sessionToken\":\"" + token + "\",\"data\":[]}");
    }

    @Test
    public void loginWithPasswordStoresTheSessionAndCallsBack() throws Exception {
        final String[] back = new String[1];
        NordaRexPayment.setLoginCallBack((token, email, phone) -> back[0] = token);
        String[] id = loginWithPassword();
        assertTrue(NordaRexPayment.isLogged());
        assertEquals(NordaRexPayment.getUserSessionToken(), back[0]);
        assertTrue(accountData(back[0]).contains("\"sessionId\""));
        assertEquals(id[0], NordaRexPayment.getPersistedUser().getString("email"));
        assertEquals("Fulano de Tal", NordaRexPayment.getPersistedUser().getString("fullName"));
    }

    @Test
    public void loginWithSmsCode() throws Exception {
        String[] id = newIds();
        PaymentServer.addAccount(id[0], id[1], null, "Fulano de Tal", "52998224725", "1990-05-04");
        String before = PaymentServer.lastSmsCode();
        Activity sm = startLogin(id[0], null);
        NordaRex_SignInFluxActivity s = toSignIn(sm);
        type(s, R.id.contFragment_challengeField, newSms(before));
        finish(sm, s);
        assertTrue(NordaRexPayment.isLogged());
        // the masked e-mail of startLogin was replaced by the account's own, and the session id is the session's
        assertEquals(id[0], NordaRexPayment.getPersistedUser().getString("email"));
        String sessionId = NordaRexPayment.getPersistedUser().getString("sessionId");
        assertTrue(accountData(NordaRexPayment.getUserSessionToken()).contains("\"sessionId\":\"" + sessionId + "\""));
    }

    @Test
    public void loginWithLackingDataSendsTheData() throws Exception {
        String[] id = newIds();
        PaymentServer.addAccount(id[0], id[1], null, null, null, null);
        String before = PaymentServer.lastSmsCode();
        Activity sm = startLogin(id[0], null);
        ok(newDialog(null));
        // the login form asks for full name and birthdate (CPF only when setNeedsCPF)
        assertNotNull(((AppCompatActivity) sm).getSupportFragmentManager().findFragmentById(R.id.fragment_addDataLogin_fields));
        type(sm, R.id.input_additionaldatafrag_fullName, "Beltrana Dias");
        type(sm, R.id.input_additionaldatafrag_birthday, "31121985");
        click(sm, R.id.addDataLogin_continueButton);
        NordaRex_SignInFluxActivity s = Robolectric.buildActivity(NordaRex_SignInFluxActivity.class, next(sm)).setup().get();
        type(s, R.id.contFragment_challengeField, newSms(before));
        finish(sm, s);
        // the account now holds them: the account data read after login brought them back
        assertEquals("Beltrana Dias", NordaRexPayment.getPersistedUser().getString("fullName"));
        assertEquals("1985-12-31", NordaRexPayment.getPersistedUser().getString("birthdate"));
    }

    @Test
    public void forgotPasswordSendsTheRecoveryEmail() throws Exception {
        String[] id = newIds();
        PaymentServer.addAccount(id[0], id[1], PASSWORD, "Fulano de Tal", "52998224725", "1990-05-04");
        NordaRex_SignInFluxActivity s = toSignIn(startLogin(id[0], null));
        click(s, R.id.newflux_button_insertPassword_forgotPassword);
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
        Activity sm = startLogin(id[0], id[1]);
        TestServers.waitFor(() -> sm.findViewById(R.id.startSignup_continue) != null);
        type(sm, R.id.input_additionaldatafrag_fullName, "Ciclano Souza");
        type(sm, R.id.input_additionaldatafrag_birthday, "01021992");
        click(sm, R.id.startSignup_continue);
        TestServers.waitFor(() -> sm.findViewById(R.id.newSignup_edittext_insertPin_pin) != null);
        String before = PaymentServer.lastSmsCode();
        type(sm, R.id.newSignup_edittext_insertPin_pin, "Zq4#mw8r");
        click(sm, R.id.newSignup_button_insertPin_continue);
        type(sm, R.id.newSignup_edittext_insertPin_pin, "Zq4#mw8r");
        click(sm, R.id.newSignup_button_insertPin_continue);
        type(sm, R.id.contFragment_challengeField, newSms(before));
        TestServers.waitFor(() -> sm.findViewById(R.id.sucessLogin_continue) != null);
        click(sm, R.id.sucessLogin_continue);
        assertTrue(sm.isFinishing());
        assertEquals(NordaRexPayment.getUserSessionToken(), back[0]);
        assertEquals(id[0], back[1]);
        assertEquals("55" + id[1], back[2]);
    }

    // ---- the error codes the screens branch on

    @Test
    public void startLoginCode325MarksTheField() throws Exception {
        final Activity sm = startLogin("fulano", null);
        TestServers.waitFor(() -> ((EditText) sm.findViewById(R.id.initial_email)).getError() != null);
        assertEquals(app.getString(R.string.nordarex_initial_inexistentEmail), ((EditText) sm.findViewById(R.id.initial_email)).getError().toString());
        assertNull(((EditText) sm.findViewById(R.id.initial_phone)).getError());
    }

    @Test
    public void wrongPasswordCode429ThenBlockedCode433LeadsToRecovery() throws Exception {
        String[] id = newIds();
        PaymentServer.addAccount(id[0], id[1], PASSWORD, "Fulano de Tal", "52998224725", "1990-05-04");
        NordaRex_SignInFluxActivity s = toSignIn(startLogin(id[0], null));
        Dialog d = null;
        for (int i = 0; i < 2; i++) {
            type(s, R.id.newflux_edittext_insertPassword_password, "errada" + i);
            click(s, R.id.newflux_button_insertPassword_sendPassword);
            d = newDialog(d);
            assertEquals("Senha incorreta", message(d));
            ok(d);
        }
        type(s, R.id.newflux_edittext_insertPassword_password, "errada2");
        click(s, R.id.newflux_button_insertPassword_sendPassword);
        d = newDialog(d);
        assertTrue(message(d).startsWith("Senha bloqueada"));
        ok(d);
        assertTrue(s.getSupportFragmentManager().findFragmentById(R.id.signInFlux_frame) instanceof NordaRex_BlockedPasswordFragment);
        click(s, R.id.button_bloquedPasswordFragment_sendEmail);
        assertEquals("E-mail enviado!", message(newDialog(d)));
        assertFalse(NordaRexPayment.isLogged());
    }

    static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = withText(((ViewGroup) v).getChildAt(i), text);
            if (r != null) return r;
        }
        return null;
    }

    @Test
    @Config(qualifiers = "w360dp-h1400dp")
    public void logoutFromTheDrawerEndsTheSession() throws Exception {
        loginWithPassword();
        String token = NordaRexPayment.getUserSessionToken();
        // the drawer offers Logout to a user logged in to the shop
        DBHandler.finaliza();
        com.facebook.FacebookSdk.sdkInitialize(app);
        final Activity shop = Robolectric.buildActivity(UsuarioLoginActivity.class).setup().get();
        type(shop, com.cyrerio.mcommerce.R.id.ed_perfil_email, "cliente@exemplo.com");
        type(shop, com.cyrerio.mcommerce.R.id.ed_perfil_senha, "segredo1");
        withText(shop.getWindow().getDecorView(), "Entrar").performClick();
        TestServers.waitFor(shop::isFinishing);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((DrawerLayout) main.findViewById(com.cyrerio.mcommerce.R.id.drawer_layout)).openDrawer(Gravity.START);
        idle();
        ExpandableListView drawer = (ExpandableListView) main.findViewById(com.cyrerio.mcommerce.R.id.left_drawer);
        View row = withText(drawer, "Logout");
        drawer.performItemClick(row, drawer.getPositionForView(row), 0);
        ok(newDialog(null));
        TestServers.waitFor(() -> !NordaRexPayment.isLogged());
        assertEquals("{}", NordaRexPayment.getPersistedUser().toString());
        assertEquals("HTTP 401", accountData(token));
        assertNull(new PerfilProvider(app).getUsuarioLogado());
    }
}
