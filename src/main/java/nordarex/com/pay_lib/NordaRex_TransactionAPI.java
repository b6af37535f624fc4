/*
 * Declares the Retrofit endpoints for merchant and customer transaction and subscription requests,
 * with every path relative to the Retrofit base URL. Each method sends a Gson JsonObject as a JSON
 * POST body and yields the response parsed as a JsonObject. createTransaction returns a Call that
 * the caller runs. The rest return RxJava Observables that perform the request on subscription.
 */
package nordarex.com.pay_lib;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import rx.Observable;

/**
 * Communication API for payment POST requests
 */
public interface NordaRex_TransactionAPI {
    /**
     * The only endpoint returning a Call, which the caller must execute or enqueue itself.
     */
    @Headers({"Content-Type:application/json"})
    @POST("merchant/createTransaction")
    Call<JsonObject> createTransaction(@Body JsonObject data);

    @Headers({"Content-Type:application/json"})
    @POST("customer/offlinePayTransaction")
    Observable<JsonObject> offlinePayTransaction(@Body JsonObject data);

    @Headers({"Content-Type:application/json"})
    @POST("customer/payTransaction")
    Observable<JsonObject> payTransaction(@Body JsonObject data);

    @Headers({"Content-Type:application/json"})
    @POST("customer/listTransactions")
    Observable<JsonObject> listTransactions(@Body JsonObject data);

    @Headers({"Content-Type:application/json"})
    @POST("customer/listSubscriptions")
    Observable<JsonObject> listSubscriptions(@Body JsonObject data);

    @Headers({"Content-Type:application/json"})
    @POST("merchant/waitForTransaction")
    Observable<JsonObject> waitForTransaction(@Body JsonObject data);

    @Headers({"Content-Type:application/json"})
    @POST("customer/getTransactionDetails")
    Observable<JsonObject> getTransactionDetails(@Body JsonObject data);

    @Headers({"Content-Type:application/json"})
    @POST("customer/getSubscriptionDetails")
    Observable<JsonObject> getSubscriptionDetails(@Body JsonObject data);


}
