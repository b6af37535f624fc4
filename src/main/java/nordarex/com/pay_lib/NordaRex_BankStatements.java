/*
 * Holds one statement entry and moves it between components as a Parcelable. writeToParcel writes
 * the nine fields in one fixed order, the Parcel constructor reads them back in the same order,
 * and Android rebuilds the object through CREATOR. Display helpers turn the raw values into text:
 * cents into a money string, the date text into a Date or formatted text through
 * NordaRex_DateUtils, and the subscription id into a type label. Only the setters change fields,
 * and nothing here validates them.
 */
package nordarex.com.pay_lib;

import android.os.Parcel;
import android.os.Parcelable;

import nordarex.com.pay_lib.utils.NordaRex_DateUtils;

import java.text.DecimalFormat;
import java.util.Date;

/**
 * One transaction of the user's statement. The value is in cents and payDay is the server's date
 * text ("yyyy-MM-dd'T'HH:mm:ss'Z'" or "yyyy-MM-dd"). Callers build it from an empty parcel and
 * then set the fields.
 */
public class NordaRex_BankStatements implements Parcelable {

    private int transactionValue;
    private String payDay;
    private String merchantName;
    private String merchantAddress;
    private String merchantCity;
    private int transactionStatus;
    private String transactionId;
    private int installment;
    private String subscriptionId;

    public NordaRex_BankStatements(Parcel in) {
        // The reads must keep writeToParcel's order and types; moving or adding a field on one
        // side only shifts every later value into the wrong field.
        transactionValue = in.readInt();
        payDay = in.readString();
        merchantName = in.readString();
        merchantAddress = in.readString();
        merchantCity = in.readString();
        transactionStatus = in.readInt();
        transactionId = in.readString();
        installment = in.readInt();
        subscriptionId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(transactionValue);
        parcel.writeString(payDay);
        parcel.writeString(merchantName);
        parcel.writeString(merchantAddress);
        parcel.writeString(merchantCity);
        parcel.writeInt(transactionStatus);
        parcel.writeString(transactionId);
        parcel.writeInt(installment);
        parcel.writeString(subscriptionId);
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    public static final Parcelable.Creator<NordaRex_BankStatements> CREATOR
            = new Parcelable.Creator<NordaRex_BankStatements>() {
        public NordaRex_BankStatements createFromParcel(Parcel in) {
            return new NordaRex_BankStatements(in);
        }

        // Returns an array of nulls, which the caller fills.
        public NordaRex_BankStatements[] newArray(int size) {
            return new NordaRex_BankStatements[size];
        }
    };

    public void setTransactionValue(int transactionValue) {
        this.transactionValue = transactionValue;
    }

    /**
     * Cents as money text: 2990 gives "R$ 29.90" (the separator follows the default locale).
     */
    public String getFormatedTransactionValue() {
        // Dividing by 100. gives a double, so the cents survive; integer division would turn 2990
        // into 29. The "0" before the point forces a leading digit, so 5 shows "R$ 0.05", and a
        // negative value gets a leading minus: -150 shows "-R$ 1.50".
        return new DecimalFormat("R$ ####0.00").format(transactionValue / 100.);
    }

    public String getPayDay() {
        return payDay;
    }

    public void setPayDay(String payDay) {
        this.payDay = payDay;
    }

    public Date getPayDayAsDate() {
        // Parsing is left to NordaRex_DateUtils, so the accepted formats and the result for a null
        // payDay come from there.
        return NordaRex_DateUtils.getStringAsDate(payDay);
    }

    public String getPayDayFormated() {
        return NordaRex_DateUtils.getDateFormated(payDay);
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getMerchantAddress() {
        return merchantAddress;
    }

    public void setMerchantAddress(String merchantAddress) {
        this.merchantAddress = merchantAddress;
    }

    public String getMerchantCity() {
        return merchantCity;
    }

    public void setMerchantCity(String merchantCity) {
        this.merchantCity = merchantCity;
    }

    public int getTransactionStatus() {
        return transactionStatus;
    }

    public void setTransactionStatus(int transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public int getInstallment() {
        return installment;
    }

    public void setInstallment(int installment) {
        this.installment = installment;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    /**
     * Same rule as the details screen: a statement with a subscription id is a subscription
     * ("Assinatura"), any other a purchase ("Compra").
     */
    public String getTransactionType() {
        // A null or empty subscriptionId gives "Compra"; "abc" gives "Assinatura".
        return subscriptionId != null && !subscriptionId.isEmpty() ? "Assinatura" : "Compra";
    }
}
