package nordarex.com.pay_lib.familyProfileFlux;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_NordaRexURLS;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.utils.Schedules;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.HttpException;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Manager for the family profile and credit cards sharing.
 */
public class NordaRex_FamilyProfileManager {

    private static NordaRex_FamilyProfileManager sharedInstance;

    private NordaRex_FamilyProfileManager() {
    }

    /**
     * Return an sharedInstance for this manager.
     *
     * @return NordaRex_FamilyProfileManager Singleton Object
     */
    public static NordaRex_FamilyProfileManager getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new NordaRex_FamilyProfileManager();
        }
        return sharedInstance;
    }

    /**
     * Add shared credit card.
     * @param weekDays int[] week days.
     * @param totalTransactionsLimit int value of the transactions limit.
     * @param cardId String card id for sharing.
     * @param recurringBalance int value.
     * @param expirationDate String expiration date.
     * @param intervalType Interval type, could be diary, weekly or monthly.
     * @param intervalValue Interval number value, depending on the type of interval in days, weeks or months.
     * @param subscriber Subscriber receiving the API result.
     * @param success action0 not used, the result is delivered to the subscriber.
     * @param failed action0 not used, errors are delivered to the subscriber.
     */
    public void addSharedCard(String phoneNumber, int[] weekDays, ArrayList<Schedules> schedules, int transactionPriceLimit,
                              int totalTransactionsLimit, String cardId, int recurringBalance, String expirationDate,
                              IntervalType intervalType, int intervalValue , Subscriber subscriber,
                              final Action0 success, final Action0 failed) {

        // Wire codes are mapped explicitly, so reordering the enum does not change them: DAYS is
        // 0, WEEKS is 1, MONTHS is 2. A null intervalType throws NullPointerException at the
        // switch.
        int intervalTypeValue;
        switch (intervalType) {
            case DAYS:
                intervalTypeValue = 0;
                break;
            case WEEKS:
                intervalTypeValue = 1;
                break;
            case MONTHS:
                intervalTypeValue = 2;
                break;
            default:
                // Any other value is sent as 2, the same code as MONTHS.
                intervalTypeValue = 2;
                break;
        }

        // A new client is built on every call. Only the connect timeout is set to 30 seconds; read
        // and write timeouts keep OkHttp defaults.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .build();

        // The base URL is read at call time, so a change to the service URL applies to the next
        // request.
        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(NordaRex_NordaRexURLS.getNordaRexURLS().getServiceURL())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // The request runs on the computation scheduler and results are delivered on the Android
        // main thread, so the subscriber may update the UI directly.
        NordaRex_FamilyProfileAPI familyProfileAPI = retrofit.create(NordaRex_FamilyProfileAPI.class);

        JsonObject request = new JsonObject();
        // When no user is logged in, the request is sent without a sessionToken.
        if (NordaRexPayment.isLogged())
            request.addProperty("sessionToken",
                    NordaRexPayment.getUserSessionToken());
        request.addProperty("cardId", cardId);
        request.addProperty("phoneNumber", phoneNumber);

        // A null weekDays omits the "weekdays" key entirely. An empty array sends "weekdays": [].
        if (weekDays != null) {
            JsonArray mJson = new JsonArray();
            for (int i = 0; i < weekDays.length; i++)
                mJson.add(weekDays[i]);
            request.add("weekdays", mJson);
        }

        JsonArray jsonArray = new JsonArray();
        // A null list omits "schedules". An empty list sends an empty array. Each entry becomes
        // {"start": ..., "end": ...}.
        if (schedules != null){
            for (int i = 0; i < schedules.size(); i++) {
                JsonObject jo = new JsonObject();
                jo.addProperty("start", schedules.get(i).getStart());
                jo.addProperty("end", schedules.get(i).getEnd());
                jsonArray.add(jo);
            }
            request.add("schedules" , jsonArray);
        }


        // Unlike updateSharedCard, every limit is always sent here, zeros included.
        request.addProperty("transactionPriceLimit", transactionPriceLimit);
        request.addProperty("totalTransactionsLimit", totalTransactionsLimit);
        request.addProperty("recurringBalance", recurringBalance);
        request.addProperty("expirationDate", expirationDate);
        request.addProperty("intervalType", intervalTypeValue);
        request.addProperty("intervalValue", intervalValue);

        //Call API
        familyProfileAPI.addSharedCard(request).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);


    }

    /**
     * Delete shared account.
     *
     * @param customerId String id of the customer the card is shared with.
     * @param cardId String Card id shared.
     * @param success action1 success callback with the API response.
     * @param failed action1 fail callback with throwable error
     */
    public void deleteSharedCard(String customerId, String cardId, final Action1<Response<Void>> success,
                                 final Action1<Throwable> failed) {

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(NordaRex_NordaRexURLS.getNordaRexURLS()
                        .getServiceURL())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // This call uses a new thread rather than the computation scheduler. The raw Response is
        // passed to success, so the caller must check the HTTP status.
        NordaRex_FamilyProfileAPI familyProfileAPI = retrofit.create(NordaRex_FamilyProfileAPI.class);

        JsonObject request = new JsonObject();
        // The session token is added even when no user is logged in, unlike the other calls.
        request.addProperty("sessionToken",
                NordaRexPayment.getUserSessionToken());
        request.addProperty("cardId", cardId);
        request.addProperty("customerId", customerId);

        //Call API
        familyProfileAPI.deleteSharedCard(request).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(success, failed);
    }

    /**
     * Update shared account.
     * @param cardId String card id for sharing.
     * @param newCardId String new card id for update shared card.
     * @param customerId String id of the customer the card is shared with.
     * @param recurringBalance int value for the recharge balance.
     * @param weekDays int[] week days.
     * @param totalTransactionsLimit int value of the transactions limit.
     * @param expirationDate String expiration date.
     * @param success action0 success callback.
     * @param failed action0 fail callback.
     */
    public void updateSharedCard(String cardId, String newCardId, String customerId, int recurringBalance, int[] weekDays,
                                 ArrayList<Schedules> schedules , int transactionPriceLimit, int totalTransactionsLimit, int madeTransactions,
                                 String expirationDate, final Action0 success, final Action0 failed) {

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(NordaRex_NordaRexURLS.getNordaRexURLS().getServiceURL())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        NordaRex_FamilyProfileAPI familyProfileAPI = retrofit.create(NordaRex_FamilyProfileAPI.class);

        JsonObject request = new JsonObject();
        if (NordaRexPayment.isLogged())
            request.addProperty("sessionToken",
                    NordaRexPayment.getUserSessionToken());
        request.addProperty("cardId", cardId);
        // In the update, a null string or a zero int means "leave unchanged", and the key is left
        // out. As a result, a field cannot be set to 0 or cleared through this method.
        if (newCardId != null)
            request.addProperty("newCardId", newCardId);
        request.addProperty("customerId", customerId);
        if (recurringBalance != 0)
            request.addProperty("recurringBalance", recurringBalance);

        // A null weekDays leaves "weekdays" out. An empty array sends [], which the server
        // receives as an explicit empty list.
        if (weekDays != null){
            JsonArray mJson = new JsonArray();
            for (int i = 0; i < weekDays.length; i++)
                mJson.add(weekDays[i]);
            request.add("weekdays", mJson);
        }

        JsonArray jsonArray = new JsonArray();
        if (schedules != null) {
            for (int i = 0; i < schedules.size(); i++) {
                JsonObject jo = new JsonObject();
                jo.addProperty("start", schedules.get(i).getStart());
                jo.addProperty("end", schedules.get(i).getEnd());
                jsonArray.add(jo);
            }
            request.add("schedules" , jsonArray);
        }
        if (transactionPriceLimit != 0)
            request.addProperty("transactionPriceLimit", transactionPriceLimit);
        if (totalTransactionsLimit != 0)
            request.addProperty("totalTransactionsLimit", totalTransactionsLimit);
        if (madeTransactions != 0)
            request.addProperty("madeTransactions", madeTransactions);
        if (expirationDate != null)
            request.addProperty("expirationDate", expirationDate);

        //Call API
        familyProfileAPI.updateSharedCard(request)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<JsonObject>() {
                    // The response body is ignored. Any successful emission calls success, which
                    // must be non-null because it has no null check.
                    @Override
                    public void call(JsonObject jsonObject) {
                        success.call();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Failures are logged. For HTTP errors the error body is read and parsed
                        // as JSON, and parse failures are only logged.
                        throwable.printStackTrace();
                        try{
                            if (throwable instanceof HttpException) {
                                try {
                                    new org.json.JSONObject(((HttpException) throwable)
                                            .response().errorBody().string());
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            // The loading indicator is hidden before failed runs.
                            NordaRex_Lib4all.getInstance().showLoad(false);
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                        finally {
                            // This runs in finally, so failed is called even if hiding the loader
                            // throws. A null failed is allowed.
                            if (failed != null)
                                failed.call();
                        }
                    }
                });

    }

    /**
     * The interval in which the card is recharged,
     * it could be charged in the DAY, WEEK or MONTH.
     */
    public enum IntervalType {
        /**
         * Declaration order does not affect the wire value, because addSharedCard maps each
         * constant explicitly.
         */
        DAYS,
        WEEKS,
        MONTHS
    }

    /**
     * Convert de device JSONObject to an JsonObject Java object format
     * @param object Object The original JSONObject.
     * @return JsonObject The new JsonObject parsed, null if the value is not a JSON object.
     */
    public static JsonObject objectToJSONObject(Object object) {
        // A null argument throws NullPointerException on toString(). Malformed text is logged and
        // yields null.
        Object jsonObject = null;
        try {
            jsonObject = new JSONTokener(object.toString()).nextValue();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObject realObject = null;
        // Only a top-level JSON object converts. For example, "{\"a\":1}" gives a JsonObject with
        // a=1, while "[1,2]", "5" or "\"x\"" give null.
        if (jsonObject instanceof JSONObject) {
            // The org.json value is re-serialized and parsed again with Gson to turn it into a
            // Gson JsonObject.
            realObject = new JsonParser().parse(jsonObject.toString()).getAsJsonObject();
        }
        return realObject;
    }

    /**
     * Accept shared credit card.
     * @param cardId String Card id.
     * @param success action0 success callback.
     * @param failed action0 fail callback.
     */
    public void acceptSharedCard(String cardId, final Action0 success, final Action0 failed) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(NordaRex_NordaRexURLS.getNordaRexURLS().getServiceURL())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        NordaRex_FamilyProfileAPI familyProfileAPI = retrofit.create(NordaRex_FamilyProfileAPI.class);

        JsonObject request = new JsonObject();
        if (NordaRexPayment.isLogged())
            request.addProperty("sessionToken",
                    NordaRexPayment.getUserSessionToken());
        request.addProperty("cardId", cardId);

        //Call API
        familyProfileAPI.acceptSharedCard(request)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<JsonObject>() {
                    // success is called without a null check, whatever the response body holds.
                    @Override
                    public void call(JsonObject jsonObject) {
                        success.call();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        try{
                            if (throwable instanceof HttpException) {
                                try {
                                    new org.json.JSONObject(((HttpException) throwable)
                                            .response().errorBody().string());
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            NordaRex_Lib4all.getInstance().showLoad(false);
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                        finally {
                            // Runs in finally, so failed still fires if any earlier step in this
                            // handler throws.
                            if (failed != null)
                                failed.call();
                        }
                    }
                });

    }

}
