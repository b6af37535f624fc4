/*
 * Runs the sign-in step where the user types the code sent by SMS or e-mail. Six or more
 * characters, typed or sent with the button, start a login request. In the typed path, a
 * successful login leads to a fetch of the card list, then a fetch of the account fields, and only
 * then is the host activity told the challenge succeeded. A loading overlay stays up across that
 * chain, and every end of the chain stops it through the shared `load` field. Subscriptions are
 * held in fields so that a new request or `onDetach` can unsubscribe the previous one.
 */
package nordarex.com.pay_lib.newSignInFlux;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Hosts must implement `OnFinishedInsertingChallenge`, or `onAttach` throws. `view` is the
 * inflated root, and the listeners and `shakeChallengeForm` look up the PIN form through it.
 */
public class NordaRex_InsertChallengeSignInFragment extends Fragment {
    /**
     * Set in `onAttach` and cleared in `onDetach`, so the success callback checks it for null
     * before use.
     */
    private OnFinishedInsertingChallenge mListener;
    private TextView header;
    private EditText inputField;
    private RelativeLayout resendSMS;
    private View view;
    /**
     * Replaced on every `sendChallenge`, so `stop()` in the callbacks stops the most recent
     * overlay. It stays null until the first send, which is why `onDetach` wraps its `stop()` in a
     * try.
     */
    private NordaRex_LoadingAnimation load;
    /**
     * Only one login request is followed at a time: `sendChallenge` unsubscribes the old
     * subscriber before building a new one.
     */
    private Subscriber<JsonObject> loginSubscriber;
    /**
     * Assigned when the card-list fetch starts after login completes. `onDetach` unsubscribes it,
     * so results that arrive after the fragment leaves are dropped.
     */
    private Subscription cardListSubscription;

    public NordaRex_InsertChallengeSignInFragment() {
        // Required empty public constructor
    }

    /**
     * The argument bundle is empty. The fragment reads its data from the user and persistence
     * singletons, not from arguments.
     */
    public static NordaRex_InsertChallengeSignInFragment newInstance() {
        NordaRex_InsertChallengeSignInFragment fragment = new NordaRex_InsertChallengeSignInFragment();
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
        // Asks for a login code by SMS each time the view is built. A recreated view, for example
        // when coming back from the back stack, requests a new code.
        NordaRex_UserManager.getInstance().resendSMS("loginToken");
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.nordarex_fragment_insert_challenge, container, false);
        // Keeps digits only. For example "(11) 98765-4321" becomes "11987654321", which has 11
        // digits and so takes the second branch below.
        String phone = NordaRex_UserPersistence.getInstance().getActiveUser().getUserPhone().replaceAll("[^\\d]","");
        // Configuração padrão dos textos
        header = (TextView) view.findViewById(R.id.textView_insertChallengeFrag_helper);
        // Both branches take the last two digits. A number with fewer than two digits makes
        // `substring` throw, and the catch leaves the header text as it was.
        try {
            if (phone.length() < 9) {
                header.setText(String.format(getContext().getString(R.string.challenge_phone_textheader), phone.substring(phone.length() - 2)));
            } else {

                // Long numbers add the last two digits to the layout's header text, so
                // "11987654321" adds "x 21.". Shorter numbers use the formatted string resource
                // instead.
                header.setText(header.getText() + "x " + phone.substring(phone.length() - 2) + ".");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TextView) view.findViewById(R.id.textview_insertchallengeFrag_email)).setText(NordaRex_UserPersistence.getInstance().getUserEmail().replace("+@[A-Z0-9.-]+\\\\.[A-Z]{2,6}$", "@"));

