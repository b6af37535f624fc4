/*
 * End-to-end Robolectric tests of the payment library's jobs, plus the static helpers that
 * NordaRex_JobsRegrasTest imports. Each test starts from ready() and logs in a fresh account made
 * with PaymentServer. It builds state through the library's own manager calls, then drives
 * activities as a host app would: it clicks views, reads the next started intent from the
 * Robolectric shadow and starts that activity by hand. Server answers come on Rx threads, so
 * helpers poll with TestServers.waitFor, and settle() waits for leftover Rx work. The static
 * purchases list and seq counter are shared by the tests of both classes.
 */
package nordarex.com.pay_lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrerio.mcommerce.TestServers;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import nordarex.com.pay_lib.addCardContinueFlux.NordaRex_AddCardNewFluxActivity;
import nordarex.com.pay_lib.enableGPSFlux.NordaRex_CheckGPSContinueActivity;
import nordarex.com.pay_lib.enableGPSFlux.NordaRex_EnableGPSFluxActivity;
import nordarex.com.pay_lib.example.NordaRex_ExampleActivity;
import nordarex.com.pay_lib.familyProfileFlux.NordaRex_FamilyProfileManager;
import nordarex.com.pay_lib.familyProfileFlux.NordaRex_FamilyProfilePersistance;
import nordarex.com.pay_lib.offlinePaymentFlux.NordaRex_PaymentActivity;
import nordarex.com.pay_lib.offlinePaymentFlux.NordaRex_showQRCode;
import nordarex.com.pay_lib.profileOptionsFlux.NordaRex_ProfileOptions;
import nordarex.com.pay_lib.utils.NordaRex_AcceptPaymentTypesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import rx.Subscriber;

import standin.PaymentServer;

/** The payment library's jobs (cards, pay, user screen, family, QR, account data), each from its public call or screen. */
@RunWith(RobolectricTestRunner.class)
public class NordaRex_JobsTest {

    /**
     * Both location permissions; ready() grants them, and the GPS test denies and then grants
     * them.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Counter mixed into each new account's number, so two accounts made within the same
     * microsecond still differ.
     */
    static int seq;
    /**
     * The application returned by ready() for this test.
     */
    Application app;

    @Before
    public void setUp() throws Exception {
        app = ready();
    }

    /** Servers up, the library started as the app starts it, nobody logged in, default settings, location on. */
    static Application ready() throws Exception {
        TestServers.start();
        // Waits for a previous test's calls before the shared singletons below are reset, so a
        // late answer cannot undo the reset.
        settle();
        Application app = RuntimeEnvironment.getApplication();
        // initLib runs only when the Robolectric application is not MCommerceApplication.
        if (!(app instanceof com.cyrerio.mcommerce.MCommerceApplication)) NordaRexPayment.initLib(app);
        NordaRex_UserPersistence.getInstance().clearUser();
        NordaRex_FamilyProfilePersistance.getInstance().clearSharedCards();
        NordaRex_Lib4all.setActiveCC(null);
        NordaRex_AcceptedCards.setup().define(); // Visa and Master
        NordaRexPayment.setPaymentType(PAYTYPE.CREDIT);
        // Empty lists make the util fall back to the app-wide accepted brands and the payment
        // type, as acceptedBrands checks.
        NordaRex_AcceptPaymentTypesUtil.getInstance().setBrandId(new ArrayList<>());
        NordaRex_AcceptPaymentTypesUtil.getInstance().setPaytypes(new ArrayList<>());
        // The GPS step then passes straight through unless a test denies the permissions.
        shadowOf(app).grantPermissions(LOCATION);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return app;
    }

    /**
     * Lets the calls an earlier test left running end first (e.g. the pay button's card reload after
     * onResumeComponent): their answers would land in this test's account. Idle Rx threads wait in getTask.
     */
    static void settle() throws Exception {
        // Polls until every thread whose name starts with "Rx" is parked in
        // ThreadPoolExecutor.getTask, which is where an idle pool thread waits. Only after that
        // must the main looper also be idle.
        TestServers.waitFor(() -> {
            for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
                if (t.getKey().getName().startsWith("Rx") && !Arrays.toString(t.getValue()).contains("ThreadPoolExecutor.getTask")) return false;
            return shadowOf(Looper.getMainLooper()).isIdle();
        });
    }

    // ------------------------------------------------------------------ accounts, cards, screens

    /** A new account on the stand-in: its e-mail and phone. */
    static String[] account(String fullName, String birthdate) {
        // Microseconds plus seq, kept to seven digits. E.g. nanoTime 12345678901234 gives
        // 12345678901 µs; with seq 1 that is 12345678902, and mod 10^7 gives 5678902.
        long n = (System.nanoTime() / 1000 + ++seq) % 10000000L;
        // The phone is 5198 followed by those seven digits zero-padded, e.g. 51985678902.
        String email = "pay" + n + "@exemplo.com", phone = String.format("5198%07d", n);
        PaymentServer.addAccount(email, phone, null, fullName, "52998224725", birthdate);
        // The returned phone has 55 in front; screens that take a local number get it with
        // substring(2).
        return new String[]{email, "55" + phone};
    }

    static String[] login(String birthdate) throws Exception {
        // A fresh account with a fixed full name, then logged in.
        return login("Ana Souza", birthdate);
    }

    static String[] login(String fullName, String birthdate) throws Exception {
        String[] user = account(fullName, birthdate);
        loginAs(user[0]);
        return user;
    }

    /** Logs in with the library's own calls (startLogin, then completeLogin with the SMS code), from where a logout leaves. */
    static void loginAs(String email) throws Exception {
        // Clearing the stored user and shared cards first lets this run whether or not someone is
        // logged in.
        NordaRex_UserPersistence.getInstance().clearUser();
        NordaRex_FamilyProfilePersistance.getInstance().clearSharedCards();
        final String[] token = {null};
        NordaRex_UserManager.getInstance().startCustomerLoginWithAction(email, true, false,
                json -> token[0] = json.get("loginToken").getAsString(), Throwable::printStackTrace);
        // The login token comes from the first call's JSON answer and is needed by
        // completeCustomerLogin.
        TestServers.waitFor(() -> token[0] != null);
        final boolean[] done = {false};
        // The SMS code is the last one the payment server recorded for the login just started.
        NordaRex_UserManager.getInstance().completeCustomerLogin(token[0], PaymentServer.lastSmsCode(), () -> done[0] = true);
        TestServers.waitFor(() -> done[0]);
    }

