/*
 * Central entry point of the payment library: one lazily created instance plus many static fields
 * hold the configuration, callbacks, the hosting component and the active card that the rest of
 * the library reads and writes. A purchase runs along startPurchase, which either opens
 * NordaRex_AdditionalDataActivity to collect a missing name, CPF or birthdate, or calls
 * doTransaction. doTransaction checks the active card's type and brand against the accepted ones,
 * asks debit or credit when the card allows both, and ends in doPrepurchase, which records a
 * location and runs the registered NordaRex_PurchaseCall. setNordaRexComponent, setScreenManager
 * and setPrePurchase must be called first, because most paths cast or dereference those fields
 * without a null check.
 */
package nordarex.com.pay_lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.location.LocationRequest;

import nordarex.com.pay_lib.newSignInFlux.NordaRex_InsertChallengeSignInFragment;
import nordarex.com.pay_lib.newSignInFlux.NordaRex_SignInFluxActivity;
import nordarex.com.pay_lib.utils.NordaRex_AcceptPaymentTypesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.WeakHashMap;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import retrofit2.Response;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;

public class NordaRex_Lib4all {

    /**
     * Accepted payment kinds for doTransaction(Context) when the card is type 3. It starts as two
     * CREDIT entries, so only credit is accepted until setPaymentType replaces the list.
     */
    private static ArrayList<PAYTYPE> paymentType = new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT, PAYTYPE.CREDIT));
    /**
     * Context given to setNordaRexComponent or setComponentContext; the "Débito" choice in the
     * type 3 dialogs starts doPrepurchase with this Context rather than the caller's.
     */
    private static Context componentContext;

    /**
     * When true, a missing CPF sends startPurchase to the additional-data screen even if needsCpf
     * is false; birthdateFraudRule does the same for the birthdate.
     */
    private static boolean cpfFraudRule;
    private static boolean birthdateFraudRule;
    private static String termsURL;
    private static String cpf;
    private static String birthdate;
    private static String fullName;
    private static String identifier;
    private static boolean addCCAndPay;

    public final static int MY_PERMISSIONS_REQUEST_LOCATION_ADD_CC = 1;
    public final static int MY_PERMISSIONS_REQUEST_LOCATION = 2;
    public final static int MY_PERMISSIONS_REQUEST_PHONE = 3;
    public final static int MY_PERMISSIONS_REQUEST_SMS = 4;
    /**
     * -1 is the int form of opaque white (0xFFFFFFFF); isColorChanged compares against it.
     */
    public final int defaultColor = -1;

    private String initialEmail = "";
    private String initialPhone = "";

    /**
     * Stays null until setAddedFields is called; getAddedFields returns it as is.
     */
    private static HashMap<String, String> addedFields;

    private static boolean onlyLogin;
    private String initialPin;
    /**
     * Purchase callback run by doPrepurchase; while it is null, both doTransaction overloads
     * return without doing anything.
     */
    private static NordaRex_PurchaseCall prePurchase;
    private static String applicationId;
    /**
     * Last fix from initLocationManager or doPrepurchase; null until a location arrives, and lost
     * when the instance is replaced.
     */
    private Location savedLocation;

    /**
     * Either defaultColor or a color set by one of the two setNordarexComponentsColor overloads.
     */
    private int nordarexComponentsColor;

    /**
     * Records which setNordarexComponentsColor overload was called last: true for the hex String
     * form, false for the int form.
     */
    private boolean isHexaColor;

    /**
     * Static even though it is set and read through the instance, so it outlives resetComponent;
     * onResumeComponent replaces it.
     */
    private static NordaRex_ScreenManager screenManager;
    /**
     * Host view; every cast to NordaRex_NordaRexComponent in this class assumes it is that
     * subclass.
     */
    private static RelativeLayout nordaRexComponent;
    private static NordaRex_PickCardCallback callback;
    private static NordaRex_PreCallButton buttonPreCall;
    private static Action0 logoutCallback;
    /**
     * Card used by doTransaction; getActiveCC reloads the default card whenever this is null.
     */
    private static NordaRex_CreditCard activeCC;

    private static NordaRex_LoginCallback nordaRexLoginCallback;

    /**
     * Fragments looked up by the string keys "initial", "challenge", "list", "initialLogin" and
     * "signInChallenge".
     */
    private WeakHashMap<String, Fragment> stringFragmentWeakHashMap;

    /**
     * Replaced by setNordaRexComponent and resetComponent, not only created once.
     */
    private static NordaRex_Lib4all sharedInstance;

    /**
     * Fixed at true, so in startPurchase a missing birthdate always leads to the additional-data
     * screen, whatever birthdateFraudRule says.
     */
    private static final boolean needsBirthdate = true;
    private static final boolean needsFullName = true;
    /**
     * Unlike the two constants above, this one can be changed with setNeedsCpf.
     */
    private static boolean needsCpf;


    /**
     * Every construction reloads the static activeCC from the user's default card and builds a
     * fresh set of fragments, so replacing the instance also drops a card picked with setActiveCC.
     */
    private NordaRex_Lib4all() {
        nordarexComponentsColor = defaultColor;
        activeCC = NordaRex_UserManager.getInstance().getDefaultUserCC();
        stringFragmentWeakHashMap = new WeakHashMap<>();
        stringFragmentWeakHashMap.put("initial", new NordaRex_InitialFragment());
        stringFragmentWeakHashMap.put("challenge", new NordaRex_InsertChallengeFragment());
        stringFragmentWeakHashMap.put("list", new NordaRex_CreditCardListFragment());
        stringFragmentWeakHashMap.put("initialLogin", new NordaRex_InitialLoginFragment());
        stringFragmentWeakHashMap.put("signInChallenge", new NordaRex_InsertChallengeSignInFragment());
    }

    /**
     * Lazily created. setNordaRexComponent and resetComponent replace the instance, so a reference
     * held across those calls points at the discarded object.
     */
    public static NordaRex_Lib4all getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new NordaRex_Lib4all();
        }
        return sharedInstance;
    }

    /**
     * Assigns a static field, so all instances share the same screen manager.
     */
    public void setScreenManager(NordaRex_ScreenManager screenManager) {
        this.screenManager = screenManager;
    }

    /**
     * Subscribes to continuous low-power updates with a 100 ms interval and overwrites
     * savedLocation on each one. The returned Subscription is not kept, so this class cannot stop
     * the updates; errors are only printed.
     */
    public void initLocationManager(Context context) {
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_LOW_POWER)
                .setInterval(100);

        ReactiveLocationProvider locationProvider = new ReactiveLocationProvider(context);

        Observable<Location> locationUpdates = locationProvider
                .getUpdatedLocation(request);

        locationUpdates.subscribe(new Action1<Location>() {
            @Override
            public void call(Location location) {
                savedLocation = location;
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }

    public void setLoginCallback(NordaRex_LoginCallback nordaRexLoginCallback) {
        this.nordaRexLoginCallback = nordaRexLoginCallback;
    }

    public NordaRex_LoginCallback getLoginCallback() {
        return nordaRexLoginCallback;
    }

    public Location getSavedLocation() {
        return savedLocation;
    }

    /**
     * Builds a new shared instance first, so instance state such as color, initial email, phone
     * and PIN starts over; the component and context are static and are kept.
     */
    public void setNordaRexComponent(RelativeLayout nordaRexComponent, Context context) {
        this.sharedInstance = new NordaRex_Lib4all();
        this.nordaRexComponent = nordaRexComponent;
        this.componentContext = context;
    }

    static public RelativeLayout getNordaRexComponent() {
        return nordaRexComponent;
    }

    /**
     * Does nothing before a component is set; otherwise it runs the component's initiateObject
     * again.
     */
    public void refreshComponent() {
        if (nordaRexComponent != null)
            ((NordaRex_NordaRexComponent) nordaRexComponent).initiateObject();
    }

    /**
     * Replaces the fragment that getInitialFrag, startUserCreation and
     * shakeCreditCardFormOnInitialFragment use.
     */
    public void putInitialFrag(NordaRex_InitialFragment frag) {
        this.stringFragmentWeakHashMap.put("initial", frag);
    }

    /**
     * Returns null after releaseFragments has cleared the map.
     */
    public NordaRex_InitialFragment getInitialFrag() {
        return (NordaRex_InitialFragment) this.stringFragmentWeakHashMap.get("initial");
    }

    public NordaRex_InitialLoginFragment getInitialLoginFrag() {
        return (NordaRex_InitialLoginFragment) this.stringFragmentWeakHashMap.get("initialLogin");
    }

    /**
     * Needs the "initial" entry to be present; after releaseFragments the lookup is null and the
     * call throws.
     */
    public void startUserCreation() {
        ((NordaRex_InitialFragment) this.stringFragmentWeakHashMap.get("initial")).continueLogin();
    }

    public NordaRex_InsertChallengeFragment getInsertChallenge() {
        return (NordaRex_InsertChallengeFragment) this.stringFragmentWeakHashMap.get("challenge");
    }

    public NordaRex_InsertChallengeSignInFragment getSignInInsertChallenge() {
        return (NordaRex_InsertChallengeSignInFragment) this.stringFragmentWeakHashMap.get("signInChallenge");
    }

    /**
     * Passes the password state to NordaRex_SignInFluxActivity as the boolean extras
     * "user_has_password" and "password_is_blocked".
     */
    public void showEnterPin(boolean hasPassword, boolean hasBlocked) {
        // The flow is started with request code RESULT_USER_SIGNED_IN, so the screen manager receives its result under
        // that code.
        Intent i = new Intent(this.screenManager, NordaRex_SignInFluxActivity.class);
        i.putExtra("user_has_password", hasPassword);
        i.putExtra("password_is_blocked", hasBlocked);
        this.screenManager.startActivityForResult(i, NordaRex_ScreenManager.RESULT_USER_SIGNED_IN);
    }

    public void setPrePurchase(NordaRex_PurchaseCall prePurchase) {
        this.prePurchase = prePurchase;
    }

    /**
     * Reads the active user three times, once for each of CPF, full name and birthdate; a null
     * value marks that field as missing.
     */
    public void startPurchase(Context context) {
        boolean cpfNeeded = false;
        boolean fullNameNeeded = false;
        boolean birthdateNeeded = false;
        if (NordaRex_UserPersistence.getInstance().getActiveUser().getUserCPF() == null)
            cpfNeeded = true;
        if (NordaRex_UserPersistence.getInstance().getActiveUser().getFullName() == null)
            fullNameNeeded = true;
        if (NordaRex_UserPersistence.getInstance().getActiveUser().getUserBirthDate() == null)
            birthdateNeeded = true;

        // A missing full name always blocks the purchase, while a missing CPF or birthdate blocks
        // it only when its rule or need flag is set. Example: CPF and birthdate missing, name
        // present, cpfFraudRule and needsCpf false: the CPF term is false, but the birthdate term
        // is true because needsBirthdate is true, so the data screen opens.
        if (!fullNameNeeded && !(cpfNeeded && (cpfFraudRule || needsCpf)) && !(birthdateNeeded && (birthdateFraudRule || needsBirthdate))) {
            doTransaction(context);
        } else {
            // The extras carry the same conditions as the test above, so the activity is asked
            // only for the fields that blocked the purchase.
            Intent i = new Intent(context, NordaRex_AdditionalDataActivity.class);
            i.putExtra("user_cpf", cpfNeeded && (cpfFraudRule || needsCpf));
            i.putExtra("user_fullName", fullNameNeeded);
            i.putExtra("user_birthdate", birthdateNeeded && (birthdateFraudRule || needsBirthdate));
            context.startActivity(i);
        }
    }

    /**
     * Same checks as startPurchase(Context), but passes the brand and payment arguments on to the
     * three-argument doTransaction.
     */
    public void startPurchase(Context context, NordaRex_AcceptedCards brandIds, int paymentType) {
        boolean cpfNeeded = false;
        boolean fullNameNeeded = false;
        boolean birthdateNeeded = false;
        if (NordaRex_UserPersistence.getInstance().getActiveUser().getUserCPF() == null)
            cpfNeeded = true;
        if (NordaRex_UserPersistence.getInstance().getActiveUser().getFullName() == null)
            fullNameNeeded = true;
        if (NordaRex_UserPersistence.getInstance().getActiveUser().getUserBirthDate() == null)
            birthdateNeeded = true;

        if (!fullNameNeeded && !(cpfNeeded && (cpfFraudRule || needsCpf)) && !(birthdateNeeded && (birthdateFraudRule || needsBirthdate))) {
            doTransaction(context, brandIds, paymentType);
        } else {
            Intent i = new Intent(context, NordaRex_AdditionalDataActivity.class);
            i.putExtra("user_cpf", cpfNeeded && (cpfFraudRule || needsCpf));
            i.putExtra("user_fullName", fullNameNeeded);
            i.putExtra("user_birthdate", birthdateNeeded && (birthdateFraudRule || needsBirthdate));
            context.startActivity(i);
        }
    }

    /**
     * Without a prePurchase callback nothing happens, not even a dialog. The card's type codes map
     * 1 to CREDIT and 2 to DEBIT; type 3 is the one code for which a choice between the two is
     * offered.
     */
    public void doTransaction(final Context context) {
        if (prePurchase != null) {
            NordaRex_CreditCard activeCard = getActiveCC();
            ArrayList<PAYTYPE> payment = NordaRex_AcceptPaymentTypesUtil.getInstance().getPaytypes();
            ArrayList<Integer> brandIds = NordaRex_AcceptPaymentTypesUtil.getInstance().getBrandIds();

            // ANY stays for type 3 or any unknown code, so the contains check below fails for
            // those cards unless one of the other terms allows them.
            PAYTYPE type = PAYTYPE.ANY;
            if (activeCard.getCcType() == 1)
                type = PAYTYPE.CREDIT;
            if (activeCard.getCcType() == 2)
                type = PAYTYPE.DEBIT;

            // The card is refused only when its own type is not accepted, the util does not accept
            // both kinds, and the card is not type 3. Example: util accepts only DEBIT and the
            // card is type 1, so type is CREDIT, the check passes and the error is shown; the
            // button is unlocked so the user can try again.
            if (!payment.contains(type) && !(payment.contains(PAYTYPE.DEBIT) && payment.contains(PAYTYPE.CREDIT)) && activeCard.getCcType() != 3) {
                ((NordaRex_NordaRexComponent) this.nordaRexComponent).unlockButton();

                new AlertDialog.Builder(context)
                        .setTitle("Erro ao fazer o pagamento")
                        .setMessage("Tipo de cartão ativo não é compatível com o tipo de pagamento a ser realizado.")
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setIcon(R.drawable.nordarex_logo_4all).show();

            } else if (!brandIds.contains((int) activeCard.getBrandId())) {
                // The (int) cast makes contains box to Integer, matching the Integer elements of
                // brandIds.
                new AlertDialog.Builder(context)
                        .setTitle("Erro ao fazer o pagamento")
                        .setMessage("Marca do cartão ativo não é aceito por este aplicativo.")
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setIcon(R.drawable.nordarex_logo_4all).show();
            } else {
                // Same mapping as above; it is computed again for the value finally sent to
                // doPrepurchase.
                PAYTYPE paytype = PAYTYPE.ANY;

                if (activeCard.getCcType() == 2)
                    paytype = PAYTYPE.DEBIT;
                if (activeCard.getCcType() == 1)
                    paytype = PAYTYPE.CREDIT;

                // Type 3 cards take the choice path; types 1 and 2 go straight to doPrepurchase
                // with their mapped type.
                if (activeCard.getCcType() == 3) {
                    // This branch reads the class's own paymentType list, set by setPaymentType,
                    // not the util's list used in the checks above. The button is unlocked before
                    // the dialog because doPrepurchase runs only after a choice, and "Cancelar"
                    // only closes the dialog.
                    if (paymentType.contains(PAYTYPE.CREDIT) && paymentType.contains(PAYTYPE.DEBIT)) {
                        ((NordaRex_NordaRexComponent) this.nordaRexComponent).unlockButton();
                        new AlertDialog.Builder(context)
                                .setTitle("Pagamento 4all")
                                .setMessage("Você gostaria de pagar via débito ou crédito?")
                                .setPositiveButton("Débito", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        doPrepurchase(getComponentContext(), PAYTYPE.DEBIT);
                                    }
                                })
                                .setNegativeButton("Crédito", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        doPrepurchase(context, PAYTYPE.CREDIT);
                                    }
                                })
                                .setNeutralButton("Cancelar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setIcon(R.drawable.nordarex_logo_4all).show();
                    } else {
                        // Here paymentType lacks CREDIT or DEBIT, so at most one assignment
                        // applies. The initial two-CREDIT list yields CREDIT, and a list with
                        // neither leaves ANY.
                        if (activeCard.getCcType() == 3) {
                            if (paymentType.contains(PAYTYPE.CREDIT))
                                paytype = PAYTYPE.CREDIT;
                            if (paymentType.contains(PAYTYPE.DEBIT))
                                paytype = PAYTYPE.DEBIT;
                        }
                        doPrepurchase(context, paytype);
                    }
                } else {
                    doPrepurchase(context, paytype);
                }
            }
        }
    }

    /**
     * acceptedPayments uses the same codes as setPaymentType: 1 credit, 2 debit, 3 both. The
     * card's type and brand are checked against NordaRex_AcceptPaymentTypesUtil, not against the
     * brandId argument.
     */
    public void doTransaction(final Context context, NordaRex_AcceptedCards brandId, int acceptedPayments) {
        if (prePurchase != null) {
            NordaRex_CreditCard activeCard = getActiveCC();
            NordaRex_AcceptPaymentTypesUtil paymentConfigUtil = NordaRex_AcceptPaymentTypesUtil.getInstance();

            // Same card-type mapping as the one-argument overload: 1 is CREDIT, 2 is DEBIT, and
            // anything else stays ANY.
            PAYTYPE type = PAYTYPE.ANY;
            if (activeCard.getCcType() == 1)
                type = PAYTYPE.CREDIT;
            if (activeCard.getCcType() == 2)
                type = PAYTYPE.DEBIT;

            if (!paymentConfigUtil.getPaytypes().contains(type) && !(paymentConfigUtil.getPaytypes().contains(PAYTYPE.DEBIT) && paymentConfigUtil.getPaytypes().contains(PAYTYPE.CREDIT)) && activeCard.getCcType() != 3) {
                ((NordaRex_NordaRexComponent) this.nordaRexComponent).unlockButton();

                new AlertDialog.Builder(context)
                        .setTitle("Erro ao fazer o pagamento")
                        .setMessage("Tipo de cartão ativo não é compatível com o tipo de pagamento a ser realizado.")
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setIcon(R.drawable.nordarex_logo_4all).show();

            } else if (!paymentConfigUtil.listContainsBrandId(activeCard.getBrandId())) {
                // listContainsBrandId decides acceptance. This branch only shows the dialog and
                // does not call unlockButton.
                new AlertDialog.Builder(context)
                        .setTitle("Erro ao fazer o pagamento")
                        .setMessage("Marca do cartão ativo não é aceito para esta transação.")
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setIcon(R.drawable.nordarex_logo_4all).show();
            } else {
                PAYTYPE paytype = PAYTYPE.ANY;

                if (activeCard.getCcType() == 2)
                    paytype = PAYTYPE.DEBIT;
                if (activeCard.getCcType() == 1)
                    paytype = PAYTYPE.CREDIT;

                // The dialog appears only when the card is type 3 and the caller passed 3; any
                // other acceptedPayments value picks the type without asking.
                if (activeCard.getCcType() == 3 && acceptedPayments == 3) {
                    ((NordaRex_NordaRexComponent) this.nordaRexComponent).unlockButton();
                    new AlertDialog.Builder(context)
                            .setTitle("Pagamento 4all")
                            .setMessage("Você gostaria de pagar via débito ou crédito?")
                            .setPositiveButton("Débito", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    doPrepurchase(getComponentContext(), PAYTYPE.DEBIT);
                                }
                            })
                            .setNegativeButton("Crédito", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    doPrepurchase(context, PAYTYPE.CREDIT);
                                }
                            })
                            .setNeutralButton("Cancelar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .setIcon(R.drawable.nordarex_logo_4all).show();
                } else {
                    // For a type 3 card, 1 gives CREDIT and 2 gives DEBIT; any other value, such
                    // as 0, sends ANY.
                    if (activeCard.getCcType() == 3) {
                        if (acceptedPayments == 1)
                            paytype = PAYTYPE.CREDIT;
                        if (acceptedPayments == 2)
                            paytype = PAYTYPE.DEBIT;
                    }
                    doPrepurchase(context, paytype);
                }
            }
        }
    }

    /**
     * Starts a single low-power location request (setNumUpdates(1), 200 ms interval). When the fix
     * arrives it is saved and sent with sendGeoLocation, whose result and errors are ignored. The
     * purchase call below does not wait for this fix.
     */
    private void doPrepurchase(Context context, PAYTYPE paytype) {
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_LOW_POWER)
                .setInterval(200)
                .setNumUpdates(1);
        ReactiveLocationProvider locationProvider = new ReactiveLocationProvider(context);
        Observable<Location> locationUpdates = locationProvider
                .getUpdatedLocation(request);

        locationUpdates.subscribe(new Action1<Location>() {
            @Override
            public void call(Location location) {
                savedLocation = location;
                NordaRex_UserManager.getInstance().sendGeoLocation(new Action1<Response<Void>>() {
                    @Override
                    public void call(Response<Void> voidResponse) {}
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {}
                });
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
            }
        });

        // Observable.just evaluates prePurchase.call right here, on the calling thread, before any
        // scheduler applies. So the purchase call runs synchronously, and doOnTerminate unlocks
        // the button as soon as that call has returned. The card id sent is the default card from
        // NordaRex_UserManager, not the value of getActiveCC().
        Observable.just(prePurchase.call(NordaRex_SessionToken.getSessionToken(), NordaRex_UserManager.getInstance().getDefaultUserCC().getCreditCardId(), NordaRex_UserPersistence.getInstance().getUserEmail(), NordaRex_UserPersistence.getInstance().getUserPhone(), paytype))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(new Action0() {
                    @Override
                    public void call() {
                        ((NordaRex_NordaRexComponent) nordaRexComponent).unlockButton();
                    }
                }).subscribe();
    }

    /**
     * Any exception is swallowed, including the NullPointerException thrown when the "challenge"
     * fragment is no longer in the map.
     */
    public void clearChallengeField() {
        try {
            ((NordaRex_InsertChallengeFragment) stringFragmentWeakHashMap.get("challenge")).clearField();
        } catch (Exception e) {
            //ignore
        }

    }

    /**
     * Only instance state starts over: fragments, color, initial email, phone and PIN, and the
     * saved location. Static settings such as callbacks, fraud rules and payment type survive; the
     * exceptions are CPF, full name and birthdate, cleared by flushData, and activeCC, which the
     * constructor reloads.
     */
    public void resetComponent() {
        this.sharedInstance = new NordaRex_Lib4all();
        NordaRex_UserManager.getInstance().setTempToken(null);
        flushData();
    }

    public void shakeChallengeFormOnFragment() {
        this.getInsertChallenge().shakeChallengeForm();
    }

    /**
     * Finishes the screen manager before resetting; screenManager is static, so the reset leaves
     * it in place.
     */
    public void finish() {
        this.screenManager.finish();
        this.resetComponent();
    }

    /**
     * Lazy and static; if the user has no default card this returns null and tries again on the
     * next call.
     */
    public static NordaRex_CreditCard getActiveCC() {
        if (activeCC == null) {
            activeCC = NordaRex_UserManager.getInstance().getDefaultUserCC();
        }
        return activeCC;
    }

    public static void setActiveCC(NordaRex_CreditCard activeCC) {
        NordaRex_Lib4all.activeCC = activeCC;
    }

    /**
     * Only forwards to NordaRex_UserManager; activeCC is left unchanged.
     */
    public void setDefaultCreditCard(NordaRex_CreditCard creditCard, Action0 successCallback, Action1<Throwable> errorCallback) {
        NordaRex_UserManager.getInstance().setDefaultCC(creditCard, successCallback, errorCallback);
    }

    /**
     * The session token string "noToken" triggers a reset before anything else.
     */
    public void onResumeComponent() {
        if (NordaRex_SessionToken.getSessionToken().equals("noToken")) {
            this.resetComponent();
        }
        // A new screen manager replaces the static one on every call.
        this.screenManager = new NordaRex_ScreenManager();
        // The component is refreshed with getActiveCC before the reset. The reset then builds a
        // new instance, which reloads activeCC from the default card.
        if (this.nordaRexComponent != null) {
            ((NordaRex_NordaRexComponent) this.nordaRexComponent).setActiveCard(this.getActiveCC());
            ((NordaRex_NordaRexComponent) this.nordaRexComponent).initiateObject();
            ((NordaRex_NordaRexComponent) this.nordaRexComponent).updateUserData();
            this.resetComponent();
        }
    }

    /**
     * Any failure, including a null component, is printed rather than thrown.
     */
    public void enableChangeCC(boolean changeEnable) {
        try {
            ((NordaRex_NordaRexComponent) this.nordaRexComponent).enableCCButton(changeEnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike startUserCreation, this checks that the "initial" entry exists before using it.
     */
    public void shakeCreditCardFormOnInitialFragment() {
        if (this.stringFragmentWeakHashMap.get("initial") != null) {
            ((NordaRex_InitialFragment) this.stringFragmentWeakHashMap.get("initial")).shakeCreditCardForm();
        }
    }

    public void setOnlyLogin(boolean onlyLogin) {
        this.onlyLogin = onlyLogin;
    }

    public boolean isOnlyLogin() {
        return onlyLogin;
    }

    /**
     * After this call every fragment getter returns null until the instance is replaced or
     * putInitialFrag adds an entry back.
     */
    public void releaseFragments() {
        this.stringFragmentWeakHashMap.clear();
    }

    /**
     * Walks the tree depth first: it clears each background's drawable callback, recurses into the
     * children, then removes them from their group. The view passed in stays attached to its own
     * parent.
     */
    public static void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Errors, including a null screen manager, are printed and the call returns.
     */
    public void showLoad(boolean show) {
        try {
            if (show) this.screenManager.startLoad();
            else this.screenManager.stopLoad();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing without a screen manager. A null cancel callback gives a one-button dialog.
     * Both forms cannot be cancelled by back or an outside touch, so a button must be pressed, and
     * each dialog is registered with addDialog.
     */
    public void showDialog(String title, String message, DialogInterface.OnClickListener successButtonCallback, DialogInterface.OnClickListener cancelButtonCallback) {
        if (screenManager != null) {
            try {
                android.support.v7.app.AlertDialog dialog;
                if (cancelButtonCallback == null) {
                    dialog = new android.support.v7.app.AlertDialog.Builder(this.screenManager)
                            .setTitle(title).setMessage(message)
                            .setPositiveButton(android.R.string.yes, successButtonCallback)
                            .setIcon(R.drawable.nordarex_logo_4all).create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    dialog.show();
                    this.screenManager.addDialog(dialog);
                } else {
                    dialog = new android.support.v7.app.AlertDialog.Builder(this.screenManager)
                            .setTitle(title).setMessage(message)
                            .setPositiveButton(android.R.string.yes, successButtonCallback)
                            .setNegativeButton(android.R.string.no, cancelButtonCallback).setIcon(R.drawable.nordarex_logo_4all).create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    dialog.show();
                    this.screenManager.addDialog(dialog);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the stored id from NordaRex_AppId, not the static applicationId field.
     */
    public String getApplicationId() {
        return NordaRex_AppId.getInstance().getId();
    }

    /**
     * Expects three underscore-separated parts whose first part is "Android" in any case.
     * "android_a_b" is accepted, while "Android_a" (two parts) or "iOS_a_b" throws
     * RuntimeException and stores nothing; a null argument throws NullPointerException at split.
     */
    public void setApplicationId(String applicationId) throws Exception {
        String[] token = applicationId.split("_");
        if (token.length != 3 || !token[0].equalsIgnoreCase("Android")) {
            throw new RuntimeException("ApplicationId Inválido.");
        }
        NordaRex_AppId.getInstance().setId(applicationId);
    }

    public String getInitialEmail() {
        return initialEmail;
    }

    public void setInitialEmail(String initialEmail) {
        this.initialEmail = initialEmail;
    }

    public String getInitialPhone() {
        return initialPhone;
    }

    public void setInitialPhone(String initialPhone) {
        this.initialPhone = initialPhone;
    }

    public static NordaRex_ScreenManager getScreenManager() {
        return screenManager;
    }

    public void setCallback(NordaRex_PickCardCallback callback) {
        this.callback = callback;
    }

    public NordaRex_PickCardCallback getCallback() {
        return this.callback;
    }

    public NordaRex_PreCallButton getButtonPreCall() {
        return this.buttonPreCall;
    }

    public void setButtonPreCall(NordaRex_PreCallButton buttonPreCall) {
        this.buttonPreCall = buttonPreCall;
    }

    public void setLogoutCallback(Action0 callback) {
        this.logoutCallback = callback;
    }

    public Action0 getLogoutCallback() {
        return this.logoutCallback;
    }

    public static ArrayList<PAYTYPE> getPaymentType() {
        return paymentType;
    }

    /**
     * 1 means credit only, 2 debit only, and 3 or any other value both. Each call builds a new
     * list, so a list returned earlier by getPaymentType keeps its old contents.
     */
    public static void setPaymentType(int what) {
        switch (what) {
            case 1:
                NordaRex_Lib4all.paymentType = new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT));
                break;
            case 2:
                NordaRex_Lib4all.paymentType = new ArrayList<>(Arrays.asList(PAYTYPE.DEBIT));
                break;
            case 3:
                NordaRex_Lib4all.paymentType = new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT, PAYTYPE.DEBIT));
                break;
            default:
                NordaRex_Lib4all.paymentType = new ArrayList<>(Arrays.asList(PAYTYPE.CREDIT, PAYTYPE.DEBIT));
                break;
        }
    }

    public static Context getComponentContext() {
        return componentContext;
    }

    public static boolean isCpfFraudRule() {
        return cpfFraudRule;
    }

    public static void setCpfFraudRule(boolean cpfFraudRule) {
        NordaRex_Lib4all.cpfFraudRule = cpfFraudRule;
    }

    public static boolean isNeedsFullName() {
        return needsFullName;
    }

    /**
     * Empty body: needsFullName is a constant true, so this call has no effect. setNeedsBirthdate
     * below works the same way.
     */
    @Deprecated
    public static void setNeedsFullName(boolean needsFullName) {
    }

    public static boolean isBirthdateFraudRule() {
        return birthdateFraudRule;
    }

    public static void setBirthdateFraudRule(boolean birthdateFraudRule) {
        NordaRex_Lib4all.birthdateFraudRule = birthdateFraudRule;
    }

    public static void setComponentContext(Context componentContext) {
        NordaRex_Lib4all.componentContext = componentContext;
    }

    public static String getTermsURL() {
        return termsURL;
    }

    public static void setTermsURL(String termsURL) {
        NordaRex_Lib4all.termsURL = termsURL;
    }

    public static String getCpf() {
        return cpf;
    }

    public static void setCpf(String cpf) {
        NordaRex_Lib4all.cpf = cpf;
    }

    public static String getFullName() {
        return fullName;
    }

    public static void setFullName(String fullName) {
        NordaRex_Lib4all.fullName = fullName;
    }

    /**
     * The flags go to NordaRex_AddInfoLoginFragment.newInstance and do not change the class's
     * static need flags.
     */
    public void showAdditionalDataLogin(boolean needsFullName, boolean needsCpf, boolean needsBirthdate) {
        this.screenManager.addFragmentOnTop(NordaRex_AddInfoLoginFragment.newInstance(needsFullName, needsCpf, needsBirthdate));
    }

    public static String getBirthdate() {
        return birthdate;
    }

    public static void setBirthdate(String birthdate) {
        NordaRex_Lib4all.birthdate = birthdate;
    }

    /**
     * Clears only birthdate, CPF and full name; identifier, addedFields and termsURL keep their
     * values.
     */
    public static void flushData() {
        setBirthdate(null);
        setCpf(null);
        setFullName(null);
    }

    public static boolean isNeedsBirthdate() {
        return needsBirthdate;
    }

    @Deprecated
    public static void setNeedsBirthdate(boolean needsBirthdate) {
    }

    public static boolean isNeedsCpf() {
        return needsCpf;
    }

    public static void setNeedsCpf(boolean needsCpf) {
        NordaRex_Lib4all.needsCpf = needsCpf;
    }

    public static void setAddCCAndPay(boolean bool) {
        NordaRex_Lib4all.addCCAndPay = bool;
    }

    public static boolean isAddCCAndPay() {
        return addCCAndPay;
    }

    public String getInitialPin() {
        return initialPin;
    }

    public void setInitialPin(String initialPin) {
        this.initialPin = initialPin;
    }

    /**
     * Any int is taken as is; passing -1 leaves isColorChanged false.
     */
    public void setNordarexComponentsColor(int nordarexComponentsColor) {
        this.isHexaColor = false;
        this.nordarexComponentsColor = nordarexComponentsColor;
    }

    /**
     * Strips "#" and keeps only the low 24 bits, so any alpha digits are dropped and the result is
     * opaque. Example: "#FF8000" gives R 255, G 128, B 0, stored as 0xFFFF8000. "#FFFFFF" gives
     * -1, equal to defaultColor.
     */
    public void setNordarexComponentsColor(String nordarexComponentsColor) {
        this.isHexaColor = true;
        String color = nordarexComponentsColor.replace("#", "");
        int R;
        int G;
        int B;
        // Parsing as long lets eight hex digits through without overflow before the int cast.
        // Non-hex text throws NumberFormatException.
        int rgb = (int) Long.parseLong(color, 16);
        R = (rgb >> 16) & 0xFF;
        G = (rgb >> 8) & 0xFF;
        B = (rgb >> 0) & 0xFF;
        this.nordarexComponentsColor = Color.rgb(R, G, B);
    }

    public int getNordarexComponentsColor() {
        return nordarexComponentsColor;
    }

    /**
     * Compares only against -1, so an opaque white set through either overload also reports false.
     */
    public boolean isColorChanged() {
        return nordarexComponentsColor != defaultColor;
    }

    public boolean isHexaColor() {
        return isHexaColor;
    }

    /**
     * Both show methods pass null for the screen manager's two parameters.
     */
    public void showLoginOnly() {
        this.screenManager.showUserLogin(null, null);
    }

    public void showLogin() {
        this.screenManager.showUserCreation(null, null);
    }

    public static String getIdentifier() {
        return identifier;
    }

    public static void setIdentifier(String identifier) {
        NordaRex_Lib4all.identifier = identifier;
    }

    public static void setAddedFields(HashMap<String, String> addedFields) {
        NordaRex_Lib4all.addedFields = addedFields;
    }

    /**
     * Returns null when setAddedFields was never called.
     */
    public static HashMap<String, String> getAddedFields() throws NullPointerException {
        return addedFields;
    }
}
