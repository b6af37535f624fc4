/*
 * Routes the user through location setup and card entry before starting a purchase. onCreate sends
 * the user to the GPS-enabling flow when location permission is missing or the GPS provider is
 * off, and otherwise straight to card entry. onActivityResult then chains a GPS success into card
 * entry and a card success into the purchase, and it finishes on any non-OK result.
 */
package nordarex.com.pay_lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import nordarex.com.pay_lib.addCardContinueFlux.NordaRex_AddCardNewFluxActivity;
import nordarex.com.pay_lib.enableGPSFlux.NordaRex_EnableGPSFluxActivity;

public class Nordarex_AddCCandPayActivity extends AppCompatActivity {

    /**
     * These are the request codes for the two child screens; onActivityResult tells their results
     * apart by these values.
     */
    private static final int RESULT_ENABLEGPS_ADD_CC = 4;
    private static final int RESULT_ADD_CC = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocationManager manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // The GPS flow starts here only when both fine and coarse location are denied; holding
        // either one moves on to the provider check.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            Intent i = new Intent(this, NordaRex_EnableGPSFluxActivity.class);
            startActivityForResult(i, RESULT_ENABLEGPS_ADD_CC);
        }
        else{
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Intent i = new Intent(this, NordaRex_EnableGPSFluxActivity.class);
                i.putExtra("aks_for_gps_permission", false);
                startActivityForResult(i, RESULT_ENABLEGPS_ADD_CC);
            }
            else {
                startActivityForResult(new Intent(this, NordaRex_AddCardNewFluxActivity.class), RESULT_ADD_CC);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_ENABLEGPS_ADD_CC && resultCode == Activity.RESULT_OK)
            startActivityForResult(new Intent(this, NordaRex_AddCardNewFluxActivity.class), RESULT_ADD_CC);
        // The activity finishes before startPurchase, so this screen is gone when the purchase
        // begins, and the purchase uses the library's stored component context rather than this
        // activity.
        if(requestCode == RESULT_ADD_CC && resultCode == Activity.RESULT_OK){
            finish();
            NordaRex_Lib4all.getInstance().startPurchase(NordaRex_Lib4all.getComponentContext());
        }
        // Any cancel or failure from either child screen ends the flow without a purchase.
        if(resultCode != Activity.RESULT_OK){
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
