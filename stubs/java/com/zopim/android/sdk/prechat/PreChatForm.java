/*
 * Stand-in for the Zopim chat SDK's (com.zopim.android:sdk, not served on Maven Central)
 * com.zopim.android.sdk.prechat.PreChatForm: only what this project calls.
 */
package com.zopim.android.sdk.prechat;

import java.io.Serializable;

/**
 * Which fields the form before the chat asks for. A field left unset is not asked for.
 */
public class PreChatForm implements Serializable {

    /**
     * REQUIRED: must be filled; when the visitor's info already gives it, it is shown but locked.
     * REQUIRED_EDITABLE: must be filled and can always be changed.
     */
    public enum Field { REQUIRED, REQUIRED_EDITABLE }

    /**
     * An unset field stays null and is not asked for; the Zopim SDK's Field enum also has optional
     * and not-required values, which this stub leaves out.
     */
    final Field name;
    final Field email;
    final Field phoneNumber;
    final Field department;
    final Field message;

    private PreChatForm(Builder builder) {
        name = builder.name;
        email = builder.email;
        phoneNumber = builder.phoneNumber;
        department = builder.department;
        message = builder.message;
    }

    public static class Builder {
        private Field name;
        private Field email;
        private Field phoneNumber;
        private Field department;
        private Field message;

        public Builder name(Field field) {
            name = field;
            return this;
        }

        public Builder email(Field field) {
            email = field;
            return this;
        }

        public Builder phoneNumber(Field field) {
            phoneNumber = field;
            return this;
        }

        public Builder department(Field field) {
            department = field;
            return this;
        }

        public Builder message(Field field) {
            message = field;
            return this;
        }

        public PreChatForm build() {
            return new PreChatForm(this);
        }
    }
}
