/*
 * Declares the customer-account HTTP endpoints as a Retrofit service: login, account creation,
 * password and PIN recovery, email and phone confirmation, preferences, account data, geolocation,
 * transactions, PIN and password. Every call is a POST whose body is a caller-built Gson
 * JsonObject, sent as JSON. The path is resolved against the base URL of the Retrofit instance
 * that creates the proxy. Calls return RxJava 1 Observables, and the request is only made when
 * something subscribes. The callers own the order of multi-step flows, such as startLogin before
 * completeLogin.
 */
package nordarex.com.pay_lib;

import com.google.gson.JsonObject;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import rx.Observable;

/**
 * Return types decide what callers see. Observable<JsonObject> yields the parsed response body.
 * Observable<Response<Void>> yields status code and headers with no body, so callers check success
 * themselves. Observable<Void>, used by sendLoginEmail and confirmPhoneNumber, yields no usable
 * value. resendEmailConfirmation and requestEmailConfirmation post to the same path and differ
 * only in return type. Only startLogin, startCustomerCreation and completeCustomerCreation also
 * send a Connection: keep-alive header.
 */
public interface NordaRex_UserAPI {

    //Iniciar Login
    @Headers({
            "Content-Type:application/json", "Connection: keep-alive"
    })
    @POST("customer/startLogin")
    Observable<JsonObject> startLogin(@Body JsonObject body);

    //Completar Login
    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/completeLogin")
    Observable<JsonObject> completeLogin(@Body JsonObject body);

    //Iniciar Criacao de Usuario
    @Headers({
            "Content-Type:application/json", "Connection: keep-alive"
    })
    @POST("customer/startCustomerCreation")
    Observable<JsonObject> startCustomerCreation(@Body JsonObject body);

    //Completar Criacao de Usuario
    @Headers({
            "Content-Type:application/json", "Connection: keep-alive"
    })
    @POST("customer/completeCustomerCreation")
    Observable<JsonObject> completeCustomerCreation(@Body JsonObject body);

    //Logout
    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/logout")
    Observable<Response<Void>> logout(@Body JsonObject body);

    //Solicitar recuperacao de senha por email
    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/startPasswordRecovery")
    Observable<Response<Void>> startPasswordRecovery(@Body JsonObject body);


    //Enviar E-mail de Login
    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/sendLoginEmail")
    Observable<Void> sendLoginEmail(@Body JsonObject body);

    //Reenviar SMS de Login
    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/sendLoginSms")
    Observable<Response<Void>> resendCustomerSMS(@Body JsonObject body);

    //Reenviar SMS de confirmacao do Telefone
    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/resendSmsChallenge")
    Observable<Response<Void>> resendSetPhoneSMS(@Body JsonObject body);


    //Iniciar a recuperacao do PIN
    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/startPinRecovery")
    Observable<JsonObject> startPinRecovery(@Body JsonObject body);

    //Completar a recuperacao do PIN
    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/completePinRecovery")
    Observable<JsonObject> completePinRecovery(@Body JsonObject body);

    //Alterar Email
    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/changeEmailAddress")
    Observable<Response<Void>> changeEmailAddress(@Body JsonObject body);

    //Checar status do Usuario
    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/checkStatus")
    Observable<JsonObject> checkStatus(@Body JsonObject body);

    //Reenviar E-mail de Confirmacao de email do usuario
    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/requestEmailConfirmation")
    Observable<Response<Void>> resendEmailConfirmation(@Body JsonObject body);

    //Solicitar E-mail de Confirmacao de email do usuario
    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/requestEmailConfirmation")
    Observable<JsonObject> requestEmailConfirmation(@Body JsonObject body);

    //Confirmar E-mail do usuario
    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/confirmEmailAddress")
    Observable<JsonObject> confirmEmailAddress(@Body JsonObject body);

    //Cancelar a alteracao do E-mail do usuario
    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/cancelEmailChange")
    Observable<JsonObject> cancelEmailChange(@Body JsonObject body);

    //Adicionar Telefone
    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/setPhoneNumber")
    Observable<JsonObject> setPhoneNumber(@Body JsonObject body);

    //Confirmar Telefone
    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/confirmPhoneNumber")
    Observable<Void> confirmPhoneNumber(@Body JsonObject body);

    //Obter Preferencias da Conta
    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/getAccountPreferences")
    Observable<JsonObject> getAccountPreferences(@Body JsonObject body);

    //Salvar Preferencias da Conta
    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/setAccountPreferences")
    Observable<Response<Void>> setAccountPreferences(@Body JsonObject body);

    //Obter dados da Conta
    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/getAccountData")
    Observable<JsonObject> getAccountData(@Body JsonObject body);

    //Salvar dados da Conta
    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/setAccountData")
    Observable<Response<Void>> setAccountData(@Body JsonObject body);

    //Atualizar geolocalizacao
    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/setGeolocation")
    Observable<Response<Void>> setGeolocation(@Body JsonObject body);

    //Listar Transactions
    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/listTransactions")
    Observable<JsonObject> listTransactions(@Body JsonObject body);

    //Definir PIN
    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/setPin")
    Observable<JsonObject> setPin(@Body JsonObject body);

    //Definir Senha
    @Headers({
            "Content-Type:application/json"
    })
    @POST("customer/setPassword")
    Observable<Response<Void>> setPassword(@Body JsonObject body);
}
