/*
 * Hosts the card screens. On creation it shows the user's cards, or a rationale fragment when that
 * list is empty; the rationale's button starts the add-card path. showCardLists and the add-card
 * branch of onActivityResult both build a NordaRex_CreditCardListFragment from the launching
 * intent's boolean extras and hand it the listPaytypes and listBrands fields. Before a card is
 * added, location is checked. Without fine or coarse permission, or with GPS off, it starts the
 * enable-GPS activity, whose OK result chains into the add-card activity; that activity's OK
 * result swaps in a fresh list.
 */
package nordarex.com.pay_lib;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import nordarex.com.pay_lib.addCardContinueFlux.NordaRex_AddCardNewFluxActivity;
import nordarex.com.pay_lib.enableGPSFlux.NordaRex_EnableGPSFluxActivity;
import nordarex.com.pay_lib.newSignUpFlux.NordaRex_AddCCRationaleFragment;
import nordarex.com.pay_lib.utils.NordaRex_AcceptPaymentTypesUtil;

import java.util.ArrayList;

public class NordaRex_CreditCardListManager extends AppCompatActivity implements NordaRex_AddCCRationaleFragment.OnRationalListener {


    /**
     * SET_DEFAULT_EXTRA, EXTRA_SHOW_PROVIDED, EXTRA_SHOW_ONLY_CREDIT and PICK_CARD_EXTRA are read
     * as boolean extras from the launching intent whenever a list fragment is built.
     */
    public static final String SET_DEFAULT_EXTRA = "default_extra";
    public static final String EXTRA_SHOW_PROVIDED = "must_show_provided_cards_from_third_party";
    public static final String EXTRA_SHOW_ONLY_CREDIT = "show_only_credit_card_type";
    public static final String PICK_CARD_EXTRA = "pickCard_extra";
    public static final String LIST_PAYMENTTYPE_EXTRA = "list_paytypes";
    public static final String LIST_BRANDS_EXTRA = "list_brands";

    private ActionBar actionBar;
    /**
     * Set in onCreate only when an action bar exists; every fragment transaction and the up-button
     * handler go through it.
     */
    private FragmentManager fm;
    /**
     * Request code for the add-card activity; onActivityResult matches it to show the refreshed
     * list.
     */
    public static int RESULT_ADDCARD = 3;
    /**
     * Request code for the enable-GPS activity; an OK result under it leads on to the add-card
     * activity.
     */
    private static final int RESULT_ENABLEGPS_ADD_CC = 4;

