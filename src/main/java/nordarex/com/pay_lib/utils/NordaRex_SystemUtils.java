/*
 * Groups static helpers with no state of their own. requestRetrofit builds a new client on every
 * call, showThrowableMessage turns a failure from those calls into a dialog, and the rest work on
 * views, the keyboard and connectivity for the screens.
 */
package nordarex.com.pay_lib.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import nordarex.com.pay_lib.NordaRex_NordaRexURLS;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.HttpException;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Helpers shared by the library's screens and managers.
 */
public class NordaRex_SystemUtils {

    /**
     * Retrofit on the account service URL, with Gson bodies and RxJava 1 observables. The URL is
     * read on every call, so a change of server type applies to the next request.
     */
    public static Retrofit requestRetrofit() {
        // Only the connect timeout is set; the other OkHttp timeouts keep their defaults.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).build();
        // Retrofit requires the base URL to end with a slash, and the endpoint paths are resolved
        // against it.
        return new Retrofit.Builder()
                .client(client)
                .baseUrl(NordaRex_NordaRexURLS.getNordaRexURLS().getServiceURL())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Shows the error in a dialog. An HTTP error shows the server's {"error":{"message":...}}, a
     * network failure asks to check the connection, anything else shows the throwable's message.
     */
    public static void showThrowableMessage(Throwable throwable, Context context) {
        String message = throwable.getMessage();
        if (throwable instanceof HttpException) {
            try {
                // An error body can be read only once. Any failure here, such as a non-JSON body
                // or missing keys, keeps the throwable's own message.
                message = new JSONObject(((HttpException) throwable).response().errorBody().string())
                        .getJSONObject("error").getString("message");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (throwable instanceof IOException) {
            message = "Erro ao se conectar com o servidor. Verifique sua conexão.";
        }
        // Covers a throwable without a message and an HTTP error whose server message is empty.
        if (message == null || message.isEmpty()) {
            message = "Por favor, verifique sua conexão e/ou dados inseridos.";
        }
        // Building or showing the dialog can throw, for example when the context's window is
        // already gone; the error is then only logged.
        try {
            new AlertDialog.Builder(context)
                    .setTitle("Atenção")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the view tree depth-first and sets the library font on every TextView. A failed font
     * load leaves that view unchanged.
     */
    public static void overrideFonts(final Context context, final View v) {
        try {
            // ViewGroup is tested first. Any other TextView subclass, such as EditText or Button,
            // gets the font too, and the asset is loaded again for each one.
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    overrideFonts(context, vg.getChildAt(i));
                }
            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Dosis-Regular_4all.ttf"));
            }
        } catch (Exception e) {
        }
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view still supplies the window token.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // True only for an active, connected network; it does not show that the server can be
        // reached.
        return info != null && info.isConnected();
    }
}
