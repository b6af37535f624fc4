/*
 * Holds only an int id behind getId. Nothing in this class sets it, so it is 0 unless a
 * deserializer writes the field.
 */
package com.cyrerio.vo;

import java.io.Serializable;

/**
 * Base of the value objects that are identified by an id.
 */
public class BasicoVO implements Serializable {

	private static final long serialVersionUID = -3504436402563358155L;

	private int id;

	public int getId() {
		return id;
	}
}
