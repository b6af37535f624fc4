/*
 * Robolectric tests of the library's payment rules, built on the static helpers imported from
 * NordaRex_JobsTest. Each test logs in a fresh account and adds cards through the library's card
 * calls. It then drives a host screen, the pay button or a manager call, and checks the latest
 * dialog's text, the purchases list or the server's sharing record. setUp runs ready() before each
 * test, so every test starts with nobody logged in, the default accepted brands and credit as the
 * payment type.
 */
package nordarex.com.pay_lib;

import static nordarex.com.pay_lib.NordaRex_JobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrerio.mcommerce.TestServers;

import nordarex.com.pay_lib.addCardContinueFlux.NordaRex_AddCardNewFluxActivity;
import nordarex.com.pay_lib.enableGPSFlux.NordaRex_CheckGPSContinueActivity;
import nordarex.com.pay_lib.example.NordaRex_ExampleActivity;
import nordarex.com.pay_lib.familyProfileFlux.NordaRex_AddParentChooseLimitFragment;
import nordarex.com.pay_lib.familyProfileFlux.NordaRex_FamilyProfileManager;
import nordarex.com.pay_lib.profileOptionsFlux.NordaRex_ProfileOptions;
import nordarex.com.pay_lib.utils.NordaRex_AcceptPaymentTypesUtil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The rules the payment jobs rest on: accepted card types and brands, adding a card, the default card, deleting a shared card, leaving the data step, times in the device's zone, a refused e-mail change, family limits. */
@RunWith(RobolectricTestRunner.class)
public class NordaRex_JobsRegrasTest {

    /**
     * The application prepared by ready(); used as a Context and to read string resources in the
     * assertions.
     */
    Application app;

    @Before
    public void setUp() throws Exception {
        app = ready();
    }