    /**
     * Field initializers run before onCreate, which reassigns both lists after it has chosen which
     * fragment to show.
     */
    private ArrayList<PAYTYPE> listPaytypes = NordaRex_Lib4all.getPaymentType();
    private ArrayList<Integer> listBrands = NordaRex_AcceptedCards.getInstance().getAcceptedCards();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nordarex_activity_credit_card_list_manager);

        NordaRex_Lib4all.getInstance().initLocationManager(this);

        actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable upArrow = getResources().getDrawable(R.drawable.nordarex_button_screenmanager_home);
            // SRC_ATOP keeps the arrow's shape and paints it white.
            upArrow.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.nordaRexGreen)));
            fm = getSupportFragmentManager();
            actionBar.setDisplayShowCustomEnabled(true);

            NordaRex_UserManager.getInstance().getUserCardList();

            // Sem cartões mostra a tela de adicionar cartão, senão a lista
            if (NordaRex_UserManager.getInstance().getUserCardList().isEmpty()) {
                showAddCardRationale();
            } else {
                showCardLists();
            }

            // Only fragments created after this point, by showCardLists or onActivityResult, see
            // these reassigned values.
            listPaytypes = NordaRex_Lib4all.getPaymentType();
            listBrands = NordaRex_AcceptPaymentTypesUtil.getInstance().getBrandIds();
        }
    }

    /**
     * Reads EXTRA_SHOW_PROVIDED (default true) and EXTRA_SHOW_ONLY_CREDIT, SET_DEFAULT_EXTRA and
     * the "addedCard" extra (all default false). It attaches the library callback only when
     * PICK_CARD_EXTRA is true.
     */
    public void showCardLists(){
        actionBar.setTitle("Meus cartões");
        NordaRex_CreditCardListFragment ccList = NordaRex_CreditCardListFragment.newInstance(
                getIntent().getBooleanExtra(EXTRA_SHOW_PROVIDED, true),
                getIntent().getBooleanExtra(EXTRA_SHOW_ONLY_CREDIT, false));
        ccList.setSelectCard(getIntent().getBooleanExtra(SET_DEFAULT_EXTRA, false));
        ccList.setAnimateLast(getIntent().getBooleanExtra("addedCard", false));
        if(getIntent().getBooleanExtra(PICK_CARD_EXTRA, false))
            ccList.setCallback(NordaRex_Lib4all.getInstance().getCallback());
        ccList.listPaytypes = listPaytypes;
        ccList.listBrands = listBrands;
        // replace removes whatever occupies the frame, such as the rationale fragment; no
        // back-stack entry is added, so the up button finishes the activity from this screen.
        fm.beginTransaction().replace(R.id.framelayout_listcardactivity_lists, ccList).commit();
    }

    public void showAddCardRationale() {
        // Added without a back-stack entry, so this fragment stays until a replace in the same
        // frame removes it.
        fm.beginTransaction()
                .add(R.id.framelayout_listcardactivity_lists, new NordaRex_AddCCRationaleFragment())
                .commit();
    }

    public void showAddCard(){
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The GPS activity is started with default extras only when neither fine nor coarse
        // location permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Intent i = new Intent(NordaRex_CreditCardListManager.this, NordaRex_EnableGPSFluxActivity.class);
            startActivityForResult(i,RESULT_ENABLEGPS_ADD_CC);
        }  else {
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // Permission is present but the GPS provider is off, so the same activity is told not
            // to ask for permission.
            if(!isGPSEnabled) {
                Intent i = new Intent(NordaRex_CreditCardListManager.this, NordaRex_EnableGPSFluxActivity.class);
                i.putExtra("aks_for_gps_permission",false);
                startActivityForResult(i, RESULT_ENABLEGPS_ADD_CC);
            } else {
                // Permission is granted and GPS is on, so the add-card flow starts directly.
                Intent newCardFlowIntent = new Intent(NordaRex_CreditCardListManager.this, NordaRex_AddCardNewFluxActivity.class);
                startActivityForResult(newCardFlowIntent, RESULT_ADDCARD);
            }
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // User apertou o botao de voltar no header
       if(item.getItemId() == android.R.id.home){
           // Up pops one back-stack entry when there is one and otherwise closes the activity.
           if(fm.getBackStackEntryCount() > 0) fm.popBackStack();
           else finish();

       }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Teste para ver se está vindo  do adicionar cartao ou se está indo tlvz para a razao

        if ((requestCode == RESULT_ADDCARD) && (resultCode == RESULT_OK)) {
            // Mudar agora o titulo e mostrar a lista de cartoes existentes

            // Pede para mostrar a lista de cartões
            actionBar.setTitle("Meus cartões");

            // Unlike showCardLists, this list always animates its last card.
            NordaRex_CreditCardListFragment ccList = NordaRex_CreditCardListFragment.newInstance(
                    getIntent().getBooleanExtra(EXTRA_SHOW_PROVIDED, true),
                    getIntent().getBooleanExtra(EXTRA_SHOW_ONLY_CREDIT, false));
            ccList.setSelectCard(getIntent().getBooleanExtra(SET_DEFAULT_EXTRA, false));
            ccList.setAnimateLast(true);
            if (getIntent().getBooleanExtra(PICK_CARD_EXTRA, false))
                ccList.setCallback(NordaRex_Lib4all.getInstance().getCallback());
            ccList.listPaytypes = listPaytypes;
            ccList.listBrands = listBrands;
            fm.beginTransaction().replace(R.id.framelayout_listcardactivity_lists, ccList).commit();
        }
        // Checked independently of the branch above; the two request codes differ, so at most one
        // branch runs per result.
        if(requestCode == RESULT_ENABLEGPS_ADD_CC && resultCode == RESULT_OK){
            // Send the user on to the add card flow
            Intent intent = new Intent(this,NordaRex_AddCardNewFluxActivity.class);
            // The add-card activity reports back under RESULT_ADDCARD, which lands in the first
            // branch above and shows the list.
            startActivityForResult(intent, RESULT_ADDCARD);
        }
    }

    @Override
    public void onRationaleButtonClicked() {
        // Pops the top back-stack entry, if any; the rationale fragment has no entry, so it stays
        // in the frame until a list replaces it.
        getSupportFragmentManager().popBackStack();
        showAddCard();
    }

}
