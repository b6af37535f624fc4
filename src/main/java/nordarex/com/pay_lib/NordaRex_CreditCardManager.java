/*
 * Runs the library's credit-card flows against two HTTP backends through one lazily created shared
 * instance. Card data is first posted to a vault service, whose returned cardNonce is stored in
 * the shared tempVaultToken field. The main card API is then used to add, list, detail, set as
 * default and delete cards, and some results are written to local card persistence. Most requests
 * carry the current session token and, when one is saved, the device location. Results of the
 * callback-based methods are observed on the Android main thread, so their callbacks can update UI
 * through the Lib4all instance.
 */
package nordarex.com.pay_lib;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.google.gson.JsonObject;

import nordarex.com.pay_lib.familyProfileFlux.NordaRex_FamilyProfileManager;
import nordarex.com.pay_lib.utils.NordaRex_AcceptPaymentTypesUtil;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.HttpException;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Actions;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Holds no per-call state except tempVaultToken, which every vault method writes on success and
 * any caller can read or replace.
 */
public class NordaRex_CreditCardManager {

    /**
     * Created on the first getSharedInstance call and then reused; the private constructor leaves
     * that method as the only way to get an instance.
     */
    private static NordaRex_CreditCardManager sharedInstance;
    /**
     * Holds the cardNonce from the latest successful prepareCard call in any of the three vault
     * methods. Each success overwrites it, and a failed call leaves the previous value in place.
     */
    private String tempVaultToken;

    private NordaRex_CreditCardManager() {
        super();
    }

    /**
     * Builds a fresh API proxy on the Retrofit returned by NordaRex_SystemUtils at each call, so
     * card requests use that shared configuration rather than the vault one below.
     */
    private NordaRex_CreditCardAPI getCCApi() {
        return NordaRex_SystemUtils.requestRetrofit().create(NordaRex_CreditCardAPI.class);
    }