    /**
     * Gives the message of the most recent dialog Robolectric recorded, or an empty string when
     * none was shown. A missing dialog then fails an assertion by a text mismatch, not a
     * NullPointerException. The dialog's message view must be a TextView with
     * android.R.id.message.
     */
    static String dialogText() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d == null ? "" : ((android.widget.TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aCardTypeNotAcceptedIsRefused() throws Exception {
        login("1990-01-01");
        // Card type 2 is the debit type, so the stored card is debit only.
        addCard("4111 1111 1111 1111", 2); // debit
        NordaRex_ExampleActivity host = start(NordaRex_ExampleActivity.class, null);
        NordaRex_NordaRexComponent button = payButton(host);
        // Narrowing the button's accepted types to credit makes the active debit card
        // incompatible.
        button.setPaytypeValue(new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT)));
        // Waits until the button has loaded the user's card and shows the card layout, so the
        // click meets a button with a card.
        TestServers.waitFor(() -> button.findViewById(R.id.rl_component4all_ccLayout).getVisibility() == View.VISIBLE);
        button.findViewById(R.id.rl_component4all_buttonLayout).performClick();
        assertTrue(dialogText().startsWith("Tipo de cartão ativo não é compatível"));
        ShadowDialog.getLatestDialog().dismiss();
        // The library's own entry point must give the same refusal, and no next activity may be
        // started.
        NordaRexPayment.callLoginWithPayment(host);
        assertTrue(dialogText().startsWith("Tipo de cartão ativo não é compatível"));
        assertNull(shadowOf(host).getNextStartedActivity());
        // once both types are accepted the same card goes on to pay
        button.setPaytypeValue(new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT, PAYTYPE.DEBIT)));
        button.findViewById(R.id.rl_component4all_buttonLayout).performClick();
        // The click asks for the GPS check screen, and starting it lets the flow reach the
        // purchase callback registered by payButton. That callback records "cardId email type", so
        // the entry ends in DEBIT.
        start(NordaRex_CheckGPSContinueActivity.class, next(host));
        assertEquals(1, purchases.size());
        assertTrue(purchases.get(0).endsWith(" DEBIT"));
        // a payment started with the caller's own lists keeps to them
        NordaRexPayment.callLoginWithPayment(host, new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT)), new ArrayList<>(Arrays.asList(1, 2)));
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void aBrandNotAcceptedIsRefused() throws Exception {
        login("1990-01-01");
        addCard("5555 5555 5555 4444", 1); // Master
        NordaRex_ExampleActivity host = start(NordaRex_ExampleActivity.class, null);
        NordaRex_NordaRexComponent button = payButton(host);
        // Only Visa is accepted while the active card is a Master, and the refusal appears only
        // after the GPS check screen starts.
        button.setAcceptedCardslist(NordaRex_AcceptedCards.setup().acceptsVisa().create());
        TestServers.waitFor(() -> button.findViewById(R.id.rl_component4all_ccLayout).getVisibility() == View.VISIBLE);
        button.findViewById(R.id.rl_component4all_buttonLayout).performClick();
        start(NordaRex_CheckGPSContinueActivity.class, next(host));
        assertEquals("Marca do cartão ativo não é aceito por este aplicativo.", dialogText());
        assertTrue(purchases.isEmpty());
    }

    @Test
    public void aCardOfBothTypesIsAskedDebitOrCreditWhenBothAreAccepted() throws Exception {
        String[] user = login("1990-01-01");
        // Type 3 marks a card usable as both debit and credit.
        String card = addCard("4111 1111 1111 1111", 3);
        NordaRex_ExampleActivity host = start(NordaRex_ExampleActivity.class, null);
        payButton(host);
        NordaRexPayment.callLoginWithPayment(host);
        start(NordaRex_CheckGPSContinueActivity.class, next(host));
        assertEquals(Arrays.asList(card + " " + user[0] + " CREDIT"), purchases); // only credit is accepted
        // With ANY, a card of both types needs an answer from the user, so a question dialog
        // appears. Its positive button is the debit answer.
        NordaRexPayment.setPaymentType(PAYTYPE.ANY);
        NordaRexPayment.callLoginWithPayment(host);
        start(NordaRex_CheckGPSContinueActivity.class, next(host));
        assertEquals("Você gostaria de pagar via débito ou crédito?", dialogText());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Débito
        // The button's click posts its work to the main looper, and idling runs it before the
        // second purchase is read at index 1.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(card + " " + user[0] + " DEBIT", purchases.get(1));
    }

    @Test
    public void aSharedCardIsDeletedWithOneAnswer() throws Exception {
        String[] member = account("Bruno Lima", "1992-02-02");
        login("1990-01-01");
        String card = addCard("4111 1111 1111 1111", 1);
        // The share has no weekdays and no price or count limit, with a monthly balance of 10000
        // cents.
        share(card, member[1], null, 0, 0, 10000, NordaRex_FamilyProfileManager.IntervalType.MONTHS);
        final List<Integer> answers = new ArrayList<>();
        // The success callback records each answer's code. Expecting exactly one 200 makes a
        // repeated answer or a failure show up as a mismatch.
        NordaRex_CreditCardManager.getSharedInstance().deleteCreditCard(card, true, null, r -> answers.add(r.code()), Throwable::printStackTrace);
        TestServers.waitFor(() -> !answers.isEmpty());
        // Lets the follow-up Rx work end before the list and the server state are compared.
        settle();
        assertEquals(Arrays.asList(200), answers);
        assertFalse(sharing(card).has("status")); // the card and its sharing are gone
    }

    @Test
    public void theDataStepLeftWhileItSaves() throws Exception {
        // A null birthdate makes the add-card screen open on the date step.
        login(null);
        ActivityController<NordaRex_AddCardNewFluxActivity> screen = Robolectric.buildActivity(NordaRex_AddCardNewFluxActivity.class, new Intent()).setup();
        type(screen.get(), R.id.input_insertDataFrag_dataField, "02/03/1990");
        screen.get().findViewById(R.id.button_insertDataFrag_continue).performClick();
        screen.pause().stop().destroy(); // the user leaves before the answer comes
        final List<Throwable> crashes = new ArrayList<>();
        // Keeps the thread's own handler so the finally block can restore it for later tests.
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashes.add(e)); // where Rx reports a callback's crash
        try {
            settle();
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(handler);
        }
        // Comparing with an empty list prints every collected crash in the failure message.
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    @Test
    public void aPaymentsTimeShowsInTheDevicesZoneAfterTheStatementsAreRead() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // TimeZone.setDefault changes the zone for the whole JVM, so the finally block restores
        // the saved zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        try {
            login("1990-01-01");
            String txn = "T" + System.nanoTime();
            paid(txn, addCard("4111 1111 1111 1111", 1), 2590);
            row(userScreen(NordaRex_ProfileOptions.RECEIPT), "Transação " + txn); // the list reads its dates
            SimpleDateFormat hour = new SimpleDateFormat("HH:mm");
            hour.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
            // The shown time is compared with the clock read just before and just after the QR
            // payment. The check then passes even when a minute turns over during the payment,
            // e.g. 14:59 before and 15:00 after.
            String before = hour.format(new Date());
            TextView time = (TextView) payQr(merchantQr("PAY_ONLINE", "Q" + System.nanoTime(), 1500)).findViewById(R.id.textview_paydetails_dateTime);
            String after = hour.format(new Date()), shown = time.getText().toString();
            assertTrue(shown, shown.equals(before) || shown.equals(after));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void acceptedBrands() {
        NordaRex_AcceptedCards other = NordaRex_AcceptedCards.setup().acceptsElo().acceptsHyperCard().create();
        // Elo and HyperCard are brand ids 4 and 9.
        assertEquals(Arrays.asList(4, 9), other.getAcceptedCards());
        assertEquals(Arrays.asList(1, 2), NordaRex_AcceptedCards.getInstance().getAcceptedCards()); // create() leaves the app's list
        NordaRex_AcceptedCards.setup().acceptsElo().define();
        assertTrue(NordaRex_AcceptedCards.getInstance().acceptsElo());
        assertFalse(NordaRex_AcceptedCards.getInstance().acceptsVisa());
        NordaRex_AcceptPaymentTypesUtil util = NordaRex_AcceptPaymentTypesUtil.getInstance();
        assertTrue(util.listContainsBrandId((byte) 4)); // no list of its own: the app's accepted brands
        // Once the util has its own brand list, [1], it stops falling back to the app's list.
        util.setBrandId(new ArrayList<>(Arrays.asList(1)));
        assertFalse(util.listContainsBrandId((byte) 4));
        assertEquals(Arrays.asList(PAYTYPE.CREDIT), util.getPaytypes()); // no list of its own: the payment type
        NordaRex_AcceptedCards.setup().define();
        assertEquals(Arrays.asList(1, 2), NordaRex_AcceptedCards.getInstance().getAcceptedCards()); // an empty definition: Visa and Master
    }

    /** Types a card in the add-card screen and sends it. */
    static NordaRex_AddCardNewFluxActivity enterCard(String number) throws Exception {
        // enterCard starts the screen itself, logs nothing in and adds no card; the caller must
        // already be logged in.
        NordaRex_AddCardNewFluxActivity flux = start(NordaRex_AddCardNewFluxActivity.class, new Intent());
        type(flux, R.id.contFragment_ccNumberField, number);
        type(flux, R.id.contFragment_ccNameField, "ANA SOUZA");
        // Typed as four digits; the field formats them as 12/30.
        type(flux, R.id.contFragment_ccDateField, "1230");
        type(flux, R.id.contFragment_ccCVVField, "123");
        flux.findViewById(R.id.button_addCardContinueFrag_continue).performClick();
        // shown() idles the main looper, so the click's work and any dialog are in place before
        // the caller checks.
        shown(flux);
        return flux;
    }

    @Test
    public void aCardIsAddedOnlyByAnAdultAndOfAnAcceptedBrand() throws Exception {
        login("1990-01-01");
        // Amex is outside the accepted brands; the screen shows the refusal and stays open.
        NordaRex_AddCardNewFluxActivity flux = enterCard("3782 822463 10005"); // Amex
        assertTrue(dialogText().startsWith("Este cartão não é aceito"));
        assertFalse(flux.isFinishing());
        // A birthdate exactly seventeen years before today.
        String seventeen = java.time.LocalDate.now().minusYears(17).toString();
        login(seventeen);
        flux = enterCard("4111 1111 1111 1111");
        assertEquals(app.getString(R.string.user_cannot_add_card), dialogText());
        assertFalse(flux.isFinishing());
        // The refused card was never stored for the user.
        assertTrue(NordaRex_UserManager.getInstance().getUserCardList().isEmpty());
    }

    @Test
    public void theFirstCardIsTheDefaultAndAnUnknownCardLeavesIt() throws Exception {
        login("1990-01-01");
        String first = addCard("4111 1111 1111 1111", 1);
        addCard("5555 5555 5555 4444", 1);
        assertEquals(first, NordaRex_UserManager.getInstance().getDefaultUserCC().getCreditCardId());
        // An unknown id returns false and leaves the first card as the default.
        assertFalse(NordaRex_CreditCardPersistence.getInstance().setDefaultCreditCard("999999"));
        assertEquals(first, NordaRex_UserManager.getInstance().getDefaultUserCC().getCreditCardId());
        // The list rows follow the stored order, and only the default card's row shows the default
        // marker.
        NordaRex_CreditCardListManager list = start(NordaRex_CreditCardListManager.class, new Intent(app, NordaRex_CreditCardListManager.class));
        View firstRow = cardRows(list).getChildAt(0), secondRow = cardRows(list).getChildAt(1);
        assertEquals(View.VISIBLE, firstRow.findViewById(R.id.imageview_ccItemList_defaultCreditCard).getVisibility());
        assertEquals(View.INVISIBLE, secondRow.findViewById(R.id.imageview_ccItemList_defaultCreditCard).getVisibility());
    }

    @Test
    public void anEmailChangeTheServerRefusesShowsItsReason() throws Exception {
        String[] other = account("Bruno Lima", "1992-02-02");
        login("1990-01-01");
        NordaRex_ConfigManagerActivity screen = userScreen(NordaRex_ProfileOptions.USERDATA);
        // Types the other account's e-mail, which is already registered on the server.
        click(screen, R.id.textview_datafrag_editEmail);
        ((EditText) top(screen, R.id.changeUserData_value)).setText(other[0]);
        click(screen, R.id.changeUserData_send);
        TestServers.waitFor(() -> "Email já cadastrado".equals(dialogText()));
    }

    @Test
    public void familyLimitsAreTypedInCentsAndAZeroLimitIsLeftAsItWas() throws Exception {
        EditText field = new EditText(app);
        // The mask reads the digits as cents in pt-BR format: 123456 becomes R$ 1.234,56, and
        // parseAmount turns that back into 1234.56.
        field.addTextChangedListener(new MoneyMaskWithSpace(field, new Locale("pt", "BR")));
        field.setText("123456");
        assertEquals("R$ 1.234,56", field.getText().toString());
        assertEquals(new BigDecimal("1234.56"), NordaRex_AddParentChooseLimitFragment.parseAmount(field.getText().toString(), new Locale("pt", "BR")));

        String[] member = account("Bruno Lima", "1992-02-02");
        login("1990-01-01");
        final String card = addCard("4111 1111 1111 1111", 1);
        // Weekdays 1 and 2, 500 cents per transaction, 2 transactions, 10000 cents per interval,
        // counted in weeks.
        share(card, member[1], new int[]{1, 2}, 500, 2, 10000, NordaRex_FamilyProfileManager.IntervalType.WEEKS);
        String customer = sharing(card).get("customerId").getAsString();
        final boolean[] done = {false};
        // Only the transaction count is non-zero (3). The assertions below show the zeros leave
        // the balance and price limit as they were, and the nulls leave weekdays and interval type
        // as they were.
        NordaRex_FamilyProfileManager.getSharedInstance().updateSharedCard(card, null, customer, 0, null, null, 0, 3, 0, null, () -> done[0] = true, null);
        TestServers.waitFor(() -> done[0]);
        com.google.gson.JsonObject s = sharing(card);
        assertEquals(10000, s.get("recurringBalance").getAsInt());
        assertEquals(500, s.get("transactionPriceLimit").getAsInt());
        assertEquals(3, s.get("totalTransactionsLimit").getAsInt());
        assertEquals(1, s.get("intervalType").getAsInt()); // weeks
        assertEquals("[1,2]", s.get("weekdays").toString());
    }
}
