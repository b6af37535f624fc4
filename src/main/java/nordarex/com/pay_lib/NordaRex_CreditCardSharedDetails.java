/*
 * Holds the sharing terms attached to one card, as kept in the sharedDetails list of
 * NordaRex_CreditCard. These are ids, a provider flag, status, balances, an interval type and
 * value, recurrence dates and day, transaction limits and count, week days, an expiration string,
 * schedules and a change-card flag. Apart from accessors, it only converts to and from a Parcel.
 * The Parcel constructor and writeToParcel handle the same nineteen fields in the same order, and
 * CREATOR rebuilds an instance through that constructor.
 */
package nordarex.com.pay_lib;

import android.os.Parcel;
import android.os.Parcelable;

import nordarex.com.pay_lib.utils.Schedules;

import java.util.ArrayList;

public class NordaRex_CreditCardSharedDetails implements Parcelable {

    private String cardId;
    private boolean provider;
    private String customerId;
    private String identifier;
    private int status;
    private int balance;
    private int intervalType;
    private int intervalValue;
    private int recurringBalance;
    private String lastRecurringDate;
    private String nextRecurringDate;
    private int totalTransactionsLimit;
    private int transactionPriceLimit;
    private int recurrenceDay;
    private ArrayList<Integer> weekDays;
    private int madeTransactions;
    private String expirationDate;
    private ArrayList<Schedules> schedules;
    private boolean isChangeCard;



    /**
     * cardId is not assigned here and stays null, and weekDays and schedules start null, so
     * callers of getWeekDays and getSchedules must allow for null.
     */
    public NordaRex_CreditCardSharedDetails(){
        this.provider = false;
        this.customerId = "";
        this.identifier = "";
        this.status = 0;
        this.balance = 0;
        this.intervalType = 0;
        this.intervalValue = 0;
        this.recurringBalance = 0;
        this.lastRecurringDate = "";
        this.nextRecurringDate = "";
        this.totalTransactionsLimit = 0;
        this.transactionPriceLimit = 0;
        this.recurrenceDay = 0;
        this.weekDays = null;
        this.madeTransactions = 0;
        this.expirationDate = "";
        this.schedules = null;
        this.isChangeCard = false;
    }


    /**
     * Reads in the exact order writeToParcel writes; each boolean arrives as a byte where nonzero
     * means true.
     */
    protected NordaRex_CreditCardSharedDetails(Parcel in) {
        cardId = in.readString();
        provider = in.readByte() != 0;
        customerId = in.readString();
        identifier = in.readString();
        status = in.readInt();
        balance = in.readInt();
        intervalType = in.readInt();
        intervalValue = in.readInt();
        recurringBalance = in.readInt();
        lastRecurringDate = in.readString();
        nextRecurringDate = in.readString();
        totalTransactionsLimit = in.readInt();
        transactionPriceLimit = in.readInt();
        recurrenceDay = in.readInt();
        // A list written as null comes back null from readArrayList, so the null default survives
        // a round trip; elements are rebuilt with the given class loader.
        weekDays = (ArrayList<Integer>) in.readArrayList(Integer.class.getClassLoader());
        madeTransactions = in.readInt();
        expirationDate = in.readString();
        // Elements travel through Parcel's writeValue and readValue, so Schedules must be a type a
        // Parcel can write, such as Parcelable or Serializable.
        schedules = (ArrayList<Schedules>) in.readArrayList(Schedules.class.getClassLoader());
        isChangeCard = in.readByte() != 0;

    }

    public boolean isChangeCard() {
        return isChangeCard;
    }

    public void setIsChangeCard(boolean isChangeCard) {
        this.isChangeCard = isChangeCard;
    }

    public int getMadeTransactions() {
        return madeTransactions;
    }