        inputField = (EditText) view.findViewById(R.id.contFragment_challengeField);
        resendSMS = (RelativeLayout) view.findViewById(R.id.continueRegistration_sendSMSButton);
        // The watcher resets the error look when the user edits the field, and submits the code on
        // its own once it is long enough.
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Fires before every change, including the clear done by `clearField`, and puts
                // back the normal background that `shakeChallengeForm` replaced.
                view.findViewById(R.id.continueRegistration_pinForm).setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.nordarex_form_accountform_rounded));
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Runs after every keystroke. Each keystroke that leaves six or more characters calls
            // `sendChallenge` again, which drops the previous request's subscriber and starts a
            // new one.
            @Override
            public void afterTextChanged(Editable editable) {
                // Quando o texto digitado tiver pelo menos 6 caracteres, envia o desafio.
                if (editable.toString().length() >= 6) sendChallenge(editable.toString());
            }
        });
        /* Fecha o teclado quando é clicado na view*/
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Uses the fragment's `view` field through the outer-class reference, because the
                // click parameter has the same name and hides it.
                imm.hideSoftInputFromWindow(NordaRex_InsertChallengeSignInFragment.this.view.getWindowToken(), 0);
            }
        });
        // The resend controls come with a visibility that this code overrides here, forcing them
        // visible.
        resendSMS.setVisibility(View.VISIBLE);
        resendSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for the same "loginToken" SMS as on view creation. The dialog appears at
                // once and does not wait for the request to finish.
                NordaRex_UserManager.getInstance().resendSMS("loginToken");
                new AlertDialog.Builder(getContext())
                        .setTitle("Reenvio de código")
                        .setMessage("O código foi enviado para o telefone identificado.")
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .show();
            }
        });
        view.findViewById(R.id.continueRegistration_sendEmailButton).setVisibility(View.VISIBLE);
        view.findViewById(R.id.continueRegistration_sendEmailButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getContext())
                        .setTitle("Reenvio de código")
                        .setMessage("O código foi enviado para o e-email vinculado a conta.")
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .show();
                // Sends the login e-mail using the temporary token. The completion action is
                // empty, so nothing further happens when the send ends.
                NordaRex_UserManager.getInstance().sendLoginEmailWithAction(NordaRex_UserManager.getInstance().getTempToken(), new Action0() {
                    @Override
                    public void call() {

                    }
                });
            }
        });

        ((Button) view.findViewById(R.id.button_insertchallenge_sendchallenge)).setText("Criar conta");
        // The button gives a second way to submit, beside the automatic submit in the text
        // watcher, and it goes through `completeCustomerLogin` instead of `sendChallenge`.
        view.findViewById(R.id.button_insertchallenge_sendchallenge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The PIN is read before `clearField` empties the field, so the value checked and
                // sent is what the user typed.
                String pin = inputField.getText().toString();
                clearField();
                // A code shorter than six characters is not sent; the form only shows its error
                // background.
                if (pin.length() < 6)
                    shakeChallengeForm();
                else {
                    NordaRex_Lib4all.getInstance().showLoad(true);
                    Action0 action;
                    // Both actions set the default card as active, refresh and finish the
                    // component. Unless `isOnlyLogin` is set, the second action also starts a
                    // purchase with the component context.
                    if(NordaRex_Lib4all.getInstance().isOnlyLogin())
                        action = new Action0() {
                            @Override
                            public void call() {
                                Log.d("insertchallenge", "finalizando acao");
                                NordaRex_Lib4all.setActiveCC(NordaRex_UserManager.getInstance().getDefaultUserCC());
                                NordaRex_Lib4all.getInstance().refreshComponent();
                                NordaRex_Lib4all.getInstance().finish();
                            }
                        };
                    else
                        action = new Action0() {
                            @Override
                            public void call() {
                                Log.d("insertchallenge", "finalizando acao");
                                NordaRex_Lib4all.setActiveCC(NordaRex_UserManager.getInstance().getDefaultUserCC());
                                NordaRex_Lib4all.getInstance().refreshComponent();
                                NordaRex_Lib4all.getInstance().finish();
                                NordaRex_Lib4all.getInstance().startPurchase(NordaRex_Lib4all.getComponentContext());
                            }
                        };
                    // Uses `useTempToken()` where the other calls in this fragment use
                    // `getTempToken()`.
                    NordaRex_UserManager.getInstance().completeCustomerLogin(NordaRex_UserManager.getInstance().useTempToken(), pin, action);
                }
            }
        });
        overrideFonts(getContext(), view);
        return view;
    }

    /**
     * Builds the login subscriber. `onNext` stores the session token, `onCompleted` starts the
     * card-list and account chain, and `onError` stops the overlay and shows the error.
     */
    private Subscriber<JsonObject> requestSubscriber() {

        return new Subscriber<JsonObject>() {
            @Override
            public void onCompleted() {
                // Starts only after the login stream has completed, so the session token from
                // `onNext` is already stored. Work runs on a new thread, and callbacks come back
                // on the main thread so they can touch views and dialogs.
                cardListSubscription = NordaRex_CreditCardManager.getSharedInstance().getCreditCardList().subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        // `doOnCompleted` runs after every card emission has been handled by the
                        // subscribe callback below. The account fetch therefore happens after the
                        // cards are stored.
                        Log.d("insertpassword", "procurando dados do usuario");
                        // The account fields asked for from the server, read back by the response
                        // handler below.
                        String[] info = {"cpf", "fullName", "birthdate", "phoneNumber", "emailAddress", "jobPosition", "employer"};
                        NordaRex_UserManager.getInstance().updateUserWithAction(info, new Action1<JsonObject>() {
                            @Override
                            public void call(JsonObject jsonObject) {
                                Log.d("updateUser", "account data received");
                                try {
                                    // sessionId is read without a check here, so a missing key
                                    // throws before any field is set; the finally block still
                                    // stops the loader and reports success.
                                    NordaRex_User user = NordaRex_SignInFluxActivity.getDummyUser();
                                    user.setSessionId(jsonObject.get("sessionId").getAsString());
                                    // Optional fields are set only when present and not JSON null,
                                    // so missing values leave the user's existing values alone.
                                    if (jsonObject.has("customerId") && !jsonObject.get("customerId").isJsonNull())
                                        user.setCustomerID(jsonObject.get("customerId").getAsString());
                                    if (jsonObject.has("fullName") && !jsonObject.get("fullName").isJsonNull())
                                        user.setFullName(jsonObject.get("fullName").getAsString());
                                    if (jsonObject.has("cpf") && !jsonObject.get("cpf").isJsonNull())
                                        user.setUserCPF(jsonObject.get("cpf").getAsString());
                                    if (jsonObject.has("birthdate") && !jsonObject.get("birthdate").isJsonNull())
                                        user.setUserBirthDate(jsonObject.get("birthdate").getAsString());
                                    if (jsonObject.has("jobPosition") && !jsonObject.get("jobPosition").isJsonNull())
                                        user.setJobPosition(jsonObject.get("jobPosition").getAsString());
                                    if (jsonObject.has("employer") && !jsonObject.get("employer").isJsonNull())
                                        user.setEmployer(jsonObject.get("employer").getAsString());
                                    // E-mail and phone are read without a check. If either is
                                    // missing, the exception is caught, the fields set before it
                                    // stay, and the later ones are skipped.
                                    user.setUserEmail(jsonObject.get("emailAddress").getAsString());
                                    user.setUserPhone(jsonObject.get("phoneNumber").getAsString());

                                } catch (Exception e) {
                                    e.printStackTrace();

                                } finally {
                                    // The `finally` block stops the overlay and notifies the host
                                    // whether parsing succeeded or threw.
                                    load.stop();
                                    if (mListener != null) mListener.onChallengeSuccess();
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                throwable.printStackTrace();
                                load.stop();
                                // The fragment may already be detached, with no context, when the
                                // error arrives. Then it only stops the overlay and shows no
                                // dialog.
                                if (getContext() == null) return;
                                new AlertDialog.Builder(getContext())
                                        .setTitle(R.string.networkOperationErrorTitle)
                                        .setMessage(R.string.networkOperationErrorLoginError)
                                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                                // Confirming the dialog removes the stored user and
                                                // closes both the library flow and the host
                                                // activity, so login starts over.
                                                NordaRex_UserPersistence.getInstance().clearUser();
                                                NordaRex_Lib4all.getInstance().finish();
                                                getActivity().finish();
                                            }
                                        })
                                        .show();
                            }
                        });
                    }
                }).subscribe(new Action1<JsonObject>() {
                    @Override
                    public void call(JsonObject jsonCardList) {
                        Gson parser = new Gson();
                        // The return value is not used, so this call has no effect in this method.
                        NordaRex_SignInFluxActivity.getDummyUser();

                        Log.d("insertpassword", "addedando cartão");
                        // Gson turns the "cardList" array into plain `JsonObject`s. Each field
                        // below is read by hand, and a missing required key throws into the error
                        // handler.
                        JsonObject[] cards = parser.fromJson(jsonCardList.getAsJsonArray("cardList"), JsonObject[].class);
                        for (JsonObject card : cards) {
                            NordaRex_CreditCard ccard = new NordaRex_CreditCard();
                            ccard.setCreditCardId(card.get("cardId").getAsString());
                            ccard.setBrandId(card.get("brandId").getAsByte());
                            ccard.setCreditCardNumber(card.get("lastDigits").getAsString());
                            ccard.setCredicardExpirationDate(card.get("expirationDate").getAsString());
                            ccard.setCreditCardStatus(card.get("status").getAsByte());
                            // Default is set from the presence of the "default" key alone; its
                            // value is not read.
                            ccard.setDefault(card.has("default"));
                            ccard.setCcType(card.get("type").getAsInt());
                            // A card with a "sharedDetails" key is marked shared even if the array
                            // is empty. Only the array's first entry is turned into a details
                            // object.
                            if (card.has("sharedDetails")) {
                                JsonArray shareds = card.getAsJsonArray("sharedDetails");
                                ccard.setShared(true);
                                if (shareds.size() > 0) {
                                    JsonObject shared_json = shareds.get(0).getAsJsonObject();
                                    NordaRex_CreditCardSharedDetails shared = new NordaRex_CreditCardSharedDetails();
                                    shared.setCardId(card.get("cardId").getAsString());
                                    shared.setProvider(shared_json.get("provider").getAsBoolean());
                                    shared.setCustomerId(shared_json.get("customerId").getAsString());
                                    shared.setIdentifier(shared_json.get("identifier").getAsString());
                                    shared.setStatus(shared_json.get("status").getAsInt());
                                    shared.setBalance(shared_json.get("balance").getAsInt());
                                    shared.setIntervalType(shared_json.get("intervalType").getAsInt());
                                    shared.setIntervalValue(shared_json.get("intervalValue").getAsInt());
                                    shared.setRecurringBalance(shared_json.get("recurringBalance").getAsInt());
                                    shared.setLastRecurringDate(shared_json.get("lastRecurringDate").getAsString());
                                    shared.setNextRecurringDate(shared_json.get("nextRecurringDate").getAsString());
                                    ccard.getSharedDetails().add(shared);
                                }
                            }
                            // Only cards whose status is 1 are stored in persistence; cards with
                            // other statuses are parsed and then dropped.
                            if (ccard.getCreditCardStatus() == 1)
                                NordaRex_CreditCardManager.getSharedInstance().addCardToPersistance(ccard);
                        }
                        // When there is exactly one card, a second card object is built from the
                        // same JSON and set as the active card if its status is 1. Its shared
                        // details are added after `setActiveCC`.
                        if (cards.length == 1) {
                            JsonObject card = cards[0];
                            NordaRex_CreditCard ccard = new NordaRex_CreditCard();
                            ccard.setCreditCardId(card.get("cardId").getAsString());
                            ccard.setBrandId(card.get("brandId").getAsByte());
                            ccard.setCreditCardNumber(card.get("lastDigits").getAsString());
                            ccard.setCredicardExpirationDate(card.get("expirationDate").getAsString());
                            ccard.setCreditCardStatus(card.get("status").getAsByte());
                            ccard.setDefault(card.has("default"));
                            ccard.setCcType(card.get("type").getAsInt());
                            if (ccard.getStatus() == 1) {
                                NordaRex_Lib4all.getInstance();
                                NordaRex_Lib4all.setActiveCC(ccard);
                            }
                            if (card.has("sharedDetails")) {
                                JsonArray shareds = card.getAsJsonArray("sharedDetails");
                                if (shareds.size() > 0) {
                                    JsonObject shared_json = shareds.get(0).getAsJsonObject();
                                    NordaRex_CreditCardSharedDetails shared = new NordaRex_CreditCardSharedDetails();
                                    shared.setCardId(card.get("cardId").getAsString());
                                    shared.setProvider(shared_json.get("provider").getAsBoolean());
                                    shared.setCustomerId(shared_json.get("customerId").getAsString());
                                    shared.setIdentifier(shared_json.get("identifier").getAsString());
                                    shared.setStatus(shared_json.get("status").getAsInt());
                                    shared.setBalance(shared_json.get("balance").getAsInt());
                                    shared.setIntervalType(shared_json.get("intervalType").getAsInt());
                                    shared.setIntervalValue(shared_json.get("intervalValue").getAsInt());
                                    shared.setRecurringBalance(shared_json.get("recurringBalance").getAsInt());
                                    shared.setLastRecurringDate(shared_json.get("lastRecurringDate").getAsString());
                                    shared.setNextRecurringDate(shared_json.get("nextRecurringDate").getAsString());
                                    ccard.getSharedDetails().add(shared);
                                }
                            }
                        }
                    }
                },new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        load.stop();
                        // A card-list failure leads to the same dialog and the same reset as a
                        // failed account fetch. This path does not check for a null context first.
                        new AlertDialog.Builder(getContext())
                                .setTitle(R.string.networkOperationErrorTitle)
                                .setMessage(R.string.networkOperationErrorLoginError)
                                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        NordaRex_UserPersistence.getInstance().clearUser();
                                        NordaRex_Lib4all.getInstance().finish();
                                        getActivity().finish();
                                    }
                                })
                                .show();
                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                // A failed login only stops the overlay and shows the error. The user stays on
                // this screen and can try again.
                e.printStackTrace();
                load.stop();
                NordaRex_SystemUtils.showThrowableMessage(e, getContext());
            }

            @Override
            public void onNext(JsonObject jsonSession) {
                Log.d("insertpassword", "completei complete");
                // The same token goes to both the sign-in activity's stored value and the
                // library-wide session token, and later calls in this flow read it from there.
                NordaRex_SignInFluxActivity.setDummySessionToken(jsonSession.get("sessionToken").getAsString());
                NordaRex_SessionToken.setSessionToken(jsonSession.get("sessionToken").getAsString());
            }
        };
    }

    /**
     * Hides the keyboard only if some view in the activity has focus; with no focused view there
     * is no window token to use.
     */
    public void hideSoftKeyboard() {
        View view = this.getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Clears first, because clearing fires `beforeTextChanged`, which resets the background.
     * Setting the error background afterwards keeps it until the next edit.
     */
    public void shakeChallengeForm() {
        clearField();
        this.view.findViewById(R.id.continueRegistration_pinForm).setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.nordarex_form_accountform_rounded_error));
    }

    /**
     * Called from the text watcher with the current field text, and it can be called again while a
     * request is still running.
     */
    public void sendChallenge(String challenge) {
        this.hideSoftKeyboard();
        if (loginSubscriber != null) loginSubscriber.unsubscribe();
        loginSubscriber = this.requestSubscriber();
        // A new overlay is placed over the activity's decor view for each send. The subscriber
        // callbacks stop it through the field.
        load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup) getActivity().getWindow().getDecorView());
        load.start();
        // The subscriber's callbacks, from the login result through the card and account fetches,
        // report the outcome.
        NordaRex_CompleteLoginWrapper.getInstance().completeLoginWithChallenge(NordaRex_UserManager.getInstance().getTempToken(), challenge, loginSubscriber);
    }

    /**
     * Walks the view tree depth-first and gives each `TextView`, buttons included, a font loaded
     * from assets. Any exception, such as a missing asset, is swallowed and leaves the fonts as
     * they were.
     */
    private void overrideFonts(final Context context, final View v) {
        try {
            // Groups are checked first and only recursed into. A view that is both a group and a
            // `TextView` would not get the font itself.
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(context, child);
                }
            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Dosis-Regular_4all.ttf"));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Removing the text fires the watcher. The field is then empty, so the length check in
     * `afterTextChanged` does not send anything.
     */
    public void clearField() {
        inputField.getText().clear();
        inputField.clearComposingText();
        inputField.invalidate();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity receives the success callback and must implement the interface, or the
        // fragment throws when attached.
        if (context instanceof OnFinishedInsertingChallenge) {
            mListener = (OnFinishedInsertingChallenge) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnRationalListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        try {
            // `loginSubscriber` is null if no code was ever sent. The resulting exception is
            // caught and printed instead of crashing detach.
            loginSubscriber.unsubscribe();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cardListSubscription != null) cardListSubscription.unsubscribe();
        try {
            load.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called once the account data step has finished, even when parsing that data threw.
     */
    public interface OnFinishedInsertingChallenge {
        void onChallengeSuccess();
    }
}
