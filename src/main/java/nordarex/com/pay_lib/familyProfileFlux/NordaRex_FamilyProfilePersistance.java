package nordarex.com.pay_lib.familyProfileFlux;

import nordarex.com.pay_lib.NordaRex_CreditCardSharedDetails;

import io.paperdb.Book;
import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.List;

/**
 * Family profile persistance for easy access to the shared credit cards.
 */
public class NordaRex_FamilyProfilePersistance {

    private static NordaRex_FamilyProfilePersistance instance;

    /**
     * Uses Paper's default book. Paper must be initialized before the first getInstance call,
     * because the fields below read from it during construction.
     */
    private Book sharedCardsBook = Paper.book();

    /**
     * An absent key yields an empty list, so these fields are never null after loading.
     */
    private List<NordaRex_CreditCardSharedDetails> sharedCards =
            sharedCardsBook.read("sharedCards", new ArrayList<NordaRex_CreditCardSharedDetails>());
    private List<NordaRex_CreditCardSharedDetails> mySharedCards =
            sharedCardsBook.read("mySharedCards", new ArrayList<NordaRex_CreditCardSharedDetails>());
    private List<NordaRex_CreditCardSharedDetails> pendingSharedCards =
            sharedCardsBook.read("pendingSharedCards", new ArrayList<NordaRex_CreditCardSharedDetails>());

    private NordaRex_FamilyProfilePersistance() {
    }

    /**
     * Get a singleton instance.
     * @return NordaRex_FamilyProfilePersistance returns
     * a NordaRex_FamilyProfilePersistance singleton instance.
     */
    public static NordaRex_FamilyProfilePersistance getInstance() {
        if (instance == null) {
            // Created lazily with no synchronization. The lists are loaded from Paper once, at
            // this point.
            instance = new NordaRex_FamilyProfilePersistance();
        }
        return instance;
    }

    /**
     * Add new shared credit card to the local persistence.
     *
     * @param card NordaRex_CreditCardSharedDetails The new credit card.
     */
    public void addNewSharedCard(NordaRex_CreditCardSharedDetails card) {
        sharedCards.add(card);
        // Every change rewrites the whole list under its key. The in-memory list is what gets
        // written.
        sharedCardsBook.write("sharedCards", sharedCards);
    }

    /**
     * Remove the credit card from the local persistence.
     *
     * @param card NordaRex_CreditCardSharedDetails Credit card
     *             to be deleted.
     */
    public void removeSharedCard(NordaRex_CreditCardSharedDetails card) {
        // Matching is by cardId and customerId, ignoring case. If nothing matches, remove(null)
        // removes nothing and the list is still rewritten.
        sharedCards.remove(findCardInList(card, sharedCards));
        sharedCardsBook.write("sharedCards", sharedCards);
    }

    /**
     * Remove shared credit card by card id.
     *
     * @param cardId String Card to be deleted.
     */
    public void removeSharedCardsByCardId(String cardId) {
        // Iterates over a copy, because removing from the list being iterated would throw
        // ConcurrentModificationException. Every entry with this cardId is removed, whatever its
        // customer.
        List<NordaRex_CreditCardSharedDetails> aux = new ArrayList<>(sharedCards);
        for (NordaRex_CreditCardSharedDetails sd : aux) {
            // A null cardId matches nothing. A stored entry with a null cardId throws
            // NullPointerException.
            if (sd.getCardId().equalsIgnoreCase(cardId)) {
                sharedCards.remove(sd);
            }
        }
        sharedCardsBook.write("sharedCards", sharedCards);
    }

    /**
     * Get shared credit card.
     * @return List<NordaRex_CreditCardSharedDetails>
     *         list of shared credit card.
     */
    public List<NordaRex_CreditCardSharedDetails> getSharedCards() {
        // Returns the live cached list. Changes made through it are not written to disk until the
        // next write call.
        return sharedCards;
    }

    /**
     * Add new pending shared credit card to the local persistence.
     *
     * @param card NordaRex_CreditCardSharedDetails The new credit card.
     */
    public void addNewPendingSharedCard(NordaRex_CreditCardSharedDetails card) {
        pendingSharedCards.add(card);
        sharedCardsBook.write("pendingSharedCards", pendingSharedCards);
    }

    /**
     * Remove pending shared credit card to the local persistence.
     *
     * @param card NordaRex_CreditCardSharedDetails Credit card
     *             to be deleted.
     */
    public void removePendingSharedCard(NordaRex_CreditCardSharedDetails card) {
        pendingSharedCards.remove(findCardInList(card, pendingSharedCards));
        sharedCardsBook.write("pendingSharedCards", pendingSharedCards);
    }

    /**
     * Find card in selected list.
     * @param card Searched card.
     * @param list List to be searched.
     * @return NordaRex_CreditCardSharedDetails
     *         Found card in the list, null if the card does not exist.
     */
    private NordaRex_CreditCardSharedDetails findCardInList(NordaRex_CreditCardSharedDetails card,
                                                           List<NordaRex_CreditCardSharedDetails> list) {
        NordaRex_CreditCardSharedDetails foundCard = null;
        for (NordaRex_CreditCardSharedDetails wCard : list) {
            // Stored entries must have non-null cardId and customerId. The first match wins.
            if (wCard.getCardId().equalsIgnoreCase(card.getCardId()) &&
                    wCard.getCustomerId().equalsIgnoreCase(card.getCustomerId())) {
                foundCard = wCard;
                break;
            }
        }
        return foundCard;
    }

    /**
     * Get pending shared credit cards.
     * @return List<NordaRex_CreditCardSharedDetails>
     *         list of pending shared credit cards.
     */
    public List<NordaRex_CreditCardSharedDetails> getPendingSharedCards() {
        // Returns the live pending list, with the same caveat as getSharedCards.
        return pendingSharedCards;
    }

    /**
     * Delete all the shared credit cards.
     */
    public void clearSharedCards() {
        // New lists replace the old ones instead of clearing them, so lists previously returned by
        // the getters keep their old contents.
        sharedCards = new ArrayList<>();
        sharedCardsBook.write("sharedCards", sharedCards);
        pendingSharedCards = new ArrayList<>();
        sharedCardsBook.write("pendingSharedCards", pendingSharedCards);
    }

    /**
     * Add new "my shared credit card" to the local persistence.
     * Those are the credit cards that the user shared with other users.
     *
     * @param card NordaRex_CreditCardSharedDetails The new credit card.
     */
    public void addNewMySharedCard(NordaRex_CreditCardSharedDetails card) {
        mySharedCards.add(card);
        sharedCardsBook.write("mySharedCards", mySharedCards);
    }

    /**
     * Remove "my shared credit card" from the local persistence.
     * Those are the credit cards that the user shared with other users.
     *
     * @param card NordaRex_CreditCardSharedDetails The credit card.
     */
    public void removeMySharedCard(NordaRex_CreditCardSharedDetails card) {
        mySharedCards.remove(card);
        sharedCardsBook.write("mySharedCards", mySharedCards);
    }

    /**
     * Get the "my shared credit card".
     * Those are the credit cards that the user shared with other users.
     * @return List<NordaRex_CreditCardSharedDetails>
     *         a list of credit cards shared.
     */
    public List<NordaRex_CreditCardSharedDetails> getMySharedCards() {
        return mySharedCards;
    }
}
