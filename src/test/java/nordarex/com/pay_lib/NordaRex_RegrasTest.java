/*
 * Checks the rules with direct calls and no server. The password checks read the e-mail, phone and
 * CPF held by the NordaRex_Lib4all instance and static field rather than taking them as arguments,
 * so passwordStrength sets them first and resets the component in finally. setApplicationId must
 * reject bad ids without replacing the accepted one, and NordaRex_CreditCard must rebuild its
 * shared details from a Parcel.
 */
package nordarex.com.pay_lib;

import static org.junit.Assert.*;

import android.os.Parcel;

import nordarex.com.pay_lib.newSignUpFlux.NordaRex_InputValidator;
import nordarex.com.pay_lib.utils.NordaRex_CpfCnpjUtil;
import nordarex.com.pay_lib.utils.Schedules;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the login and sign-up rest on: CPF/CNPJ check digits, password strength, the application id's form; a shared card through a parcel. */
@RunWith(RobolectricTestRunner.class)
public class NordaRex_RegrasTest {

    @Test
    public void cpfAndCnpjCheckDigits() {
        assertTrue(NordaRex_CpfCnpjUtil.isValidCPF("52998224725"));
        // A changed last digit, two swapped check digits, eleven equal digits and a ten-digit
        // string must all be rejected.
        assertFalse(NordaRex_CpfCnpjUtil.isValidCPF("52998224724"));
        assertFalse(NordaRex_CpfCnpjUtil.isValidCPF("52998224752"));
        assertFalse(NordaRex_CpfCnpjUtil.isValidCPF("11111111111"));
        assertFalse(NordaRex_CpfCnpjUtil.isValidCPF("5299822472"));
        assertTrue(NordaRex_CpfCnpjUtil.isValidCNPJ("11222333000181"));
        assertFalse(NordaRex_CpfCnpjUtil.isValidCNPJ("11222333000182"));
        // An eleven-digit CPF is not accepted as a CNPJ.
        assertFalse(NordaRex_CpfCnpjUtil.isValidCNPJ("52998224725"));
    }

    static NordaRex_InputValidator password(String p) {
        return NordaRex_InputValidator.newInstance(p);
    }

    @Test
    public void passwordStrength() {
        // what the identifier form and the sign-up form left for the checks
        NordaRex_Lib4all.getInstance().setInitialEmail("maria.silva@exemplo.com");
        NordaRex_Lib4all.getInstance().setInitialPhone("5551991827364");
        // The CPF is set with its dots and dash. containsCpfSequence below still finds a plain
        // digit run, so the check works on the digits alone.
        NordaRex_Lib4all.setCpf("529.982.247-25");
        try {
            // Five characters fail the length check and six pass.
            assertFalse(password("Ab7#k").isValidLength());
            assertTrue(password("Ab7#kq").isValidLength());
            // The password holds the local part of the e-mail set above.
            assertTrue(password("xmaria.silva9").containsEmailAddress());
            // An ascending run of digits, digits that wrap from 9 to 0, descending letters and one
            // repeated digit each count as a sequence.
            assertTrue(password("Qw1234#").isSequence());
            assertTrue(password("Qw9012#").isSequence());
            assertTrue(password("QwDcBa#").isSequence());
            assertTrue(password("Qw7777#").isSequence());
            // 982247 is a run of the CPF's digits with its punctuation left out.
            assertTrue(password("k982247z").containsCpfSequence());
            // 827364 is the last six digits of the phone set above.
            assertTrue(password("a827364b").containsPhoneSequence());
            NordaRex_InputValidator good = password("Ab7#kq9w");
            // One password has to pass every content check at once, so the checks do not reject
            // everything.
            assertFalse(good.containsEmailAddress() || good.isSequence() || good.containsCpfSequence() || good.containsPhoneSequence());
        } finally {
            // Resetting in finally keeps the e-mail and phone set here from reaching tests that
            // share the instance.
            NordaRex_Lib4all.getInstance().resetComponent();
        }
    }

    @Test
    public void applicationIdHasThreePartsStartingWithAndroid() {
        // The accepted id has three underscore-separated parts, the first being android.
        NordaRexPayment.setApplicationId("android_loja_1");
        assertEquals("android_loja_1", NordaRex_Lib4all.getInstance().getApplicationId());
        // The rejected ids cover a different prefix, two parts, four parts and an empty third
        // part.
        for (String bad : new String[]{"iOS_loja_1", "Android_loja", "Android_loja_1_2", "Android_loja_"}) {
            try {
                NordaRexPayment.setApplicationId(bad);
                fail(bad);
            } catch (RuntimeException e) {
                // The rejection arrives as a RuntimeException whose cause carries the message.
                assertEquals("ApplicationId Inválido.", e.getCause().getMessage());
            }
        }
        // Each rejected id leaves the last accepted id in place.
        assertEquals("android_loja_1", NordaRex_Lib4all.getInstance().getApplicationId());
    }

    @Test
    public void aCardKeepsItsSharingLimitsDaysAndHoursThroughAParcel() {
        NordaRex_CreditCardSharedDetails shared = new NordaRex_CreditCardSharedDetails();
        shared.setRecurringBalance(15000);
        shared.setTransactionPriceLimit(5000);
        shared.setTotalTransactionsLimit(3);
        shared.setWeekDays(new ArrayList<>(Arrays.asList(1, 5)));
        // Only the end time is checked below. The start time is just carried along.
        shared.setSchedules(new ArrayList<>(Arrays.asList(new Schedules("7:00:01", "12:00:00"))));
        shared.setExpirationDate("2030-12-25");
        NordaRex_CreditCard card = new NordaRex_CreditCard();
        card.setSharedDetails(new ArrayList<>(Arrays.asList(shared)));
        Parcel p = Parcel.obtain();
        card.writeToParcel(p, 0);
        // Rewinding to 0 makes CREATOR read from the start what writeToParcel wrote. Without it,
        // reading would begin after the written data.
        p.setDataPosition(0);
        NordaRex_CreditCardSharedDetails back = NordaRex_CreditCard.CREATOR.createFromParcel(p).getSharedDetails().get(0);
        // The parcel is recycled only after back holds the read values.
        p.recycle();
        assertEquals(15000, back.getRecurringBalance());
        assertEquals(5000, back.getTransactionPriceLimit());
        assertEquals(3, back.getTotalTransactionsLimit());
        assertEquals(Arrays.asList(1, 5), back.getWeekDays());
        assertEquals("12:00:00", back.getSchedules().get(0).getEnd());
        assertEquals("2030-12-25", back.getExpirationDate());
    }
}