    public void setExpirationDate(String date) {
        this.expirationDate = date;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    /**
     * Returns the stored list itself, so changes the caller makes show up in this object.
     */
    public ArrayList<Integer> getWeekDays() {
        return weekDays;
    }

    /**
     * Keeps the caller's list rather than a copy; null is accepted and parcels as null.
     */
    public void setWeekDays(ArrayList<Integer> weekDays) {
        this.weekDays = weekDays;
    }

    public int getRecurrenceDay() {
        return recurrenceDay;
    }

    public void setRecurrenceDay(int recurrenceDay) {
        this.recurrenceDay = recurrenceDay;
    }

    public int getTransactionPriceLimit() {
        return transactionPriceLimit;
    }

    public void setTransactionPriceLimit(int transactionPriceLimit) {
        this.transactionPriceLimit = transactionPriceLimit;
    }

    public int getTotalTransactionsLimit() {
        return totalTransactionsLimit;
    }

    public void setTotalTransactionsLimit(int totalTransactionsLimit) {
        this.totalTransactionsLimit = totalTransactionsLimit;
    }

    public boolean isProvider() {
        return provider;
    }

    public void setProvider(boolean provider) {
        this.provider = provider;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public int getIntervalType() {
        return intervalType;
    }

    public void setIntervalType(int intervalType) {
        this.intervalType = intervalType;
    }

    public int getIntervalValue() {
        return intervalValue;
    }

    public void setIntervalValue(int intervalValue) {
        this.intervalValue = intervalValue;
    }

    public int getRecurringBalance() {
        return recurringBalance;
    }

    public void setRecurringBalance(int recurringBalance) {
        this.recurringBalance = recurringBalance;
    }

    public String getLastRecurringDate() {
        return lastRecurringDate;
    }

    public void setLastRecurringDate(String lastRecurringDate) {
        this.lastRecurringDate = lastRecurringDate;
    }

    public String getNextRecurringDate() {
        return nextRecurringDate;
    }

    public void setNextRecurringDate(String nextRecurringDate) {
        this.nextRecurringDate = nextRecurringDate;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(cardId);
        parcel.writeByte((byte) (provider ? 1 : 0));
        parcel.writeString(customerId);
        parcel.writeString(identifier);
        parcel.writeInt(status);
        parcel.writeInt(balance);
        parcel.writeInt(intervalType);
        parcel.writeInt(intervalValue);
        parcel.writeInt(recurringBalance);
        parcel.writeString(lastRecurringDate);
        parcel.writeString(nextRecurringDate);
        parcel.writeInt(totalTransactionsLimit);
        parcel.writeInt(transactionPriceLimit);
        parcel.writeInt(recurrenceDay);
        // writeList accepts null and writes a null marker, which readArrayList turns back into
        // null.
        parcel.writeList(weekDays);
        parcel.writeInt(madeTransactions);
        parcel.writeString(expirationDate);
        parcel.writeList(schedules);
        // The change-card flag is written last, matching the last read in the Parcel constructor.
        parcel.writeByte((byte) (isChangeCard ? 1 : 0));
    }

    /**
     * Android uses this static field to rebuild instances from a Parcel; newArray only sizes an
     * array of nulls.
     */
    public static final Parcelable.Creator<NordaRex_CreditCardSharedDetails> CREATOR
            = new Parcelable.Creator<NordaRex_CreditCardSharedDetails>() {
        public NordaRex_CreditCardSharedDetails createFromParcel(Parcel in) {
            return new NordaRex_CreditCardSharedDetails(in);
        }

        public NordaRex_CreditCardSharedDetails[] newArray(int size) {
            return new NordaRex_CreditCardSharedDetails[size];
        }
    };

    /**
     * No range check is made, so any int, negative included, is stored as given.
     */
    public void setMadeTransactions(int madeTransactions) {
        this.madeTransactions = madeTransactions;
    }

    /**
     * Stores the list by reference; null is allowed and parcels as null.
     */
    public void setSchedules(ArrayList<Schedules> value) {
        this.schedules = value;
    }

    public ArrayList<Schedules> getSchedules() {
        return schedules;
    }
}
