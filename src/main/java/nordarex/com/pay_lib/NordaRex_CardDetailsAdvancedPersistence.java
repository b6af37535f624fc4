/*
 * Keeps card settings in one process-wide object and mirrors it in Paper storage under the key
 * "sharedDetailsCard". The private constructor loads the stored object or a fresh default. Getters
 * read only the in-memory copy. Most setters change that copy and then write the whole object
 * back, so the stored copy tracks memory after each change. clear swaps in a new default object
 * and persists it.
 */
package nordarex.com.pay_lib;

import nordarex.com.pay_lib.utils.Schedules;

import io.paperdb.Book;
import io.paperdb.Paper;

import java.util.ArrayList;

public class NordaRex_CardDetailsAdvancedPersistence {

    /**
     * Created lazily on the first getInstance call and kept for the rest of the process.
     */
    private static NordaRex_CardDetailsAdvancedPersistence instance;

    /**
     * Paper's default book, shared by every key written there.
     */
    private Book userBook;

    /**
     * The single in-memory copy that all callers of the singleton read and change.
     */
    private NordaRex_CreditCardSharedDetails sharedDetails;

    private int totalTransactionLimit;

    private NordaRex_CardDetailsAdvancedPersistence() {
        userBook = Paper.book();
        // Reading with a default object means a first run with nothing stored gets an empty
        // settings object rather than null.
        sharedDetails = userBook.read("sharedDetailsCard", new NordaRex_CreditCardSharedDetails());
    }

    public static NordaRex_CardDetailsAdvancedPersistence getInstance() {
        if (null == instance) {
            instance = new NordaRex_CardDetailsAdvancedPersistence();
        }

        return instance;
    }

    public String getIdentifier() {
        return sharedDetails.getIdentifier();
    }

    public void setIdentifier(String identifier) {
        sharedDetails.setIdentifier(identifier);
        // The whole object is written again rather than one field, and each setter below follows
        // the same pattern.
        userBook.write("sharedDetailsCard", sharedDetails);
    }

    public String getCustomerId() {
        return sharedDetails.getCustomerId();
    }

    public void setCustomerId(String customerId) {
        sharedDetails.setCustomerId(customerId);
        userBook.write("sharedDetailsCard", sharedDetails);
    }

    public int getBalance() {
        return sharedDetails.getBalance();
    }

    public void setBalance(int balance) {
        sharedDetails.setBalance(balance);
        userBook.write("sharedDetailsCard", sharedDetails);

    }

    public int getRecurringBalance() {
        return sharedDetails.getRecurringBalance();
    }

    public void setRecurringBalance(int recurringBalance) {
        sharedDetails.setRecurringBalance(recurringBalance);
        userBook.write("sharedDetailsCard", sharedDetails);

    }

    public int getTransactionPriceLimit() {
        return sharedDetails.getTransactionPriceLimit();
    }

    public void setTransactionPriceLimit(int transactionPriceLimit) {
        sharedDetails.setTransactionPriceLimit(transactionPriceLimit);
        userBook.write("sharedDetailsCard", sharedDetails);

    }

    public int getRecurrenceDay() {
        return sharedDetails.getRecurrenceDay();
    }

    public void setRecurrenceDay(int recurrenceDay) {
        sharedDetails.setRecurrenceDay(recurrenceDay);
        userBook.write("sharedDetailsCard", sharedDetails);

    }

    public ArrayList<Integer> getWeekDays() {
        return sharedDetails.getWeekDays();
    }

    public void setWeekDays(ArrayList<Integer> weekDays) {
        sharedDetails.setWeekDays(weekDays);
        userBook.write("sharedDetailsCard", sharedDetails);

    }

    public String getExpirationDate() {
        return sharedDetails.getExpirationDate();
    }

    public void setExpirationDate(String expirationDate) {
        sharedDetails.setExpirationDate(expirationDate);
        userBook.write("sharedDetailsCard", sharedDetails);
    }

    public void setMadeTransactions(int madeTransactions) {
        sharedDetails.setMadeTransactions(madeTransactions);
        userBook.write("sharedDetailsCard", sharedDetails);
    }


    public int getTotalTransactionLimit() {
        // Reads the value held in sharedDetails.
        return sharedDetails.getTotalTransactionsLimit();
    }

    public boolean getIsChangeCard(){
        return sharedDetails.isChangeCard();
    }

    public void setIsChangeCard(boolean value){
        sharedDetails.setIsChangeCard(value);
    }

    public void setTotalTransactionLimit(int totalTransactionLimit) {
        sharedDetails.setTotalTransactionsLimit(totalTransactionLimit);
        userBook.write("sharedDetailsCard", sharedDetails);
    }

    public int getIntervalType() {
        return sharedDetails.getIntervalType();
    }

    public void setIntervalType(int type) {
        sharedDetails.setIntervalType(type);
        userBook.write("sharedDetailsCard", sharedDetails);
    }

    public int getIntervalValue() {
        return sharedDetails.getIntervalValue();
    }

    public void setIntervalValue(int intervalValue) {
        sharedDetails.setIntervalValue(intervalValue);
        userBook.write("sharedDetailsCard", sharedDetails);
    }

    public String getLastRecurringDate() {
        return sharedDetails.getLastRecurringDate();
    }

    public void setLastRecurringDate(String lastRecurringDate) {
        sharedDetails.setLastRecurringDate(lastRecurringDate);
        userBook.write("sharedDetailsCard", sharedDetails);
    }

    public String getNextRecurringDate() {
        return sharedDetails.getNextRecurringDate();
    }

    public void setNextRecurringDate(String nextRecurringDate) {
        sharedDetails.setNextRecurringDate(nextRecurringDate);
        userBook.write("sharedDetailsCard", sharedDetails);
    }

    public ArrayList<Schedules> getSchedules() {
        return sharedDetails.getSchedules();
    }

    public void setSchedules(ArrayList<Schedules> schedules) {
        sharedDetails.setSchedules(schedules);
        userBook.write("sharedDetailsCard", sharedDetails);

    }

    /**
     * Replaces the in-memory object with defaults and overwrites the stored copy, so a later
     * process loading through the constructor also starts from defaults.
     */
    public void clear(){
        sharedDetails = new NordaRex_CreditCardSharedDetails();
        userBook.write(("sharedDetailsCard"), sharedDetails);
    }

}
