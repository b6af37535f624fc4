/*
 * Hosts the card-adding flow in one frame: first the location permission and GPS checks, then any
 * missing CPF or birthdate, then the card form. checkPermissions either launches the GPS-enabling
 * activity or calls showRequestData, and each RESULT_OK from that activity runs checkPermissions
 * again until both permissions are held and GPS is on. showRequestData places the data-entry
 * fragment, whose callbacks persist the entered values and then swap in the card form; a card
 * added there ends this activity with RESULT_OK. asksForGPS and onRequestPermissionsResult share
 * the permission dialogs and request codes, and a final denial shows a settings instructions
 * screen.
 */
package nordarex.com.pay_lib.addCardContinueFlux;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.FrameLayout;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_CreditCard;
import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.NordaRex_SessionToken;
import nordarex.com.pay_lib.NordaRex_UserPersistence;
import nordarex.com.pay_lib.R;
import nordarex.com.pay_lib.enableGPSFlux.NordaRex_EnableGPSFluxActivity;
import nordarex.com.pay_lib.enableGPSFlux.NordaRex_EnableGPSFragment;
import nordarex.com.pay_lib.enableGPSFlux.NordaRex_SetGPSInstructionsFragment;
import nordarex.com.pay_lib.utils.NordaRex_CpfCnpjUtil;
import nordarex.com.pay_lib.utils.NordaRex_DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Implements four callback interfaces so that each fragment shown in the frame can report back:
 * GPS enabling, card added, data entered, and the settings button.
 */
