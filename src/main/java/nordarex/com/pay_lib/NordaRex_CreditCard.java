/*
 * Holds one payment card as a Parcelable value: an id, a brand byte, the number, the expiration
 * text, the holder name, status values, a default flag, a numeric type, a shared flag and a list
 * of NordaRex_CreditCardSharedDetails. The Parcel constructor and writeToParcel handle the same
 * eleven fields in the same order, and CREATOR rebuilds cards through that constructor. The number
 * and expiration getters strip characters on every read, so callers get a cleaned value whatever
 * was stored. getPaytype turns the integer type into a PAYTYPE.
 */
package nordarex.com.pay_lib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class NordaRex_CreditCard implements Parcelable {

	private String creditCardId;
	private byte brandId;
	private String cardHolderName;
	private String creditCardNumber;
	private String credicardExpirationDate;
	private byte creditCardStatus;
	private boolean isDefault;
	/**
	 * Defaults to 1, which getPaytype reports as CREDIT; the no-arg constructor leaves it at that
	 * value.
	 */
	private int ccType = 1;
	private boolean shared;
	private int status;

	private List<NordaRex_CreditCardSharedDetails> sharedDetails;

	public NordaRex_CreditCard(){
		this.creditCardId = "";
		this.brandId = 0;
		this.creditCardNumber = "";
		// The expiration getter keeps only digits, so a fresh card reports "0000".
		this.credicardExpirationDate = "0000";
		this.creditCardStatus = 0;
		this.isDefault = false;
		this.shared = false;
		this.status = 0;
		this.sharedDetails = new ArrayList<NordaRex_CreditCardSharedDetails>();
		this.cardHolderName = "";
	}

	/**
	 * Booleans travel as one byte, nonzero meaning true. The read sequence follows writeToParcel:
	 * id, brand, number, expiration, card status, default flag, type, holder, shared, status,
	 * shared details.
	 */
	protected NordaRex_CreditCard(Parcel in) {
		creditCardId = in.readString();
		brandId = in.readByte();
		creditCardNumber = in.readString();
		credicardExpirationDate = in.readString();
		creditCardStatus = in.readByte();
		isDefault = in.readByte() != 0;
		ccType = in.readInt();
		cardHolderName = in.readString();
		shared = in.readByte() != 0;
		status = in.readInt();
		sharedDetails = new ArrayList<NordaRex_CreditCardSharedDetails>();
		// readList appends into the list created on the line above, so that list must exist before
		// the call.
		in.readList(sharedDetails, NordaRex_CreditCardSharedDetails.class.getClassLoader());
	}

	public String getCreditCardId() {
		return creditCardId;
	}
	public void setCreditCardId(String creditCardId) {
		this.creditCardId = creditCardId;
	}

	@SuppressWarnings("unused")
	public byte getBrandId() {
		return brandId;
	}
	@SuppressWarnings("unused")
	public void setBrandId(byte brandId) {
		this.brandId = brandId;
	}

	public String getCreditCardNumber() {
		// Strips every whitespace run, tabs and newlines included, not only the spaces the setter
		// removes. Numbers that arrive through a Parcel skip the setter, so they are cleaned here:
		// "4111 1111\t1111" comes back as "411111111111".
		return creditCardNumber.replaceAll("\\s+", "");
	}
	public void setCreditCardNumber(String creditCardNumber) {
		// Only the space character is removed here; a null argument throws NullPointerException
		// from replaceAll.
		this.creditCardNumber = creditCardNumber.replaceAll(" ","");
	}

	public String getCredicardExpirationDate() {
		// Every non-digit is dropped on read, while the setter stores its input unchanged; for
		// example "12/34" comes back as "1234".
		return credicardExpirationDate.replaceAll("[\\D.]", "");
	}
	public void setCredicardExpirationDate(String ccDate) {
		this.credicardExpirationDate = ccDate;
	}

	public byte getCreditCardStatus() {
		return creditCardStatus;
	}
	@SuppressWarnings("unused")
	public void setCreditCardStatus(byte creditCardStatus) {
		this.creditCardStatus = creditCardStatus;
	}

	public boolean isDefault() {
		return isDefault;
	}
	public void setDefault(boolean aDefault) {
		isDefault = aDefault;
	}

	public int getCcType() {
		return ccType;
	}

	@Deprecated
	public void setCcType(int ccType) {
		this.ccType = ccType;
	}

	public String getCardHolderName() {
		return cardHolderName;
	}

	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public List<NordaRex_CreditCardSharedDetails> getSharedDetails() {
		return sharedDetails;
	}

	public void setSharedDetails(List<NordaRex_CreditCardSharedDetails> sharedDetails) {
		this.sharedDetails = sharedDetails;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(creditCardId);
		parcel.writeByte(brandId);
		parcel.writeString(creditCardNumber);
		parcel.writeString(credicardExpirationDate);
		parcel.writeByte(creditCardStatus);
		parcel.writeByte((byte) (isDefault ? 1 : 0));
		parcel.writeInt(ccType);
		parcel.writeString(cardHolderName);
		parcel.writeByte((byte) (shared ? 1 : 0));
		parcel.writeInt(status);
		parcel.writeList(sharedDetails);
	}

	/**
	 * Android uses this static field to rebuild cards from a Parcel; newArray only sizes an array
	 * of nulls.
	 */
	public static final Parcelable.Creator<NordaRex_CreditCard> CREATOR
			= new Parcelable.Creator<NordaRex_CreditCard>() {
		public NordaRex_CreditCard createFromParcel(Parcel in) {
			return new NordaRex_CreditCard(in);
		}

		public NordaRex_CreditCard[] newArray(int size) {
			return new NordaRex_CreditCard[size];
		}
	};

	public PAYTYPE getPaytype(){
		// 1 maps to CREDIT, 2 maps to DEBIT, and any other value, such as 0 or 3, maps to ANY.
		return ccType == 1 ? PAYTYPE.CREDIT : (ccType == 2 ? PAYTYPE.DEBIT : PAYTYPE.ANY);
	}

}
