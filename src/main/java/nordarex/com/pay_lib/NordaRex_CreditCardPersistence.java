/*
 * Reads and changes the credit card list of the active user held by NordaRex_UserPersistence,
 * matching cards by id with equals. Each method fetches the active user anew. Each method that
 * changes the list writes the whole user to Paper under the key "defaultUser" afterward. A single
 * instance is created on the first getInstance call.
 */
package nordarex.com.pay_lib;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Iterator;

public class NordaRex_CreditCardPersistence {

    private static NordaRex_CreditCardPersistence instance;

    private NordaRex_CreditCardPersistence(){};

    public static NordaRex_CreditCardPersistence getInstance(){
        if(instance == null){
            instance = new NordaRex_CreditCardPersistence();
        }
        return instance;
    }

    public boolean existsCreditCard(String cardId){
        NordaRex_CreditCard aux;
        for(Iterator<NordaRex_CreditCard> iterator = NordaRex_UserPersistence.getInstance().getActiveUser().getCreditCardList().iterator(); iterator.hasNext();){
            aux = iterator.next();
            if(aux.getCreditCardId().equals(cardId)){
                return true;
            }
        }
        return false;
    }

    public ArrayList<NordaRex_CreditCard> getCreditCardList(){
        // ArrayList.clone is shallow. Adding to or removing from the returned list leaves the
        // user's list alone, but the card objects are shared, so editing one changes the stored
        // card.
        return (ArrayList<NordaRex_CreditCard>) NordaRex_UserPersistence.getInstance().getActiveUser().getCreditCardList().clone();
    }

    public NordaRex_CreditCard getSavedCreditCard(String creditCardId){

        // Returns the first card whose id matches, or null when none does.
        NordaRex_CreditCard aux = null;
        for(Iterator<NordaRex_CreditCard> iterator = NordaRex_UserPersistence.getInstance().getActiveUser().getCreditCardList().iterator(); iterator.hasNext();){
            aux = iterator.next();
            if(aux.getCreditCardId().equals(creditCardId)){
                return aux;
            }

        }
        return null;
    }

    public void insertOrUpdateCreditCard(NordaRex_CreditCard creditCard){
        NordaRex_User auxUser = NordaRex_UserPersistence.getInstance().getActiveUser();
        NordaRex_CreditCard auxCC;
        for(Iterator<NordaRex_CreditCard> iterator = auxUser.getCreditCardList().iterator(); iterator.hasNext();){
            auxCC = iterator.next();
            if(auxCC.getCreditCardId().equals(creditCard.getCreditCardId())){
                // Removing and re-adding moves the updated card to the end of the list. The return
                // right after the write keeps the iterator from advancing past this change, which
                // would throw ConcurrentModificationException.
                auxUser.getCreditCardList().remove(auxCC);
                auxUser.getCreditCardList().add(creditCard);
                Paper.book().write("defaultUser",auxUser);
                return;
            }
        }
        // No card has this id, so the card is appended.
        auxUser.getCreditCardList().add(creditCard);
        Paper.book().write("defaultUser",auxUser);
    }

    public NordaRex_CreditCard getDefaultCreditCard(){
        NordaRex_User auxUser = NordaRex_UserPersistence.getInstance().getActiveUser();
        NordaRex_CreditCard auxCC;
        for(Iterator<NordaRex_CreditCard> iterator = auxUser.getCreditCardList().iterator(); iterator.hasNext();){
            auxCC = iterator.next();
            // The first card flagged as default wins; the method returns null when no card is
            // flagged.
            if(auxCC.isDefault()){
               return auxCC;
            }
        }
        return null;
    }

    /**
     * The card with the matching id becomes default and every other card has its flag cleared.
     * Returns false when no card has the id, and the current default stays. The user is saved in
     * both cases.
     */
    public boolean setDefaultCreditCard(String creditCardId){
        boolean found = false;
        NordaRex_User auxUser = NordaRex_UserPersistence.getInstance().getActiveUser();
        NordaRex_CreditCard auxCC;
        // A throwaway card. If no card in the list was default and the id is not found, the
        // restore below lands on this object and the list keeps no default. For example, with A
        // default and B present, asking for "C" clears A, remembers it, and then sets A back to
        // default.
        NordaRex_CreditCard actualDefaultCC = new NordaRex_CreditCard();
        for(Iterator<NordaRex_CreditCard> iterator = auxUser.getCreditCardList().iterator(); iterator.hasNext();){
            auxCC = iterator.next();
            if(auxCC.getCreditCardId().equals(creditCardId)){
                auxCC.setDefault(true);
                found = true;
            } else {
                if(auxCC.isDefault()){
                    actualDefaultCC = auxCC;
                }
                auxCC.setDefault(false);
            }
        }

        if(!found){
            actualDefaultCC.setDefault(true);
        }

        Paper.book().write("defaultUser",auxUser);

        return found;

    }

    public void removeCreditCard(NordaRex_CreditCard creditCard){
        NordaRex_User auxUser = NordaRex_UserPersistence.getInstance().getActiveUser();
        // The user is written back whether or not a card was removed.
        if(existsCreditCard(creditCard.getCreditCardId())){
            auxUser.getCreditCardList().remove(creditCard);
        }
        Paper.book().write("defaultUser", auxUser);
    }

}
