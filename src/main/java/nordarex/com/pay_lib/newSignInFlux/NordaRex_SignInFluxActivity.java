/*
 * Holds the sign-in state in two static fields that the screen fragments fill through getDummyUser
 * and setDummySessionToken while this activity shows them. The first screen is chosen once, on a
 * fresh start, and later screens are pushed with showOnTop. Both success callbacks end in
 * finishSignIn, the only place the collected user and token are written to the stored user and the
 * session.
 */
package nordarex.com.pay_lib.newSignInFlux;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_SessionToken;
import nordarex.com.pay_lib.NordaRex_User;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.R;

/**
 * Finishes a login started by NordaRex_UserManager.startCustomerLogin (NordaRex_Lib4all.showEnterPin,
 * request code NordaRex_ScreenManager.RESULT_USER_SIGNED_IN). It opens on the password screen when the account has a password
 * (user_has_password), on the blocked-password screen when it is blocked (password_is_blocked),
 * and on the SMS code screen otherwise. The screens fill the dummy user and session token; on
 * success the user is persisted and the activity returns RESULT_OK.
 */
public class NordaRex_SignInFluxActivity extends AppCompatActivity implements NordaRex_InsertPasswordFragment.OnFinishedInsertingPassword,
        NordaRex_InsertChallengeSignInFragment.OnFinishedInsertingChallenge {

    public static final String EXTRA_HAS_PASSWORD = "user_has_password";
    public static final String EXTRA_PASSWORD_BLOCKED = "password_is_blocked";

    /**
     * Static, so the fragments reach the same object without a reference to this activity; it is
     * replaced in onCreate on each fresh start.
     */
    private static NordaRex_User dummyUser = new NordaRex_User();
    private static String dummySessionToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nordarex_activity_sign_in_flux);
        // The reset happens only on a fresh start, so a recreation keeps what the screens already
        // collected.
        if (savedInstanceState == null) {
            dummyUser = new NordaRex_User();
            dummySessionToken = null;
            Fragment first;
            // The blocked flag wins over the password flag: with both true, the blocked-password
            // screen is shown.
            if (getIntent().getBooleanExtra(EXTRA_PASSWORD_BLOCKED, false)) {
                first = new NordaRex_BlockedPasswordFragment();
            } else if (getIntent().getBooleanExtra(EXTRA_HAS_PASSWORD, false)) {
                first = NordaRex_InsertPasswordFragment.newInstance();
            } else {
                // The library's instance, so NordaRex_SMSLog can hand it the code.
                first = NordaRex_Lib4all.getInstance().getSignInInsertChallenge();
            }
            // The first screen is not put on the back stack, so back from it leaves the activity.
            getSupportFragmentManager().beginTransaction().replace(R.id.signInFlux_frame, first).commit();
        }
    }

    public static NordaRex_User getDummyUser() {
        return dummyUser;
    }

    public static void setDummySessionToken(String sessionToken) {
        dummySessionToken = sessionToken;
    }

    private void showOnTop(Fragment fragment) {
        // Added to the back stack, so back returns to the screen underneath.
        getSupportFragmentManager().beginTransaction().replace(R.id.signInFlux_frame, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onPasswordRecover() {
        showOnTop(new NordaRex_ForgotPasswordFragment());
    }

    @Override
    public void onPasswordBlocked() {
        showOnTop(new NordaRex_BlockedPasswordFragment());
    }

    @Override
    public void onPasswordSuccess() {
        finishSignIn();
    }

    @Override
    public void onChallengeSuccess() {
        finishSignIn();
    }

    /**
     * The cards were persisted one by one while the list was read, so the dummy user takes the
     * persisted list before it replaces the stored user.
     */
    private void finishSignIn() {
        // Needs a stored active user. The token is set after the user is stored, and the result is
        // sent last.
        dummyUser.setCcList(NordaRex_UserPersistence.getInstance().getActiveUser().getCreditCardList());
        NordaRex_UserPersistence.getInstance().updateUser(dummyUser);
        NordaRex_SessionToken.setSessionToken(dummySessionToken);
        setResult(RESULT_OK);
        finish();
    }
}