public class NordaRex_AddCardNewFluxActivity extends AppCompatActivity implements NordaRex_EnableGPSFragment.OnEnablingUserGeoLoc,
 NordaRex_AddCardContinueFragment.OnCreditCardAddedListener,
        NordaRex_InsertDataFragment.OnFragmentInteractionListener, NordaRex_SetGPSInstructionsFragment.OnSetGPSConfigListener {

    private FrameLayout frame;
    /**
     * Used both as activity request codes and as permission request codes;
     * onRequestPermissionsResult branches on them.
     */
    public static final int REQUEST_LOCATION_PERMISSION = 1;
    public static final int REQUEST_GPS_PERMISSION = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nordarex_activity_add_card_new_flux);
        frame = (FrameLayout) findViewById(R.id.framelayout_newAddCard_addCC);
        findViewById(R.id.button_libmain_return).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The return button steps back through fragments on the back stack and
                        // leaves the activity once none remain.
                        if (getSupportFragmentManager().getBackStackEntryCount() < 1)
                            finish();
                        else
                            getSupportFragmentManager().popBackStack();

                    }
                }
        );
        // Each creation of the activity picks its first screen from the current permission and GPS
        // state.
        checkPermissions();
    }

    /**
     * Called from onCreate and from every OK activity result, so it is the one place that chooses
     * between the GPS flow and data collection.
     */
    private void checkPermissions(){
        // Unlike Nordarex_AddCCandPayActivity, this requires both fine and coarse location to be
        // granted; holding only one sends the user to the permission flow.
        boolean permissionGPSGiven = (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        if(permissionGPSGiven){
            // The library's location manager is initialised whenever both permissions are held,
            // before the GPS check.
            NordaRex_Lib4all.getInstance().initLocationManager(this);
            LocationManager manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if(!gpsEnabled){
                // With permissions held but GPS off, the flow is launched with
                // aks_for_gps_permission set to false; the branch below passes true.
                Intent intent = new Intent(this, NordaRex_EnableGPSFluxActivity.class);
                intent.putExtra("aks_for_gps_permission", false);
                startActivityForResult(intent, REQUEST_GPS_PERMISSION);
            }
            else{
                showRequestData();
            }
        }
        else{
            // A missing permission launches the flow that asks for it, under
            // REQUEST_LOCATION_PERMISSION; its OK result comes back through onActivityResult.
            Intent intent = new Intent(this, NordaRex_EnableGPSFluxActivity.class);
            intent.putExtra("aks_for_gps_permission", true);
            startActivityForResult(intent, REQUEST_LOCATION_PERMISSION);
        }
    }

    /**
     * Replaces whatever occupies the frame with a new card form; the transaction adds no back
     * stack entry.
     */
    private void showAddNewCard(){
        getSupportFragmentManager().beginTransaction().
                replace(R.id.framelayout_newAddCard_addCC, NordaRex_AddCardContinueFragment.newInstance()).commit();
    }

    /**
     * Builds a list of only the fields the persisted user lacks, CPF first and then birthdate, and
     * hands it with the session token to the data-entry fragment.
     */
    private void showRequestData(){
        LinkedList<NordaRex_InsertedAdditionalData> aux = new LinkedList<NordaRex_InsertedAdditionalData>();

        // Only the presence of the key counts; a key that is present with any value skips the
        // question.
        if(!NordaRexPayment.getPersistedUser().has("cpf")){
            NordaRex_InsertedAdditionalData cpfAddData = new NordaRex_InsertedAdditionalData.AddDataBuilder().
                    setVerificator(new NordaRex_InsertedAdditionalData.AdditionalDataVerification() {
                        @Override
                        public boolean isValid(String s) {
                           boolean valid = false;
                           try{
                               // Formatting is stripped first, so '111.222.333-44' is checked as
                               // '11122233344'. Both CPF and CNPJ digit strings are accepted, and
                               // any exception counts as invalid.
                               String aux = s.replaceAll("[^\\d]", "");
                               if(NordaRex_CpfCnpjUtil.isValidCPF(aux) || NordaRex_CpfCnpjUtil.isValidCNPJ(aux))
                                   valid = true;
                           }
                           catch(Exception e){

                           }

                           return valid;
                        }
                    }).
                    setCleanUpListener(new NordaRex_InsertedAdditionalData.CleanUpFieldListener() {
                                           @Override
                                           public String onCleanField(String s) {
                                               // The stored value keeps only digits, matching what
                                               // the validator checked.
                                               return s.replaceAll("[\\D]", "");
                                           }
                                       }
                    ).
                    setDataKey("cpf").setHeaderLabel("Estamos quase lá. Qual o seu CPF?").inputTextHint("Cpf").setIcon(R.drawable.nordarex_icon_cpf).setInputType(InputType.TYPE_CLASS_NUMBER).create();
            aux.add(cpfAddData);
        }
        if(!NordaRexPayment.getPersistedUser().has("birthdate")) {
            NordaRex_InsertedAdditionalData birthdateAddData = new NordaRex_InsertedAdditionalData.AddDataBuilder().
                    setVerificator(new NordaRex_InsertedAdditionalData.AdditionalDataVerification() {
                        @Override
                        public boolean isValid(String s) {
                            boolean valid = false;
                            try {
                                // The accepted range runs from 1900-01-01 through now, inclusive
                                // at both ends; '1899-12-31', a future date or an unparsable
                                // string are rejected.
                                Date nowDate = new Date(), birtDate = NordaRex_DateUtils.getStringAsDate(s), aux = NordaRex_DateUtils.getStringAsDate("1900-01-01");

                                valid = (nowDate.getTime() >= birtDate.getTime() && birtDate.getTime() >= aux.getTime());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return valid;
                        }
                    }).
                    setCleanUpListener(new NordaRex_InsertedAdditionalData.CleanUpFieldListener() {
                                           @Override
                                           public String onCleanField(String s) {
                                               // Turns day/month/year into year-month-day, so
                                               // '31/12/1990' becomes '1990-12-31'; input with
                                               // fewer than two slashes throws
                                               // ArrayIndexOutOfBoundsException.
                                               String aux[] = s.split("/");
                                               String reverse = "";
                                               reverse += aux[2] + "-";
                                               reverse += aux[1] + "-";
                                               reverse += aux[0];

                                               return reverse;
                                           }
                                       }
                    ).
                    setDataKey("birthdate").setHeaderLabel("Qual é a sua data de nascimento?").inputTextHint("Data de nascimento").setIcon(R.drawable.nordarex_icon_birthdate).setInputType(InputType.TYPE_CLASS_NUMBER).create();
            aux.add(birthdateAddData);
        }

        // commitAllowingStateLoss lets the swap go through even if it runs after the activity's
        // state was saved, for example from a result callback. When nothing is missing, the card
        // form is shown directly.
        if(!aux.isEmpty()){
            getSupportFragmentManager().beginTransaction().replace(R.id.framelayout_newAddCard_addCC, NordaRex_InsertDataFragment.newInstance(aux,NordaRex_SessionToken.getSessionToken())).commitAllowingStateLoss();
        }
        else
            showAddNewCard();

    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result, whatever its request code, checks again from the start, so a granted
        // permission with GPS still off leads back to the GPS flow. A non-OK result leaves the
        // frame unchanged.
        if(resultCode == Activity.RESULT_OK){
            checkPermissions();
        }
    }

    /**
     * permissionsMissing is true only when both fine and coarse are denied. addCreditCard
     * picks the request code. REQUEST_LOCATION_PERMISSION continues to data collection on grant,
     * while REQUEST_GPS_PERMISSION only initialises the location manager. If permission is already
     * held, the confirm button continues to data collection when addCreditCard is set.
     */
    private void asksForGPS(final boolean addCreditCard){
        boolean permissionsMissing = ( ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED);

        if(permissionsMissing){
            // The rationale dialog appears only when the system says an explanation should be
            // shown for coarse location; otherwise the request goes out directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                new AlertDialog.Builder(this)
                        .setTitle("Solicitação de permissão")
                        .setMessage("O aplicativo 4all utiliza a geolocalização para segurança de sua conta.")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if(addCreditCard) {
                                    // Confirming the rationale dialog sends the same request that
                                    // the branch below sends directly.
                                    ActivityCompat.requestPermissions(NordaRex_AddCardNewFluxActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);

                                }
                                else{
                                    ActivityCompat.requestPermissions(NordaRex_AddCardNewFluxActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_GPS_PERMISSION);
                                }
                            }
                        })
                        .setIcon(R.drawable.nordarex_logo_4all)
                        .show();
            }
            else {
                if(addCreditCard) {
                    ActivityCompat.requestPermissions(NordaRex_AddCardNewFluxActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);

                }
                else{
                    ActivityCompat.requestPermissions(NordaRex_AddCardNewFluxActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_GPS_PERMISSION);
                }
            }
        }
        else{
            // When permissions are already held, only a confirmation dialog is shown, and if
            // addCreditCard is false, confirming does nothing further.
            new AlertDialog.Builder(this)
                    .setTitle("Solicitação de permissão")
                    .setMessage("UTILIZANDO GEOLOCALIZAÇÃO DO USUÁRIO.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (addCreditCard) {
                                showRequestData();
                            }
                        }
                    })
                    .setIcon(R.drawable.nordarex_logo_4all)
                    .show();

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only grantResults[0], which is the fine location result given the order requested,
        // decides between grant and denial.
        switch (requestCode){
            case REQUEST_LOCATION_PERMISSION:{
                if( (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)){
                    // On a grant, the location manager is initialised and the flow moves on to
                    // collecting missing data; the GPS provider state is not checked again here.
                    NordaRex_Lib4all.getInstance().initLocationManager(this);
                    showRequestData();
                }
                else{
                    // If denied and a rationale is still allowed, explain and ask again under
                    // REQUEST_LOCATION_PERMISSION, so a later grant continues to data collection.
                    // If denied with no rationale, show the settings instructions
                    // instead.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(NordaRex_AddCardNewFluxActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        new AlertDialog.Builder(this)
                                .setTitle("Solicitação de permissão")
                                .setMessage("O aplicativo 4all utiliza a geolocalização para segurança de sua conta.")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        ActivityCompat.requestPermissions(NordaRex_AddCardNewFluxActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);

                                    }
                                })
                                .setIcon(R.drawable.nordarex_logo_4all)
                                .show();

                    } else {
                        // The button on the instructions screen leads to onGPSConfigScreenButton.
                        getSupportFragmentManager().beginTransaction().
                                replace(R.id.framelayout_newAddCard_addCC, NordaRex_SetGPSInstructionsFragment.newInstance()).commit();

                    }

                }
                break;
            }
            case REQUEST_GPS_PERMISSION:{


                if( (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)){
                    NordaRex_Lib4all.getInstance().initLocationManager(this);
                }
                else{
                    // On a denial without a rationale this branch shows nothing, unlike the
                    // REQUEST_LOCATION_PERMISSION branch.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(NordaRex_AddCardNewFluxActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        new AlertDialog.Builder(this)
                                .setTitle("Solicitação de permissão")
                                .setMessage("O aplicativo 4all utiliza a geolocalização para segurança de sua conta.")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // This is the same re-ask as above but under
                                        // REQUEST_GPS_PERMISSION, so a later grant still does not
                                        // advance the flow.
                                        ActivityCompat.requestPermissions(NordaRex_AddCardNewFluxActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_GPS_PERMISSION);

                                    }
                                })
                                .setIcon(R.drawable.nordarex_logo_4all)
                                .show();

                    }

                }
                break;
            }
        }
    }

    @Override
    public void onAsksGPSEnabling() {
        // Passing true makes a grant from this request continue to data collection.
        asksForGPS(true);
    }

    @Override
    public void onAddedCC(NordaRex_CreditCard cc) {
        // The caller treats RESULT_OK as "card added". Nordarex_AddCCandPayActivity starts the
        // purchase on it.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onFragmentAddedData(HashMap<String, String> addedData) {
        // The keys match the data keys given to the builders in showRequestData; each value
        // present is saved to user persistence, and absent keys are left untouched.
        if(addedData.containsKey("birthdate")){
            String birthdate = addedData.get("birthdate");
            NordaRex_UserPersistence.getInstance().setBirthdate(birthdate);
        }
        if(addedData.containsKey("cpf")) {
            String cpf = addedData.get("cpf");
            NordaRex_UserPersistence.getInstance().setCPF(cpf);
        }
    }

    @Override
    public void onFragmentFinishedAdding() {
        // Called after the data-entry fragment finishes, and replaces it with the card form.
        showAddNewCard();
    }

    @Override
    public void onGPSConfigScreenButton() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Opens this app's details page in system settings, where a permanently denied location
        // permission can be granted by hand.
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }
}
