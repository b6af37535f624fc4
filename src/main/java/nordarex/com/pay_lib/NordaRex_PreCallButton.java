/*
 * One-method interface whose boolean result decides whether a click goes on.
 */
package nordarex.com.pay_lib;

/**
 * The host's hook run before a pay or login click; returning false cancels the click.
 */
public interface NordaRex_PreCallButton {
    boolean onComponentClick();
}
