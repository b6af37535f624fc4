/*
 * Fixed set of eight constants; their declaration order sets each ordinal.
 */
package nordarex.com.pay_lib.profileOptionsFlux;

public enum NordaRex_ProfileOptions {
    RECEIPT,
    SUBSCRIPTIONS,
    USERDATA,
    USERCARDS,
    SETTINGS,
    HELP,
    ABOUT,
    FAMILY
}
