/*
 * Hosts the library's signup, login and add-card screens in one activity, swapping fragments in a
 * single container and reacting to callbacks from those fragments. On creation it registers itself
 * with NordaRex_Lib4all and shows the pre-signup fragment as the root screen. Later screens are
 * pushed onto a back stack that shares one name, so a finished signup can pop all of them at once.
 * The fragments report each step back here, and this activity picks the next screen or starts the
 * GPS, add-card or sign-in activities. Their results come back through onActivityResult, which
 * finishes the activity or starts a purchase.
 */
package nordarex.com.pay_lib;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import nordarex.com.pay_lib.addCardContinueFlux.NordaRex_AddCardContinueFragment;
import nordarex.com.pay_lib.addCardContinueFlux.NordaRex_AddCardNewFluxActivity;
import nordarex.com.pay_lib.addCardContinueFlux.NordaRex_InsertDataFragment;
import nordarex.com.pay_lib.addCardContinueFlux.NordaRex_InsertedAdditionalData;
import nordarex.com.pay_lib.enableGPSFlux.NordaRex_EnableGPSFluxActivity;
import nordarex.com.pay_lib.newSignInFlux.NordaRex_SignInPayFluxActivity;
import nordarex.com.pay_lib.newSignUpFlux.NordaRex_AddCCRationaleFragment;
import nordarex.com.pay_lib.newSignUpFlux.NordaRex_ChallengeSignupFragment;
import nordarex.com.pay_lib.newSignUpFlux.NordaRex_InsertPasswordFragment;
import nordarex.com.pay_lib.newSignUpFlux.NordaRex_StartSignupFragment;
import nordarex.com.pay_lib.newSignUpFlux.NordaRex_SucessLoginFragment;
import nordarex.com.pay_lib.utils.NordaRex_CpfCnpjUtil;
import nordarex.com.pay_lib.utils.NordaRex_DateUtils;
import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