    /** Adds a card of the type with the library's card calls (vault key, prepareCard, addCreditCard, details); gives its id. */
    static String addCard(String number, int type) throws Exception {
        NordaRex_CreditCard cc = new NordaRex_CreditCard();
        cc.setCreditCardNumber(number);
        cc.setCredicardExpirationDate("12/30");
        cc.setCardHolderName("ANA SOUZA");
        // Type 1 is credit, 2 debit and 3 both, as the rule tests use them.
        cc.setCcType(type);
        final boolean[] done = {false};
        final NordaRex_CreditCardManager m = NordaRex_CreditCardManager.getSharedInstance();
        rx.functions.Action1<Throwable> fail = Throwable::printStackTrace;
        // The vault step runs first; only on its success is the card added with the session token
        // and the temporary vault token that step left in the manager.
        m.sendCardToVaultWithAction(null, cc, "123", () -> m.addCreditCardWithAction(NordaRex_SessionToken.getSessionToken(),
                m.getTempVaultToken(), false, () -> done[0] = true, fail), fail, null);
        TestServers.waitFor(() -> done[0]);
        List<NordaRex_CreditCard> cards = NordaRex_UserManager.getInstance().getUserCardList();
        // The new card is taken to be the last one in the user's card list.
        final String id = cards.get(cards.size() - 1).getCreditCardId();
        // The same flag is reused for the second wait, so it must be reset first.
        done[0] = false;
        // Stores the card's details locally by its id; the card can then serve as the default and
        // in the pay button.
        m.addCardToPersistanceWithAction(id, () -> done[0] = true);
        TestServers.waitFor(() -> done[0]);
        return id;
    }

    /** Shares the card with the phone through the library's addSharedCard call. */
    static void share(String cardId, String phone, int[] weekdays, int priceLimit, int countLimit, int monthly,
                      NordaRex_FamilyProfileManager.IntervalType interval) throws Exception {
        final boolean[] done = {false};
        // weekdays may be null for no day limit, and priceLimit and countLimit may be 0. The
        // Subscriber's onNext ends the wait, while errors are only printed, so a failed share ends
        // in the wait's failure.
        NordaRex_FamilyProfileManager.getSharedInstance().addSharedCard(phone, weekdays, null, priceLimit, countLimit, cardId, monthly, "",
                interval, 1, new Subscriber<Object>() {
                    public void onCompleted() { }
                    public void onError(Throwable e) { e.printStackTrace(); }
                    public void onNext(Object o) { done[0] = true; }
                }, null, null);
        TestServers.waitFor(() -> done[0]);
    }

    /** The card's first sharing as the server lists it now (read with the library's card list call); {} when none. */
    static JsonObject sharing(String cardId) throws Exception {
        final JsonObject[] found = {null};
        // The answer is the server's current card list, read again on every call.
        NordaRex_CreditCardManager.getSharedInstance().getCreditCardList().subscribe(o -> {
            // Set to an empty object before scanning, so the wait ends and {} is returned when the
            // card or its sharing is missing.
            found[0] = new JsonObject();
            for (JsonElement c : o.getAsJsonArray("cardList"))
                if (c.getAsJsonObject().get("cardId").getAsString().equals(cardId) && c.getAsJsonObject().has("sharedDetails"))
                    found[0] = c.getAsJsonObject().getAsJsonArray("sharedDetails").get(0).getAsJsonObject();
        }, Throwable::printStackTrace);
        TestServers.waitFor(() -> found[0] != null);
        return found[0];
    }

    /** A paid transaction, through the library's payTransaction call. */
    static void paid(String transactionId, String cardId, int amount) throws Exception {
        // Lets the payment server accept the charge, and is turned off in finally for later tests.
        // Amounts are cents: 2590 shows as 25,90.
        PaymentServer.setPaying(true);
        final boolean[] done = {false};
        NordaRex_TransactionManager.getInstance().payCreditTransactionWithSubscriber(transactionId, cardId, amount, 1, new Subscriber<JsonObject>() {
            public void onCompleted() { done[0] = true; }
            public void onError(Throwable e) { e.printStackTrace(); }
            public void onNext(JsonObject o) { }
        });
        try {
            TestServers.waitFor(() -> done[0]);
        } finally {
            PaymentServer.setPaying(false);
        }
    }

    static <T extends Activity> T start(Class<T> c, Intent i) {
        // setup() drives the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    static NordaRex_ExampleActivity host() {
        return start(NordaRex_ExampleActivity.class, null);
    }

    static Intent next(Activity a) {
        // Takes the next intent the activity started off the shadow's queue, so each intent can be
        // read only once.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("no activity started", i);
        return i;
    }

    /** The account screen as showUserScreen opens it. */
    static NordaRex_ConfigManagerActivity userScreen(NordaRex_ProfileOptions option) throws Exception {
        NordaRex_ExampleActivity host = host();
        // showUserScreen only starts an intent; the account screen is built here from that intent.
        NordaRexPayment.showUserScreen(host, option);
        return start(NordaRex_ConfigManagerActivity.class, next(host));
    }

    /** The host's purchase calls: what the library hands over to charge. */
    static final List<String> purchases = new ArrayList<>();

    /** The embedded pay button on a host screen, registered as PagamentoActivity does. */
    static NordaRex_NordaRexComponent payButton(AppCompatActivity host) {
        // The button is added next to example_output so it lives in the host's layout, then
        // registered with the library.
        NordaRex_NordaRexComponent c = new NordaRex_NordaRexComponent(host, null);
        ((ViewGroup) host.findViewById(R.id.example_output).getParent()).addView(c);
        NordaRexPayment.setNordaRexComponent(c, host);
        purchases.clear();
        // The purchase callback only records the call and charges nothing.
        NordaRexPayment.setPurchase((token, cardId, email, phone, type) -> {
            purchases.add(cardId + " " + email + " " + type);
            return null;
        });
        return c;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String output(Activity host) {
        return ((TextView) host.findViewById(R.id.example_output)).getText().toString();
    }

    static RecyclerView cardRows(Activity a) {
        // Laying the list out in a 1000 by 2000 box makes it bind its rows, so getChildAt can
        // reach them.
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.recyclerView_cardList_cards);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv;
    }

