package nordarex.com.pay_lib;

import java.util.ArrayList;

/**
 * A singleton used to notify NordaRex which card brands your application accepts.
 *
 */

public class NordaRex_AcceptedCards {

    /**
     * Created eagerly, so the defaults from the constructor apply until define() replaces the
     * list.
     */
    private static NordaRex_AcceptedCards ourInstance = new NordaRex_AcceptedCards();

    private ArrayList<Integer> acceptedCards;

    public static NordaRex_AcceptedCards getInstance() {
        return ourInstance;
    }

    /**
     * Default brands are Visa (1) and MasterCard (2), the same fallback used by an empty builder.
     */
    private NordaRex_AcceptedCards() {
        // Visa and MasterCard accepted by default (card codes 1 and 2)
        acceptedCards = new ArrayList<>();
        acceptedCards.add(1);
        acceptedCards.add(2);
    }

    /**
     * Set which card brands your app accepts
     * @param list defined through the builder model
     */
    private void setAcceptedCards(NordaRex_AcceptedCardsBuilder list) {
        // Keeps the builder's own list object, so later adds on that builder also change the
        // accepted set.
        acceptedCards = list.getList();
    }

    /**
     * Returns the live list. Changing it changes which brands are accepted.
     */
    public ArrayList<Integer> getAcceptedCards() {
        return acceptedCards;
    }

    /**
     * Used to check a specific card, when brandID is known.
     * @param brandID the card ID (integer)
     * @return {@code true} if the card is accepted, {@code false} otherwise
     */
    public boolean listContains(int brandID)
    {
        // The int is boxed, so the match is by value.
        return acceptedCards.contains(brandID);
    }

    /**
     * Used to check if VISA card is accepted
     * @return {@code true} if it is, {@code false} otherwise
     */
    public boolean acceptsVisa()
    {
        return acceptedCards.contains(1);
    }

    /**
     * Used to check if MasterCard is accepted
     * @return {@code true} if it is, {@code false} otherwise
     */
    public boolean acceptsMasterCard()
    {
        return acceptedCards.contains(2);
    }

    /**
     * Used to check if Diners Card is accepted
     * @return {@code true} if it is, {@code false} otherwise
     */
    public boolean acceptsDiners()
    {
        return acceptedCards.contains(3);
    }

    /**
     * Used to check if Elo Card is accepted
     * @return {@code true} if it is, {@code false} otherwise
     */
    public boolean acceptsElo()
    {
        return acceptedCards.contains(4);
    }

    /**
     * Used to check if American Express Card is accepted
     * @return {@code true} if it is, {@code false} otherwise
     */
    public boolean acceptsAmericanExpress()
    {
        return acceptedCards.contains(5);
    }

    /**
     * Used to check if Discover Card is accepted
     * @return {@code true} if it is, {@code false} otherwise
     */
    public boolean acceptsDiscover()
    {
        return acceptedCards.contains(6);
    }

    /**
     * Used to check if Aura Card is accepted
     * @return {@code true} if it is, {@code false} otherwise
     */
    public boolean acceptsAura()
    {
        return acceptedCards.contains(7);
    }

    /**
     * Used to check if JCB Card is accepted
     * @return {@code true} if it is, {@code false} otherwise
     */
    public boolean acceptsJCB()
    {
        return acceptedCards.contains(8);
    }

    /**
     * Used to check if HyperCard is accepted
     * @return {@code true} if it is, {@code false} otherwise
     */
    public boolean acceptsHyperCard()
    {
        return acceptedCards.contains(9);
    }

    /**
     * Use this static call to obtain the Builder model
     *
     * Example of usage:
     *
     * NordaRex_AcceptedCards.setup().acceptsVisa().acceptsMasterCard().acceptsDiners().acceptsElo().acceptsAmericanExpress().define();
     *
     * OR
     *
     * NordaRex_AcceptedCards.setup().acceptsVisa().acceptsMasterCard().acceptsDiners().acceptsElo().acceptsAmericanExpress().create();
     *
     * @see NordaRex_AcceptedCardsBuilder
     * @return an acceptedCards Builder
     */
    public static NordaRex_AcceptedCardsBuilder setup()
    {
        // Every call returns a fresh, empty builder. Nothing changes until define() or create() is
        // called.
        return new NordaRex_AcceptedCardsBuilder();
    }

