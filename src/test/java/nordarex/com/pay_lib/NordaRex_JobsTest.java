package nordarex.com.pay_lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import nordarex.com.pay_lib.addCardContinueFlux.NordaRex_AddCardNewFluxActivity;

import nordarex.com.pay_lib.example.NordaRex_ExampleActivity;

import com.cyrerio.mcommerce.TestServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PaymentServer;

/** The payment library's jobs (cards, pay, user screen, family, QR, account data), each from its public call. */
@RunWith(RobolectricTestRunner.class)
public class NordaRex_JobsTest {

    Application app;
    static int seq;

    @Before
    public void setUp() throws Exception {
        TestServers.start();
        app = RuntimeEnvironment.getApplication();
        if (!(app instanceof com.cyrerio.mcommerce.MCommerceApplication)) NordaRexPayment.initLib(app);
        NordaRex_UserPersistence.getInstance().clearUser();
        NordaRex_Lib4all.setActiveCC(null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** A new account on the stand-in, logged in through the library's own calls (startLogin, completeLogin with the SMS code). */
    static String[] login(String birthdate) throws Exception {
        seq++;
        long n = (System.nanoTime() / 1000 + seq) % 10000000L;
        String email = "pay" + n + "@exemplo.com", phone = String.format("5198%07d", n);
        PaymentServer.addAccount(email, phone, null, "Ana Souza", "52998224725", birthdate);
        final String[] token = {null};
        NordaRex_UserManager.getInstance().startCustomerLoginWithAction(email, true, false,
                json -> token[0] = json.get("loginToken").getAsString(), Throwable::printStackTrace);
        TestServers.waitFor(() -> token[0] != null);
        final boolean[] done = {false};
        NordaRex_UserManager.getInstance().completeCustomerLogin(token[0], PaymentServer.lastSmsCode(), () -> done[0] = true);
        TestServers.waitFor(() -> done[0]);
        return new String[]{email, phone};
    }

    /** Adds a card of the given type with the library's card calls (vault key, prepareCard, addCreditCard, details); gives its id. */
    static String addCard(String number, int type) throws Exception {
        NordaRex_CreditCard cc = new NordaRex_CreditCard();
        cc.setCreditCardNumber(number);
        cc.setCredicardExpirationDate("12/30");
        cc.setCardHolderName("ANA SOUZA");
        cc.setCcType(type);
        final boolean[] done = {false};
        final NordaRex_CreditCardManager m = NordaRex_CreditCardManager.getSharedInstance();
        m.sendCardToVaultWithAction(NordaRex_SessionToken.getSessionToken(), cc, "123", () ->
                m.addCreditCardWithAction(NordaRex_SessionToken.getSessionToken(), m.getTempVaultToken(), false, () -> done[0] = true,
                        (rx.functions.Action1<Throwable>) Throwable::printStackTrace), (rx.functions.Action1<Throwable>) Throwable::printStackTrace, null);
        TestServers.waitFor(() -> done[0]);
        java.util.ArrayList<NordaRex_CreditCard> cards = NordaRex_UserManager.getInstance().getUserCardList();
        final String id = cards.get(cards.size() - 1).getCreditCardId();
        done[0] = false;
        m.addCardToPersistanceWithAction(id, () -> done[0] = true);
        TestServers.waitFor(() -> done[0]);
        return id;
    }

    static <T extends Activity> T start(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    static Intent next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("no activity started", i);
        return i;
    }

    @Test
    public void pickCard() throws Exception {
        login("1990-01-01");
        String card = addCard("4111 1111 1111 1111", 1);
        NordaRex_ExampleActivity host = start(NordaRex_ExampleActivity.class, null);
        host.findViewById(R.id.example_pickCard).performClick();
        NordaRex_CreditCardListManager list = start(NordaRex_CreditCardListManager.class, next(host));
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.recyclerView_cardList_cards);
        rv.getChildAt(0).performClick();
        assertTrue(list.isFinishing());
        assertEquals("Cartão escolhido: " + card, ((TextView) host.findViewById(R.id.example_output)).getText().toString());
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static RecyclerView cardRows(Activity a) {
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.recyclerView_cardList_cards);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv;
    }

    static String text(View row) {
        return ((TextView) row.findViewById(R.id.textview_ccItemList_mask)).getText().toString();
    }

    @Test
    public void addCardWithMissingBirthdate() throws Exception {
        login(null);
        NordaRex_ExampleActivity host = start(NordaRex_ExampleActivity.class, null);
        host.findViewById(R.id.example_pickCard).performClick();
        NordaRex_CreditCardListManager list = start(NordaRex_CreditCardListManager.class, next(host));
        list.findViewById(R.id.newSignup_button_AddCCRationale_continue).performClick();
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        final NordaRex_AddCardNewFluxActivity flux = start(NordaRex_AddCardNewFluxActivity.class, add);
        type(flux, R.id.input_insertDataFrag_dataField, "02/03/1990");
        flux.findViewById(R.id.button_insertDataFrag_continue).performClick();
        TestServers.waitFor(() -> flux.findViewById(R.id.contFragment_ccNumberField) != null);
        assertEquals("1990-03-02", NordaRexPayment.getPersistedUser().getString("birthdate"));
        type(flux, R.id.contFragment_ccNumberField, "4111111111111111");
        type(flux, R.id.contFragment_ccNameField, "ANA SOUZA");
        type(flux, R.id.contFragment_ccDateField, "1230");
        type(flux, R.id.contFragment_ccCVVField, "123");
        flux.findViewById(R.id.button_addCardContinueFrag_continue).performClick();
        TestServers.waitFor(flux::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(flux).getResultCode());
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        NordaRex_CreditCard card = NordaRex_UserManager.getInstance().getDefaultUserCC();
        assertEquals("1111", card.getCreditCardNumber());
        assertEquals(1, card.getBrandId());
        assertTrue(text(cardRows(list).getChildAt(0)).endsWith("1111"));
    }

    @Test
    public void defaultAndDelete() throws Exception {
        login("1990-01-01");
        String first = addCard("4111 1111 1111 1111", 1), second = addCard("5555 5555 5555 4444", 1);
        assertEquals(first, NordaRex_UserManager.getInstance().getDefaultUserCC().getCreditCardId());
        Intent i = new Intent(app, NordaRex_CreditCardListManager.class);
        NordaRex_CreditCardListManager list = start(NordaRex_CreditCardListManager.class, i);
        RecyclerView rv = cardRows(list);
        assertEquals(3, rv.getChildCount());
        rv.getChildAt(1).performClick(); // opens the card's menu
        list.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, new org.robolectric.fakes.RoboMenuItem(1));
        TestServers.waitFor(() -> second.equals(NordaRex_UserManager.getInstance().getDefaultUserCC().getCreditCardId()));
        rv = cardRows(list);
        rv.getChildAt(0).performClick();
        list.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, new org.robolectric.fakes.RoboMenuItem(2));
        TestServers.waitFor(() -> NordaRex_UserManager.getInstance().getUserCardList().size() == 1);
        assertEquals(second, NordaRex_UserManager.getInstance().getUserCardList().get(0).getCreditCardId());
    }
}
