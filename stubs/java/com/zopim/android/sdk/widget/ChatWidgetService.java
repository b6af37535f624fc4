/*
 * Stand-in for the Zopim chat SDK's (com.zopim.android:sdk, not served on Maven Central)
 * com.zopim.android.sdk.widget.ChatWidgetService: only what this project calls.
 */
package com.zopim.android.sdk.widget;

public class ChatWidgetService {

    /**
     * The stand-in never shows a floating chat widget, so there is nothing to turn off.
     */
    public static void disable() {
    }
}
