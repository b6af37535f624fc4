/*
 * Stand-in for the Zopim chat SDK's (com.zopim.android:sdk, not served on Maven Central)
 * com.zopim.android.sdk.api.ZopimChat: only what this project calls. A plain local chat service: it
 * keeps the account key and the visitor's info, and logs tracked events; it talks to no server.
 */
package com.zopim.android.sdk.api;

import android.util.Log;

import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.PreChatForm;

import java.io.Serializable;

public class ZopimChat {

    private static String accountKey;
    private static VisitorInfo visitorInfo;

    public static void init(String key) {
        // This only stores the key, which appears in tracked-event logs; the Zopim SDK's init
        // returns a configuration object for chained settings, which this void method does not.
        accountKey = key;
    }

    public static void setVisitorInfo(VisitorInfo info) {
        visitorInfo = info;
    }

    public static VisitorInfo getVisitorInfo() {
        return visitorInfo;
    }

    public static void trackEvent(String event) {
        Log.i("ZopimChat", "event [" + accountKey + "]: " + event);
    }

    /**
     * The settings of one chat session: the pre-chat form to show first, if any.
     */
    public static class SessionConfig implements Serializable {

        private PreChatForm preChatForm;

        public SessionConfig preChatForm(PreChatForm form) {
            preChatForm = form;
            return this;
        }

        public PreChatForm getPreChatForm() {
            return preChatForm;
        }
    }
}
