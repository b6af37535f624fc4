/*
 * Opens library activities directly with Robolectric, each from an intent built in the test, and
 * drives them through their own methods (showUserCreation, userSignedUp, onPasswordSuccess,
 * onRequestPermissionsResult and the menu's show methods) instead of the server replies that would
 * reach them. Before each test, init starts the library and clears the persisted user. open() aims
 * the given intent at the screen, runs it through setup and drains the main looper, so fragments
 * added while it starts are in place before any lookup.
 */
package nordarex.com.pay_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import nordarex.com.pay_lib.enableGPSFlux.NordaRex_EnableGPSFluxActivity;
import nordarex.com.pay_lib.newSignInFlux.NordaRex_SignInFluxActivity;
import nordarex.com.pay_lib.newSignInFlux.NordaRex_SignInPayFluxActivity;
import nordarex.com.pay_lib.offlinePaymentFlux.NordaRex_showQRCode;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Opens each of the payment library's login, sign-up, GPS, QR and user menu screens with its layout.
 */
@RunWith(RobolectricTestRunner.class)
public class NordaRex_ScreensTest {

    private Application app;

    @Before
    public void init() {
        app = RuntimeEnvironment.getApplication();
        NordaRexPayment.initLib(app);
        NordaRex_UserPersistence.getInstance().clearUser();
    }

    private <T extends Activity> T open(Class<T> screen, Intent extras) {
        // setClass points the caller's own intent at screen, so callers can pass a bare new
        // Intent() with only extras.
        T activity = Robolectric.buildActivity(screen, extras.setClass(app, screen)).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void loginOnlyGoesFromTheRootScreenToTheLoginFormAndSignUpEndsOnTheSuccessScreen() {
        // Set before the manager opens. The test expects its root screen to lead to
        // NordaRex_InitialLoginFragment.
        NordaRexPayment.setOnlyLogin(true);
        NordaRex_ScreenManager manager = open(NordaRex_ScreenManager.class, new Intent());
        manager.findViewById(R.id.preSignup_continue).performClick();
        idle();
        assertTrue(NordaRex_Lib4all.getInstance().getInitialFrag() instanceof NordaRex_InitialLoginFragment);
        assertTrue(NordaRex_Lib4all.getInstance().getInitialFrag().isVisible());

        // Called directly with an e-mail and phone in place of a server reply. The sign-up form's
        // fields must then be on screen.
        manager.showUserCreation("ana@example.com", "51999991234");
        idle();
        assertNotNull(manager.findViewById(R.id.startSignup_fields));

        // userSignedUp(true) is expected to show the success screen, whose continue button
        // finishes the manager.
        manager.userSignedUp(true);
        idle();
        manager.findViewById(R.id.sucessLogin_continue).performClick();
        assertTrue(manager.isFinishing());
    }

    @Test
    public void signInKeepsTheUserItWasGivenAndAnswersOk() {
        // With user_has_password set, the sign-in screen opens on the password form.
        NordaRex_SignInFluxActivity signIn = open(NordaRex_SignInFluxActivity.class, new Intent().putExtra("user_has_password", true));
        assertNotNull(signIn.findViewById(R.id.newflux_edittext_insertPassword_password));

        // The dummy user and token are static on NordaRex_SignInFluxActivity. onPasswordSuccess is
        // expected to persist that user's e-mail and answer RESULT_OK.
        NordaRex_SignInFluxActivity.getDummyUser().setUserEmail("ana@example.com");
        NordaRex_SignInFluxActivity.setDummySessionToken("token");
        signIn.onPasswordSuccess();
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertEquals("ana@example.com", NordaRex_UserPersistence.getInstance().getUserEmail());

        // After a login for paying, a user without a card goes to add one.
        Activity pay = open(NordaRex_SignInPayFluxActivity.class, new Intent());
        assertEquals(Nordarex_AddCCandPayActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gpsScreenAsksForThePermissionAndAnswersOkOnceLocationIsOn() {
        NordaRex_EnableGPSFluxActivity gps = open(NordaRex_EnableGPSFluxActivity.class, new Intent());
        assertNotNull(gps.findViewById(R.id.button_enableGPSFrag_showAskWindow));

        // Permissions are granted and GPS enabled on the shadows before the permission result is
        // delivered by hand, so the activity finds location on when it checks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(gps.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gps).getResultCode());
    }

    @Test
    public void offlineQrCodeReadsBackAsTheTransactionItShows() throws Exception {
        // A default card is stored before the QR screen opens.
        NordaRex_CreditCard card = new NordaRex_CreditCard();
        card.setCreditCardId("7");
        card.setDefault(true);
        NordaRex_CreditCardPersistence.getInstance().insertOrUpdateCreditCard(card);
        Activity qr = open(NordaRex_QrCodeActivity.class, new Intent()
                .putExtra("qrcode_ec", "Loja").putExtra("qrcode_transactionId", "T1").putExtra("qrcode_amount", "1500"));

        // The shown drawable is read back into ARGB pixels, which ZXing's RGBLuminanceSource
        // takes.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrCode_image)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // PURE_BARCODE tells the reader that the image holds only the code, with nothing around
        // it.
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))), java.util.Collections.singletonMap(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        // The decoded text must unwrap into JSON that carries the three extras passed to the QR
        // screen.
        JSONObject unwrapped = NordaRexPayment.unwrapBase64OfflineQrCode(read);
        assertEquals("T1", unwrapped.getString("transactionId"));
        assertEquals("1500", unwrapped.getString("amount"));
        assertEquals("Loja", unwrapped.getString("ec"));

        // The confirmation screen only has to show an image for the given content.
        Activity confirmation = open(NordaRex_showQRCode.class, new Intent().putExtra("qrcode_content", "{\"transactionId\":\"T1\"}"));
        assertNotNull(((ImageView) confirmation.findViewById(R.id.qrCode_image)).getDrawable());

        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup, so AppCompatActivity's onCreate already runs with the
        // library theme.
        controller.get().setTheme(R.style.NordaRex_Theme);
        AppCompatActivity host = controller.setup().get();
        // The test only checks that the debt payment's webview appears on the host after idling.
        NordaRexPayment.startDebtPayment(host, "http://127.0.0.1/debt");
        idle();
        assertNotNull(host.findViewById(R.id.debtPay_webview));
    }

    @Test
    public void userMenuOpensItsScreens() {
        NordaRex_ConfigManagerActivity menu = open(NordaRex_ConfigManagerActivity.class, new Intent());
        assertNotNull(menu.findViewById(R.id.mainMenu_statements));
        // The recurrence day replaces the screens in the frame, the others stack on it.
        menu.showSharedCardDetailsRecurrenceDayFragment();
        menu.showUserConfig(false);
        menu.changeNotifications(false);
        menu.changeAccountData("E-mail");
        menu.showAbout(false);
        menu.showHelper(false);
        idle();
        // One view from each screen shown above. Finding them all proves that every screen is in
        // the view tree.
        int[] views = {R.id.userConfig_notifications, R.id.changeNotifications_emailExtracts, R.id.changeUserData_value,
                R.id.about_text, R.id.inAppChat_phone, R.id.editRecurrenceDay_day};
        for (int view : views) {
            // The resource entry name labels whichever view is missing in the failure message.
            assertNotNull(menu.getResources().getResourceEntryName(view), menu.findViewById(view));
        }
    }
}
