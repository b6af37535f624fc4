/*
 * Takes a password from the user, sends it with the temporary token from NordaRex_UserManager to
 * complete a login, and reports the result to the hosting activity through
 * OnFinishedInsertingPassword. A successful login passes through the subscriber's onNext, which
 * stores the session token and session id. Its onCompleted then fetches the credit card list into
 * the shared dummy user and persistence. Once that list completes, it requests account fields to
 * fill the dummy user before calling onPasswordSuccess. The host must implement the listener,
 * because onAttach throws otherwise and every outcome is delivered through mListener.
 */
package nordarex.com.pay_lib.newSignInFlux;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.NordaRex_CreditCard;
import nordarex.com.pay_lib.NordaRex_CreditCardManager;
import nordarex.com.pay_lib.NordaRex_CreditCardSharedDetails;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_LoadingAnimation;
import nordarex.com.pay_lib.NordaRex_SessionToken;
import nordarex.com.pay_lib.NordaRex_User;
import nordarex.com.pay_lib.NordaRex_UserManager;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Screen that asks for the password, the step where a sign-in either finishes, moves to recovery
 * or ends as blocked.
 */
public class NordaRex_InsertPasswordFragment extends Fragment {


    /**
     * Host callback, assigned in onAttach from the attaching context and set back to null in
     * onDetach.
     */
    private OnFinishedInsertingPassword mListener;
    /**
     * Subscriber for the login request in flight; replaced on every send, after unsubscribing the
     * previous one, so only the latest attempt delivers results.
     */
    private Subscriber<JsonObject> loginSubscriber;
    private TextInputEditText password;
    /**
     * Created anew on every send; the nested callbacks read this field when they run, so they stop
     * whichever animation was created most recently.
     */
    private NordaRex_LoadingAnimation load;

    /**
     * Three outcomes the host must handle: login finished and data loaded, user asked to recover
     * the password, and the server answered with the code this fragment treats as blocked.
     */
    public interface OnFinishedInsertingPassword {
        void onPasswordSuccess();
        void onPasswordRecover();
        void onPasswordBlocked();
    }

    /**
     * Attaches an empty Bundle; no code in this class reads any argument from it.
     */
    public static NordaRex_InsertPasswordFragment newInstance() {
        NordaRex_InsertPasswordFragment fragment = new NordaRex_InsertPasswordFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.nordarex_fragment_insert_password, container, false);
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // Fails fast when the host does not implement the callback interface, so later uses of
        // mListener can assume it was set at attach time.
        if (context instanceof OnFinishedInsertingPassword)
            mListener = (OnFinishedInsertingPassword)context;
        else
            throw new RuntimeException(context.toString() + " must implement OnRationalListener");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The field stays null until this runs, so the send button, wired below, is the only path
        // that reads it.
        password = (TextInputEditText) view.findViewById(R.id.newflux_edittext_insertPassword_password);