    /** Every text the screen shows. */
    static String shown(Activity a) {
        // Runs pending main-looper work first, so the texts are those of the screen after the last
        // action.
        idle();
        return texts(a.getWindow().getDecorView(), new StringBuilder()).toString();
    }

    static StringBuilder texts(View v, StringBuilder sb) {
        // isShown also checks every ancestor, so texts inside hidden containers are left out. Each
        // text ends with '|'.
        if (v instanceof TextView && v.isShown()) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        return sb;
    }

    static View withText(View v, String text) {
        // Depth-first; gives the first TextView whose text contains the string, hidden or not, or
        // null.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = withText(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** The list row showing the text, once the screen on top shows it. */
    static View row(Activity a, String text) throws Exception {
        final View[] row = {null};
        TestServers.waitFor(() -> {
            // Only the last child of usermenu_manager, the screen on top, is searched.
            ViewGroup frame = (ViewGroup) a.findViewById(R.id.usermenu_manager);
            // withText finds the text view, and its ancestors are then climbed to the direct child
            // of a RecyclerView, which is the row. A match outside any RecyclerView makes the poll
            // try again.
            row[0] = withText(frame.getChildAt(frame.getChildCount() - 1), text);
            while (row[0] != null && row[0].getParent() instanceof View && !(row[0].getParent() instanceof RecyclerView)) row[0] = (View) row[0].getParent();
            return row[0] != null && row[0].getParent() instanceof RecyclerView;
        });
        return row[0];
    }

    /** The view of that id in the screen on top of the account screen's stack. */
    static View top(Activity a, int id) {
        idle();
        ViewGroup frame = (ViewGroup) a.findViewById(R.id.usermenu_manager);
        // Walks the stacked screens from the last child down, so the topmost screen that has the
        // id wins; null when none has it.
        for (int i = frame.getChildCount() - 1; i >= 0; i--) {
            View v = frame.getChildAt(i).findViewById(id);
            if (v != null) return v;
        }
        return null;
    }

    static void click(Activity a, int id) {
        top(a, id).performClick();
        idle();
    }

    /** A finger's tap where the view lies, given to the window. */
    static void tap(Activity a, View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // A DOWN and an UP at the view's centre go to the window, so the tap reaches whatever view
        // lies on top at that point, unlike performClick.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0));
        }
        idle();
    }

