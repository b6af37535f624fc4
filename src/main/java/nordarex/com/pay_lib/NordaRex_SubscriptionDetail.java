/*
 * Carries one subscription between screens as a Parcelable and turns it into a statement for
 * display. Gson fills the server fields through the no-argument constructor. The four merchant
 * setters must be called before toStatement or parceling, or those fields stay null. The parcel
 * constructor and writeToParcel handle the same eight fields in the same order.
 */
package nordarex.com.pay_lib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of customer/listSubscriptions. Gson fills subscriptionId, status, recurringAmount
 * (cents) and nextPaymentDate; the merchant fields come from the nested merchantInfo object and
 * are set by the caller.
 */
public class NordaRex_SubscriptionDetail implements Parcelable {

    private String subscriptionId;
    private int status;
    /**
     * An Integer, so a missing amount stays null instead of becoming 0. It is written with
     * writeValue, which can also carry null.
     */
    private Integer recurringAmount;
    private String nextPaymentDate;
    private String merchantName;
    private String merchantAddress;
    private String merchantCity;
    private String merchantState;

    /**
     * For Gson.
     */
    public NordaRex_SubscriptionDetail() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. Changing one without the other shifts every
     * later field.
     */
    protected NordaRex_SubscriptionDetail(Parcel in) {
        subscriptionId = in.readString();
        status = in.readInt();
        // Matches writeValue and gives back null when null was written.
        recurringAmount = (Integer) in.readValue(Integer.class.getClassLoader());
        nextPaymentDate = in.readString();
        merchantName = in.readString();
        merchantAddress = in.readString();
        merchantCity = in.readString();
        merchantState = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(subscriptionId);
        parcel.writeInt(status);
        parcel.writeValue(recurringAmount);
        parcel.writeString(nextPaymentDate);
        parcel.writeString(merchantName);
        parcel.writeString(merchantAddress);
        parcel.writeString(merchantCity);
        parcel.writeString(merchantState);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this field under the name CREATOR, and the framework uses it to rebuild
     * instances.
     */
    public static final Parcelable.Creator<NordaRex_SubscriptionDetail> CREATOR
            = new Parcelable.Creator<NordaRex_SubscriptionDetail>() {
        public NordaRex_SubscriptionDetail createFromParcel(Parcel in) {
            return new NordaRex_SubscriptionDetail(in);
        }

        public NordaRex_SubscriptionDetail[] newArray(int size) {
            return new NordaRex_SubscriptionDetail[size];
        }
    };

    public Integer getRecurringAmount() {
        return recurringAmount;
    }

    public String getNextPaymentDate() {
        return nextPaymentDate;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public void setMerchantAddress(String merchantAddress) {
        this.merchantAddress = merchantAddress;
    }

    public void setMerchantCity(String merchantCity) {
        this.merchantCity = merchantCity;
    }

    public void setMerchantState(String merchantState) {
        this.merchantState = merchantState;
    }

    /**
     * The subscription as a statement for the details screen: the recurring amount as its value,
     * the next payment date as its day, and the subscription's status and id.
     */
    public NordaRex_BankStatements toStatement() {
        // An empty parcel is passed to the statement's parcel constructor to get an instance, and
        // it is recycled as soon as that constructor returns. The setters below overwrite whatever
        // the constructor read.
        Parcel empty = Parcel.obtain();
        NordaRex_BankStatements statement = new NordaRex_BankStatements(empty);
        empty.recycle();
        // A missing amount shows as 0: null gives 0, while 1990 stays 1990 cents.
        statement.setTransactionValue(recurringAmount == null ? 0 : recurringAmount);
        statement.setPayDay(nextPaymentDate);
        statement.setMerchantName(merchantName);
        statement.setMerchantAddress(merchantAddress);
        statement.setMerchantCity(merchantCity);
        statement.setTransactionStatus(status);
        statement.setSubscriptionId(subscriptionId);
        return statement;
    }
}