        view.findViewById(R.id.newflux_button_insertPassword_forgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onPasswordRecover();
            }
        });

        view.findViewById(R.id.newflux_button_insertPassword_sendPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is read at click time and passed as is; an empty field is still sent to
                // the server without any local check.
                sendPassword(password.getText().toString());
            }
        });
        // Applies the library font override to the whole inflated view tree, including the buttons
        // wired above.
        NordaRex_SystemUtils.overrideFonts(getContext(), view);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // If no password was ever sent, loginSubscriber is still null and this call throws; the
        // catch only logs it, so detach still completes.
        try {
            loginSubscriber.unsubscribe();
        } catch (Exception e) { e.printStackTrace(); }
    }
    private void sendPassword(String password) {
        // Cancels a previous attempt, so a second tap does not leave two subscribers that would
        // both update the session and call the listener.
        if (loginSubscriber != null) { loginSubscriber.unsubscribe(); }
        loginSubscriber = requestSubscriber();
        // The animation is attached to the window's decor view, so it covers the whole activity
        // and not only this fragment.
        load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow().getDecorView());
        load.start();
        // Completes the login with the temporary token held by the user manager; the result
        // arrives through loginSubscriber's onNext, onCompleted or onError.
        NordaRex_CompleteLoginWrapper.getInstance().completeLoginWithPassword(NordaRex_UserManager.getInstance().getTempToken(), password, loginSubscriber);
    }
    /**
     * Builds the login subscriber: onNext stores the session, onCompleted chains card list and
     * account loading, and onError turns the server's error body into a dialog.
     */
    private Subscriber<JsonObject> requestSubscriber() {
        return new Subscriber<JsonObject>() {
            @Override
            public void onCompleted() {
                // The card list is fetched on a new thread and observed on the main thread;
                // doOnCompleted fires only after every emitted list has gone through the card
                // parsing below, so the user update starts once the cards are in the dummy user.
                NordaRex_CreditCardManager.getSharedInstance().getCreditCardList().subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        // Account field names requested from the server; the callback below reads
                        // these keys back from the response.
                        String[] info = {"cpf", "fullName", "birthdate", "phoneNumber", "emailAddress", "jobPosition", "employer"};
                        NordaRex_UserManager.getInstance().updateUserWithAction(info, new Action1<JsonObject>() {
                            @Override
                            public void call(JsonObject jsonObject) {
                                Log.d("updateUser", "account data received");
                                try {
                                    NordaRex_User dummyUser = NordaRex_SignInFluxActivity.getDummyUser();
                                    dummyUser.setUserEmail(jsonObject.get("emailAddress").getAsString());
                                    dummyUser.setUserPhone(jsonObject.get("phoneNumber").getAsString());
                                    if (jsonObject.has("customerId") && !jsonObject.get("customerId").isJsonNull()) {
                                        dummyUser.setCustomerID(jsonObject.get("customerId").getAsString());
                                    }
                                    if (jsonObject.has("fullName") && !jsonObject.get("fullName").isJsonNull()) {
                                        dummyUser.setFullName(jsonObject.get("fullName").getAsString());
                                    }
                                    if (jsonObject.has("cpf") && !jsonObject.get("cpf").isJsonNull()) {
                                        dummyUser.setUserCPF(jsonObject.get("cpf").getAsString());
                                    }
                                    if (jsonObject.has("birthdate") && !jsonObject.get("birthdate").isJsonNull()) {
                                        dummyUser.setUserBirthDate(jsonObject.get("birthdate").getAsString());
                                    }
                                    if (jsonObject.has("jobPosition") && !jsonObject.get("jobPosition").isJsonNull()) {
                                        dummyUser.setJobPosition(jsonObject.get("jobPosition").getAsString());
                                    }
                                    if (jsonObject.has("employer") && !jsonObject.get("employer").isJsonNull()) {
                                        dummyUser.setEmployer(jsonObject.get("employer").getAsString());
                                    }
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }finally {
                                    load.stop();
                                    mListener.onPasswordSuccess();
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                throwable.printStackTrace();
                                load.stop();
                                NordaRex_SystemUtils.showThrowableMessage(throwable, getContext());
                            }
                        });
                    }
                }).subscribe(new Action1<JsonObject>() {
                    @Override
                    public void call(JsonObject object) {
                        Gson gson = new Gson();
                        NordaRex_User dummyUser = NordaRex_SignInFluxActivity.getDummyUser();
                        // Gson turns the cardList array into plain JsonObjects; every field read
                        // below uses get without a presence check, except default and
                        // sharedDetails.
                        JsonObject[] list = gson.fromJson(object.getAsJsonArray("cardList"), JsonObject[].class);
                        for(JsonObject elem : list) {
                            NordaRex_CreditCard cc = new NordaRex_CreditCard();
                            cc.setCreditCardId(elem.get("cardId").getAsString());
                            cc.setBrandId(elem.get("brandId").getAsByte());
                            cc.setCreditCardNumber(elem.get("lastDigits").getAsString());
                            cc.setCredicardExpirationDate(elem.get("expirationDate").getAsString());
                            cc.setCreditCardStatus(elem.get("status").getAsByte());
                            // Only the presence of the key counts, not its value: a card sent with
                            // "default": false is still marked default.
                            cc.setDefault(elem.has("default"));
                            cc.setCcType(elem.get("type").getAsInt());
                            // Any sharedDetails key marks the card as shared, even an empty array;
                            // only the first element of the array is read into details.
                            if (elem.has("sharedDetails")){
                                JsonArray array = elem.getAsJsonArray("sharedDetails");
                                cc.setShared(true);
                                if (array.size() > 0){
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
                            // Only cards whose status equals 1 reach the dummy user's list and
                            // persistence; every other card is parsed and then dropped. For
                            // example, statuses 1, 0, 1 keep the first and third cards.
                            if (cc.getCreditCardStatus() == 1) {
                                dummyUser.getCcList().add(cc);
                                NordaRex_CreditCardManager.getSharedInstance().addCardToPersistance(cc);
                            }
                        }
                        // With exactly one card in the response, a second card object is built
                        // from that same element. It becomes the library's active card when
                        // getStatus returns 1. Its shared details are copied too, but the code
                        // never calls setShared on it.
                        if (list.length == 1) {
                            JsonObject elem = list[0];
                            NordaRex_CreditCard cc = new NordaRex_CreditCard();
                            cc.setCreditCardId(elem.get("cardId").getAsString());
                            cc.setBrandId(elem.get("brandId").getAsByte());
                            cc.setCreditCardNumber(elem.get("lastDigits").getAsString());
                            cc.setCredicardExpirationDate(elem.get("expirationDate").getAsString());
                            cc.setCreditCardStatus(elem.get("status").getAsByte());
                            cc.setDefault(elem.has("default"));
                            cc.setCcType(elem.get("type").getAsInt());
                            if (cc.getStatus() == 1) {
                                NordaRex_Lib4all.setActiveCC(cc);
                            }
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
                        throwable.printStackTrace();
                        load.stop();
                        NordaRex_SystemUtils.showThrowableMessage(throwable, getContext());
                    }
                });

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                load.stop();
                try {
                    JSONObject json = new JSONObject(((HttpException) e).response().errorBody().string());
                    Log.d("insert password", json.toString());
                    // Only this error code leads to onPasswordBlocked, and its dialog cannot be
                    // cancelled, so the button is the only way out. Other codes show the server
                    // message with a button that only dismisses, leaving the user free to retry.
                    if (json.getJSONObject("error").getString("code").equals("4.33")) {
                        new AlertDialog.Builder(getContext())
                                .setTitle(R.string.networkOperationErrorTitle)
                                .setMessage(json.getJSONObject("error").getString("message"))
                                .setPositiveButton(R.string.button_bloquedPassword_dialog, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        mListener.onPasswordBlocked();
                                    }
                                })
                                .setIcon(R.drawable.nordarex_logo_4all)
                                .setCancelable(false)
                                .show();
                    } else {
                        new AlertDialog.Builder(getContext())
                                .setTitle(R.string.networkOperationErrorTitle)
                                .setMessage(json.getJSONObject("error").getString("message"))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setIcon(R.drawable.nordarex_logo_4all)
                                .show();
                    }
                } catch(Exception e1) {
                    e1.printStackTrace();
                    // Fallback dialog with a fixed text asking the user to check the connection or
                    // the entered data, used whenever the error body could not be read.
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.networkOperationErrorTitle)
                            .setMessage("Por favor, verifique sua conexão e/ou os dados inseridos.")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(R.drawable.nordarex_logo_4all)
                            .show();
                }
            }

            @Override
            public void onNext(JsonObject jsonObject) {
                NordaRex_SignInFluxActivity.setDummySessionToken(jsonObject.get("sessionToken").getAsString());
                NordaRex_SessionToken.setSessionToken(jsonObject.get("sessionToken").getAsString());
                NordaRex_SignInFluxActivity.getDummyUser().setSessionId(jsonObject.get("sessionId").getAsString());
            }
        };
    }

}