    static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog's button posted.
        idle();
    }

    // ------------------------------------------------------------------ cards

    @Test
    public void addCardWithMissingBirthdate() throws Exception {
        // No birthdate, so adding a card first asks for the date.
        login(null);
        NordaRex_ExampleActivity host = host();
        host.findViewById(R.id.example_pickCard).performClick();
        NordaRex_CreditCardListManager list = start(NordaRex_CreditCardListManager.class, next(host));
        list.findViewById(R.id.newSignup_button_AddCCRationale_continue).performClick();
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        final NordaRex_AddCardNewFluxActivity flux = start(NordaRex_AddCardNewFluxActivity.class, add);
        type(flux, R.id.input_insertDataFrag_dataField, "02/03/1990");
        flux.findViewById(R.id.button_insertDataFrag_continue).performClick();
        TestServers.waitFor(() -> flux.findViewById(R.id.contFragment_ccNumberField) != null);
        // The typed 02/03/1990 is read as day/month/year and stored as 1990-03-02.
        assertEquals("1990-03-02", NordaRexPayment.getPersistedUser().getString("birthdate"));
        type(flux, R.id.contFragment_ccNumberField, "4111111111111111");
        type(flux, R.id.contFragment_ccNameField, "ANA SOUZA");
        type(flux, R.id.contFragment_ccDateField, "1230");
        type(flux, R.id.contFragment_ccCVVField, "123");
        // The date field formats the typed 1230 as 12/30.
        assertEquals("12/30", ((TextView) flux.findViewById(R.id.contFragment_ccDateField)).getText().toString());
        flux.findViewById(R.id.button_addCardContinueFrag_continue).performClick();
        TestServers.waitFor(flux::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(flux).getResultCode());
        // Robolectric does not return the result by itself, so the list is handed RESULT_OK for
        // its add request.
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, null);
        idle();
        NordaRex_CreditCard card = NordaRex_UserManager.getInstance().getDefaultUserCC();
        // Only the last four digits are kept, and this number is brand 1.
        assertEquals("1111", card.getCreditCardNumber());
        assertEquals(1, card.getBrandId());
        assertTrue(shown(list).contains("1111"));
    }

    @Test
    public void pickCard() throws Exception {
        login("1990-01-01");
        String card = addCard("4111 1111 1111 1111", 1);
        NordaRex_ExampleActivity host = host();
        host.findViewById(R.id.example_pickCard).performClick();
        NordaRex_CreditCardListManager list = start(NordaRex_CreditCardListManager.class, next(host));
        // With one card, row 0 is that card; picking it closes the list and the host shows the
        // chosen id.
        cardRows(list).getChildAt(0).performClick();
        assertTrue(list.isFinishing());
        assertEquals("Cartão escolhido: " + card, output(host));
    }

    @Test
    public void pickACardAddedFromThePickList() throws Exception {
        login("1990-01-01");
        addCard("4111 1111 1111 1111", 1);
        NordaRex_ExampleActivity host = host();
        host.findViewById(R.id.example_pickCard).performClick();
        NordaRex_CreditCardListManager list = start(NordaRex_CreditCardListManager.class, next(host));
        // Row 1 is the add row that follows the only card.
        cardRows(list).getChildAt(1).findViewById(R.id.button_cardListFrag_addCard).performClick();
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        TestServers.waitFor(NordaRex_JobsRegrasTest.enterCard("5555 5555 5555 4444")::isFinishing);
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, null);
        // Three rows: the two cards and the add row.
        TestServers.waitFor(() -> cardRows(list).getChildCount() == 3 && shown(list).contains("4444"));
        cardRows(list).getChildAt(1).performClick();
        // Row 1 is now the new card, the second in the user's list.
        assertEquals("Cartão escolhido: " + NordaRex_UserManager.getInstance().getUserCardList().get(1).getCreditCardId(), output(host));
    }

    @Test
    public void changeTheDefaultAndDelete() throws Exception {
        login("1990-01-01");
        String first = addCard("4111 1111 1111 1111", 1), second = addCard("5555 5555 5555 4444", 1);
        NordaRex_CreditCardListManager list = start(NordaRex_CreditCardListManager.class, new Intent(app, NordaRex_CreditCardListManager.class));
        // The rows are the two cards followed by the add row.
        assertEquals(3, cardRows(list).getChildCount()); // two cards and "add"
        cardRows(list).getChildAt(1).performClick(); // opens the card's menu
        // Menu item 1 makes the clicked card, the second, the default.
        list.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(1)); // "Definir como cartão padrão"
        TestServers.waitFor(() -> second.equals(NordaRex_UserManager.getInstance().getDefaultUserCC().getCreditCardId()));
        cardRows(list).getChildAt(0).performClick();
        list.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(2)); // "Deletar cartão"
        // After deleting the first card, only the second card and the add row remain.
        TestServers.waitFor(() -> cardRows(list).getChildCount() == 2);
        assertEquals(second, NordaRex_UserManager.getInstance().getUserCardList().get(0).getCreditCardId());
    }

    @Test
    public void aSharedCardRemovedFromTheCardList() throws Exception {
        String[] member = account("Bruno Lima", "1992-02-02");
        login("1990-01-01");
        final String card = addCard("4111 1111 1111 1111", 1);
        share(card, member[1], null, 0, 0, 10000, NordaRex_FamilyProfileManager.IntervalType.MONTHS);
        // From here the member, who received the share, is logged in.
        loginAs(member[0]);
        final boolean[] accepted = {false};
        NordaRex_FamilyProfileManager.getSharedInstance().acceptSharedCard(card, () -> accepted[0] = true, null);
        TestServers.waitFor(() -> accepted[0]);
        NordaRex_CreditCardListManager list = start(NordaRex_CreditCardListManager.class, new Intent(app, NordaRex_CreditCardListManager.class));
        // The listener is read from SwipeRefreshLayout's private field by reflection and called
        // directly, as a pull-down would.
        java.lang.reflect.Field swipe = SwipeRefreshLayout.class.getDeclaredField("mListener");
        swipe.setAccessible(true); // the user pulls the list down to reload it
        ((SwipeRefreshLayout.OnRefreshListener) swipe.get(list.findViewById(R.id.swipeLayout_cardList_reloadCCs))).onRefresh();
        // The member's only card is the shared one, plus the add row.
        TestServers.waitFor(() -> cardRows(list).getChildCount() == 2);
        assertTrue(NordaRex_UserManager.getInstance().getUserCardList().get(0).isShared());
        cardRows(list).getChildAt(0).performClick();
        list.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(2));
        TestServers.waitFor(() -> NordaRex_UserManager.getInstance().getUserCardList().isEmpty());
        // Deleting from the member's list also ends the sharing on the server.
        assertFalse(sharing(card).has("status"));
    }

    @Test
    public void changeCardFromThePayButton() throws Exception {
        login("1990-01-01");
        addCard("4111 1111 1111 1111", 1);
        final String second = addCard("5555 5555 5555 4444", 1);
        NordaRex_ExampleActivity host = host();
        NordaRex_NordaRexComponent button = payButton(host);
        // Makes the button load the user's cards.
        NordaRexPayment.onResumeComponent(); // as a host does in its onResume
        TestServers.waitFor(() -> button.findViewById(R.id.rl_component4all_ccLayout).getVisibility() == View.VISIBLE);
        button.findViewById(R.id.textButton_component4all_changeCC).performClick();
        NordaRex_CreditCardListManager list = start(NordaRex_CreditCardListManager.class, next(host));
        // Choosing row 1, the second card, makes it the default.
        cardRows(list).getChildAt(1).performClick();
        TestServers.waitFor(() -> second.equals(NordaRex_UserManager.getInstance().getDefaultUserCC().getCreditCardId()));
        TestServers.waitFor(list::isFinishing);
        // The button reloads the default card, and its last digits must follow the new choice.
        NordaRexPayment.onResumeComponent(); // back on the host screen
        TestServers.waitFor(() -> ((TextView) button.findViewById(R.id.textView_component4all_ccFinalDigit)).getText().toString().endsWith("4444"));
    }

    // ------------------------------------------------------------------ pay

    @Test
    public void payWithTheButtonThroughTheGpsAndDataSteps() throws Exception {
        // A null full name makes the pay flow ask for it in the data step.
        String[] user = login(null, "1990-01-01"); // an account without a full name
        String card = addCard("4111 1111 1111 1111", 1);
        // With location denied, the GPS check asks for the enable-GPS screen.
        shadowOf(app).denyPermissions(LOCATION);
        NordaRex_ExampleActivity host = host();
        NordaRex_NordaRexComponent button = payButton(host);
        TestServers.waitFor(() -> button.findViewById(R.id.rl_component4all_ccLayout).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) button.findViewById(R.id.textView_component4all_ccFinalDigit)).getText().toString().endsWith("1111"));
        button.findViewById(R.id.rl_component4all_buttonLayout).performClick();
        NordaRex_CheckGPSContinueActivity check = start(NordaRex_CheckGPSContinueActivity.class, next(host));
        Intent gpsIntent = shadowOf(check).getNextStartedActivityForResult().intent;
        NordaRex_EnableGPSFluxActivity gps = start(NordaRex_EnableGPSFluxActivity.class, gpsIntent);
        gps.findViewById(R.id.button_enableGPSFrag_showAskWindow).performClick();
        shadowOf(app).grantPermissions(LOCATION);
        // Gives the screen the answer the permission dialog would give.
        gps.onRequestPermissionsResult(1, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(gps.isFinishing());
        // Returning RESULT_OK from the GPS screen finishes the check, which then starts the data
        // step.
        shadowOf(check).receiveResult(gpsIntent, Activity.RESULT_OK, null);
        assertTrue(check.isFinishing());
        // the data step: the full name is asked and saved before paying
        ActivityController<NordaRex_AdditionalDataActivity> screen = Robolectric.buildActivity(NordaRex_AdditionalDataActivity.class, next(host)).setup();
        // The typed name and the save must still work after the activity is rebuilt.
        screen.recreate(); // a rotation on the data step
        NordaRex_AdditionalDataActivity data = screen.get();
        type(data, R.id.input_insertDataFrag_dataField, "Ana Souza");
        data.findViewById(R.id.button_insertDataFrag_continue).performClick();
        TestServers.waitFor(data::isFinishing);
        assertEquals("Ana Souza", NordaRexPayment.getPersistedUser().getString("fullName"));
        // The data step hands on to another GPS check, and starting it ends in the purchase.
        start(NordaRex_CheckGPSContinueActivity.class, next(data));
        assertEquals(Arrays.asList(card + " " + user[0] + " CREDIT"), purchases);
    }

    // ------------------------------------------------------------------ user screen

    @Test
    public void statementsPieChartAndTransactionDetails() throws Exception {
        login("1990-01-01");
        final String txn = "T" + System.nanoTime();
        paid(txn, addCard("4111 1111 1111 1111", 1), 2590);
        NordaRex_ExampleActivity host = host();
        host.findViewById(R.id.example_userScreen).performClick();
        final NordaRex_ConfigManagerActivity screen = start(NordaRex_ConfigManagerActivity.class, next(host));
        screen.findViewById(R.id.mainMenu_statements).performClick();
        TestServers.waitFor(() -> screen.findViewById(R.id.piechart_bankstatement_values).getVisibility() == View.VISIBLE);
        assertTrue(shown(screen).contains("Transação " + txn));
        // The statements screen covers the main menu, so the menu's texts are no longer shown.
        assertFalse(shown(screen).contains(app.getString(R.string.nordarex_mainMenu_userData))); // the menu is covered
        click(screen, R.id.rl_bankstatements_fullstatementButton);
        View beneath = row(screen, "Transação " + txn);
        beneath.performClick();
        String details = shown(screen);
        // 2590 cents shows as 25,90; the pattern accepts either separator.
        assertTrue(details, details.contains("PAGAMENTO EFETUADO") && details.matches(".*25[.,]90.*"));
        ViewGroup frame = (ViewGroup) screen.findViewById(R.id.usermenu_manager);
        // The details screen on top has an opaque background.
        assertEquals(PixelFormat.OPAQUE, frame.getChildAt(frame.getChildCount() - 1).getBackground().getOpacity()); // the list and chart don't show through
        int screens = frame.getChildCount();
        tap(screen, beneath);
        // A real tap on the row under the details adds no screen, so the details screen takes the
        // touch.
        assertEquals(screens, frame.getChildCount()); // the row beneath takes no tap
    }

    @Test
    public void subscriptionsAndTheirDetails() throws Exception {
        String[] user = login("1990-01-01");
        PaymentServer.addSubscription(user[0], "Revista Semanal", 4590);
        final NordaRex_ConfigManagerActivity screen = userScreen(NordaRex_ProfileOptions.SUBSCRIPTIONS);
        row(screen, "Revista Semanal").performClick();
        // Waits for the loading text to go and the 4590 cents to show as R$ 45,90.
        TestServers.waitFor(() -> !shown(screen).contains("Carregando") && shown(screen).matches(".*R\\$ 45[.,]90.*"));
    }

    @Test
    public void myDataReadAndChanged() throws Exception {
        final String[] user = login("Ana Souza", "1990-01-01");
        NordaRex_UserPersistence.getInstance().setUserPhone("5511900000000"); // an old copy: the screen reads the account's
        final NordaRex_ConfigManagerActivity screen = userScreen(NordaRex_ProfileOptions.USERDATA);
        // The screen replaces the stored phone with the account's phone from the server.
        TestServers.waitFor(() -> user[1].equals(NordaRex_UserPersistence.getInstance().getUserPhone()));
        // The document number given by account() is shown grouped as 529.982.247-25.
        assertTrue(shown(screen).contains("529.982.247-25"));
        View name = screen.findViewById(R.id.dataform_myData_name);
        // The first click opens the field for editing, the second sends it, and yes() confirms.
        name.findViewById(R.id.textview_dataForm_editField).performClick();
        ((EditText) name.findViewById(R.id.textview_dataform_insertable)).setText("Ana Souza Lima");
        name.findViewById(R.id.textview_dataForm_editField).performClick();
        yes();
        final String[] fullName = {null};
        // Each poll asks the server again and waits 100 ms for the answer, until the new name is
        // read back.
        TestServers.waitFor(() -> {
            NordaRexPayment.getUpdatedUser(new String[]{"fullName"}, o -> fullName[0] = o.get("fullName").getAsString(), Throwable::printStackTrace);
            Thread.sleep(100);
            idle();
            return "Ana Souza Lima".equals(fullName[0]);
        });
    }

    @Test
    public void myDataEmailAndPhoneChanged() throws Exception {
        String[] user = login("1990-01-01");
        // E.g. user phone 5551985678902 gives the new phone 5551970678902, which is typed as
        // 51970678902 and later shown as (51) 97067.
        final String email = "novo" + user[0], phone = "5551970" + user[1].substring(7);
        NordaRex_ExampleActivity host = host();
        host.findViewById(R.id.example_userScreen).performClick();
        final NordaRex_ConfigManagerActivity screen = start(NordaRex_ConfigManagerActivity.class, next(host));
        click(screen, R.id.mainMenu_userData);
        click(screen, R.id.textview_datafrag_editEmail);
        ((EditText) top(screen, R.id.changeUserData_value)).setText(email);
        click(screen, R.id.changeUserData_send);
        TestServers.waitFor(() -> top(screen, R.id.changeUserData_value) == null && shown(screen).contains(email));
        click(screen, R.id.textview_datafrag_editPhone);
        ((EditText) top(screen, R.id.changeUserData_value)).setText(phone.substring(2));
        click(screen, R.id.changeUserData_send);
        // A phone change asks for the SMS code sent to the new number before it is saved.
        TestServers.waitFor(() -> top(screen, R.id.changeUserData_challenge).isShown());
        ((EditText) top(screen, R.id.changeUserData_challenge)).setText(PaymentServer.lastSmsCode()); // the code sent to the new number
        click(screen, R.id.changeUserData_send);
        TestServers.waitFor(() -> top(screen, R.id.changeUserData_value) == null && shown(screen).contains("(51) " + phone.substring(4, 9)));
        final String[] account = {null};
        NordaRexPayment.getUpdatedUser(new String[]{"emailAddress", "phoneNumber"},
                o -> account[0] = o.get("emailAddress").getAsString() + " " + o.get("phoneNumber").getAsString(), Throwable::printStackTrace);
        // The server must hold both the new e-mail and the new phone.
        TestServers.waitFor(() -> (email + " " + phone).equals(account[0]));
    }

    @Test
    public void cardsSettingsHelpAndAbout() throws Exception {
        login("1990-01-01");
        addCard("4111 1111 1111 1111", 1);
        assertTrue(shown(userScreen(NordaRex_ProfileOptions.USERCARDS)).contains("1111"));
        NordaRex_ConfigManagerActivity settings = userScreen(NordaRex_ProfileOptions.SETTINGS);
        settings.findViewById(R.id.changeNotifications_emailExtracts).performClick();
        // The click turns on e-mail extracts, and the stored user must reflect it.
        TestServers.waitFor(() -> NordaRex_UserPersistence.getInstance().getActiveUser().isGetEmailExtracts());
        NordaRex_ConfigManagerActivity help = userScreen(NordaRex_ProfileOptions.HELP);
        help.findViewById(R.id.inAppChat_chat).performClick();
        assertTrue(shown(start(ZopimChatActivity.class, next(help))).contains("Ana Souza"));
        assertTrue(shown(userScreen(NordaRex_ProfileOptions.ABOUT)).contains("Versão"));
    }

    // ------------------------------------------------------------------ family

    @Test
    public void familyAddMember() throws Exception {
        String[] member = account("Bruno Lima", "1992-02-02");
        login("1990-01-01");
        String card = addCard("4111 1111 1111 1111", 1);
        final NordaRex_ConfigManagerActivity screen = userScreen(NordaRex_ProfileOptions.FAMILY);
        // The member's number is typed without the leading 55.
        click(screen, R.id.button_parentListFrag_addParent);
        ((EditText) top(screen, R.id.edittext_addparent_insertphone_phone)).setText(member[1].substring(2));
        click(screen, R.id.button_addparent_selectcc);
        NordaRex_CreditCardListManager list = start(NordaRex_CreditCardListManager.class, next(screen));
        cardRows(list).getChildAt(0).performClick();
        // The limit screen appears only after a card has been picked in the list.
        TestServers.waitFor(() -> top(screen, R.id.edittext_addparent_insertlimit_limit) != null);
        ((EditText) top(screen, R.id.edittext_addparent_insertlimit_limit)).setText("15000");
        click(screen, R.id.button_addparent_showconfirmation);
        // The confirmation shows the type of the Visa credit card picked.
        assertEquals("CREDITO", ((TextView) top(screen, R.id.textView_ccsub_ccType)).getText().toString()); // a Visa credit card
        click(screen, R.id.button_addparent_confirm);
        // The family list shows the member's row by digits 4 to 8 of the phone.
        row(screen, member[1].substring(4, 9));
        assertEquals(15000, sharing(card).get("recurringBalance").getAsInt()); // R$ 150,00
        // 15000 typed is stored as 15000 cents. Status 0 means the member has not yet accepted;
        // familyAcceptAndRemove sees 1 after accepting.
        assertEquals(0, sharing(card).get("status").getAsInt());
    }

    @Test
    public void familyAddMemberFromTheAdvancedOptionsKeepsTheCents() throws Exception {
        String[] member = account("Bruno Lima", "1992-02-02");
        login("1990-01-01");
        final String card = addCard("4111 1111 1111 1111", 1);
        final NordaRex_ConfigManagerActivity screen = userScreen(NordaRex_ProfileOptions.FAMILY);
        click(screen, R.id.button_parentListFrag_addParent);
        ((EditText) top(screen, R.id.edittext_addparent_insertphone_phone)).setText(member[1].substring(2));
        click(screen, R.id.button_addparent_selectcc);
        cardRows(start(NordaRex_CreditCardListManager.class, next(screen))).getChildAt(0).performClick();
        TestServers.waitFor(() -> top(screen, R.id.edittext_addparent_insertlimit_limit) != null);
        ((EditText) top(screen, R.id.edittext_addparent_insertlimit_limit)).setText("113"); // R$ 1,13
        click(screen, R.id.button_addparent_showconfirmation);
        click(screen, R.id.layout_button_advanced_options);
        // The share is saved from the advanced options, so the value typed before them must keep
        // its cents.
        click(screen, R.id.ll_sharedetails_buttons); // saved from the advanced options
        TestServers.waitFor(() -> sharing(card).has("recurringBalance"));
        assertEquals(113, sharing(card).get("recurringBalance").getAsInt());
    }

    /** Saves the edit screen on top and waits for the advanced options screen it goes back to. */
    static void save(Activity a) throws Exception {
        // After each save the edit screen closes and the advanced options, which hold
        // layout_link_off, are back on top.
        click(a, R.id.button_sharedetails_salvar);
        TestServers.waitFor(() -> top(a, R.id.layout_link_off) != null);
    }

    /** The share's details on top name the member by their formatted number. */
    static void assertMember(Activity screen, String phone) {
        // E.g. 5551985678902 must show as +55 (51) 98567-8902.
        assertEquals(phone.replaceFirst("(..)(..)(.....)(....)", "+$1 ($2) $3-$4"), ((TextView) top(screen, R.id.text_sharedetails_benefitedname)).getText().toString());
    }

    @Test
    public void familyEditLimitsDaysHoursAndEndDate() throws Exception {
        String[] member = account("Bruno Lima", "1992-02-02");
        login("1990-01-01");
        final String card = addCard("4111 1111 1111 1111", 1);
        share(card, member[1], null, 0, 0, 10000, NordaRex_FamilyProfileManager.IntervalType.MONTHS);
        NordaRex_ConfigManagerActivity screen = userScreen(NordaRex_ProfileOptions.FAMILY);
        String shown = member[1].substring(4, 9);
        row(screen, shown).performClick();
        assertMember(screen, member[1]); // the owner sees the member
        // The limit is changed through the limit screen and confirmed with yes(); the row is then
        // opened again for the advanced options.
        click(screen, R.id.button_sharedetails_changelimit);
        ((EditText) top(screen, R.id.edittext_addparent_insertlimit_limit)).setText("20000");
        click(screen, R.id.button_addparent_showconfirmation);
        yes();
        row(screen, shown).performClick();
        click(screen, R.id.layout_button_advanced_options);
        click(screen, R.id.layout_for_transaction);
        ((EditText) top(screen, R.id.edittext_addparent_insertlimit_limit)).setText("5000");
        save(screen);
        click(screen, R.id.layout_max_transaction);
        ((EditText) top(screen, R.id.edittext_addparent_insertlimit_limit)).setText("3");
        save(screen);
        click(screen, R.id.layout_dayofweek);
        click(screen, R.id.layout_monday);
        save(screen);
        click(screen, R.id.layout_hour);
        click(screen, R.id.img_morning);
        save(screen);
        // The date typed as 25122030 is stored as 2030-12-25.
        click(screen, R.id.layout_link_off);
        ((EditText) top(screen, R.id.edittext_addparent_insert_date)).setText("25122030");
        save(screen);
        JsonObject s = sharing(card);
        assertEquals(20000, s.get("recurringBalance").getAsInt());
        assertEquals(5000, s.get("transactionPriceLimit").getAsInt());
        assertEquals(3, s.get("totalTransactionsLimit").getAsInt());
        assertEquals("[1]", s.get("weekdays").toString()); // Monday
        // Choosing morning gives the 7:00:01 to 12:00:00 schedule.
        assertEquals("{\"start\":\"7:00:01\",\"end\":\"12:00:00\"}", s.getAsJsonArray("schedules").get(0).toString());
        assertEquals("2030-12-25", s.get("expirationDate").getAsString());
    }

    @Test
    public void familyAcceptAndRemove() throws Exception {
        String[] member = account("Bruno Lima", "1992-02-02");
        String[] owner = login("1990-01-01");
        final String card = addCard("4111 1111 1111 1111", 1);
        share(card, member[1], null, 0, 0, 10000, NordaRex_FamilyProfileManager.IntervalType.MONTHS);
        // Logs the owner out so the member can log in on the same device.
        NordaRexPayment.logout(host());
        TestServers.waitFor(() -> !NordaRexPayment.isLogged());
        loginAs(member[0]);
        NordaRex_ConfigManagerActivity screen = userScreen(NordaRex_ProfileOptions.FAMILY);
        // Opening the family screen as the member shows the pending share for an answer.
        TestServers.waitFor(() -> ShadowDialog.getLatestDialog() != null); // "... quer compartilhar um limite mensal de R$ 100,00. Você aceita?"
        yes();
        // Accepting changes the sharing's status to 1.
        TestServers.waitFor(() -> sharing(card).get("status").getAsInt() == 1);
        row(screen, owner[1].substring(4, 9)).performClick();
        assertMember(screen, member[1]);
        // Cancelling from the member's side and confirming ends the sharing on the server.
        click(screen, R.id.button_sharedetails_cancel);
        yes();
        TestServers.waitFor(() -> !sharing(card).has("status"));
    }

    // ------------------------------------------------------------------ QR codes, debt

    /** A merchant's query-string QR code (a=FINTECH), paid online or offline, accepting Visa and Master credit. */
    static String merchantQr(String mode, String transactionId, int amount) {
        // The mode, transaction id and amount in cents go into fields c, d and e. The l value
        // comes back as merchantKeyId in an offline confirmation.
        return "nordarex://pay?a=FINTECH&b=1&c=" + mode + "&d=" + transactionId + "&e=" + amount + "&f=Padaria&g=1&h=10&i=110000000&j=T&k=blob1&l=key1";
    }

    /** Pays the QR code as handleQRCode opens it, with the screen's pay button. */
    static NordaRex_PaymentActivity payQr(String qr) throws Exception {
        NordaRex_ExampleActivity host = host();
        type(host, R.id.example_input, qr);
        host.findViewById(R.id.example_qrPay).performClick();
        NordaRex_PaymentActivity pay = start(NordaRex_PaymentActivity.class, next(host));
        // The screen has read the merchant name from the code.
        assertEquals("Padaria", ((TextView) pay.findViewById(R.id.textview_paydetails_merchantName)).getText().toString());
        PaymentServer.setPaying(true);
        try {
            pay.findViewById(R.id.comp_payDetailsFrag_4allcomponent).findViewById(R.id.rl_component4all_buttonLayout).performClick();
            start(NordaRex_CheckGPSContinueActivity.class, next(pay));
            // An online payment shows the success fragment, and an offline one finishes the
            // screen, so either ends the wait.
            TestServers.waitFor(() -> pay.isFinishing() || pay.getSupportFragmentManager().findFragmentByTag("TRANSACTION SUCCESS FRAGMENT") != null);
        } finally {
            PaymentServer.setPaying(false);
        }
        return pay;
    }

    @Test
    public void qrCodePaidOnline() throws Exception {
        login("1990-01-01");
        addCard("4111 1111 1111 1111", 1);
        String txn = "Q" + System.nanoTime();
        NordaRex_PaymentActivity pay = payQr(merchantQr("PAY_ONLINE", txn, 1500));
        pay.findViewById(R.id.button_payDetails_closeFrag).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        assertTrue(pay.isFinishing());
        // The paid transaction must appear in the receipt list.
        row(userScreen(NordaRex_ProfileOptions.RECEIPT), "Transação " + txn);
    }

    @Test
    public void qrCodePaidWhileThePaymentScreenPauses() throws Exception {
        login("1990-01-01");
        addCard("4111 1111 1111 1111", 1);
        NordaRex_ExampleActivity host = host();
        type(host, R.id.example_input, merchantQr("PAY_ONLINE", "Q" + System.nanoTime(), 1500));
        host.findViewById(R.id.example_qrPay).performClick();
        final ActivityController<NordaRex_PaymentActivity> controller = Robolectric.buildActivity(NordaRex_PaymentActivity.class, next(host)).setup();
        final NordaRex_PaymentActivity pay = controller.get();
        // Replaces the purchase callback registered by the host. The charge goes through the
        // payment screen's own call, then the screen pauses before the answer.
        NordaRexPayment.setPurchase((token, cardId, email, phone, type) -> {
            pay.call(token, cardId, email, phone, type); // the charge is sent...
            controller.pause(); // ...and the screen pauses before its answer comes
            return null;
        });
        PaymentServer.setPaying(true);
        try {
            pay.findViewById(R.id.comp_payDetailsFrag_4allcomponent).findViewById(R.id.rl_component4all_buttonLayout).performClick();
            start(NordaRex_CheckGPSContinueActivity.class, next(pay));
            // The success fragment must still be added even though the screen paused first.
            TestServers.waitFor(() -> pay.getSupportFragmentManager().findFragmentByTag("TRANSACTION SUCCESS FRAGMENT") != null);
        } finally {
            PaymentServer.setPaying(false);
        }
    }

    @Test
    public void logoutAfterAQrPaymentLeavesNoStoredUser() throws Exception {
        String[] member = account("Bruno Lima", "1992-02-02");
        login("1990-01-01");
        share(addCard("4111 1111 1111 1111", 1), member[1], null, 0, 0, 10000, NordaRex_FamilyProfileManager.IntervalType.MONTHS);
        // Opening the family screen stores the sharing locally, so the logout has stored data to
        // clear.
        row(userScreen(NordaRex_ProfileOptions.FAMILY), member[1].substring(4, 9)); // the family screen stores the sharing
        payQr(merchantQr("PAY_ONLINE", "Q" + System.nanoTime(), 1500));
        NordaRexPayment.logout(host());
        TestServers.waitFor(() -> NordaRex_FamilyProfilePersistance.getInstance().getSharedCards().isEmpty());
        assertFalse(NordaRexPayment.isLogged());
        // The stored user that remains after logout has no full name.
        assertNull(NordaRex_UserPersistence.getInstance().getActiveUser().getFullName());
    }

    @Test
    public void qrCodePaidOfflineShowsTheConfirmationCode() throws Exception {
        login("1990-01-01");
        addCard("4111 1111 1111 1111", 1);
        // An offline code with an empty transaction id and 990 cents.
        NordaRex_PaymentActivity pay = payQr(merchantQr("PAY_OFFLINE", "", 990));
        assertTrue(pay.isFinishing());
        Intent show = next(pay);
        assertEquals(NordaRex_showQRCode.class.getName(), show.getComponent().getClassName());
        // The confirmation sent to the QR screen is JSON, with the merchant key and amount from
        // the scanned code.
        JsonObject confirmation = new JsonParser().parse(show.getStringExtra("qrcode_content")).getAsJsonObject();
        assertEquals("key1", confirmation.get("merchantKeyId").getAsString());
        assertEquals(990, confirmation.get("amount").getAsInt());
        start(NordaRex_showQRCode.class, show);
    }

    /** The drawn image is the bare code: read as such (without the hint zxing misses the finder patterns of ~1 in 8 codes). */
    static final java.util.Map<DecodeHintType, Object> PURE = java.util.Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE);

    /** The text of the QR code an image view shows. */
    static String qrText(ImageView image) throws Exception {
        // The ARGB pixels are copied out of the image for zxing's luminance source.
        android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))), PURE).getText();
    }

    @Test
    public void offlineQrCodeShownAndUnwrapped() throws Exception {
        login("1990-01-01");
        addCard("4111 1111 1111 1111", 1);
        NordaRex_ExampleActivity host = host();
        type(host, R.id.example_input, "T77");
        host.findViewById(R.id.example_offlineQr).performClick();
        NordaRex_QrCodeActivity qr = start(NordaRex_QrCodeActivity.class, next(host));
        JSONObject fields = NordaRexPayment.unwrapBase64OfflineQrCode(qrText((ImageView) qr.findViewById(R.id.qrCode_image)));
        assertEquals("T77", fields.getString("transactionId"));
        // The example screen makes the offline code with amount 1000 and merchant "Loja Exemplo".
        assertEquals("1000", fields.getString("amount"));
        assertEquals("Loja Exemplo", fields.getString("ec"));
    }

    @Test
    public void debtPaymentPage() throws Exception {
        NordaRex_ExampleActivity host = host();
        type(host, R.id.example_input, "http://127.0.0.1:8090/debito/D1");
        host.findViewById(R.id.example_debt).performClick();
        idle();
        // The debt page URL is loaded as typed in the web view.
        assertEquals("http://127.0.0.1:8090/debito/D1", shadowOf((android.webkit.WebView) host.findViewById(R.id.debtPay_webview)).getLastLoadedUrl());
        ((NordaRex_DebtPayFragment) host.getFragmentManager().findFragmentById(android.R.id.content)).onFragmentInteraction(true); // the page's answer
        idle();
        // After the page's answer, the debt fragment and its web view are gone.
        assertNull(host.findViewById(R.id.debtPay_webview));
    }

    // ------------------------------------------------------------------ account data, from the example screen

    @Test
    public void accountDataCallsFromTheExample() throws Exception {
        NordaRex_ExampleActivity host = host();
        host.findViewById(R.id.example_login).performClick();
        // With nobody logged in, the login button opens ScreenManager.
        assertEquals(NordaRex_ScreenManager.class.getName(), next(host).getComponent().getClassName());
        String[] user = login("Ana Souza", "1990-01-01");
        host.findViewById(R.id.example_login).performClick();
        // Once logged in, the same button only reports that a user is already logged in.
        assertEquals("Sistema já possui usuário logado.", output(host));
        type(host, R.id.example_input, "Ana Souza Lima");
        host.findViewById(R.id.example_updateUser).performClick();
        TestServers.waitFor(() -> output(host).equals("Nome alterado"));
        host.findViewById(R.id.example_getUser).performClick();
        TestServers.waitFor(() -> output(host).contains("\"fullName\":\"Ana Souza Lima\""));
        assertTrue(output(host).contains(user[0]));
        host.findViewById(R.id.example_preference).performClick();
        TestServers.waitFor(() -> output(host).equals("Extratos por e-mail ativados"));
        host.findViewById(R.id.example_persistedUser).performClick();
        assertEquals(user[0], new JSONObject(output(host)).getString("email"));
    }
}
