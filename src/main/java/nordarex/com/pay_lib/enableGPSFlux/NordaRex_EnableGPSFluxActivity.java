/*
 * Drives the location set-up as a loop of checks. Every time the activity resumes, and after each
 * permission answer, finishIfReady tests both location permissions and the GPS provider, and it
 * finishes once both hold. The three fragments only report taps back through their listener
 * interfaces; this activity picks the screen, starts the permission request or a settings screen,
 * and the return from settings lands back in onResume. Nothing is stored between steps, since each
 * check reads the live system state.
 */
package nordarex.com.pay_lib.enableGPSFlux;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import nordarex.com.pay_lib.NordaRex_Lib4all;
import nordarex.com.pay_lib.R;

/**
 * Gets the location ready: asks for the location permission (NordaRex_EnableGPSFragment, shown
 * first unless the extra aks_for_gps_permission is false), sends the user to the system settings
 * to switch location on (NordaRex_EnablePhoneLocFragment), or to the app's settings after a
 * permanent denial (NordaRex_SetGPSInstructionsFragment). It returns RESULT_OK as soon as both
 * permissions are granted and the GPS provider is on.
 */
public class NordaRex_EnableGPSFluxActivity extends AppCompatActivity implements NordaRex_EnableGPSFragment.OnEnablingUserGeoLoc,
        NordaRex_EnablePhoneLocFragment.OnPhoneLocFragmentInteraction, NordaRex_SetGPSInstructionsFragment.OnSetGPSConfigListener {

    /**
     * Intent extra read in onCreate; a missing extra counts as true, so the permission screen is
     * shown by default.
     */
    public static final String EXTRA_ASK_PERMISSION = "aks_for_gps_permission";
    /**
     * Passed to requestPermissions and checked in onRequestPermissionsResult, so answers to other
     * requests are ignored.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nordarex_activity_enable_gps_flux);
        // On a recreation the fragment manager restores the current fragment itself, so adding one
        // here again would stack a second copy.
        if (savedInstanceState == null) {
            if (getIntent().getBooleanExtra(EXTRA_ASK_PERMISSION, true)) {
                show(NordaRex_EnableGPSFragment.newInstance(false));
            } else {
                show(new NordaRex_EnablePhoneLocFragment());
            }
        }
    }

    /**
     * Also runs on the way back from the settings screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so when location is already permitted and on,
        // the activity finishes before any step is shown.
        finishIfReady();
    }

    private boolean finishIfReady() {
        // Returns true only when it has finished the activity, which lets
        // onRequestPermissionsResult stop before choosing a next screen.
        if (hasPermission() && isGPSOn()) {
            NordaRex_Lib4all.getInstance().initLocationManager(this);
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return false;
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.enableGPSFlux_frame, fragment).commit();
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isGPSOn() {
        return ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onAsksGPSEnabling() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_LOCATION_PERMISSION || finishIfReady()) return;
        // With permission granted but GPS off, the user is sent to turn location on. After a
        // denial only the coarse permission's rationale flag is read, and when it says the user
        // may still be asked, the current screen stays so they can tap again.
        if (hasPermission()) {
            show(new NordaRex_EnablePhoneLocFragment());
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Denied for good: only the app's settings can grant it now.
            show(NordaRex_SetGPSInstructionsFragment.newInstance());
        }
    }

    @Override
    public void onClickToEnableGPS() {
        // Only opens the settings; the check happens when the user comes back and onResume calls
        // finishIfReady.
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @Override
    public void onGPSConfigScreenButton() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The app details screen is chosen by a "package:" URI naming this app.
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }
}
