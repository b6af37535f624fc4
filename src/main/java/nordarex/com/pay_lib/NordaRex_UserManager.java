/*
 * Runs the account flows of the payment library: login, customer creation, logout, profile and
 * preference changes, password changes and transaction listing. Login starts in
 * startCustomerLogin, which stores the server's login token in the static tempToken. The user is
 * then sent to the PIN or challenge screen, and completeCustomerLogin exchanges that challenge for
 * a session token before loading cards and account data into NordaRex_UserPersistence. Creation
 * follows the same two steps: startCustomerCreation keeps the creation token and vault key, and
 * completeCustomerCreation opens the session. Later calls read the session from
 * NordaRex_SessionToken, and several of them skip the request entirely while it still holds the
 * sentinel "noToken".
 */
package nordarex.com.pay_lib;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.util.Log;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.familyProfileFlux.NordaRex_FamilyProfilePersistance;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Singleton that builds the JSON bodies for the account endpoints and routes their responses to
 * Lib4all, persistence and the UI. Most requests attach the saved location as latitude, longitude
 * and accuracy when one is stored. Requests that need a session read it from NordaRex_SessionToken.
 */
public class NordaRex_UserManager {
    /**
     * Created lazily by getInstance. Every later call returns this same object, and the private
     * constructor is only reached from there.
     */
    private static NordaRex_UserManager instance;

    /**
     * Static, so every caller sees the same value. It holds whichever token was stored last: the
     * login token set by startCustomerLogin or the creation token set by startCustomerCreation.
     * resendSMS, useTempToken and getTempToken read it back, and nothing in this class clears it.
     */
    private static String tempToken;

    private NordaRex_UserManager() {

    }

    /**
     * A new API proxy is created from the shared Retrofit instance on every request; this class
     * caches no API object between calls.
     */
    private NordaRex_UserAPI requestAPI() {
        return NordaRex_SystemUtils.requestRetrofit().create(NordaRex_UserAPI.class);
    }

    /**
     * The instance is created on the first call, and every later call returns that same object.
     */
    public static NordaRex_UserManager getInstance() {
        if (instance == null) {
            instance = new NordaRex_UserManager();
        }

        return instance;
    }

    /**
     * Writes the static field, so the value is seen through every reference to the manager.
     */
    public void setTempToken(String tempToken) {
        NordaRex_UserManager.tempToken = tempToken;
    }

    /**
     * Returns the same value as getTempToken. It stays null until one of the start flows stores a
     * login or creation token.
     */
    public String useTempToken() {
        return tempToken;
    }

