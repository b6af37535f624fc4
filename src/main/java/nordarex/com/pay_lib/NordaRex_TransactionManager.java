/*
 * Builds and sends the card-payment, transaction and subscription requests for the logged-in
 * customer. Each public method puts the current session token, and usually the saved device
 * location, into a fresh Gson JsonObject, adds its own fields, and posts it through a Retrofit
 * service proxy. The resulting Observable is handed to the caller's Subscriber, so results and
 * errors reach the caller only through that Subscriber. The methods return nothing and keep no
 * state between calls, so they can be called in any order once a session token exists.
 */
package nordarex.com.pay_lib;

import android.location.Location;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.offlinePaymentFlux.NordaRex_MerchantAPI;
import nordarex.com.pay_lib.offlinePaymentFlux.NordaRex_OfflineMerchantQueryString;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NordaRex_TransactionManager {

    /**
     * Private so that instances are obtained only through getInstance.
     */
    private NordaRex_TransactionManager() {

    }

    /**
     * Creates a new service proxy from the shared Retrofit setup on every call; each request
     * method calls it exactly once.
     */
    private NordaRex_TransactionAPI getTransactionAPI() {
        return NordaRex_SystemUtils.requestRetrofit().create(NordaRex_TransactionAPI.class);
    }

    private NordaRex_MerchantAPI getMerchantAPI() {
        return NordaRex_SystemUtils.requestRetrofit().create(NordaRex_MerchantAPI.class);
    }



    private static NordaRex_TransactionManager sharedInstance;

    /**
     * Creates the single instance lazily on the first call and returns that same object
     * afterwards. The instance has no fields of its own, so it carries no request state.
     */
    public static NordaRex_TransactionManager getInstance() {

        if (sharedInstance == null) {
            sharedInstance = new NordaRex_TransactionManager();
        }

        return sharedInstance;
    }

    //ASYNC
    //Listar Transactions
    public void listUserTransactionsWithSubscriber(int itemIndex, int itemCount, String subscriptionId, Subscriber<JsonObject> subscriber){

        // Body shape: sessionToken, an optional geolocation object, then the paging fields
        // itemIndex and itemCount as given.
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        // Geolocation is sent only when a location was saved; with none, the key is absent rather
        // than null. This block is repeated in every method except the two-argument listing
        // overload.
        if(location != null) {
            JsonObject locJason = new JsonObject();
            locJason.addProperty("latitude", location.getLatitude());
            locJason.addProperty("longitude", location.getLongitude());
            locJason.addProperty("accuracy", location.getAccuracy());
            jsonObject.add("geolocation", locJason);
        }

        jsonObject.addProperty("itemIndex",itemIndex);
        jsonObject.addProperty("itemCount",itemCount);

        // A null subscriptionId leaves the key out of the body entirely.
        if(subscriptionId != null){
            jsonObject.addProperty("subscriptionId",subscriptionId);
        }

        // subscribeOn runs the HTTP call on a new thread, and observeOn delivers onNext, onError
        // and onCompleted on the Android main thread. This lets the Subscriber update views
        // directly. The returned Subscription is not kept, so cancelling goes through the
        // Subscriber itself.
        getTransactionAPI().listTransactions(jsonObject).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(subscriber);
    }

    //Listar Subscriptions
    public void listUserSubscriptionsWithSubscriber(int itemIndex, int itemCount, Subscriber<JsonObject> subscriber){

        // Same body as the transaction listing, without the subscriptionId option, posted to
        // listSubscriptions.
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        if(location != null) {
            JsonObject locJason = new JsonObject();
            locJason.addProperty("latitude", location.getLatitude());
            locJason.addProperty("longitude", location.getLongitude());
            locJason.addProperty("accuracy", location.getAccuracy());
            jsonObject.add("geolocation", locJason);
        }

        jsonObject.addProperty("itemIndex",itemIndex);
        jsonObject.addProperty("itemCount",itemCount);

        getTransactionAPI().listSubscriptions(jsonObject).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(subscriber);
    }

    //Recuperar detalhes de uma Subscription
    public void getSubscriptionDetailsWithSubscriber(String subscriptionId, Subscriber<JsonObject> subscriber){

        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        if(location != null) {
            JsonObject locJason = new JsonObject();
            locJason.addProperty("latitude", location.getLatitude());
            locJason.addProperty("longitude", location.getLongitude());
            locJason.addProperty("accuracy", location.getAccuracy());
            jsonObject.add("geolocation", locJason);
        }

        // Unlike the listing method, subscriptionId is added without a null check.
        jsonObject.addProperty("subscriptionId",subscriptionId);

        getTransactionAPI().getSubscriptionDetails(jsonObject).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(subscriber);
    }


    //Pagar Credit Transaction
    public void payCreditTransactionWithSubscriber(String transactionId, String cardId, int transactionAmount, int installmentsNumber, Subscriber<JsonObject> subscriber){

        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

        // Installments are sent only for two or more, for example 3 gives "installments": 3. A
        // value of 0 or 1 omits the key, so a single payment and "not specified" produce the same
        // body.
        if(installmentsNumber != 0 && installmentsNumber != 1){
            jsonObject.addProperty("installments", installmentsNumber);
        }

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        if(location != null) {
            JsonObject locJason = new JsonObject();
            locJason.addProperty("latitude", location.getLatitude());
            locJason.addProperty("longitude", location.getLongitude());
            locJason.addProperty("accuracy", location.getAccuracy());
            jsonObject.add("geolocation", locJason);
        }

        jsonObject.addProperty("transactionId", transactionId);
        jsonObject.addProperty("cardId", cardId);
        // Fixed fields distinguish this from the debit call, which posts the same endpoint:
        // paymentMode 1 here and 2 there. waitForTransaction is true in both.
        jsonObject.addProperty("paymentMode", 1);
        jsonObject.addProperty("waitForTransaction", true);
        jsonObject.addProperty("amount", transactionAmount);

        getTransactionAPI().payTransaction(jsonObject).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(subscriber);
    }

    //Pagar Debit Transaction
    public void payDebitTransactionWithSubscriber(String transactionId, String cardId, int transactionAmount, Subscriber<JsonObject> subscriber){

        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        if(location != null) {
            JsonObject locJason = new JsonObject();
            locJason.addProperty("latitude", location.getLatitude());
            locJason.addProperty("longitude", location.getLongitude());
            locJason.addProperty("accuracy", location.getAccuracy());
            jsonObject.add("geolocation", locJason);
        }

        jsonObject.addProperty("transactionId", transactionId);
        jsonObject.addProperty("cardId", cardId);
        // Debit uses paymentMode 2 and never sends installments, whatever the card allows.
        jsonObject.addProperty("paymentMode", 2);
        jsonObject.addProperty("amount", transactionAmount);
        jsonObject.addProperty("waitForTransaction", true);

        getTransactionAPI().payTransaction(jsonObject).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(subscriber);
    }

    //Recuperar detalhes de um Transaction
    public void getTransactionDetails(String transactionId, Subscriber<JsonObject> subscriber){
        // Body is sessionToken, optional geolocation and the transactionId; the response arrives
        // as a raw JsonObject.
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        if(location != null) {
            JsonObject locJason = new JsonObject();
            locJason.addProperty("latitude", location.getLatitude());
            locJason.addProperty("longitude", location.getLongitude());
            locJason.addProperty("accuracy", location.getAccuracy());
            jsonObject.add("geolocation", locJason);
        }

        jsonObject.addProperty("transactionId", transactionId);

        getTransactionAPI().getTransactionDetails(jsonObject).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(subscriber);
    }

    //Pagar Credit Offline Transaction
    public void payCreditOfflineTransactionWithSubscriber(NordaRex_OfflineMerchantQueryString paymentModel, String creditCardId, int transactionAmount, Subscriber<JsonObject> subscriber){

        // paymentModel must be non-null because its getters are called directly. It supplies
        // merchantKeyId, the installment count and the merchant blob sent as transactionData.
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());
        jsonObject.addProperty("merchantKeyId", paymentModel.getMerchantKeyId());
        jsonObject.addProperty("cardId", creditCardId);
        jsonObject.addProperty("amount", transactionAmount);

        // Same rule as the online credit payment: an installment count of 0 or 1 from the model
        // leaves the key out.
        if(paymentModel.getInstallmentNumber() != 0 && paymentModel.getInstallmentNumber() != 1){
            jsonObject.addProperty("installments", paymentModel.getInstallmentNumber());
        }

        jsonObject.addProperty("transactionData", paymentModel.getMerchantBlob());
        jsonObject.addProperty("waitForTransaction", true);

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();

        if(location != null) {
            JsonObject locJason = new JsonObject();
            locJason.addProperty("latitude", location.getLatitude());
            locJason.addProperty("longitude", location.getLongitude());
            locJason.addProperty("accuracy", location.getAccuracy());
            jsonObject.add("geolocation", locJason);
        }

        // Sent to offlinePayTransaction rather than payTransaction; unlike the online calls, no
        // paymentMode field is set.
        getTransactionAPI().offlinePayTransaction(jsonObject).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(subscriber);
    }

    //Listar Transactions
    public void listUserTransactionsWithSubscriber(int itemIndex, int itemCount, Subscriber<JsonObject> subscriber){

        // This overload sends only the token and paging fields: no geolocation and no
        // subscriptionId, unlike the four-argument overload.
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());
        jsonObject.addProperty("itemIndex",itemIndex);
        jsonObject.addProperty("itemCount",itemCount);

        getTransactionAPI().listTransactions(jsonObject).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).subscribe(subscriber);
    }

}
