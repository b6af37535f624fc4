package nordarex.com.pay_lib.familyProfileFlux;

import com.google.gson.JsonObject;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import rx.Observable;

/**
 * Retrofit endpoints for sharing cards in the family profile. Every call POSTs a JSON body to a
 * path relative to the account service URL.
 */
public interface NordaRex_FamilyProfileAPI {

    //Compartilhar cartao
    @Headers({"Content-Type:application/json"})
    @POST("customer/addSharedCard")
    Observable<JsonObject> addSharedCard(@Body JsonObject body);

    //Remover compartilhamento
    @Headers({"Content-Type:application/json"})
    @POST("customer/deleteSharedCard")
    Observable<Response<Void>> deleteSharedCard(@Body JsonObject body);

    //Alterar compartilhamento
    @Headers({"Content-Type:application/json"})
    @POST("customer/updateSharedCard")
    Observable<JsonObject> updateSharedCard(@Body JsonObject body);

    //Aceitar cartao compartilhado
    @Headers({"Content-Type:application/json"})
    @POST("customer/acceptSharedCard")
    Observable<JsonObject> acceptSharedCard(@Body JsonObject body);
}