    /**
     * Starts a login for an email or phone identifier. A response holding loginToken moves the
     * user to the PIN or additional-data screens; any other response switches to user creation.
     * Results are handled only while the initial fragment is visible.
     */
    public void startCustomerLogin(final String identifier, final boolean sendSMS, boolean fromLoginFragment) {
        // The saved location may be null. In that case the geolocation object is left out of the
        // request rather than sent empty.
        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("identifier", identifier);
        jsonObject.add("device", new NordaRex_Device().getDeviceGson());

        if (location != null) {
            JsonObject loc = new JsonObject();
            loc.addProperty("latitude", location.getLatitude());
            loc.addProperty("longitude", location.getLongitude());
            loc.addProperty("accuracy", location.getAccuracy());

            jsonObject.add("geolocation", loc);
        }

        // Here sendSms is always sent, true or false. startCustomerLoginWithAction adds it only
        // when it is true.
        jsonObject.addProperty("sendSms", sendSMS);

        JsonArray requiredAccountData = new JsonArray();

        // The two branches differ only for cpf and birthdate. For example, with isCpfFraudRule
        // true and isNeedsCpf false, a call from the login fragment sends no "cpf", while any
        // other caller sends "cpf". fullName depends only on isNeedsFullName in both branches.
        if (fromLoginFragment) {
            if (NordaRex_Lib4all.isNeedsFullName()) {
                requiredAccountData.add("fullName");
            }
            if (NordaRex_Lib4all.isNeedsCpf()) {
                requiredAccountData.add("cpf");
            }
            if (NordaRex_Lib4all.isNeedsBirthdate()) {
                requiredAccountData.add("birthdate");
            }
        } else {
            if (NordaRex_Lib4all.isNeedsFullName()) {
                requiredAccountData.add("fullName");
            }
            if (NordaRex_Lib4all.isCpfFraudRule() || NordaRex_Lib4all.isNeedsCpf()) {
                requiredAccountData.add("cpf");
            }
            if (NordaRex_Lib4all.isBirthdateFraudRule() || NordaRex_Lib4all.isNeedsBirthdate()) {
                requiredAccountData.add("birthdate");
            }
        }

        // The array is attached even when empty, so the server always receives a
        // requiredAccountData field from this method.
        jsonObject.add("requiredAccountData", requiredAccountData);

        // applicationId is added only when the library has one, so the key is absent rather than
        // null.
        if (NordaRex_Lib4all.getInstance().getApplicationId() != null) {
            jsonObject.addProperty("applicationId", NordaRex_Lib4all.getInstance().getApplicationId());
        }

        // The request runs on the io scheduler and the callbacks run on the main thread.
        // doOnTerminate hides the loader whether the call completes or fails.
        requestAPI().startLogin(jsonObject)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(new Action0() {
                    @Override
                    public void call() {
                        NordaRex_Lib4all.getInstance().showLoad(false);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {

                        // Errors are acted on only while the initial fragment is visible;
                        // otherwise the failure is dropped without any UI change.
                        if (NordaRex_Lib4all.getInstance().getInitialFrag().isVisible()){
                            if (e instanceof HttpException) {
                                try {
                                    // The HTTP error body is parsed as JSON. A body that is not
                                    // JSON throws, and the outer catch just prints it.
                                    JSONObject json = new JSONObject((((HttpException)e).response().errorBody()).string());
                                    Log.d("startcustomer login",json.toString());
                                    if (json.has("error")) {
                                        // Code "3.25" with a message containing "telefone" flags
                                        // the phone as unknown. The call goes to the initial
                                        // fragment first and falls back to the initial login
                                        // fragment if that call throws.
                                        if (json.getJSONObject("error").getString("code").equals("3.25") && json.getJSONObject("error").getString("message").contains("telefone")) {

                                            try {
                                                NordaRex_Lib4all.getInstance().getInitialFrag().setInexistentPhone(true);
                                            }catch (Exception e1){
                                                NordaRex_Lib4all.getInstance().getInitialLoginFrag().setInexistentPhone(true);
                                            }

                                        }
                                        // This check is independent of the phone check above, so a
                                        // message mentioning both words sets both flags.
                                        if (json.getJSONObject("error").getString("code").equals("3.25") && json.getJSONObject("error").getString("message").contains("email")) {
                                            try {
                                                NordaRex_Lib4all.getInstance().getInitialFrag().setInexistentEmail(true);
                                            }catch (Exception e1){
                                                NordaRex_Lib4all.getInstance().getInitialLoginFrag().setInexistentEmail(true);
                                            }
                                        }
                                    }
                                } catch (Exception e1) {
                                    // Parse or lookup failures end here after the stack trace is
                                    // printed, so no form flag is set.
                                    e1.printStackTrace();
                                }
                            }


                        // Hides the loader again inside the visibility check, in addition to the
                        // doOnTerminate action on the chain.
                        NordaRex_Lib4all.getInstance().showLoad(false);

                        e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNext(final JsonObject jsonObject) {
                        // A response that arrives after the initial fragment is hidden is ignored,
                        // and neither the login path nor user creation starts.
                        if (NordaRex_Lib4all.getInstance().getInitialFrag().isVisible()){
                            // The presence of loginToken decides the path: with it, the account
                            // exists and login continues; without it, user creation starts.
                            if (jsonObject.has("loginToken")) {
                                // The token is stored before the dialog so that
                                // resendSMS("loginToken"), called after OK, sends it.
                                setTempToken(jsonObject.get("loginToken").getAsString());
                                // maskedPhone and maskedEmailAddress are read without checks. If
                                // either is missing, get returns null and the call throws inside
                                // onNext.
                                NordaRex_UserPersistence.getInstance().setUserPhone(jsonObject.get("maskedPhone").getAsString());
                                NordaRex_UserPersistence.getInstance().setUserEmail(jsonObject.get("maskedEmailAddress").getAsString());

                                // Clearing the card list and setting onlyLogin here matters later:
                                // startCustomerCreation checks isOnlyLogin and goes straight to
                                // the PIN screen instead of vaulting a card.
                                if (NordaRex_Lib4all.getInstance().getInitialFrag().isVisible()){
                                    NordaRex_UserPersistence.getInstance().clearCardList();
                                    NordaRex_Lib4all.getInstance().setOnlyLogin(true);

                                    // Nothing below runs until the user presses OK on this dialog.
                                    // The response object is captured as a final variable so the
                                    // click handler can read it.
                                    NordaRex_Lib4all.getInstance().showDialog("Finalizar Login", "Encontramos seu cadastro. Clique OK para continuar.", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            NordaRex_Lib4all.getInstance().getScreenManager().closeDialogs();
                                            // Marks the challenge as part of a login.
                                            // startCustomerCreation sets the same flag to true.
                                            NordaRex_Lib4all.getInstance().getInsertChallenge().setCompleteCustomerCreation(false);

                                            // An absent lackingAccountData key and an empty array
                                            // lead to the same result: an SMS resend followed by
                                            // the PIN screen.
                                            if (!jsonObject.has("lackingAccountData")) {
                                                boolean hasPassword = false;
                                                boolean isBlocked = false;

                                                // hasPassword and isPasswordBlocked default to false
                                                // when the server omits them.
                                                if (jsonObject.has("hasPassword")){
                                                    hasPassword = jsonObject.get("hasPassword").getAsBoolean();
                                                }

                                                if (jsonObject.has("isPasswordBlocked")){
                                                    isBlocked = jsonObject.get("isPasswordBlocked").getAsBoolean();
                                                }
                                                
                                                // The SMS is requested with the login token stored
                                                // above as the "loginToken" property.
                                                NordaRex_UserManager.getInstance().resendSMS("loginToken");
                                                NordaRex_Lib4all.getInstance().showEnterPin(hasPassword, isBlocked);
                                            } else {
                                                // A non-empty array means the account lacks data, so
                                                // the additional-data screen is shown instead of the
                                                // PIN screen.
                                                JsonArray lackinDataArray = jsonObject.get("lackingAccountData").getAsJsonArray();
                                                if (lackinDataArray.size() == 0) {
                                                    NordaRex_UserManager.getInstance().resendSMS("loginToken");
                                                    boolean hasPassword = false;
                                                    boolean isBlocked = false;

                                                    if (jsonObject.has("hasPassword")){
                                                        hasPassword = jsonObject.get("hasPassword").getAsBoolean();
                                                    }

                                                    if (jsonObject.has("isPasswordBlocked")){
                                                        isBlocked = jsonObject.get("isPasswordBlocked").getAsBoolean();
                                                    }
                                                    
                                                    NordaRex_Lib4all.getInstance().showEnterPin(hasPassword, isBlocked);
                                                } else {
                                                    boolean needsFullName = false;
                                                    boolean needsBirthdate = false;
                                                    boolean needsCPF = false;

                                                    // Names other than the three known ones are ignored.
                                                    // For example, ["cpf","birthdate"] leads to
                                                    // showAdditionalDataLogin(false, true, true).
                                                    for (JsonElement elem : lackinDataArray) {
                                                        if (elem.getAsString().contentEquals("cpf")) {
                                                            needsCPF = true;
                                                        }
                                                        if (elem.getAsString().contentEquals("fullName")) {
                                                            needsFullName = true;
                                                        }
                                                        if (elem.getAsString().contentEquals("birthdate")) {
                                                            needsBirthdate = true;
                                                        }
                                                    }
                                                    NordaRex_Lib4all.getInstance().showAdditionalDataLogin(needsFullName, needsCPF, needsBirthdate);
                                                }
                                            }
                                        }
                                    }, null);
                                }

                            } else {
                                // No loginToken in the response, so the library switches to
                                // creating a new user.
                                NordaRex_Lib4all.getInstance().startUserCreation();
                            }
                        }
                    }
                });
    }

    /**
     * Builds the same login request as startCustomerLogin but leaves all handling to the caller.
     * success receives the raw response and fail receives the throwable; there is no loader,
     * dialog or visibility check.
     */
    public void startCustomerLoginWithAction(String identifier,
                                             boolean sendSMS,
                                             boolean fromLoginFragment,
                                             Action1<JsonObject> success,
                                             Action1<Throwable> fail) {
        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("identifier", identifier);
        jsonObject.add("device", new NordaRex_Device().getDeviceGson());

        if (location != null) {
            JsonObject loc = new JsonObject();
            loc.addProperty("latitude", location.getLatitude());
            loc.addProperty("longitude", location.getLongitude());
            loc.addProperty("accuracy", location.getAccuracy());

            jsonObject.add("geolocation", loc);
        }

        if (NordaRex_Lib4all.getInstance().getApplicationId() != null) {
            jsonObject.addProperty("applicationId", NordaRex_Lib4all.getInstance().getApplicationId());
        }

        // sendSms is added only when true, so a false value is sent as an absent key.
        if (sendSMS) {
            jsonObject.addProperty("sendSms", sendSMS);
        }

        JsonArray requiredAccountData = new JsonArray();

        if (fromLoginFragment) {
            if (NordaRex_Lib4all.isNeedsFullName()) {
                requiredAccountData.add("fullName");
            }
            if (NordaRex_Lib4all.isNeedsCpf()) {
                requiredAccountData.add("cpf");
            }
            if (NordaRex_Lib4all.isNeedsBirthdate()) {
                requiredAccountData.add("birthdate");
            }
        } else {
            if (NordaRex_Lib4all.isNeedsFullName()) {
                requiredAccountData.add("fullName");
            }
            if (NordaRex_Lib4all.isCpfFraudRule() || NordaRex_Lib4all.isNeedsCpf()) {
                requiredAccountData.add("cpf");
            }
            if (NordaRex_Lib4all.isBirthdateFraudRule() || NordaRex_Lib4all.isNeedsBirthdate()) {
                requiredAccountData.add("birthdate");
            }
        }

        // An empty array is left out completely. startCustomerLogin sends it even when empty.
        if (requiredAccountData.size() > 0) {
            jsonObject.add("requiredAccountData", requiredAccountData);
        }

        Log.d("userManager initLogin", "sending login request");

        // The request runs on the io scheduler, and both caller actions run on the main thread.
        requestAPI().startLogin(jsonObject)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(success, fail);
    }

    /**
     * Exchanges the login token and typed challenge for a session. It then loads the card list and
     * account data into persistence and calls action only after the account data has arrived.
     */
    public void completeCustomerLogin(String loginToken, String challenge, final Action0 action) {
        // The loader is shown here and hidden on the error paths below.
        NordaRex_Lib4all.getInstance().showLoad(true);

        JsonObject jsonObject = new JsonObject();
        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        jsonObject.addProperty("loginToken", loginToken);
        jsonObject.addProperty("challenge", challenge);

        // The location was read once above, and it is used only when a saved location exists.
        if (NordaRex_Lib4all.getInstance().getSavedLocation() != null) {
            JsonObject loc = new JsonObject();

            loc.addProperty("latitude", location.getLatitude());
            loc.addProperty("longitude", location.getLongitude());
            loc.addProperty("accuracy", location.getAccuracy());

            jsonObject.add("geolocation", loc);
        }

        // accountData is always attached. When Lib4all holds no cpf, name or birthdate it is an
        // empty object.
        JsonObject accountData = new JsonObject();

        if (NordaRex_Lib4all.getCpf() != null) {
            // Every non-digit is stripped, so "123.456.789-09" is sent as "12345678909".
            accountData.addProperty("cpf", NordaRex_Lib4all.getCpf().replaceAll("[^\\d]", ""));
        }

        if (NordaRex_Lib4all.getFullName() != null) {
            accountData.addProperty("fullName", NordaRex_Lib4all.getFullName());
        }

        if (NordaRex_Lib4all.getBirthdate() != null) {
            accountData.addProperty("birthdate", NordaRex_Lib4all.getBirthdate());
        }

        jsonObject.add("accountData", accountData);

        Log.d("completecustomerLogin", "sending login completion request");

        // In RxJava the position of subscribeOn does not matter: the request still runs on a new
        // thread, and observeOn delivers the callbacks on the main thread.
        requestAPI().completeLogin(jsonObject)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Subscriber<JsonObject>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // The loader is hidden before any dialog is chosen, so it is off on every
                        // error path.
                        NordaRex_Lib4all.getInstance().showLoad(false);
                        e.printStackTrace();
                        if (e instanceof HttpException) {


                            try {
                                JSONObject json = new JSONObject(((HttpException) e).response().errorBody().string());
                                Log.d("finish login",json.toString());
                                if (json.has("error")) {


                                    // These seven codes all produce the fixed "invalid code"
                                    // dialog. Any other code shows the server's own message
                                    // instead, and both branches shake the challenge form.
                                    if (json.getJSONObject("error").get("code").equals("2.22") || json.getJSONObject("error").get("code").equals("4.111") || json.getJSONObject("error").get("code").equals("2.1")
                                            || json.getJSONObject("error").get("code").equals("4.105") || json.getJSONObject("error").get("code").equals("2.17")
                                            || json.getJSONObject("error").get("code").equals("4.29") || json.getJSONObject("error").get("code").equals("4.17")) {
                                        NordaRex_Lib4all.getInstance().shakeChallengeFormOnFragment();
                                        NordaRex_Lib4all.getInstance().showDialog("Erro", "Código digitado inválido", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }, null);
                                    } else {
                                        NordaRex_Lib4all.getInstance().shakeChallengeFormOnFragment();
                                        NordaRex_Lib4all.getInstance().showDialog("Erro", json.getJSONObject("error").getString("message"), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }, null);
                                    }
                                }
                            } catch (Exception e1) {
                                // If the error body cannot be parsed, no dialog is shown; only the
                                // stack trace is printed and the loader is hidden.
                                e1.printStackTrace();
                                NordaRex_Lib4all.getInstance().showLoad(false);
                            }

                        } else {
                            // Any failure other than an HTTP error is shown as a connection
                            // problem.
                            NordaRex_Lib4all.getInstance().showDialog("Erro ao se conectar com o servidor", "Verifique sua conexão.", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, null);
                        }
                    }

                    @Override
                    public void onNext(JsonObject json) {
                        // sessionToken must be present in the response. It is stored first so that
                        // updateUserWithAction, called later from doOnCompleted, passes its
                        // "noToken" check.
                        NordaRex_SessionToken.setSessionToken(json.get("sessionToken").getAsString());

                        // onNext of this chain stores the cards. doOnCompleted then runs once the
                        // list completes, so account data is requested only after the cards are
                        // handled.
                        NordaRex_CreditCardManager.getSharedInstance().getCreditCardList()
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnCompleted(new Action0() {
                                    @Override
                                    public void call() {
                                        // updateUserWithAction adds "customerId" in front of
                                        // these, so eight fields are requested in total.
                                        String[] info = {"cpf", "fullName", "birthdate", "phoneNumber"
                                                , "emailAddress", "jobPosition", "employer"};

                                        NordaRex_UserManager.this.updateUserWithAction(info, new Action1<JsonObject>() {
                                            @Override
                                            public void call(JsonObject jsonObject) {

                                                Log.d("updateUser", "account data received");

                                                try {

                                                    // sessionId, emailAddress and phoneNumber are read
                                                    // without checks. If one is missing, the call throws
                                                    // into the catch below, and every field after it in
                                                    // this block is not stored.
                                                    NordaRex_UserPersistence.getInstance()
                                                            .setSessionId(jsonObject.get("sessionId").getAsString());
                                                    // Optional fields are written only when present and
                                                    // not JSON null, so an existing stored value is not
                                                    // replaced with null.
                                                    if (jsonObject.has("customerId") && !jsonObject.get("customerId").isJsonNull())
                                                        NordaRex_UserPersistence.getInstance()
                                                                .setCustomerId(jsonObject.get("customerId").getAsString());
                                                    if (jsonObject.has("fullName") && !jsonObject.get("fullName").isJsonNull())
                                                        NordaRex_UserPersistence.getInstance()
                                                                .setFullName(jsonObject.get("fullName").getAsString());
                                                    if (jsonObject.has("cpf") && !jsonObject.get("cpf").isJsonNull())
                                                        NordaRex_UserPersistence.getInstance()
                                                                .setCPF(jsonObject.get("cpf").getAsString());
                                                    if (jsonObject.has("birthdate") && !jsonObject.get("birthdate").isJsonNull())
                                                        NordaRex_UserPersistence.getInstance()
                                                                .setBirthdate(jsonObject.get("birthdate").getAsString());
                                                    if (jsonObject.has("jobPosition") && !jsonObject.get("jobPosition").isJsonNull())
                                                        NordaRex_UserPersistence.getInstance()
                                                                .setJobPosition(jsonObject.get("jobPosition").getAsString());
                                                    if (jsonObject.has("employer") && !jsonObject.get("employer").isJsonNull())
                                                        NordaRex_UserPersistence.getInstance()
                                                                .setEmployer(jsonObject.get("employer").getAsString());

                                                    NordaRex_UserPersistence.getInstance()
                                                            .setUserEmail(jsonObject.get("emailAddress").getAsString());
                                                    NordaRex_UserPersistence.getInstance()
                                                            .setUserPhone(jsonObject.get("phoneNumber").getAsString());

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                // action runs after the try block, so it is called
                                                // even when some field failed to parse.
                                                action.call();


                                            }
                                        }, new Action1<Throwable>() {
                                            @Override
                                            public void call(Throwable throwable) {
                                                throwable.printStackTrace();
                                                // The screen manager serves as the Context for
                                                // loading the error strings.
                                                Context context = NordaRex_Lib4all.getInstance().getScreenManager();
                                                NordaRex_Lib4all.getInstance().showDialog(context.getResources().getString(R.string.networkOperationErrorTitle),
                                                        context.getResources().getString(R.string.networkOperationErrorLoginError),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                dialogInterface.dismiss();
                                                                NordaRex_UserPersistence.getInstance().clearUser();
                                                                // Pressing OK signs the user out locally and closes
                                                                // the library screen.
                                                                NordaRex_Lib4all.getInstance().finish();
                                                            }
                                                        }, null);
                                            }
                                        });
                                    }
                                })
                                .subscribe(new Action1<JsonObject>() {
                                    @Override
                                    public void call(JsonObject object) {

                                        Gson gson = new Gson();

                                        // Gson turns the cardList array into an array of objects
                                        // so each card can be read field by field.
                                        JsonObject list[] = gson.fromJson(object.getAsJsonArray("cardList"), JsonObject[].class);

                                        // Every card in the response is persisted. An empty list
                                        // adds nothing and leaves the active card untouched.
                                        for (JsonObject elem : list) {
                                            NordaRex_CreditCard cc = new NordaRex_CreditCard();

                                            cc.setCreditCardId(elem.get("cardId").getAsString());
                                            cc.setBrandId(elem.get("brandId").getAsByte());
                                            cc.setCreditCardNumber(elem.get("lastDigits").getAsString());
                                            cc.setCredicardExpirationDate(elem.get("expirationDate").getAsString());
                                            cc.setCreditCardStatus(elem.get("status").getAsByte());
                                            cc.setCcType(elem.get("type").getAsByte());
                                            // The card counts as default whenever the "default"
                                            // key exists, whatever its value.
                                            cc.setDefault(elem.has("default"));
                                            cc.setShared(elem.get("shared").getAsBoolean());

                                            // Only the first sharedDetails entry is read, and an
                                            // empty array adds no details.
                                            if (elem.has("sharedDetails")) {
                                                JsonArray array = elem.getAsJsonArray("sharedDetails");
                                                if (array.size() > 0) {
                                                    JsonObject sharedDetails = array.get(0).getAsJsonObject();
                                                    NordaRex_CreditCardSharedDetails details = new NordaRex_CreditCardSharedDetails();

                                                    details.setCardId(elem.get("cardId").getAsString());
                                                    details.setProvider(sharedDetails.get("provider").getAsBoolean());
                                                    details.setCustomerId(sharedDetails.get("customerId").getAsString());
                                                    details.setIdentifier(sharedDetails.get("identifier").getAsString());
                                                    details.setStatus(sharedDetails.get("status").getAsInt());
                                                    details.setBalance(sharedDetails.get("balance").getAsInt());
                                                    details.setIntervalType(sharedDetails.get("intervalType").getAsInt());
                                                    details.setIntervalValue(sharedDetails.get("intervalValue").getAsInt());
                                                    details.setRecurringBalance(sharedDetails.get("recurringBalance").getAsInt());
                                                    details.setLastRecurringDate(sharedDetails.get("lastRecurringDate").getAsString());
                                                    details.setNextRecurringDate(sharedDetails.get("nextRecurringDate").getAsString());

                                                    cc.getSharedDetails().add(details);
                                                }
                                            }

                                            NordaRex_CreditCardManager.getSharedInstance().addCardToPersistance(cc);
                                        }

                                        // With exactly one card, a second card object is built
                                        // from the same entry and made the active card. Its shared
                                        // details are added after setActiveCC, to the same object
                                        // reference.
                                        if (list.length == 1) {
                                            JsonObject elem = list[0];
                                            NordaRex_CreditCard cc = new NordaRex_CreditCard();

                                            cc.setCreditCardId(elem.get("cardId").getAsString());
                                            cc.setBrandId(elem.get("brandId").getAsByte());
                                            cc.setCreditCardNumber(elem.get("lastDigits").getAsString());
                                            cc.setCredicardExpirationDate(elem.get("expirationDate").getAsString());
                                            cc.setCreditCardStatus(elem.get("status").getAsByte());
                                            cc.setCcType(elem.get("type").getAsByte());
                                            cc.setDefault(elem.has("default"));

                                            NordaRex_Lib4all.getInstance().setActiveCC(cc);

                                            if (elem.has("sharedDetails")) {
                                                JsonArray array = elem.getAsJsonArray("sharedDetails");
                                                if (array.size() > 0) {
                                                    JsonObject sharedDetails = array.get(0).getAsJsonObject();
                                                    NordaRex_CreditCardSharedDetails details = new NordaRex_CreditCardSharedDetails();

                                                    details.setCardId(elem.get("cardId").getAsString());
                                                    details.setProvider(sharedDetails.get("provider").getAsBoolean());
                                                    details.setCustomerId(sharedDetails.get("customerId").getAsString());
                                                    details.setIdentifier(sharedDetails.get("identifier").getAsString());
                                                    details.setStatus(sharedDetails.get("status").getAsInt());
                                                    details.setBalance(sharedDetails.get("balance").getAsInt());
                                                    details.setIntervalType(sharedDetails.get("intervalType").getAsInt());
                                                    details.setIntervalValue(sharedDetails.get("intervalValue").getAsInt());
                                                    details.setRecurringBalance(sharedDetails.get("recurringBalance").getAsInt());
                                                    details.setLastRecurringDate(sharedDetails.get("lastRecurringDate").getAsString());
                                                    details.setNextRecurringDate(sharedDetails.get("nextRecurringDate").getAsString());

                                                    cc.getSharedDetails().add(details);
                                                }
                                            }

                                        }
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        // If the card list fails, account data is never requested
                                        // and action is never called; the dialog's OK clears the
                                        // user and finishes.
                                        throwable.printStackTrace();
                                        NordaRex_Lib4all.getInstance().showLoad(false);
                                        Context context = NordaRex_Lib4all.getInstance().getScreenManager();
                                        NordaRex_Lib4all.getInstance().showDialog(context.getResources().getString(R.string.networkOperationErrorTitle),
                                                context.getResources().getString(R.string.networkOperationErrorLoginError),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                        NordaRex_UserPersistence.getInstance().clearUser();
                                                        NordaRex_Lib4all.getInstance().finish();
                                                    }
                                                }, null);
                                    }
                                });
                    }
                });
    }

    /**
     * Registers a new customer by email and phone. onNext keeps the creation token, vault key and
     * password flags. onCompleted then either vaults and adds the card typed on the initial
     * fragment or, in login-only mode, opens the PIN screen directly.
     */
    public void startCustomerCreation(final String email, final String phoneNumber, boolean sendSMS,
                                      boolean requestVaultKey) {
        // The loader is hidden at the end of onError, or by the vault failure action.
        NordaRex_Lib4all.getInstance().showLoad(true);

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("emailAddress", email);
        jsonObject.addProperty("phoneNumber", phoneNumber);
        jsonObject.add("device", new NordaRex_Device().getDeviceGson());

        if (NordaRex_Lib4all.getInstance().getApplicationId() != null) {
            jsonObject.addProperty("applicationId", NordaRex_Lib4all.getInstance().getApplicationId());
        }

        if (sendSMS) {
            jsonObject.addProperty("sendSms", sendSMS);
        }

        if (location != null) {
            JsonObject loc = new JsonObject();
            loc.addProperty("latitude", location.getLatitude());
            loc.addProperty("longitude", location.getLongitude());
            loc.addProperty("accuracy", location.getAccuracy());

            jsonObject.add("geolocation", loc);
        }

        // requestVaultKey is sent only when true. The accessKey read in onNext is how the vault
        // token is stored for the card step.
        if (requestVaultKey) {
            jsonObject.addProperty("requestVaultKey", true);
        }

        Log.d("start ccreation", "sending customer creation request");

        // One-element arrays let the anonymous subscriber write these flags in onNext and read
        // them in onCompleted, which runs after onNext for this single response.
        final boolean[] hasPassword = {false};
        final boolean[] isBlocked = {false};

        requestAPI().startCustomerCreation(jsonObject)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {
                        // The previous user is cleared before the new phone and email are written.
                        NordaRex_UserPersistence.getInstance().clearUser();
                        // Only the last three digits are kept behind a fixed prefix, so
                        // "51999991234" is stored as "(51)******234". The phone number needs at
                        // least three characters, or substring throws.
                        NordaRex_UserPersistence.getInstance().setUserPhone("(51)******" + phoneNumber.substring(phoneNumber.length() - 3));
                        NordaRex_UserPersistence.getInstance().setUserEmail(email);
                        // Marks the challenge as part of a creation. The login dialog in
                        // startCustomerLogin sets the same flag to false.
                        NordaRex_Lib4all.getInstance().getInsertChallenge().setCompleteCustomerCreation(true);

                        // onlyLogin is set to true by startCustomerLogin when an existing account
                        // was found.
                        if (!NordaRex_Lib4all.getInstance().isOnlyLogin()){
                            // The card data and CVV are read from the initial fragment and sent
                            // with the vault token stored from accessKey in onNext.
                            NordaRex_CreditCardManager.getSharedInstance().simpleSendCardToVaultWithAction(
                                    NordaRex_CreditCardManager.getSharedInstance().getTempVaultToken(),
                                    NordaRex_Lib4all.getInstance().getInitialFrag().getCreditCardInfo(),
                                    NordaRex_Lib4all.getInstance().getInitialFrag().getCVV(),
                                    new Action0() {
                                        @Override
                                        public void call() {
                                            // After vaulting, the card is added using the creation
                                            // token in tempToken and the same vault token. The
                                            // third argument passes the inverse of sendSMS.
                                            NordaRex_CreditCardManager.getSharedInstance().addCreditCardWithAction(
                                                    NordaRex_UserManager.getInstance().getTempToken(),
                                                    NordaRex_CreditCardManager.getSharedInstance().getTempVaultToken(),
                                                    !sendSMS,
                                                    new Action0() {
                                                        @Override
                                                        public void call() {
                                                            NordaRex_Lib4all.getInstance().getInsertChallenge().setCompleteCustomerCreation(true);

                                                            // The PIN screen receives the password flags that
                                                            // onNext saved from the creation response.
                                                            NordaRex_Lib4all.getInstance().showEnterPin(hasPassword[0], isBlocked[0]);
                                                        }
                                                    },
                                                    new Action0() {
                                                        @Override
                                                        public void call() {
                                                            // A failed add-card step shakes the card form and
                                                            // leaves the user on the initial fragment.
                                                            NordaRex_Lib4all.getInstance().getInitialFrag().shakeCreditCardForm();
                                                        }
                                                    });
                                        }
                                    },
                                    new Action0() {
                                        @Override
                                        public void call() {
                                            // A vault failure only hides the loader; the card is
                                            // not added and the PIN screen is not shown.
                                            NordaRex_Lib4all.getInstance().showLoad(false);
                                        }
                                    });
                        }else {
                            // In login-only mode no card is vaulted, and the PIN screen opens
                            // straight away.
                            NordaRex_Lib4all.getInstance().showEnterPin(hasPassword[0], isBlocked[0]);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // HTTP errors are mapped to form shakes by code: "1.2", "1.10" and "1.13"
                        // shake the email form, "1.1", "1.7" and "1.25" shake the phone form, and
                        // "1.9" shakes both.
                        if (e instanceof HttpException) {
                            try {

                                JSONObject json = new JSONObject((((HttpException)e).response().errorBody()).string());
                                Log.d("erro criacao de usuario",json.toString());
                                if (json.has("error")) {
                                    if (json.getJSONObject("error").get("code").equals("1.2")) {
                                        // Each shake tries the initial fragment first and falls
                                        // back to the initial login fragment if that call throws.
                                        try {
                                            NordaRex_Lib4all.getInstance().getInitialFrag().shakeEmailForm();
                                        }catch (Exception e1){
                                            NordaRex_Lib4all.getInstance().getInitialLoginFrag().shakeEmailForm();
                                        }
                                    }
                                    if (json.getJSONObject("error").get("code").equals("1.10")) {
                                        try {
                                            NordaRex_Lib4all.getInstance().getInitialFrag().shakeEmailForm();
                                        }catch (Exception e1){
                                            NordaRex_Lib4all.getInstance().getInitialLoginFrag().shakeEmailForm();
                                        }
                                    }
                                    if (json.getJSONObject("error").get("code").equals("1.1")) {
                                        try {
                                            NordaRex_Lib4all.getInstance().getInitialFrag().shakePhoneForm();
                                        }catch (Exception e1){
                                            NordaRex_Lib4all.getInstance().getInitialLoginFrag().shakePhoneForm();
                                        }
                                    }
                                    if (json.getJSONObject("error").get("code").equals("1.7")) {
                                        try {
                                            NordaRex_Lib4all.getInstance().getInitialFrag().shakePhoneForm();
                                        }catch (Exception e1){
                                            NordaRex_Lib4all.getInstance().getInitialLoginFrag().shakePhoneForm();
                                        }
                                    }
                                    // This code shakes both forms, phone first, on whichever
                                    // fragment accepts the calls.
                                    if (json.getJSONObject("error").get("code").equals("1.9")) {
                                        try {
                                            NordaRex_Lib4all.getInstance().getInitialFrag().shakePhoneForm();
                                            NordaRex_Lib4all.getInstance().getInitialFrag().shakeEmailForm();
                                        }catch (Exception e1){
                                            NordaRex_Lib4all.getInstance().getInitialLoginFrag().shakePhoneForm();
                                            NordaRex_Lib4all.getInstance().getInitialLoginFrag().shakeEmailForm();
                                        }
                                    }
                                    if (json.getJSONObject("error").get("code").equals("1.13")) {
                                        try {
                                            NordaRex_Lib4all.getInstance().getInitialFrag().shakeEmailForm();
                                        }catch (Exception e1){
                                            NordaRex_Lib4all.getInstance().getInitialLoginFrag().shakeEmailForm();
                                        }
                                    }
                                    if (json.getJSONObject("error").get("code").equals("1.25")) {
                                        try {
                                            NordaRex_Lib4all.getInstance().getInitialFrag().shakePhoneForm();
                                        }catch (Exception e1){
                                            NordaRex_Lib4all.getInstance().getInitialLoginFrag().shakePhoneForm();
                                        }
                                    }
                                    // After any shake, the server message is shown whenever an
                                    // "error" object exists, including for codes not listed above.
                                    NordaRex_Lib4all.getInstance().showDialog("Erro ao criar conta", json.getJSONObject("error").get("message").toString(), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }, null);
                                }
                            } catch (Exception e1) {
                                // A body that cannot be parsed ends here, with no shake and no
                                // dialog.
                                e1.printStackTrace();
                            }
                        } else {
                            NordaRex_Lib4all.getInstance().showDialog("Erro ao se conectar com o servidor", "Verifique sua conexão.", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, null);
                        }
                        // This line is outside both branches, so the loader is hidden on every
                        // error path.
                        NordaRex_Lib4all.getInstance().showLoad(false);
                    }

                    @Override
                    public void onNext(JsonObject object) {

                        // The creation token replaces any login token in the shared tempToken.
                        if (object.has("creationToken")) {
                            setTempToken(object.get("creationToken").getAsString());
                        }

                        // accessKey becomes the temporary vault token that onCompleted sends to
                        // the vault.
                        if (object.has("accessKey")) {
                            NordaRex_CreditCardManager.getSharedInstance().setTempVaultToken(object.get("accessKey").getAsString());
                        }
                        
                        if (object.has("hasPassword")){
                            hasPassword[0] = object.get("hasPassword").getAsBoolean();
                        }

                        if (object.has("isPasswordBlocked")){
                            isBlocked[0] = object.get("isPasswordBlocked").getAsBoolean();
                        }

                    }
                });
    }

    /**
     * Sends the creation request without a saved location and leaves all response handling to
     * callSubscriber; this method only shows the loader and hides it again.
     */
    public void startCustomerCreationWithSubscriber(String email, String phoneNumber, boolean sendSMS,
                                                    boolean requestVaultKey, final Subscriber<JsonObject> callSubscriber) {
        NordaRex_Lib4all.getInstance().showLoad(true);

        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("emailAddress", email);
        jsonObject.addProperty("phoneNumber", phoneNumber);
        jsonObject.add("device", new NordaRex_Device().getDeviceGson());

        if (NordaRex_Lib4all.getInstance().getApplicationId() != null) {
            jsonObject.addProperty("applicationId", NordaRex_Lib4all.getInstance().getApplicationId());
        }

        if (sendSMS) {
            jsonObject.addProperty("sendSms", sendSMS);
        }

        if (requestVaultKey) {
            jsonObject.addProperty("requestVaultKey", true);
        }

        Log.d("start ccreation", "sending customer creation request");

        // The loader is hidden on both completion and error, before the subscriber sees the
        // result.
        requestAPI().startCustomerCreation(jsonObject)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(new Action0() {
                    @Override
                    public void call() {
                        NordaRex_Lib4all.getInstance().showLoad(false);
                    }
                })
                .subscribe(callSubscriber);
    }

    /**
     * Submits the creation token, SMS challenge and PIN to open the first session. It then fetches
     * the customer id, stores it, and calls action.
     */
    public void completeCustomerCreation(final String creationToken, String challenge, String pin, final Action0 action) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("creationToken", creationToken);
        jsonObject.addProperty("challenge", challenge);
        // The PIN is sent as the account password.
        jsonObject.addProperty("password", pin);

        JsonObject accountData = new JsonObject();

        if (NordaRex_Lib4all.getCpf() != null) {
            accountData.addProperty("cpf", NordaRex_Lib4all.getCpf().replaceAll("[^\\d]", ""));
        }

        if (NordaRex_Lib4all.getFullName() != null) {
            accountData.addProperty("fullName", NordaRex_Lib4all.getFullName());
        }

        if (NordaRex_Lib4all.getBirthdate() != null) {
            accountData.addProperty("birthdate", NordaRex_Lib4all.getBirthdate());
        }

        jsonObject.add("accountData", accountData);

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        if (location != null) {
            JsonObject loc = new JsonObject();
            loc.addProperty("latitude", location.getLatitude());
            loc.addProperty("longitude", location.getLongitude());
            loc.addProperty("accuracy", location.getAccuracy());

            // This request uses the key "location", whereas the other requests in this class use
            // "geolocation".
            jsonObject.add("location", loc);
        }

        // The request body carries the password, so it is not logged
        Log.d("completeUserc", "sending customer creation request");

        requestAPI().completeCustomerCreation(jsonObject)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        NordaRex_UserPersistence.getInstance().clearCardList();
                        NordaRex_UserPersistence.getInstance().clearUser();
                    }
                })
                .subscribe(new Subscriber<JsonObject>() {
                    @Override
                    public void onCompleted() {

                        // An empty array makes updateUserWithAction request only "customerId".
                        String[] info = new String[0];

                        NordaRex_UserManager.this.updateUserWithAction(info, new Action1<JsonObject>() {
                            @Override
                            public void call(JsonObject jsonObject) {

                                Log.d("erro update", "complete creation -> buscando customer id");
                                // customerId must be present, or the call throws before action
                                // runs and the loader is hidden.
                                NordaRex_UserPersistence.getInstance().setCustomerId(jsonObject.get("customerId").getAsString());
                                action.call();
                                NordaRex_Lib4all.getInstance().showLoad(false);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                throwable.printStackTrace();
                                Log.d("erro update", "complete creation -> erro ao completar", throwable);
                                NordaRex_Lib4all.getInstance().showLoad(false);
                                Context context = NordaRex_Lib4all.getInstance().getScreenManager();
                                // If the customer id cannot be fetched, the dialog's OK clears the
                                // user and closes the library.
                                NordaRex_Lib4all.getInstance().showDialog(context.getResources().getString(R.string.networkOperationErrorTitle),
                                        context.getResources().getString(R.string.networkOperationErrorCreationError),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                                NordaRex_UserPersistence.getInstance().clearUser();
                                                NordaRex_Lib4all.getInstance().finish();
                                            }
                                        }, null);
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The loader is hidden before the dialog is chosen.
                        NordaRex_Lib4all.getInstance().showLoad(false);
                        e.printStackTrace();
                        if (e instanceof HttpException) {
                            try {
                                JSONObject json = new JSONObject(((HttpException) e).response().errorBody().string());
                                Log.d("complete custcreation", json.toString());
                                // Appending "" turns the message object into text. Without an
                                // "error" object no dialog is shown.
                                if (json.has("error"))
                                    NordaRex_Lib4all.getInstance().showDialog("Erro", json.getJSONObject("error").get("message") + "", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }, null);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }

                        } else {
                            // Non-HTTP failures are reported as a connection problem.
                            NordaRex_Lib4all.getInstance().showDialog("Erro ao se conectar com o servidor", "Verifique sua conexão.", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, null);
                        }
                    }

                    @Override
                    public void onNext(JsonObject json) {
                        // sessionToken and sessionId must both be present. They are stored in
                        // onNext, which runs before onCompleted, so the customer-id request there
                        // passes its "noToken" check.
                        NordaRex_SessionToken.setSessionToken(json.get("sessionToken").getAsString());
                        NordaRex_UserPersistence.getInstance().setSessionId(json.get("sessionId").getAsString());

                        // Persistence receives the values as Lib4all holds them, not the
                        // digit-only CPF sent in the request.
                        if (NordaRex_Lib4all.isCpfFraudRule()) {
                            NordaRex_UserPersistence.getInstance().setCPF(NordaRex_Lib4all.getCpf());
                        }
                        if (NordaRex_Lib4all.isNeedsFullName()) {
                            NordaRex_UserPersistence.getInstance().setFullName(NordaRex_Lib4all.getFullName());
                        }
                        if (NordaRex_Lib4all.isBirthdateFraudRule()) {
                            NordaRex_UserPersistence.getInstance().setBirthdate(NordaRex_Lib4all.getBirthdate());
                        }

                        Log.d("logado:", "session started");

                    }
                });
    }

    /**
     * Builds the same request as the action overload and clears cards and user on subscription.
     * Session storage, the customer-id fetch and all error handling are left to the caller's
     * subscriber.
     */
    public void completeCustomerCreation(String creationToken, String challenge, String pin, Subscriber<JsonObject> subscriber) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("creationToken", creationToken);
        jsonObject.addProperty("challenge", challenge);
        jsonObject.addProperty("password", pin);

        JsonObject accountData = new JsonObject();

        if (NordaRex_Lib4all.getCpf() != null) {
            accountData.addProperty("cpf", NordaRex_Lib4all.getCpf().replaceAll("[^\\d]", ""));
        }

        if (NordaRex_Lib4all.getFullName() != null) {
            accountData.addProperty("fullName", NordaRex_Lib4all.getFullName());
        }

        if (NordaRex_Lib4all.getBirthdate() != null) {
            accountData.addProperty("birthdate", NordaRex_Lib4all.getBirthdate());
        }

        jsonObject.add("accountData", accountData);

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        if (location != null) {
            JsonObject loc = new JsonObject();
            loc.addProperty("latitude", location.getLatitude());
            loc.addProperty("longitude", location.getLongitude());
            loc.addProperty("accuracy", location.getAccuracy());

            jsonObject.add("location", loc);
        }

        // The request body carries the password, so it is not logged
        Log.d("completeUserc", "sending customer creation request");

        requestAPI().completeCustomerCreation(jsonObject)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        // The clearing happens when the subscription starts, whatever the caller's
                        // subscriber does with the result.
                        NordaRex_UserPersistence.getInstance().clearCardList();
                        NordaRex_UserPersistence.getInstance().clearUser();
                    }
                })
                .subscribe(subscriber);


    }

    /**
     * Asks the server to send the SMS again for the pending login or creation. tokenType names the
     * JSON property that carries tempToken.
     */
    public void resendSMS(String tokenType) {
        JsonObject jsonObject = new JsonObject();
        // For example, resendSMS("loginToken") sends {"loginToken": <tempToken>}. If no token has
        // been stored yet, the value is null.
        jsonObject.addProperty(tokenType, useTempToken());

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        if (location != null) {
            JsonObject locJason = new JsonObject();

            locJason.addProperty("latitude", location.getLatitude());
            locJason.addProperty("longitude", location.getLongitude());
            locJason.addProperty("accuracy", location.getAccuracy());

            jsonObject.add("geolocation", locJason);
        }

        Log.d("resend sms", "sending sms resend request");

        requestAPI().resendCustomerSMS(jsonObject)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Action1<Response<Void>>() {
                    @Override
                    public void call(Response<Void> aVoid) {
                        Log.d("resend SMS", "sms enviado");
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // An HTTP error shakes the card form on the initial fragment only when its
                        // body parses as JSON. Other failures are just printed.
                        if (throwable instanceof HttpException) {
                            try {
                                new JSONObject(
                                        (((HttpException) throwable).response().errorBody()).string());
                                NordaRex_Lib4all.getInstance().shakeCreditCardFormOnInitialFragment();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        } else {
                            throwable.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Reads the default card of the user currently held in persistence.
     */
    public NordaRex_CreditCard getDefaultUserCC() {
        return NordaRex_UserPersistence.getInstance().getActiveUser().getDefaultCC();
    }

    /**
     * Returns the active user's card list from persistence.
     */
    public ArrayList<NordaRex_CreditCard> getUserCardList() {
        return NordaRex_UserPersistence.getInstance().getActiveUser().getCreditCardList();
    }

    /**
     * Delegates to the card manager, which calls action on success and error on failure.
     */
    public void setDefaultCC(NordaRex_CreditCard cc, Action0 action, Action1<Throwable> error) {
        NordaRex_CreditCardManager.getSharedInstance().setDefaultCreditCardWithAction(cc, action, error);
    }

    /**
     * Returns the shared tempToken, the same value as useTempToken.
     */
    public String getTempToken() {
        return tempToken;
    }

    /**
     * Writes account fields using the stored session. Each map entry becomes a string property
     * under "data".
     */
    public void updateUserInfoWithAction(HashMap<String, String> values, Action1<Response<Void>> onSucess, Action1<Throwable> onError) {

        // "noToken" marks the absence of a session. In that case no request is made and neither
        // callback runs.
        if (!NordaRex_SessionToken.getSessionToken().equals("noToken")) {
            JsonObject callRequest = new JsonObject();
            Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

            if (location != null) {
                JsonObject locJason = new JsonObject();

                locJason.addProperty("latitude", location.getLatitude());
                locJason.addProperty("longitude", location.getLongitude());
                locJason.addProperty("accuracy", location.getAccuracy());

                callRequest.add("geolocation", locJason);
            }


            JsonObject data = new JsonObject();
            // Every map entry is copied as a string, so {"fullName": "Ana"} becomes "data":
            // {"fullName": "Ana"}.
            for (String hashKey : values.keySet()) {
                data.addProperty(hashKey, values.get(hashKey));
            }

            callRequest.add("data", data);
            callRequest.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

            requestAPI().setAccountData(callRequest).subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(onSucess, onError);
        }
    }

    /**
     * Same as the previous overload, but the session token comes from the caller. The token must
     * not be null, since equals is called on it.
     */
    public void updateUserInfoWithAction(HashMap<String, String> values, String sessionToken,
                                         Action1<Response<Void>> onSucess, Action1<Throwable> onError) {

        if (!sessionToken.equals("noToken")) {
            JsonObject callRequest = new JsonObject();
            Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

            if (location != null) {
                JsonObject locJason = new JsonObject();

                locJason.addProperty("latitude", location.getLatitude());
                locJason.addProperty("longitude", location.getLongitude());
                locJason.addProperty("accuracy", location.getAccuracy());

                callRequest.add("geolocation", locJason);
            }


            JsonObject data = new JsonObject();
            for (String hashKey : values.keySet()) {
                data.addProperty(hashKey, values.get(hashKey));
            }

            callRequest.add("data", data);
            callRequest.addProperty("sessionToken", sessionToken);

            requestAPI().setAccountData(callRequest).subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(onSucess, onError);
        }
    }


    /**
     * Logs out on the server. Local state is left to the caller's actions, and nothing happens
     * when the session is "noToken".
     */
    public void logoutWithAction(final Action1<Response<Void>> sucess, final Action1<Throwable> fail) {
        if (!NordaRex_SessionToken.getSessionToken().equals("noToken")) {
            JsonObject callRequest = new JsonObject();

            Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

            if (location != null) {
                JsonObject locJason = new JsonObject();

                locJason.addProperty("latitude", location.getLatitude());
                locJason.addProperty("longitude", location.getLongitude());
                locJason.addProperty("accuracy", location.getAccuracy());

                callRequest.add("geolocation", locJason);
            }

            callRequest.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

            requestAPI().logout(callRequest).subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(sucess, fail);
        }
    }

    /**
     * The loader starts only after the session check passes. With "noToken", no request is made
     * and onTerminate is never called.
     */
    public void logoutWithLoad(Activity context, final Action0 onTerminate) {
        // The loader is attached using the activity's decor view as its parent.
        final NordaRex_LoadingAnimation  load = new NordaRex_LoadingAnimation(context, (ViewGroup) context.getWindow().getDecorView());
        
        if (!NordaRex_SessionToken.getSessionToken().equals("noToken")) {
            load.start();

            JsonObject callRequest = new JsonObject();

            Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

            if (location != null) {
                JsonObject locJason = new JsonObject();

                locJason.addProperty("latitude", location.getLatitude());
                locJason.addProperty("longitude", location.getLongitude());
                locJason.addProperty("accuracy", location.getAccuracy());

                callRequest.add("geolocation", locJason);
            }

            callRequest.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

            // In RxJava, doOnTerminate runs just before completion or error reaches the
            // subscriber. On success onTerminate therefore runs after the cleanup below, and on
            // failure it runs before the error action.
            requestAPI().logout(callRequest).subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread()).doOnTerminate(onTerminate)
                    .subscribe(new Action1<Response<Void>>() {
                        @Override
                        public void call(Response<Void> voidResponse) {
                            // The card view is removed only when a component exists.
                            if (NordaRex_Lib4all.getInstance().getNordaRexComponent() != null) {
                                ((NordaRex_NordaRexComponent) NordaRex_Lib4all.getInstance().getNordaRexComponent())
                                        .removeCCView();
                            }
                            // Success clears the user and shared family cards, then resets and
                            // refreshes the component before stopping the loader.
                            NordaRex_UserPersistence.getInstance().clearUser();
                            NordaRex_FamilyProfilePersistance.getInstance().clearSharedCards();
                            NordaRex_Lib4all.getInstance().resetComponent();
                            NordaRex_Lib4all.getInstance().refreshComponent();
                            load.stop();
                            
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {

                            // The error body is parsed only for the log. Other failures are
                            // printed.
                            if (throwable instanceof HttpException) {

                                try {
                                    JSONObject jsonObject = new JSONObject(((HttpException) throwable).response().errorBody().string());

                                    Log.d("logout de conta 4al", jsonObject.toString());
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            } else {
                                throwable.printStackTrace();
                            }
                            
                            // Even after a failed logout, the user is cleared locally and the
                            // component is refreshed and reset, so the app still ends up signed
                            // out.
                            load.stop();

                            NordaRex_UserPersistence.getInstance().clearUser();
                            NordaRex_Lib4all.getInstance().refreshComponent();
                            NordaRex_Lib4all.getInstance().resetComponent();
                        }
                    });
        }
    }

    /**
     * Fetches account fields for the stored session. successAction receives the response, and
     * nothing happens when the session is "noToken".
     */
    public void updateUserWithAction(String[] data, final Action1<JsonObject> successAction
            , final Action1<Throwable> failAction) {
        if (!NordaRex_SessionToken.getSessionToken().equals("noToken")) {
            JsonObject callRequest = new JsonObject();

            Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

            if (location != null) {
                JsonObject locJason = new JsonObject();

                locJason.addProperty("latitude", location.getLatitude());
                locJason.addProperty("longitude", location.getLongitude());
                locJason.addProperty("accuracy", location.getAccuracy());

                callRequest.add("geolocation", locJason);
            }

            callRequest.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

            JsonArray list = new JsonArray();

            // "customerId" is always requested first, so ["cpf"] becomes ["customerId","cpf"] and
            // an empty array requests only the customer id.
            list.add("customerId");

            for (String val : data) {
                list.add(val);
            }

            callRequest.add("data", list);

            requestAPI().getAccountData(callRequest).subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(successAction, failAction);
        }
    }


    /**
     * Requests a login email for the given login token. On success the local user, active card and
     * session are cleared before action runs.
     */
    public void sendLoginEmailWithAction(String loginToken, final Action0 action) {
        JsonObject callRequest = new JsonObject();

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        if (location != null) {
            JsonObject locJason = new JsonObject();

            locJason.addProperty("latitude", location.getLatitude());
            locJason.addProperty("longitude", location.getLongitude());
            locJason.addProperty("accuracy", location.getAccuracy());

            callRequest.add("geolocation", locJason);
        }

        callRequest.addProperty("loginToken", loginToken);

        // action runs once, from onNext below, after the local sign-out.
        requestAPI().sendLoginEmail(callRequest)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {

                        NordaRex_UserPersistence.getInstance().clearUser();
                        NordaRex_Lib4all.getInstance().refreshComponent();
                        NordaRex_Lib4all.getInstance().setActiveCC(null);
                        NordaRex_SessionToken.clearToken();
                        action.call();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                        // On failure the error body is parsed and then discarded; only the loader
                        // is hidden, and action is not called.
                        if (throwable instanceof HttpException) {
                            try {
                                new JSONObject(
                                        ((HttpException) throwable).response().errorBody().string());

                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }

                        NordaRex_Lib4all.getInstance().showLoad(false);

                    }
                });
    }

    /**
     * Starts a phone-number change for the current session. Success receives the server response
     * as a JsonObject.
     */
    public void changePhoneWithAction(String phone, String pin, Action1<JsonObject> sucessAction, Action1<Throwable> failAction) {
        JsonObject callRequest = new JsonObject();

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        if (location != null) {
            JsonObject locJason = new JsonObject();

            locJason.addProperty("latitude", location.getLatitude());
            locJason.addProperty("longitude", location.getLongitude());
            locJason.addProperty("accuracy", location.getAccuracy());

            callRequest.add("geolocation", locJason);
        }

        callRequest.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());
        callRequest.addProperty("phoneNumber", phone);
        // The PIN is optional; a null PIN leaves the key out of the request.
        if (pin != null) {
            callRequest.addProperty("pin", pin);
        }

        requestAPI().setPhoneNumber(callRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(sucessAction, failAction);
    }

    /**
     * Confirms a phone change with the caller's phoneChangeToken and the SMS challenge for the
     * current session.
     */
    public void finishChangePhoneWithAction(String phoneChangeToken, String challenge,
                                            Action1<Void> success, Action1<Throwable> fail) {
        JsonObject callRequest = new JsonObject();

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        if (location != null) {
            JsonObject locJason = new JsonObject();

            locJason.addProperty("latitude", location.getLatitude());
            locJason.addProperty("longitude", location.getLongitude());
            locJason.addProperty("accuracy", location.getAccuracy());

            callRequest.add("geolocation", locJason);
        }

        callRequest.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());
        callRequest.addProperty("phoneChangeToken", phoneChangeToken);
        callRequest.addProperty("challenge", challenge);

        requestAPI().confirmPhoneNumber(callRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(success, fail);
    }

    /**
     * Requests an email-address change for the current session. As with the phone change, a null
     * PIN is left out.
     */
    public void changeEmailAddress(String newEmail, String pin, Action1<Response<Void>> sucessAction, Action1<Throwable> failAction) {
        JsonObject callRequest = new JsonObject();

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        if (location != null) {
            JsonObject locJason = new JsonObject();

            locJason.addProperty("latitude", location.getLatitude());
            locJason.addProperty("longitude", location.getLongitude());
            locJason.addProperty("accuracy", location.getAccuracy());

            callRequest.add("geolocation", locJason);
        }

        callRequest.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());
        callRequest.addProperty("emailAddress", newEmail);
        if (pin != null) {
            callRequest.addProperty("pin", pin);
        }

        requestAPI().changeEmailAddress(callRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(sucessAction, failAction);

    }

    /**
     * Asks the server to resend the SMS for a pending phone change, identified by phoneToken and
     * the current session.
     */
    public void resendSMSWithAction(String phoneToken, Action1<Response<Void>> success,
                                    final Action1<Throwable> fail) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("phoneChangeToken", phoneToken);
        jsonObject.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        if (location != null) {
            JsonObject locJason = new JsonObject();

            locJason.addProperty("latitude", location.getLatitude());
            locJason.addProperty("longitude", location.getLongitude());
            locJason.addProperty("accuracy", location.getAccuracy());

            jsonObject.add("geolocation", locJason);
        }

        requestAPI().resendSetPhoneSMS(jsonObject).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(success, fail);
    }

    /**
     * Requests the named account preferences. Each name in prefs becomes an element of the
     * "preferences" array.
     */
    public void getUserPreferences(String[] prefs, Action1<JsonObject> success, Action1<Throwable> error) {
        JsonObject callRequest = new JsonObject();

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        if (location != null) {
            JsonObject locJason = new JsonObject();

            locJason.addProperty("latitude", location.getLatitude());
            locJason.addProperty("longitude", location.getLongitude());
            locJason.addProperty("accuracy", location.getAccuracy());

            callRequest.add("geolocation", locJason);
        }

        callRequest.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

        JsonArray list = new JsonArray();

        for (String val : prefs) {
            list.add(val);
        }

        callRequest.add("preferences", list);

        requestAPI().getAccountPreferences(callRequest).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(success, error);
    }

    /**
     * Each map entry is sent as a boolean property under "preferences"; for example, {"news":
     * true} becomes "preferences": {"news": true}.
     */
    public void setUserPreferences(HashMap<String, Boolean> preferences,
                                   Action1<Response<Void>> success, Action1<Throwable> fail) {
        JsonObject callRequest = new JsonObject();

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        if (location != null) {
            JsonObject locJason = new JsonObject();

            locJason.addProperty("latitude", location.getLatitude());
            locJason.addProperty("longitude", location.getLongitude());
            locJason.addProperty("accuracy", location.getAccuracy());

            callRequest.add("geolocation", locJason);
        }

        Iterator<Map.Entry<String, Boolean>> it = preferences.entrySet().iterator();

        // An empty map leaves "preferences" out of the request; the request is still sent.
        if (!preferences.isEmpty()) {
            JsonObject propertyJson = new JsonObject();

            while (it.hasNext()) {
                Map.Entry<String, Boolean> entry = it.next();
                propertyJson.addProperty(entry.getKey(), entry.getValue());
            }
            callRequest.add("preferences", propertyJson);
        }

        callRequest.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

        requestAPI().setAccountPreferences(callRequest).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(success, fail);
    }

    /**
     * Asks the server to resend the email confirmation for the current session.
     */
    public void resendEmailRequestWithAction(Action1<Response<Void>> success, Action1<Throwable> fail) {

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        if (location != null) {
            JsonObject locJason = new JsonObject();

            locJason.addProperty("latitude", location.getLatitude());
            locJason.addProperty("longitude", location.getLongitude());
            locJason.addProperty("accuracy", location.getAccuracy());

            jsonObject.add("geolocation", locJason);
        }

        requestAPI().resendEmailConfirmation(jsonObject).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread()).subscribe(success,fail);
    }

    /**
     * Requests one page of transactions: itemIndex is the starting position and itemCount is the
     * page size.
     */
    public void listUserTransactions(int index, int count, String subId, Action1<JsonObject> success, Action1<Throwable> fail) {

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        if (location != null) {
            JsonObject locJason = new JsonObject();

            locJason.addProperty("latitude", location.getLatitude());
            locJason.addProperty("longitude", location.getLongitude());
            locJason.addProperty("accuracy", location.getAccuracy());

            jsonObject.add("geolocation", locJason);
        }

        jsonObject.addProperty("itemIndex",index);
        jsonObject.addProperty("itemCount",count);

        // subscriptionId is sent only when the caller gives one, which narrows the list to that
        // subscription.
        if (subId != null){
            jsonObject.addProperty("subscriptionId", subId);
        }

        requestAPI().listTransactions(jsonObject)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread()).subscribe(success,fail);


    }

    /**
     * Sends the saved location for the current session. The request is made only when a location
     * is saved.
     */
    public void sendGeoLocation(Action1<Response<Void>> success, Action1<Throwable> fail) {

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        if (location != null) {
            JsonObject locJason = new JsonObject();

            locJason.addProperty("latitude", location.getLatitude());
            locJason.addProperty("longitude", location.getLongitude());
            locJason.addProperty("accuracy", location.getAccuracy());

            jsonObject.add("geolocation", locJason);

            // The request sits inside the location check, so with no saved location neither
            // success nor fail is called.
            requestAPI().setGeolocation(jsonObject)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.newThread()).subscribe(success,fail);
        }
    }

    /**
     * The session token is passed in by the caller instead of being read from
     * NordaRex_SessionToken. The raw subscriber receives the response.
     */
    public void addPassword(String oldPassword, String newPassword, String sessionToken, Subscriber subscriber){
        // Builds a password-change request carrying the caller's session token, the saved location
        // when present, and the old and new passwords.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("sessionToken",sessionToken);

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        if (location != null) {
            JsonObject locJason = new JsonObject();

            locJason.addProperty("latitude", location.getLatitude());
            locJason.addProperty("longitude", location.getLongitude());
            locJason.addProperty("accuracy", location.getAccuracy());

            jsonObject.add("geolocation", locJason);
        }

        jsonObject.addProperty("oldPassword", oldPassword);
        jsonObject.addProperty("newPassword", newPassword);

        // The request body carries the passwords, so it is not logged
        Log.d("set password", "sending password change request");

        requestAPI().setPassword(jsonObject)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(subscriber);
    }

    /**
     * Starts password recovery with only the identifier; no session or location is sent, and the
     * caller's subscriber receives the result on the main thread.
     */
    public void startPasswordRecovery(String identifier, Subscriber subscriber){
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("identifier", identifier);

        requestAPI().startPasswordRecovery(jsonObject)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(subscriber);
    }

}
