package nordarex.com.pay_lib;

import com.google.gson.JsonObject;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import rx.Observable;

/**
 * Retrofit endpoints for the user's cards. Every call POSTs a JSON body to a path relative to the
 * Retrofit base URL: prepareCard goes to the vault URL, the others to the account service URL.
 */
public interface NordaRex_CreditCardAPI {

    //Solicitar chave do cofre
    @Headers({"Content-Type:application/json"})
    @POST("customer/requestVaultKey")
    Observable<JsonObject> requestVaultKey(@Body JsonObject body);

    //Enviar cartao ao cofre (URL do cofre)
    @Headers({"Content-Type:application/json"})
    @POST("customer/prepareCard")
    Observable<JsonObject> prepareCard(@Body JsonObject body);

    //Adicionar cartao
    @Headers({"Content-Type:application/json"})
    @POST("customer/addCreditCard")
    Observable<JsonObject> addCreditCard(@Body JsonObject body);

    //Detalhes do cartao
    @Headers({"Content-Type:application/json"})
    @POST("customer/getCardDetails")
    Observable<JsonObject> getCardDetails(@Body JsonObject body);

    //Listar cartoes
    @Headers({"Content-Type:application/json"})
    @POST("customer/listCards")
    Observable<JsonObject> listCards(@Body JsonObject body);

    //Definir cartao padrao
    @Headers({"Content-Type:application/json"})
    @POST("customer/setDefaultCreditCard")
    Observable<JsonObject> setDefaultCreditCard(@Body JsonObject body);

    //Remover cartao
    @Headers({"Content-Type:application/json"})
    @POST("customer/deleteCreditCard")
    Observable<Response<Void>> deleteCreditCard(@Body JsonObject body);

    //Remover cartao compartilhado
    @Headers({"Content-Type:application/json"})
    @POST("customer/deleteSharedCreditCard")
    Observable<Response<Void>> deleteSharedCreditCard(@Body JsonObject body);
}
