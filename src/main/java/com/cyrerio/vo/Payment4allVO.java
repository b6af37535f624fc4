/*
 * Bundles the three payment choices into one Serializable value. All three are set together in the
 * constructor and never changed, since there are no setters.
 */
package com.cyrerio.vo;

import java.io.Serializable;

import nordarex.com.pay_lib.PAYTYPE;

/**
 * The 4all payment chosen for an order: session token, card and whether it is credit or debit.
 */
public class Payment4allVO implements Serializable {

	private static final long serialVersionUID = 8127613545210965703L;

	private String sessionToken;
	private String cardId;
	private PAYTYPE paytype;

	public Payment4allVO(String sessionToken, String cardId, PAYTYPE paytype) {
		this.sessionToken = sessionToken;
		this.cardId = cardId;
		this.paytype = paytype;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public String getCardId() {
		return cardId;
	}

	public PAYTYPE getPaytype() {
		return paytype;
	}
}
