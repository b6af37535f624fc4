/*
 * Retrofit interface for the payment backend's merchant and customer endpoints. Each method POSTs
 * the given JsonObject as a JSON body to a path relative to the Retrofit base URL and returns an
 * RxJava 1 Observable that emits the parsed JSON response. Retrofit sends the request only when
 * the Observable is subscribed.
 */
package nordarex.com.pay_lib.offlinePaymentFlux;

import com.google.gson.JsonObject;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import rx.Observable;

public interface NordaRex_MerchantAPI {
    @Headers("Content-Type:application/json")
    @POST("merchant/createTransaction")
    Observable<JsonObject> createTransaction(@Body JsonObject nordarex_cryptographicRequest);

    @Headers("Content-Type:application/json")
    @POST("merchant/getTransactionDetails")
    Observable<JsonObject> getTransactionDetails(@Body JsonObject nordarex_cryptographicRequest);


    /**
     * Unlike the other endpoints, this path sits under customer/ rather than merchant/.
     */
    @Headers("Content-Type:application/json")
    @POST("customer/acceptSubscription")
    Observable<JsonObject> acceptSubscription(@Body JsonObject nordarex_cryptographicRequest);

    @Headers("Content-Type:application/json")
    @POST("merchant/createSubscription")
    Observable<JsonObject> createSubscription(@Body JsonObject nordarex_cryptographicRequest);

    @Headers("Content-Type:application/json")
    @POST("merchant/createAndPayTransaction")
    Observable<JsonObject> createAndPayTransaction(@Body JsonObject nordarex_cryptographicRequest);

}
