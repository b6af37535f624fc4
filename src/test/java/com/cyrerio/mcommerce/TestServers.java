/*
 * Shared fixture for the tests. start brings up ShopServer and PaymentServer once per JVM on the
 * ports read from the properties file, and payment() gives later callers the same PaymentServer.
 * The servers sit in static fields and start is synchronized, so tests that race to start see a
 * single startup. waitFor is the loop every test uses to let background work land: it drains the
 * Robolectric main looper and polls a condition until it holds or 20 seconds pass.
 */
package com.cyrerio.mcommerce;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.FacebookSdk;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;
import java.util.Properties;
import java.util.concurrent.Callable;

import standin.PaymentServer;
import standin.ShopServer;

/**
 * Starts the stand-in shop and payment servers once per test run, on the ports of
 * stubs/server/standin.properties (the ports the app's settings name), keeps the Facebook SDK
 * offline, and waits for the app's background work.
 */
public final class TestServers {

    private static ShopServer shop;
    private static PaymentServer pay;

    private TestServers() {
    }

    public static synchronized void start() throws Exception {
        // Facebook's sign-in service can't be reached here: the SDK's background calls are dropped
        FacebookSdk.setExecutor(task -> { });
        if (shop != null) {
            return;
        }
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream("stubs/server/standin.properties")) {
            settings.load(in);
        }
        // A missing key hands parseInt a null and throws NumberFormatException, so start fails
        // before any server binds.
        final int shopPort = Integer.parseInt(settings.getProperty("shop.port"));
        final int payPort = Integer.parseInt(settings.getProperty("pay.port"));
        shop = retryWhileBound(() -> ShopServer.start(shopPort));
        pay = retryWhileBound(() -> PaymentServer.start(payPort));
    }

    public static PaymentServer payment() {
        return pay;
    }

    /** Another run on this machine may hold the ports for a while. */
    private static <T> T retryWhileBound(Callable<T> starter) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return starter.call();
            } catch (Exception e) {
                // Anything that is not a BindException, directly or as the cause, is rethrown at
                // once. Bind failures retry every 200 ms, and the attempt with i == 600 rethrows,
                // which makes 601 attempts or about two minutes in all.
                if (!(e instanceof BindException || e.getCause() instanceof BindException) || i == 600) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs every task already posted to the main looper, so callbacks that background
            // threads posted there are delivered before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            // Boolean.TRUE.equals treats a null answer as not yet. The deadline is checked only
            // after a failed check, so a condition met at the last moment still passes.
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 20 s");
            }
            Thread.sleep(50);
        }
    }
}
