/*
 * Single-method hook that hands back the id of the chosen card.
 */
package nordarex.com.pay_lib;

/**
 * Receives the id of the card the user picked.
 */
public interface NordaRex_PickCardCallback {
    void callBack(String cardId);
}
