package nordarex.com.pay_lib;

/**
 * The identifier form when the library only logs in (NordaRex_PreSignupFragment with onlyLogin).
 * It asks startCustomerLogin for the account data the login fragment needs (fromLoginFragment),
 * and it is registered as NordaRex_Lib4all's "initial" fragment while it shows.
 */
public class NordaRex_InitialLoginFragment extends NordaRex_InitialFragment {
}