    /**
     * The vault gets its own client with a 30-second connect timeout. It is rebuilt on every call,
     * so the vault URL is read again for each request.
     */
    private NordaRex_CreditCardAPI getVaultAPI() {
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).build();
        // The Gson converter lets JsonObject bodies and responses pass through as is, and the
        // RxJava adapter lets the API methods return Observables.
        Retrofit retrofitVault = new Retrofit.Builder().client(client).baseUrl(NordaRex_NordaRexURLS.getNordaRexURLS().getVaultURL()).addCallAdapterFactory(RxJavaCallAdapterFactory.create()).addConverterFactory(GsonConverterFactory.create()).build();
        return retrofitVault.create(NordaRex_CreditCardAPI.class);
    }

    public static NordaRex_CreditCardManager getSharedInstance() {
        if(sharedInstance == null) {
            sharedInstance = new NordaRex_CreditCardManager();
        }
        return sharedInstance;
    }

    public void setTempVaultToken(String tempVaultToken) {
        this.tempVaultToken = tempVaultToken;
    }

    public String getTempVaultToken() {
        return tempVaultToken;
    }

    /**
     * Runs two chained requests: a vault key from the card API, then prepareCard on the vault.
     * action runs only after both succeed, and tempVaultToken is set by then. errorAction may be
     * null. If the card brand is not accepted, no request is made and neither callback runs; only
     * a dialog is shown.
     */
    public void sendCardToVaultWithAction(String creationToken, final NordaRex_CreditCard ccModel, final String cvv, final Action0 action, final Action0 errorAction, final Context context) {
        JsonObject vaultCall = new JsonObject();
        // creationToken is sent only when the stored session token equals "noToken". With any
        // other session token, the argument is ignored.
        if (!NordaRex_SessionToken.getSessionToken().equals("noToken")) {
            vaultCall.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());
        } else {
            vaultCall.addProperty("creationToken", creationToken);
        }

        // The byte brand id is widened and boxed as an Integer, and contains compares with equals,
        // so it matches only Integer elements. For example, "4111 1111 1111 1111" gives brand
        // 0x01, and the request proceeds only if 1 is in the accepted list.
        if(NordaRex_AcceptPaymentTypesUtil.getInstance().getBrandIds().contains(new Integer(getCardBrandID(ccModel.getCreditCardNumber())))) {
            // The request runs on the computation scheduler, and the result comes back on the main
            // thread. The nested prepareCard call and the UI calls in the handlers therefore start
            // from the main thread.
            getCCApi().requestVaultKey(vaultCall).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<JsonObject>() {
                @Override
                public void call(JsonObject object) {

                    // The vault-key response object itself becomes the prepareCard body. Whatever
                    // fields the server returned are forwarded, with cardData added beside them.
                    JsonObject cardData = new JsonObject();
                    String number = ccModel.getCreditCardNumber();
                    String date = ccModel.getCredicardExpirationDate();
                    // Only plain spaces are removed, so "4111 1111 1111 1111" becomes
                    // "4111111111111111". \W strips every non-word character from the date, so
                    // "12/25" becomes "1225".
                    number = number.replaceAll(" ", "");
                    date = date.replaceAll("\\W", ""); //"/"
                    cardData.addProperty("type", ccModel.getCcType());
                    cardData.addProperty("cardholderName", ccModel.getCardHolderName());
                    cardData.addProperty("cardNumber", number);
                    cardData.addProperty("expirationDate", date);
                    cardData.addProperty("securityCode", cvv);
                    object.add("cardData", cardData);
                    Log.d("call addcc 1: ", "card data prepared");

                    // This call starts only inside the success handler, so it can never run before
                    // the vault key has arrived.
                    getVaultAPI().prepareCard(object).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).flatMap(new Func1<JsonObject, Observable<String>>() {
                        @Override
                        public Observable<String> call(final JsonObject object) {
                            // If the response has no cardNonce, get returns null and getAsString
                            // throws. RxJava sends that exception to the error handler below, not
                            // to action.
                            return Observable.just(object.get("cardNonce").getAsString());
                        }
                    }).subscribe(new Action1<String>() {
                        @Override
                        public void call(String s) {
                            // The nonce is stored before action runs, so action can read it
                            // through getTempVaultToken.
                            setTempVaultToken(s);
                            action.call();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                            if (throwable instanceof HttpException) {
                                try {
                                    // The parsed object is not kept. The form is shaken only when
                                    // the error body parses as JSON; any other body, or a missing
                                    // error body, ends in the catch block without shaking.
                                    new JSONObject(((HttpException) throwable).response().errorBody().string());
                                    NordaRex_Lib4all.getInstance().shakeCreditCardFormOnInitialFragment();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // In this overload errorAction runs last, after the shake attempt has
                            // finished or failed.
                            if (errorAction != null) {
                                errorAction.call();
                            }
                        }
                    });
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    throwable.printStackTrace();
                    try {
                        if (throwable instanceof HttpException) {
                            try {
                                new JSONObject(((HttpException) throwable).response().errorBody().string());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Inside try with a finally block, so errorAction still runs if hiding the
                        // loader throws.
                        NordaRex_Lib4all.getInstance().showLoad(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (errorAction != null) {
                            errorAction.call();
                        }
                    }
                }
            });
        } else {
            // Shows a warning dialog with the library logo. The caller gets no callback, so any
            // loader it showed stays up unless the caller handles that case itself.
            new AlertDialog.Builder(context).setTitle("Atenção").setMessage("Cartão não suportado para essa transação").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setIcon(R.drawable.nordarex_logo_4all).show();
        }
    }

    // Same as above, but hands the failure to errorAction
    public void sendCardToVaultWithAction(String creationToken, final NordaRex_CreditCard ccModel, final String cvv, final Action0 action, final Action1<Throwable> errorAction, final Context context) {
        // Builds the same request as the Action0 overload, but errors are reported with their
        // Throwable.
        JsonObject vaultCall = new JsonObject();
        if (!NordaRex_SessionToken.getSessionToken().equals("noToken")) {
            vaultCall.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());
        } else {
            vaultCall.addProperty("creationToken", creationToken);
        }

        if(NordaRex_AcceptPaymentTypesUtil.getInstance().getBrandIds().contains(new Integer(getCardBrandID(ccModel.getCreditCardNumber())))) {
            getCCApi().requestVaultKey(vaultCall).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<JsonObject>() {
                @Override
                public void call(JsonObject object) {

                    JsonObject cardData = new JsonObject();
                    String number = ccModel.getCreditCardNumber();
                    String date = ccModel.getCredicardExpirationDate();
                    number = number.replaceAll(" ", "");
                    date = date.replaceAll("\\W", ""); //"/"
                    cardData.addProperty("type", ccModel.getCcType());
                    cardData.addProperty("cardholderName", ccModel.getCardHolderName());
                    cardData.addProperty("cardNumber", number);
                    cardData.addProperty("expirationDate", date);
                    cardData.addProperty("securityCode", cvv);
                    object.add("cardData", cardData);
                    Log.d("call addcc 2: ", "card data prepared");

                    getVaultAPI().prepareCard(object).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).flatMap(new Func1<JsonObject, Observable<String>>() {
                        @Override
                        public Observable<String> call(final JsonObject object) {
                            return Observable.just(object.get("cardNonce").getAsString());
                        }
                    }).subscribe(new Action1<String>() {
                        @Override
                        public void call(String s) {
                            setTempVaultToken(s);
                            action.call();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();

                            // Unlike the first overload, errorAction receives the Throwable before
                            // the shake attempt, so the caller reacts before any form shake.
                            if (errorAction != null) {
                                errorAction.call(throwable);
                            }

                            if (throwable instanceof HttpException) {
                                try {
                                    new JSONObject(((HttpException) throwable).response().errorBody().string());
                                    NordaRex_Lib4all.getInstance().shakeCreditCardFormOnInitialFragment();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    throwable.printStackTrace();
                    // The first-request error body is not parsed here. The loader is hidden, and
                    // the finally block reports the Throwable even if hiding fails.
                    try {
                        NordaRex_Lib4all.getInstance().showLoad(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (errorAction != null) {
                            errorAction.call(throwable);
                        }
                    }
                }
            });
        } else {
            new AlertDialog.Builder(context).setTitle("Atenção").setMessage("Cartão não suportado para essa transação").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setIcon(R.drawable.nordarex_logo_4all).show();
        }
    }


    /**
     * Runs only the second vault step, with a vault token the caller already holds. The parameter
     * shadows the field; on success the field is overwritten with the new cardNonce. ccModel is
     * not checked against accepted brands here.
     */
    public void simpleSendCardToVaultWithAction(String tempVaultToken, NordaRex_CreditCard ccModel, final String cvv, final Action0 action, final Action0 error) {
        JsonObject object = new JsonObject();

        JsonObject cardData = new JsonObject();
        String number = ccModel.getCreditCardNumber();
        String date = ccModel.getCredicardExpirationDate();
        number = number.replaceAll(" ", "");
        date = date.replaceAll("\\W", ""); //"/"
        cardData.addProperty("type", ccModel.getCcType());
        cardData.addProperty("cardholderName", ccModel.getCardHolderName());
        cardData.addProperty("cardNumber", number);
        cardData.addProperty("expirationDate", date);
        cardData.addProperty("securityCode", cvv);
        object.add("cardData", cardData);

        // The supplied token goes out as accessKey. This body has no session or creation token,
        // unlike the two-step flow.
        object.addProperty("accessKey", tempVaultToken);

        getVaultAPI().prepareCard(object).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).flatMap(new Func1<JsonObject, Observable<String>>() {
            @Override
            public Observable<String> call(final JsonObject object) {
                return Observable.just(object.get("cardNonce").getAsString());
            }
        }).subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                setTempVaultToken(s);
                action.call();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {

                // HTTP errors shake the form when the body parses as JSON. Any other failure, such
                // as no connection, shows the connection dialog instead. Both paths then hide the
                // loader and call error if it is given.
                if (throwable instanceof HttpException) {
                    try {
                        new JSONObject(((HttpException) throwable).response().errorBody().string());
                        NordaRex_Lib4all.getInstance().shakeCreditCardFormOnInitialFragment();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    NordaRex_Lib4all.getInstance().showDialog("Erro ao se conectar com o servidor", "Verifique sua conexão.", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null);
                }
                NordaRex_Lib4all.getInstance().showLoad(false);
                if (error != null) {
                    error.call();
                }
            }
        });
    }

    /**
     * Registers a nonce with the card API. On status 1, the returned cardId is saved locally and
     * action runs. Any other status calls errorAction, if given, with no dialog. A network or HTTP
     * failure shows the server message, hides the loader and then calls errorAction.
     */
    public void addCreditCardWithAction(String creationToken, String preToken, final boolean sendSMS, final Action0 action, final Action0 errorAction) {
        JsonObject addedCard = new JsonObject();

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
        if (location != null) {
            JsonObject loc = new JsonObject();
            loc.addProperty("latitude", location.getLatitude());
            loc.addProperty("longitude", location.getLongitude());
            loc.addProperty("accuracy", location.getAccuracy());
            addedCard.add("geolocation", loc);
        }

        // The creationToken argument is only compared, never sent. For example, with a stored
        // session "s1" and an argument "s1", sessionToken "s1" is sent; with the argument "t9",
        // the UserManager temp token is sent as creationToken instead.
        if (NordaRex_SessionToken.getSessionToken().equals(creationToken)) {
            addedCard.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());
        } else {
            addedCard.addProperty("creationToken", NordaRex_UserManager.getInstance().getTempToken());
        }
        // preToken goes out under the same key, cardNonce, that the vault response carries.
        addedCard.addProperty("cardNonce", preToken);
        addedCard.addProperty("waitForCard", true);
        if (sendSMS) {
            // The key is left out entirely, not set to false, when sendSMS is false.
            addedCard.addProperty("sendLoginSms", true);
        }

        Log.d("addCC with action1", "adding card");
        getCCApi().addCreditCard(addedCard).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<JsonObject>() {
            @Override
            public void call(JsonObject object) {

                // A missing status field makes get return null and getAsInt throw. RxJava then
                // routes that exception to the error handler below.
                if (object.get("status").getAsInt() != 1) {
                    if (errorAction != null) {
                        errorAction.call();
                    }
                } else {
                    // Only the id is set on this record. The full details are filled by a later
                    // insertOrUpdate, such as the one in addCardToPersistanceWithAction.
                    NordaRex_CreditCard auxCC = new NordaRex_CreditCard();
                    auxCC.setCreditCardId(object.get("cardId").getAsString());
                    NordaRex_CreditCardPersistence.getInstance().insertOrUpdateCreditCard(auxCC);
                    action.call();
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();

                if (throwable instanceof HttpException) {
                    try {
                        JSONObject json = new JSONObject(((HttpException) throwable).response().errorBody().string());
                        Log.d("addcc error", json.toString());

                        // JSONObject.get returns the stored value, so this matches only when the
                        // code is the JSON string "16.25", not a number.
                        if (json.getJSONObject("error").get("code").equals("16.25")) {
                            NordaRex_Lib4all.getInstance().getInitialFrag().shakePhoneForm();
                        }

                        // The dialog shows the server's error message. If the body lacks error or
                        // message, the catch block swallows the exception and no dialog appears.
                        NordaRex_Lib4all.getInstance().showDialog("Erro ao criar conta", json.getJSONObject("error").get("message").toString(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, null);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                NordaRex_Lib4all.getInstance().showLoad(false);
                if (errorAction != null) {
                    errorAction.call();
                }

            }
        });
    }

    /**
     * Same request as above. A non-1 status reaches errorAction as a Throwable built from the
     * response's message field.
     */
    public void addCreditCardWithAction(String creationToken, String preToken, final boolean sendSMS, final Action0 action, final Action1<Throwable> errorAction) {
        JsonObject addedCard = new JsonObject();

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
        if (location != null) {
            JsonObject loc = new JsonObject();
            loc.addProperty("latitude", location.getLatitude());
            loc.addProperty("longitude", location.getLongitude());
            loc.addProperty("accuracy", location.getAccuracy());
            addedCard.add("geolocation", loc);
        }

        if (NordaRex_SessionToken.getSessionToken().equals(creationToken)) {
            addedCard.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());
        } else {
            addedCard.addProperty("creationToken", NordaRex_UserManager.getInstance().getTempToken());
        }
        addedCard.addProperty("cardNonce", preToken);
        addedCard.addProperty("waitForCard", true);
        if (sendSMS) {
            addedCard.addProperty("sendLoginSms", true);
        }

        Log.d("addCC with action 2", "adding card");
        getCCApi().addCreditCard(addedCard).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<JsonObject>() {
            @Override
            public void call(JsonObject object) {

                if (object.get("status").getAsInt() != 1) {
                    // Reads message before the null check, so a missing message field throws
                    // inside onNext even when errorAction is null.
                    String message = object.get("message").getAsString();
                    if (errorAction != null) {
                        errorAction.call(new Throwable(message));
                    }
                } else {
                    NordaRex_CreditCard auxCC = new NordaRex_CreditCard();
                    auxCC.setCreditCardId(object.get("cardId").getAsString());
                    NordaRex_CreditCardPersistence.getInstance().insertOrUpdateCreditCard(auxCC);
                    action.call();
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();

                Log.d("error action2", " is null? "+(errorAction == null));

                // errorAction runs before the dialog and the loader change, and only once. It is
                // not called again after showLoad, unlike the first overload.
                if (errorAction != null) {
                    errorAction.call(throwable);
                }

                if (throwable instanceof HttpException) {
                    try {
                        JSONObject json = new JSONObject(((HttpException) throwable).response().errorBody().string());
                        Log.d("addcc error", json.toString());

                        if (json.getJSONObject("error").get("code").equals("16.25")) {
                            NordaRex_Lib4all.getInstance().getInitialFrag().shakePhoneForm();
                        }

                        NordaRex_Lib4all.getInstance().showDialog("Erro ao criar conta", json.getJSONObject("error").get("message").toString(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, null);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Here the loader is hidden only on a request error. On a non-1 status the success
                // handler leaves it to errorAction.
                NordaRex_Lib4all.getInstance().showLoad(false);
            }
        });
    }

    /**
     * Uses a null onError, so failures fall through to the library's own loader-hiding and
     * connection dialog.
     */
    public void addCardToPersistanceWithAction(String id, final Action0 action0) {
        addCardToPersistanceWithAction(id, action0, null);
    }

    /**
     * onError, when given, is told of a failed request, so the caller can stop its own loader.
     */
    public void addCardToPersistanceWithAction(String id, final Action0 action0, final Action1<Throwable> onError) {

        JsonObject cardDetails = new JsonObject();
        // Always uses the stored session token; there is no creation-token path here.
        cardDetails.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());
        cardDetails.addProperty("cardId", id);


        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
        if (location != null) {
            JsonObject loc = new JsonObject();
            loc.addProperty("latitude", location.getLatitude());
            loc.addProperty("longitude", location.getLongitude());
            loc.addProperty("accuracy", location.getAccuracy());
            cardDetails.add("geolocation", loc);
        }

        // Uses a full Subscriber because the card is saved in onNext and action0 waits for
        // onCompleted. Unsubscription is moved to the main thread.
        getCCApi().getCardDetails(cardDetails).unsubscribeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<JsonObject>() {
            @Override
            public void onCompleted() {
                // Runs after onNext has persisted the card. On error action0 is never called; onError
                // is told, or else the connection dialog is shown.
                action0.call();
            }

            @Override
            public void onError(Throwable e) {
                if (onError != null) {
                    onError.call(e);
                    return;
                }
                // Reached only without onError. When onError is given, the caller must hide its
                // own loader and tell the user.
                NordaRex_Lib4all.getInstance().showLoad(false);
                NordaRex_Lib4all.getInstance().showDialog("Erro ao se conectar com o servidor", "Verifique sua conexão.", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null);

                e.printStackTrace();
            }

            @Override
            public void onNext(JsonObject object) {
                // Builds the local record from the server response. An exception thrown here by a
                // missing field ends in onError instead of onCompleted.
                NordaRex_CreditCard cc = new NordaRex_CreditCard();
                cc.setCreditCardId(object.get("cardId").getAsString());
                // brandId and status are read as bytes, matching the byte values that
                // getCardBrandID returns.
                cc.setBrandId(object.get("brandId").getAsByte());
                // The card number field holds only the lastDigits from the server, not the full
                // number.
                cc.setCreditCardNumber(object.get("lastDigits").getAsString());
                cc.setCredicardExpirationDate(object.get("expirationDate").getAsString());
                cc.setCcType(object.get("type").getAsInt());
                cc.setCreditCardStatus(object.get("status").getAsByte());
                // Any default key counts, whatever its value. With 0 or 1 cards in the user's
                // list, the card becomes the default even without that key.
                cc.setDefault(object.has("default") || NordaRex_UserManager.getInstance().getUserCardList().size() <= 1);
                NordaRex_CreditCardPersistence.getInstance().insertOrUpdateCreditCard(cc);
            }
        });
    }


    /**
     * Returns a cold Observable. Nothing is sent until it is subscribed, and each subscription
     * sends a new request.
     */
    public Observable<JsonObject> getCreditCardList() {
        // defer builds the body at subscribe time, so it uses the session token and location
        // current then. An exception while building is returned as Observable.error instead of
        // being thrown to the caller.
        return Observable.defer(new Func0<Observable<JsonObject>>() {
            @Override
            public Observable<JsonObject> call() {
                try {
                    JsonObject listRequest = new JsonObject();
                    listRequest.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());
                    listRequest.addProperty("pendingSharedCards", true);
                    // Asks for items starting at index 0 with a count of 99, and includes pending
                    // shared cards.
                    listRequest.addProperty("itemIndex", 0);
                    listRequest.addProperty("itemCount", 99);

                    Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
                    if (location != null) {
                        JsonObject loc = new JsonObject();
                        loc.addProperty("latitude", location.getLatitude());
                        loc.addProperty("longitude", location.getLongitude());
                        loc.addProperty("accuracy", location.getAccuracy());
                        listRequest.add("geolocation", loc);
                    }

                    // Only observeOn is set here, so results arrive on the main thread; the caller
                    // chooses any subscribeOn.
                    return getCCApi().listCards(listRequest).observeOn(AndroidSchedulers.mainThread());
                } catch (Exception ex) {
                    return Observable.error(ex);
                }
            }
        });
    }


    /**
     * Saves a card the caller already built, with no request, through the same insertOrUpdate as
     * the network flows.
     */
    public void addCardToPersistance(NordaRex_CreditCard cc) {
        NordaRex_CreditCardPersistence.getInstance().insertOrUpdateCreditCard(cc);
    }

    /**
     * On success, the card is stored as default and made active, and the library finishes.
     * errorAction is attached with doOnError, so it runs before the handler below that re-enables
     * card change and hides the loader.
     */
    public void setDefaultCreditCardWithAction(final NordaRex_CreditCard cc, Action0 action, Action1<Throwable> errorAction) {
        JsonObject json = new JsonObject();
        json.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());
        json.addProperty("cardId", cc.getCreditCardId());

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
        if (location != null) {
            JsonObject loc = new JsonObject();
            loc.addProperty("latitude", location.getLatitude());
            loc.addProperty("longitude", location.getLongitude());
            loc.addProperty("accuracy", location.getAccuracy());
            json.add("geolocation", loc);
        }

        // doOnCompleted fires after onNext, so action runs only after finish has been called in
        // the handler below.
        getCCApi().setDefaultCreditCard(json).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).doOnCompleted(action).doOnError(errorAction).subscribe(new Action1<JsonObject>() {
            @Override
            public void call(JsonObject jsonObject) {
                // Local state changes only after the server accepts the request; on error, only
                // card change is re-enabled.
                NordaRex_UserPersistence.getInstance().setDefaultCC(cc);
                NordaRex_Lib4all.getInstance().enableChangeCC(true);
                NordaRex_Lib4all.setActiveCC(cc);
                NordaRex_Lib4all.getInstance().finish();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                NordaRex_Lib4all.getInstance().enableChangeCC(true);
                throwable.printStackTrace();
                NordaRex_Lib4all.getInstance().showLoad(false);
            }
        });

    }

    /**
     * pin is sent only when it is non-null. success receives the raw Retrofit response, so the
     * caller must check its HTTP status.
     */
    public void deleteCreditCard(String cardId, boolean isShared, String pin, Action1<Response<Void>> success, Action1<Throwable> fail) {
        JsonObject json = new JsonObject();
        json.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());
        json.addProperty("cardId", cardId);
        if (pin != null) {
            json.addProperty("pin", pin);
        }

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
        if (location != null) {
            JsonObject loc = new JsonObject();
            loc.addProperty("latitude", location.getLatitude());
            loc.addProperty("longitude", location.getLongitude());
            loc.addProperty("accuracy", location.getAccuracy());
            json.add("geolocation", loc);
        }

        Log.d("deletecc", "call : " + cardId);
        // A card that is not shared needs a single delete request.
        if (!isShared) {
            getCCApi().deleteCreditCard(json).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(success, fail);
        } else {
            JsonObject sharedRequest = new JsonObject();
            sharedRequest.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());
            sharedRequest.addProperty("cardId", cardId);
            if (pin != null) {
                sharedRequest.addProperty("pin", pin);
            }

            // The location read once above is reused, so both bodies carry the same coordinates.
            if (location != null) {
                JsonObject loc = new JsonObject();
                loc.addProperty("latitude", location.getLatitude());
                loc.addProperty("longitude", location.getLongitude());
                loc.addProperty("accuracy", location.getAccuracy());
                sharedRequest.add("geolocation", loc);
            }

            // The shared path fires three independent requests. Only the plain delete, which
            // removes the card for its owner and the share for its receiver, reports to success
            // and fail, so they run once.
            NordaRex_FamilyProfileManager.getSharedInstance().deleteSharedCard(NordaRex_UserPersistence.getInstance().getActiveUser().getCustomerID(), cardId, Actions.empty(), Actions.empty());
            // customerId goes only into sharedRequest, so the plain delete request below is sent without
            // it.
            sharedRequest.addProperty("customerId", NordaRex_UserPersistence.getInstance().getActiveUser().getCustomerID());
            getCCApi().deleteSharedCreditCard(sharedRequest).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(Actions.empty(), Actions.empty());
            // Sends the same body as the plain path, so success and fail behave as they do for a
            // card that is not shared.
            getCCApi().deleteCreditCard(json).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(success, fail);
        }
    }

    /**
     * Returns the raw details JSON to the callbacks on the main thread. Unlike
     * addCardToPersistanceWithAction, it saves nothing locally.
     */
    public void getCardDetails(String id, Action1<JsonObject> onSuccess, Action1<Throwable> onFail) {

        JsonObject cardDetails = new JsonObject();
        cardDetails.addProperty("sessionToken", NordaRex_SessionToken.getSessionToken());
        cardDetails.addProperty("cardId", id);

        Location location = NordaRex_Lib4all.getInstance().getSavedLocation();
        if (location != null) {
            JsonObject loc = new JsonObject();
            loc.addProperty("latitude", location.getLatitude());
            loc.addProperty("longitude", location.getLongitude());
            loc.addProperty("accuracy", location.getAccuracy());
            cardDetails.add("geolocation", loc);
        }

        getCCApi().getCardDetails(cardDetails).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(onSuccess, onFail);
    }

    /**
     * Returns 0x00 when no pattern matches, including for an empty string. A null number throws on
     * replaceAll. matches() must cover the whole string, so at least one digit must follow the
     * prefix.
     */
    public static byte getCardBrandID(String ccNumber) {
        // Every whitespace run is removed, so "4111 1111 1111 1111" is checked as
        // "4111111111111111" and falls through to the 4[0-9]+ branch, giving 0x01.
        String number = ccNumber.replaceAll("\\s+", "");
        if (number.matches("(384100|384140|384160|606282)[0-9]+$")) { // HIPER
            return 0x09;
        } else if (number.matches("(636368|636369|438935|504175|451416|636297|5067|4576|4011|506699)[0-9]+$")) {
            return 0x04;
        } else if (number.matches("(3528|3529|353|354|355|356|357|358)[0-9]+$")) { // JCB
            return 0x08;
        } else if (number.matches("(6011|644|645|646|647|648|649|65)[0-9]+$")) { // DISCOVER
            return 0x06;
        } else if (number.matches("(300|301|302|303|304|305|3095|36|38|39)[0-9]+$")) { // Diners Club
            return 0x03;
        } else if (number.matches("(34|37)[0-9]+$")) { //AMEX
            return 0x05;
        } else if (number.matches("50[0-9]+$")) { //AURA
            return 0x07;
        } else if (number.matches("4[0-9]+$")) { //VISA
            return 0x01;
        } else if (number.matches("5[0-9]+$")) { //MASTER
            return 0x02;
        }
        return 0x00;
    }
}