public class NordaRex_ScreenManager extends AppCompatActivity implements NordaRex_StartSignupFragment.StartSignupInterface,
        NordaRex_InsertPasswordFragment.OnInsertPinListener, NordaRex_ChallengeSignupFragment.OnSignedUpListener,
        NordaRex_AddCardContinueFragment.OnCreditCardAddedListener, NordaRex_InsertDataFragment.OnFragmentInteractionListener,
        NordaRex_SucessLoginFragment.OnSucessLoginListener, NordaRex_AddCCRationaleFragment.OnRationalListener {

    /**
     * Loading overlay, non-null only while an animation runs; startLoad creates it and stopLoad
     * drops it.
     */
    private NordaRex_LoadingAnimation load;

    /**
     * Dialogs registered through addDialog so that closeDialogs can dismiss them together.
     */
    private ArrayList<AlertDialog> dialogs;

    /**
     * Back stack name given to every entry pushed by addFragmentOnTop; userSignedUp pops by this
     * name.
     */
    private static final String FRAGMENT_TAGS = "nordarex_Fragment_on_ScreenManager";
    private FragmentManager fm;
    /**
     * Request codes checked in onActivityResult; RESULT_USER_SIGNED_IN is public, unlike the other
     * two.
     */
    private static final int RESULT_ENABLEGPS_ADD_CC = 4;
    /**
     * Id of the ongoing SMS notification; enableBroadcastReceiver posts it and
     * disableBroadcastReceiver cancels it, so both must use this same value.
     */
    private int NOTIFICATION = 81237;
    private static final int RESULT_ADD_CC = 5;
    public static final int RESULT_USER_SIGNED_IN = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before any fragment is shown, so code that asks NordaRex_Lib4all for the
        // screen manager gets this instance.
        NordaRex_Lib4all.getInstance().setScreenManager(this);

        setContentView(R.layout.nordarex_activity_libmain);
        dialogs = new ArrayList<>();
        Drawable upArrow = getResources().getDrawable(R.drawable.nordarex_button_screenmanager_home);
        upArrow.setColorFilter(getResources().getColor(R.color.nordaRexGreen), PorterDuff.Mode.SRC_ATOP);

        // Keeps the icon layout drawn above the fragment container that later transactions fill.
        findViewById(R.id.rl_mainscreen_4allicon).bringToFront();

        fm = getSupportFragmentManager();

        // Any push or pop hides the soft keyboard and ends a running loading animation, so a
        // screen change never leaves a spinner over the next fragment.
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                NordaRex_SystemUtils.hideKeyboard(NordaRex_ScreenManager.this);
                    stopLoad();

            }
        });
        findViewById(R.id.button_libmain_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing on the back stack the root pre-signup screen is showing, so going
                // back closes the activity instead of popping.
                if (getSupportFragmentManager().getBackStackEntryCount() < 1) {
                    NordaRex_ScreenManager.this.finish();
                } else {
                    getSupportFragmentManager().popBackStack();
                }
            }
        });

        boolean onlyLogin = NordaRex_Lib4all.getInstance().isOnlyLogin();


        // The root fragment is put in with replace and no back stack entry, which is what makes an
        // empty back stack mean the root screen.
        showPreSignupFragment(onlyLogin);

        // Location is set up here only when both fine and coarse permissions are granted.
        // onRationaleButtonClicked accepts either one.
        boolean locationPermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (locationPermissionGranted) {
            NordaRex_Lib4all.getInstance().initLocationManager(this);
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar home button follows the same rule as the return button, finishing on
                // an empty back stack and popping otherwise.
                if (getSupportFragmentManager().getBackStackEntryCount() < 1) {
                    finish();
                } else {
                    getSupportFragmentManager().popBackStack();
                }
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        NordaRex_Lib4all.getInstance().releaseFragments();

    }

    public void showUserCreation(String email, String phone) {
         // Both showUserCreation and showUserLogin push the same fragment, and the factory takes
         // the phone before the email.
         addFragmentOnTop(NordaRex_StartSignupFragment.newInstance(phone,email,NordaRex_Lib4all.isNeedsCpf()));

    }

    public void showUserLogin(String email, String phone) {
        addFragmentOnTop(NordaRex_StartSignupFragment.newInstance(phone,email,NordaRex_Lib4all.isNeedsCpf()));

    }

    public void showEnterChallenge() {
        // The stored challenge field is cleared before the challenge fragment from
        // NordaRex_Lib4all is pushed.
        NordaRex_Lib4all.getInstance().clearChallengeField();

        addFragmentOnTop(NordaRex_Lib4all.getInstance().getInsertChallenge());
    }

    public void showPreSignupFragment(boolean onlyLogin) {

        NordaRex_PreSignupFragment signupFragment = NordaRex_PreSignupFragment.newInstance(onlyLogin);

        fm.beginTransaction().replace(R.id.libmain_rl, signupFragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Only one animation runs at a time: a call while load is set does nothing. If construction or
     * start throws, the exception is printed and load may stay null.
     */
    public void startLoad() {

        if (this.load == null) {
            try {
                this.load = new NordaRex_LoadingAnimation(this, (ViewGroup) this.getWindow().getDecorView());
                this.load.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Runs on every back stack change, even when no animation is running. An exception from stop()
     * is caught and printed, and load is reset to null only when stop() returns normally.
     */
    public void stopLoad() {
        try {
            this.load.stop();
            this.load = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void closeDialogs() {
        for (AlertDialog dialog : dialogs) {
            // Only dialogs still on screen are dismissed, but the whole list is cleared, so each
            // registered dialog is handled once.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        dialogs.clear();
    }

    public void addDialog(AlertDialog d) {
        dialogs.add(d);
    }

    public void addFragmentOnTop(Fragment fragment) {
        // Uses replace rather than add, so only one fragment is visible. Because the entry goes on
        // the back stack, popping brings back the fragment it replaced.
        getSupportFragmentManager().beginTransaction().
                replace(R.id.libmain_rl, fragment).addToBackStack(FRAGMENT_TAGS).commit();
    }

    public void asksForSms() {
        // Permission is requested only when both READ_SMS and RECEIVE_SMS are missing. If either
        // is already granted, nothing happens.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED
                ) {

            // When the system says a rationale is due for READ_SMS, a dialog explains the SMS use
            // first. The request is only sent after its positive button is pressed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_SMS)) {

                new AlertDialog.Builder(NordaRex_ScreenManager.this)
                        .setTitle("Solicitação de permissão")
                        .setMessage("O aplicativo 4all utiliza a leitura de SMS para facilitar o acesso a sua conta, copiando automanticamente o código a ser recebido via SMS.")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ActivityCompat.requestPermissions(NordaRex_ScreenManager.this,
                                        new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS},
                                        4);


                            }
                        })
                        .setIcon(R.drawable.nordarex_logo_4all)
                        .show();


            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS},
                        2);

            }
        }

    }


    public void enableBroadcastReceiver() {

        // Turns on the NordaRex_SMSLog component at runtime without killing the app, so it can
        // receive the challenge SMS only while this flow waits for it.
        ComponentName receiver = new ComponentName(this, NordaRex_SMSLog.class);
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        Notification.Builder builder = new Notification.Builder(getApplicationContext())
                .setContentTitle("Conta 4all")
                .setContentText("Aguardando sms com o código de confirmação")
                .setSmallIcon(R.drawable.nordarex_logo_4allwhite);

        Notification notification = builder.build();
        // The ongoing and no-clear flags keep the waiting notice up until disableBroadcastReceiver
        // cancels it by the same id.
        notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        NotificationManager notifier = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);


        notifier.notify(NOTIFICATION, notification);

    }

    public void disableBroadcastReceiver() {
        ComponentName receiver = new ComponentName(this, NordaRex_SMSLog.class);
        PackageManager pm = getPackageManager();

        // Reverses enableBroadcastReceiver: the SMS receiver is disabled again and the
        // notification is removed.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        NotificationManager notifier = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        notifier.cancel(NOTIFICATION);
    }

    @Override
    public void onSuccessStartUserCreation(String name, String cpf, String birthdate) {
        NordaRex_Lib4all.setFullName(name);
        NordaRex_Lib4all.setBirthdate(birthdate);
        // A null cpf leaves any cpf already stored in NordaRex_Lib4all unchanged. Name and
        // birthdate are always overwritten.
        if (cpf != null) {
            NordaRex_Lib4all.setCpf(cpf);
        }

        // The next step is choosing a password; the false flag and null argument are passed as
        // given to the fragment factory.
        addFragmentOnTop(NordaRex_InsertPasswordFragment.newInstance(false, null));
    }

    @Override
    public void onSavedPin(String pin) {
        // The password fragment is popped before the challenge fragment is pushed. Going back from
        // the challenge screen therefore returns to the signup form, not to password entry.
        getSupportFragmentManager().popBackStack();
        // Asks NordaRex_UserManager to send the SMS code under the "creationToken" key before the
        // challenge screen appears.
        NordaRex_UserManager.getInstance().resendSMS("creationToken");
        NordaRex_Lib4all.getInstance().setInitialPin(pin);
        addFragmentOnTop(NordaRex_ChallengeSignupFragment.newInstance(NordaRex_Lib4all.getInstance().isOnlyLogin()));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After the GPS flow succeeds, the add-card activity starts. Its result comes back here
        // under RESULT_ADD_CC.
        if (requestCode == RESULT_ENABLEGPS_ADD_CC && resultCode == RESULT_OK) {

            Intent addCardIntent = new Intent(this, NordaRex_AddCardNewFluxActivity.class);
            startActivityForResult(addCardIntent, RESULT_ADD_CC);

        }
        if (requestCode == RESULT_ADD_CC && resultCode == RESULT_OK) {
            // The purchase is started with the component context kept by NordaRex_Lib4all rather
            // than with this activity, which is already finishing.
            finish();
            NordaRex_Lib4all.getInstance().startPurchase(NordaRex_Lib4all.getComponentContext());

        }

        if (requestCode == RESULT_USER_SIGNED_IN && resultCode == RESULT_OK) {
            boolean onlyLogin = NordaRex_Lib4all.getInstance().isOnlyLogin();

            // In login-only mode the session token, email and phone go to the stored callback, if
            // one is set, and the activity closes. Otherwise it closes and opens the sign-in pay
            // flow.
            if (onlyLogin) {
                // As userSignedUp does for a new account, the caller of login() learns of the login.
                NordaRex_LoginCallback nordaRexLoginCallback = NordaRex_Lib4all.getInstance().getLoginCallback();
                if (nordaRexLoginCallback != null) {
                    nordaRexLoginCallback.onLogin(NordaRex_SessionToken.getSessionToken(), NordaRex_UserPersistence.getInstance().getUserEmail(), NordaRex_UserPersistence.getInstance().getUserPhone());
                }
                finish();

            } else {
                finish();
                Intent i = new Intent(this, NordaRex_SignInPayFluxActivity.class);
                // The card list and accepted pay types are forwarded only when both extras came
                // with this activity's intent.
                if (this.getIntent().hasExtra("cardList_to_check_payment") && this.getIntent().hasExtra("accepted_paytypes_to_check_payment")) {
                    i.putExtra("cardList_to_check_payment", getIntent().getStringArrayListExtra("cardList_to_check_payment"));
                    i.putExtra("accepted_paytypes_to_check_payment", getIntent().getIntExtra("accepted_paytypes_to_check_payment", 3));
                }
                startActivity(i);

            }
        }
        // Runs for every request code, so cancelling the GPS, add-card or sign-in activity also
        // closes this one.
        if (resultCode != RESULT_OK) {
            finish();
        }
    }

    @Override
    public void userSignedUp(boolean onlyLogin) {
        // All entries pushed by addFragmentOnTop share FRAGMENT_TAGS, so this inclusive pop clears
        // the whole signup stack. The next screen then becomes the only fragment.
        getSupportFragmentManager().popBackStack(FRAGMENT_TAGS, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (onlyLogin) {
            NordaRex_LoginCallback nordaRexLoginCallback = NordaRex_Lib4all.getInstance().getLoginCallback();
            if (nordaRexLoginCallback != null) {
                nordaRexLoginCallback.onLogin(NordaRex_SessionToken.getSessionToken(), NordaRex_UserPersistence.getInstance().getUserEmail(), NordaRex_UserPersistence.getInstance().getUserPhone());
            }
            // In login-only mode the callback fires first; library data is flushed and the
            // component reset only after that. The success screen is shown without a back stack
            // entry.
            NordaRex_Lib4all.flushData();
            NordaRex_Lib4all.getInstance().resetComponent();
            fm.beginTransaction().replace(R.id.libmain_rl, NordaRex_SucessLoginFragment.newInstance()).commit();
        } else {
            // For a full signup the add-card rationale screen follows. Its button leads to
            // onRationaleButtonClicked.
            fm.beginTransaction().replace(R.id.libmain_rl, new NordaRex_AddCCRationaleFragment()).commit();

        }
    }


    @Override
    public void onAddedCC(NordaRex_CreditCard cc) {
        // Collects a field only for each value the persisted user lacks. If both cpf and birthdate
        // are stored, the list passed to NordaRex_InsertDataFragment is empty.
        LinkedList<NordaRex_InsertedAdditionalData> aux = new LinkedList<>();
        if (!NordaRexPayment.getPersistedUser().has("cpf")) {
            NordaRex_InsertedAdditionalData cpfAddData = new NordaRex_InsertedAdditionalData.AddDataBuilder()
                    .setVerificator(new NordaRex_InsertedAdditionalData.AdditionalDataVerification() {
                        @Override
                        public boolean isValid(String cpf) {
                            // Non-digits are stripped before checking, and the value passes as
                            // either a CPF or a CNPJ. For example "123.456.789-09" is checked as
                            // "12345678909".
                            String cleanString = cpf.replaceAll("[\\D]", "");
                            return NordaRex_CpfCnpjUtil.isValidCNPJ(cleanString) || NordaRex_CpfCnpjUtil.isValidCPF(cleanString);
                        }
                    }).setCleanUpListener(new NordaRex_InsertedAdditionalData.CleanUpFieldListener() {
                        @Override
                        public String onCleanField(String cpf) {
                            // Only the digits are kept for storage, the same cleanup that the
                            // validator applies.
                            return cpf.replaceAll("[\\D]", "");
                        }
                    })
                    .setInputTextWatcher(new NordaRex_CpfCnpjTextWatcher(null))
                    .setDataKey("cpf")
                    .setHeaderLabel("Número de CPF")
                    .inputTextHint("Cpf").create();
            aux.add(cpfAddData);
        }
        if (!NordaRexPayment.getPersistedUser().has("birthdate")) {
            NordaRex_InsertedAdditionalData birthdateAddData = new NordaRex_InsertedAdditionalData.AddDataBuilder()
                    .setVerificator(new NordaRex_InsertedAdditionalData.AdditionalDataVerification() {
                        @Override
                        public boolean isValid(String birthdate) {

                            boolean isDateValid = false;
                            try {
                                Date currentDate = new Date();
                                Date dataNascimento = NordaRex_DateUtils.getStringAsDate(birthdate);
                                // A date passes only if it is not after the current time. A parse
                                // failure or exception is printed and the value counts as invalid.
                                isDateValid = currentDate.getTime() >= dataNascimento.getTime();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return isDateValid;
                        }
                    })
                    .setCleanUpListener(new NordaRex_InsertedAdditionalData.CleanUpFieldListener() {
                        @Override
                        public String onCleanField(String dataNascimento) {
                            // Turns the entered day/month/year text into year-month-day. For
                            // example "25/12/1990" becomes "1990-12-25". This needs three
                            // slash-separated parts.
                            String[] dadosData = dataNascimento.split("/");
                            return dadosData[2]+"-"+dadosData[1]+"-"+dadosData[0]; // Formato YYYY-MM-DD
                        }
                    })
                    .setInputTextWatcher(new NordaRex_DataNascTextWatcher(null,null))
                    .setDataKey("birthdate")
                    .setHeaderLabel("Data de Nascimento")
                    .inputTextHint("Data de nascimento").create();
            aux.add(birthdateAddData);
        }

        // The form replaces the current screen without a back stack entry and gets the session
        // token to send the entered data.
        fm.beginTransaction().replace(R.id.libmain_rl, NordaRex_InsertDataFragment.newInstance(aux,NordaRex_SessionToken.getSessionToken())).commit();

    }

    @Override
    public void onFragmentAddedData(HashMap<String, String> savedData) {
        // Each value is stored in NordaRex_UserPersistence only when the fragment returned its
        // key, so a missing key keeps the stored value.
        if (savedData.containsKey("birthdate")) {

            String birthdate = savedData.get("birthdate");

            NordaRex_UserPersistence.getInstance().setBirthdate(birthdate);
        }

        if (savedData.containsKey("cpf")) {
            String cpf = savedData.get("cpf");
            NordaRex_UserPersistence.getInstance().setCPF(cpf);
        }


    }

    @Override
    public void onFragmentFinishedAdding() {
        // Same order as after a successful add-card result: this activity closes and the purchase
        // starts with the component context.
        finish();
        NordaRex_Lib4all.getInstance().startPurchase(NordaRex_Lib4all.getComponentContext());

    }

    @Override
    public void onContinueButtonClicked() {
        finish();
    }

    @Override
    public void onRationaleButtonClicked() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);


          // True when either fine or coarse location is granted, since the negated AND of two "not
          // granted" checks equals an OR of "granted".
          boolean has_access_location =  !(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED);

        // Three outcomes: with no location permission, the GPS flow runs and asks for it. With
        // permission but GPS off, the flow runs with the ask-for-permission extra set to false.
        // Otherwise the add-card activity starts at once.
        if(!has_access_location){

            Intent i = new Intent(this, NordaRex_EnableGPSFluxActivity.class);
            startActivityForResult(i,RESULT_ENABLEGPS_ADD_CC);
        }else if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Intent i = new Intent(this, NordaRex_EnableGPSFluxActivity.class);
            i.putExtra("aks_for_gps_permission",false);
            startActivityForResult(i,RESULT_ENABLEGPS_ADD_CC);
        }else{

            Intent addCardIntent = new Intent(this, NordaRex_AddCardNewFluxActivity.class);
            startActivityForResult(addCardIntent, RESULT_ADD_CC);

        }


    }
}
