package nordarex.com.pay_lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.cyrerio.mcommerce.TestServers;

import nordarex.com.pay_lib.newSignInFlux.NordaRex_SignInFluxActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class NordaRex_LoginTest {

    Application app;
    static int seq;

    @Before
    public void setUp() throws Exception {
        TestServers.start();
        app = RuntimeEnvironment.getApplication();
        if (!(app instanceof com.cyrerio.mcommerce.MCommerceApplication)) NordaRexPayment.initLib(app);
        NordaRex_UserPersistence.getInstance().clearUser();
    }

    /** A fresh e-mail and phone for each account, so tests don't share one. */
    String[] newIds() {
        seq++;
        long n = System.nanoTime() % 10000000L;
        return new String[]{"user" + n + "_" + seq + "@exemplo.com", String.format("5199%07d", (n + seq) % 10000000L)};
    }

    /** The library's screen manager as login() starts it, at the identifier form, with the identifier sent. */
    Activity startLoginWith(String identifier) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NordaRexPayment.login(host);
        Intent i = shadowOf(host).getNextStartedActivity();
        final Activity sm = Robolectric.buildActivity(NordaRex_ScreenManager.class, i).setup().get();
        sm.findViewById(R.id.preSignup_continue).performClick();
        TestServers.waitFor(() -> sm.findViewById(R.id.initial_email) != null);
        ((EditText) sm.findViewById(R.id.initial_email)).setText(identifier);
        sm.findViewById(R.id.initial_continue).performClick();
        return sm;
    }

    void clickDialog(final String title) throws Exception {
        TestServers.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The next activity a started, once it has started one. */
    static Intent next(final Activity a) throws Exception {
        TestServers.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void loginWithPassword() throws Exception {
        String[] id = newIds();
        PaymentServer.addAccount(id[0], id[1], "Ab7#kq9w", "Fulano de Tal", "52998224725", "1990-05-04");
        Activity sm = startLoginWith(id[0]);
        clickDialog("Finalizar Login");
        Intent signIn = next(sm);
        System.out.println("DBG " + signIn + " " + signIn.getExtras());
        final Activity a = Robolectric.buildActivity(NordaRex_SignInFluxActivity.class, signIn).setup().get();
        System.out.println("DBG " + ((android.support.v7.app.AppCompatActivity) a).getSupportFragmentManager().getFragments());
        ((EditText) a.findViewById(R.id.newflux_edittext_insertPassword_password)).setText("Ab7#kq9w");
        a.findViewById(R.id.newflux_button_insertPassword_sendPassword).performClick();
        TestServers.waitFor(() -> a.isFinishing());
        shadowOf(sm).receiveResult(signIn, Activity.RESULT_OK, null);
        assertTrue(sm.isFinishing());
        assertTrue(NordaRexPayment.isLogged());
        assertEquals("Fulano de Tal", NordaRexPayment.getPersistedUser().getString("fullName"));
    }
}
