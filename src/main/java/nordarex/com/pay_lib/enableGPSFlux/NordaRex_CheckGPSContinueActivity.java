/*
 * Gates a purchase on location access: onCreate runs checkPermissions, which starts the purchase
 * only when both fine and coarse location permissions are granted and the GPS provider is on.
 * Otherwise it opens NordaRex_EnableGPSFluxActivity for a result, passing whether permission still
 * has to be asked for. onActivityResult re-runs checkPermissions after an OK result, so the check
 * repeats until it passes or the user backs out. payAndFinish ends this activity and hands any
 * card and pay-type filters from the launching intent to startPurchase.
 */
package nordarex.com.pay_lib.enableGPSFlux;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import nordarex.com.pay_lib.NordaRex_AcceptedCards;
import nordarex.com.pay_lib.NordaRex_Lib4all;

import java.util.ArrayList;

/**
 * Check if app has access to gps
 */
public class NordaRex_CheckGPSContinueActivity extends AppCompatActivity{
    public static final int REQUEST_GPS_PERMISSION = 2;
    public static final int REQUEST_LOCATION_PERMISSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkPermissions();
    }

    private void checkPermissions() {
        if (   ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            // The location manager is set up only here, after both permissions are confirmed as
            // granted.
            NordaRex_Lib4all.getInstance().initLocationManager(this);
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Only the GPS provider is checked, so network location alone does not count as
            // enabled.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                //GPS não está ativo
                Intent setGpsIntent = new Intent(this, NordaRex_EnableGPSFluxActivity.class);
                setGpsIntent.putExtra("aks_for_gps_permission",false);
                startActivityForResult(setGpsIntent,REQUEST_GPS_PERMISSION);
            } else {
                // Runs only when both permissions are granted and GPS is on.
                payAndFinish();
            }
        } else {
            // Permission is missing, so the enabling flow is told to ask for it and the result
            // comes back under REQUEST_LOCATION_PERMISSION.
            Intent setGpsIntent = new Intent(this, NordaRex_EnableGPSFluxActivity.class);
            setGpsIntent.putExtra("aks_for_gps_permission",true);
            startActivityForResult(setGpsIntent,REQUEST_LOCATION_PERMISSION);
        }
    }

    private void payAndFinish() {
        //Pagamento
        finish(); //Final, sempre inicie pagamento depois disto!
        Intent callerIntent = getIntent();
        // Both extras must be present; if only one is there, the purchase starts with the overload
        // that takes no card or pay-type filter.
        if (callerIntent.hasExtra("cardList_to_check_payment") && callerIntent.hasExtra("accepted_paytypes_to_check_payment") ) {
            //Foram validadas os cartões e métodos de pagamento
            ArrayList<Integer> cardList = callerIntent.getIntegerArrayListExtra("cardList_to_check_payment");

            // Each integer code from 1 to 9 turns on one card brand; for example, a list of [1, 4]
            // accepts Visa and Elo only. Other values are ignored, and a repeated value has no
            // extra effect.
            NordaRex_AcceptedCards.NordaRex_AcceptedCardsBuilder cardBuilder = NordaRex_AcceptedCards.setup();
            if (cardList.contains(1)) {
                cardBuilder.acceptsVisa();
            }
            if (cardList.contains(2)) {
                cardBuilder.acceptsMasterCard();
            }
            if (cardList.contains(3)) {
                cardBuilder.acceptsDiners();
            }
            if (cardList.contains(4)) {
                cardBuilder.acceptsElo();
            }
            if (cardList.contains(5)) {
                cardBuilder.acceptsAmericanExpress();
            }
            if (cardList.contains(6)) {
                cardBuilder.acceptsDiscover();
            }
            if (cardList.contains(7)) {
                cardBuilder.acceptsAura();
            }
            if (cardList.contains(8)) {
                cardBuilder.acceptsJCB();
            }
            if (cardList.contains(9)) {
                cardBuilder.acceptsHyperCard();
            }
            NordaRex_Lib4all.getInstance().startPurchase(
                    NordaRex_Lib4all.getComponentContext(),
                    cardBuilder.create(),
                    callerIntent.getIntExtra("accepted_paytypes_to_check_payment",3));
        } else {
            NordaRex_Lib4all.getInstance().startPurchase(NordaRex_Lib4all.getComponentContext());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both request codes are handled the same way: an OK result repeats the whole check, and
        // any other result closes the activity without starting a purchase.
        if (resultCode == RESULT_OK) {
            checkPermissions();
        } else {
            this.finish();
        }
    }
}
