/*
 * Decides once in onCreate and hands over at once: it never sets a content view and finishes right
 * after starting the next activity, so it doesn't stay on the back stack.
 */
package nordarex.com.pay_lib.newSignInFlux;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import nordarex.com.pay_lib.NordaRex_UserManager;
import nordarex.com.pay_lib.Nordarex_AddCCandPayActivity;
import nordarex.com.pay_lib.enableGPSFlux.NordaRex_CheckGPSContinueActivity;

/**
 * Goes on to the payment once a login made for paying has finished (NordaRex_ScreenManager). With a
 * default card it pays through NordaRex_CheckGPSContinueActivity, passing on the payment-check
 * extras it got (cardList_to_check_payment, accepted_paytypes_to_check_payment); without one it
 * adds a card first (Nordarex_AddCCandPayActivity, which then pays). It has no screen of its own.
 */
public class NordaRex_SignInPayFluxActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent next;
        if (NordaRex_UserManager.getInstance().getDefaultUserCC() != null) {
            next = new Intent(this, NordaRex_CheckGPSContinueActivity.class);
            // Copies every extra of the received intent, not only the two payment-check ones.
            next.putExtras(getIntent());
        } else {
            next = new Intent(this, Nordarex_AddCCandPayActivity.class);
        }
        startActivity(next);
        finish();
    }
}
