/*
 * Host hook that receives the session token, e-mail and phone after login.
 */
package nordarex.com.pay_lib;

/**
 * Called by the library once the user has logged in.
 */
public interface NordaRex_LoginCallback {
    void onLogin(String sessionToken, String email, String phone);
}