    /**
     * Builder used to define which cards your appl accepts.
     * Can call define() or create() to finish method chain.
     */
    public static class NordaRex_AcceptedCardsBuilder
    {
        /**
         * Duplicates are allowed; calling acceptsVisa twice stores 1 twice, which has no effect on
         * contains checks.
         */
        private ArrayList<Integer> list;

        public NordaRex_AcceptedCardsBuilder(){
            list = new ArrayList<>();
        }

        public ArrayList<Integer> getList() {
            return list;
        }

        /**
         * Use to define which cards your app accepts and sets the global object NordaRex_AcceptedCards
         */
        public void define()
        {
            // A non-empty list replaces the global set as is. An empty one first receives Visa and
            // MasterCard, so the global set never ends up empty through define().
            if(!getList().isEmpty())
            {
                NordaRex_AcceptedCards.getInstance().setAcceptedCards(this);
            }
            else
            {
                getList().add(1); //VISA
                getList().add(2); //MASTERCARD
                NordaRex_AcceptedCards.getInstance().setAcceptedCards(this);
            }

        }

        /**
         * Instantiate another NordaRex_AcceptedCards without setting NordaRex_AcceptedCards global object references
         */
        public NordaRex_AcceptedCards create()
        {
            // Does not touch the shared instance. An empty builder yields an instance with the
            // constructor defaults.
            NordaRex_AcceptedCards acceptedCards;
            if(getList().isEmpty())
            {
                acceptedCards = new NordaRex_AcceptedCards();
            }
            else
            {
                acceptedCards = new NordaRex_AcceptedCards();
                // The nested builder can call the private setter, and the new instance shares this
                // builder's list.
                acceptedCards.setAcceptedCards(this);
            }
            return acceptedCards;
        }

        /**
         * @see NordaRex_AcceptedCards
         */
        public NordaRex_AcceptedCardsBuilder acceptsVisa()
        {
            //VISA
            getList().add(1);
            return this;
        }

        /**
         * @see NordaRex_AcceptedCards
         */
        public NordaRex_AcceptedCardsBuilder acceptsMasterCard()
        {
            //MASTERCARD
            getList().add(2);
            return this;

        }

        /**
         * @see NordaRex_AcceptedCards
         */
        public NordaRex_AcceptedCardsBuilder acceptsDiners()
        {
            //DINERS
            getList().add(3);
            return this;

        }

        /**
         * @see NordaRex_AcceptedCards
         */
        public NordaRex_AcceptedCardsBuilder acceptsElo()
        {
            //ELO
            getList().add(4);
            return this;

        }

        /**
         * @see NordaRex_AcceptedCards
         */
        public NordaRex_AcceptedCardsBuilder acceptsAmericanExpress()
        {
            //AMERICAN EXPRESS
            getList().add(5);
            return this;

        }

        /**
         * @see NordaRex_AcceptedCards
         */
        public NordaRex_AcceptedCardsBuilder acceptsDiscover()
        {
            //DISCOVER
            getList().add(6);
            return this;

        }

        /**
         * @see NordaRex_AcceptedCards
         */
        public NordaRex_AcceptedCardsBuilder acceptsAura()
        {
            //AURA
            getList().add(7);
            return this;

        }

        /**
         * @see NordaRex_AcceptedCards
         */
        public NordaRex_AcceptedCardsBuilder acceptsJCB()
        {
            //JCB
            getList().add(8);
            return this;

        }

        /**
         * @see NordaRex_AcceptedCards
         */
        public NordaRex_AcceptedCardsBuilder acceptsHyperCard()
        {
            //HYPERCARD
            getList().add(9);
            return this;

        }

    }
}
