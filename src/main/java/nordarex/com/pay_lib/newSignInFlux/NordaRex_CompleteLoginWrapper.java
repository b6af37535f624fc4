/*
 * Sends the final step of a sign-in to the service's completeLogin endpoint, either with a
 * password or with a challenge code, and switches an SMS receiver component on or off together
 * with a status-bar notification. Both login methods build a fresh OkHttp and Retrofit client
 * against the configured service URL. They assemble a JSON body with the login token, the secret
 * and, when one exists, the saved device location. The call then runs on a new thread, and results
 * reach the caller's subscriber on the main thread. enableBroadcastReceiver and
 * disableBroadcastReceiver share the NOTIFICATION id, so the notification one posts is the one the
 * other cancels.
 */
package nordarex.com.pay_lib.newSignInFlux;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRex_NordaRexURLS;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_SMSLog;
import nordarex.com.pay_lib.NordaRex_UserAPI;
import nordarex.com.pay_lib.R;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Holds no per-call state besides NOTIFICATION, so every caller of getInstance shares one lazily
 * created instance.
 */
public class NordaRex_CompleteLoginWrapper {

    //region Singleton
    private static NordaRex_CompleteLoginWrapper instance = null;

    public static NordaRex_CompleteLoginWrapper getInstance() {
        if(instance == null) {
            instance = new NordaRex_CompleteLoginWrapper();
        }
        return instance;
    }
    //endregion

    //region complete login with password
    public void completeLoginWithPassword(String loginToken, String password, Subscriber<JsonObject> subscriber) {
        // A new client per call with a 15-second connect timeout; read and write timeouts stay at
        // OkHttp's defaults.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .build();

        // The base URL is read from NordaRex_NordaRexURLS at call time, so a changed configuration
        // applies to the next login. The Rx adapter lets completeLogin return an Observable, and
        // the Gson converter serializes the JsonObject body.
        Retrofit retrofit = new Retrofit.Builder()
                .client(httpClient)
                .baseUrl(NordaRex_NordaRexURLS.getNordaRexURLS().getServiceURL())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Log.d("userManager","url : " + retrofit.baseUrl());

        NordaRex_UserAPI api = retrofit.create(NordaRex_UserAPI.class);

        JsonObject jsonObject = new JsonObject();
        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
        jsonObject.addProperty("loginToken", loginToken);
        jsonObject.addProperty("password", password);

        // The geolocation object, with latitude, longitude and accuracy, is added only when a
        // saved location exists; otherwise the key is absent from the body.
        if(NordaRex_Lib4all.getInstance().getSavedLocation() != null){
            JsonObject jsonObjectGeolocation = new JsonObject();
            jsonObjectGeolocation.addProperty("latitude",location.getLatitude());
            jsonObjectGeolocation.addProperty("longitude",location.getLongitude());
            jsonObjectGeolocation.addProperty("accuracy",location.getAccuracy());
            jsonObject.add("geolocation",jsonObjectGeolocation);
        }

        // subscribeOn runs the network call on a new thread, while observeOn delivers onNext,
        // onError and onCompleted on the main thread, so the subscriber may update views directly.
        api.completeLogin(jsonObject)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(subscriber);
    }

    //endregion

    //complete login with challenge
    public void completeLoginWithChallenge(String loginToken, String challenge, Subscriber<JsonObject> subscriber) {
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .client(httpClient)
                .baseUrl(NordaRex_NordaRexURLS.getNordaRexURLS().getServiceURL())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        NordaRex_UserAPI api = retrofit.create(NordaRex_UserAPI.class);
        JsonObject jsonObject = new JsonObject();
        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
        jsonObject.addProperty("loginToken", loginToken);
        // The challenge takes the place of the password; the endpoint and the rest of the body are
        // built as in completeLoginWithPassword.
        jsonObject.addProperty("challenge", challenge);
        // The data NordaRex_AddInfoLoginFragment collected for an account that lacked it, sent as
        // NordaRex_UserManager.completeCustomerLogin sends it.
        JsonObject accountData = new JsonObject();
        // Non-digits are stripped, so "123.456.789-00" is sent as "12345678900". accountData is
        // always added; when all three values are null it is an empty object.
        if (NordaRex_Lib4all.getCpf() != null) accountData.addProperty("cpf", NordaRex_Lib4all.getCpf().replaceAll("[^\\d]", ""));
        if (NordaRex_Lib4all.getFullName() != null) accountData.addProperty("fullName", NordaRex_Lib4all.getFullName());
        if (NordaRex_Lib4all.getBirthdate() != null) accountData.addProperty("birthdate", NordaRex_Lib4all.getBirthdate());
        jsonObject.add("accountData", accountData);

        if(location != null){
            JsonObject jsonObjectGeolocation = new JsonObject();
            jsonObjectGeolocation.addProperty("latitude",location.getLatitude());
            jsonObjectGeolocation.addProperty("longitude",location.getLongitude());
            jsonObjectGeolocation.addProperty("accuracy",location.getAccuracy());
            jsonObject.add("geolocation",jsonObjectGeolocation);
        }

        api.completeLogin(jsonObject)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(subscriber);
    }

    /**
     * The notification id used by both enable and disable; disableBroadcastReceiver can cancel the
     * ongoing notification only because it passes the same value.
     */
    private int NOTIFICATION = 81237;

    public void enableBroadcastReceiver(Activity activity){
        ComponentName receiver = new ComponentName(activity,NordaRex_SMSLog.class );
        PackageManager pm = activity.getPackageManager();

        // Enables the NordaRex_SMSLog receiver component at runtime; DONT_KILL_APP keeps the app
        // process running while the component state changes.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        Notification notification = new Notification.Builder(activity.getApplicationContext())
                .setContentTitle("Conta 4all")
                .setContentText("Aguardando sms com o código de confirmação")
                .setSmallIcon(R.drawable.nordarex_logo_4allwhite)
                .build();

        // The ongoing and no-clear flags stop the user from dismissing the notification, so it
        // stays until disableBroadcastReceiver cancels it.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

        NotificationManager notifier = (NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        notifier.notify(NOTIFICATION, notification);
    }

    public void disableBroadcastReceiver(Activity activity){
        ComponentName receiver = new ComponentName(activity,NordaRex_SMSLog.class );
        PackageManager pm = activity.getPackageManager();

        // Disabling the component stops it from receiving broadcasts until enableBroadcastReceiver
        // is called again.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,PackageManager.DONT_KILL_APP);

        NotificationManager notifier = (NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        notifier.cancel(NOTIFICATION);
    }
}
