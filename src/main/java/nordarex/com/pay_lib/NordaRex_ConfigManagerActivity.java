/*
 * Hosts the payment library's account and settings screens in one fragment container and switches
 * between them when its fragments ask. onCreate styles the action bar, asks for location
 * permission (starting the library's location manager once it is granted) and picks the first
 * screen from the SHOW_SCREEN_EXTRA value of the launching intent. Each show method builds a
 * fragment and routes it through one of three helpers: replace with no back stack, add on top with
 * a back-stack entry, or replace with a back-stack entry. The strings those helpers receive double
 * as back-stack names, which the family-profile callbacks later pop by name through the shared fm
 * field set in onCreate.
 */
package nordarex.com.pay_lib;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import android.widget.TextView;

import nordarex.com.pay_lib.addCardContinueFlux.NordaRex_AddCardNewFluxActivity;
import nordarex.com.pay_lib.familyProfileFlux.NordaRex_AddParentChooseContactFragment;
import nordarex.com.pay_lib.familyProfileFlux.NordaRex_AddParentChooseLimitFragment;
import nordarex.com.pay_lib.familyProfileFlux.NordaRex_AddParentConfirmationFragment;
import nordarex.com.pay_lib.familyProfileFlux.NordaRex_EditDaysOfWeek;
import nordarex.com.pay_lib.familyProfileFlux.NordaRex_EditHourOfSharedCardFragment;
import nordarex.com.pay_lib.familyProfileFlux.NordaRex_EditLimitForTransactionFragment;
import nordarex.com.pay_lib.familyProfileFlux.NordaRex_EditLimitMonthFragment;
import nordarex.com.pay_lib.familyProfileFlux.NordaRex_EditLimitNumberofTransactions;
import nordarex.com.pay_lib.familyProfileFlux.NordaRex_EditLinktoDate;
import nordarex.com.pay_lib.familyProfileFlux.NordaRex_EditRecurrenceDayFragment;
import nordarex.com.pay_lib.familyProfileFlux.NordaRex_FamilyProfileFragment;
import nordarex.com.pay_lib.familyProfileFlux.NordaRex_SharedCardDetailsFragment;
import nordarex.com.pay_lib.familyProfileFlux.Nordarex_SharedCardDetailsAdvancedFragment;
import nordarex.com.pay_lib.profileOptionsFlux.NordaRex_ProfileOptions;

import java.util.ArrayList;

/**
 * Implements the two family-flow callbacks so the confirmation and shared-card detail fragments
 * can hand control back here when they finish.
 */
public class NordaRex_ConfigManagerActivity extends AppCompatActivity implements NordaRex_AddParentConfirmationFragment.OnFinishedAddingParent,  NordaRex_SharedCardDetailsFragment.OnRemoveSharedCard{
    /**
     * Assigned once in onCreate and read by the back-stack listener and the three callbacks, so
     * those rely on onCreate having run first.
     */
    private FragmentManager fm;
    /**
     * Request code checked in onActivityResult; a RESULT_OK reply under it launches the add-card
     * flow.
     */
    private static final int RESULT_ENABLEGPS_ADD_CC = 4;

    public static String SET_DEFAULT_EXTRA = "default_extra";
    public static String PICK_CARD_EXTRA = "pickCard_extra";

    /**
     * Request code for the add-card activity, used both by showAddCard and by the
     * RESULT_ENABLEGPS_ADD_CC branch of onActivityResult.
     */
    public static int RESULT_ADDCARD=3;

    /**
     * Key for a NordaRex_ProfileOptions value that picks the first screen shown.
     */
    public static String SHOW_SCREEN_EXTRA = "show_this_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // SRC_ATOP paints white only over the drawable's opaque pixels, so the arrow keeps its
        // shape but shows white on the green bar.
        Drawable upArrow = getResources().getDrawable(R.drawable.nordarex_button_screenmanager_home);
        upArrow.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);

        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.nordaRexGreen)));
        getSupportActionBar().show();
        // The layout provides the usermenu_manager container that every fragment helper below
        // targets.
        this.setContentView(R.layout.nordarex_activity_user_config);

        fm = getSupportFragmentManager();

        // Permission is requested only when neither location permission is held; holding either
        // one is enough to go straight to initLocationManager.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog has only a positive button, and it requests again with code 2,
            // so the result lands in case 2 of onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                new AlertDialog.Builder(this)
                        .setTitle("Solicitação de permissão")
                        .setMessage("O aplicativo 4all utiliza a geolocalização para segurança de sua conta.")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ActivityCompat.requestPermissions(NordaRex_ConfigManagerActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                        2);

                            }
                        })
                        .setIcon(R.drawable.nordarex_logo_4all)
                        .show();
            } else {
                // Same request code 2 as the dialog path, so both routes share one result handler.
                ActivityCompat.requestPermissions(NordaRex_ConfigManagerActivity.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        2);
            }
        }
        else {
            NordaRex_Lib4all.getInstance().initLocationManager(this);
        }

        // Fragments pushed with add() leave the one beneath them resumed, so popping does not
        // rerun its onResume; this listener calls onResume by hand on whichever fragment now sits
        // in the container.
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                if(fm!=null) {
                    int backStackCount = fm.getBackStackEntryCount();

                    if (backStackCount > 0) {
                        // findFragmentById returns the most recently added fragment in the
                        // container, which after a pop is the one just revealed.
                        Fragment fr = fm.findFragmentById(R.id.usermenu_manager);

                        fr.onResume();
                    }
                }

            }
        });
        // getSerializableExtra returns null when the extra is absent.
        NordaRex_ProfileOptions showScreen = (NordaRex_ProfileOptions) this.getIntent().getSerializableExtra(SHOW_SCREEN_EXTRA);

        // Switching on a null enum throws NullPointerException, so a missing extra lands in the
        // catch and shows the main menu, the same result as the default case.
        try {
            switch (showScreen){
                case RECEIPT:
                    // Passing true replaces without a back-stack entry, so the first screen sits
                    // at the bottom and the home button then finishes the activity.
                    showBankStatements(true);
                    break;
                case SUBSCRIPTIONS:
                    showSubscriptionList(true);
                    break;
                case USERDATA:
                    showUserData(true);
                    break;
                case USERCARDS:
                    showCardLists(true);
                    break;
                case SETTINGS:
                    changeNotifications(true);
                    break;
                case HELP:
                    showHelper(true);
                    break;
                case ABOUT:
                    showAbout(true);
                    break;
                case FAMILY:
                    showFamily(true);
                    break;
                default:
                    showMainMenu(true);
            }
        }
        catch (Exception e){
            showMainMenu(true);
        }
    }

    public void showMainMenu(boolean replace){
        if(replace) {
            // Same effect as replaceFragment with a null tag, done directly through fm.
            fm.beginTransaction()
                    .replace(R.id.usermenu_manager, new NordaRex_MainMenuFragment())
                    .commit();
        }
        else{
            addFragmentOnTop(new NordaRex_MainMenuFragment(), null);
        }
    }


    public void showUserData(boolean replace){
        if(replace) {
            replaceFragment(new NordaRex_MyDataFragment(), null);
        }
        else {
            addFragmentOnTop(new NordaRex_MyDataFragment(), null);
        }
    }

    public void showUserConfig(boolean replace){
        if(replace) {
            replaceFragment(new NordaRex_UserConfigurationsFragment(), null);
        }
        else{
            addFragmentOnTop(new NordaRex_UserConfigurationsFragment(), null);
        }
    }

    public void showBankStatements(boolean replace){
        if(replace) {
            replaceFragment(NordaRex_FullStatementList.newInstance(), null);
        }
        else{
            addFragmentOnTop(NordaRex_FullStatementList.newInstance(), null);
        }
    }

    public void showSubscriptionList(boolean replace){
        if(replace) {
            replaceFragment(NordaRex_SubscritionList.newInstance(), null);
        }
        else{
            addFragmentOnTop(NordaRex_SubscritionList.newInstance(), null);
        }
    }

    /**
     * Overload without a flag that always stacks the list on top.
     */
    public void showSubscriptionList(){
        addFragmentOnTop(NordaRex_SubscritionList.newInstance(), null);
    }


    public void showCardLists(boolean replace){
        getSupportActionBar().show();
        getSupportActionBar().setTitle("Meus cartões");
        NordaRex_CreditCardListFragment ccList = new NordaRex_CreditCardListFragment();
        // The "addedCard" extra is reset to false after being read, so later calls do not animate
        // again; one back-stack entry is also popped before the list is shown.
        if(getIntent().getBooleanExtra("addedCard", false)){
            ccList.setAnimateLast(getIntent().getBooleanExtra("addedCard", false));
            getIntent().putExtra("addedCard", false);
            getSupportFragmentManager().popBackStack();
        }
        if(replace) {
            replaceFragment(ccList, null);
        }
        else{
            addFragmentOnTop(ccList, null);
        }
    }



    @Override
    protected void onResume() {
        super.onResume();
        overrideFonts(this, getWindow().getDecorView());
    }


    public void showAddCard(ArrayList<PAYTYPE> payTypes, ArrayList<Integer> listOfBrands){
        Intent newCardFlowIntent = new Intent(this, NordaRex_AddCardNewFluxActivity.class);
        startActivityForResult(newCardFlowIntent, RESULT_ADDCARD);
    }

    /**
     * With replace, "familyProfile" is only the fragment tag; with add, it becomes the back-stack
     * name that onAddParentSuccess and the other callbacks pop.
     */
    public void showFamilyProfile(boolean replace){
        getSupportActionBar().setTitle("Perfil família");
        if(replace) {
            replaceFragment(new NordaRex_FamilyProfileFragment(), "familyProfile");
        }
        else{
            addFragmentOnTop(new NordaRex_FamilyProfileFragment(), "familyProfile");
        }

    }

    /**
     * Starts the add-member flow on a back-stack entry named "familyProfileChooseContact", the
     * first name the callbacks pop.
     */
    public void showChooseContactFragment(){
        getSupportActionBar().setTitle("Membro");
        addFragmentOnTop(new NordaRex_AddParentChooseContactFragment(), "familyProfileChooseContact");
    }


    /**
     * The next step of the add-member flow forwards the chosen card and contact unchanged to the
     * limit fragment, pushed under the "familyProfile" name.
     */
    public void showChooseMonthlyLimitFragment(NordaRex_CreditCardSharedDetails details, byte brandId, String contactPhoneNumber, String contactName, String cardId, String cardNumber){
        getSupportActionBar().setTitle("Limite");
        addFragmentOnTop(NordaRex_AddParentChooseLimitFragment.newInstance(details, brandId, contactPhoneNumber,contactName, cardId, cardNumber)
                , "familyProfile");
    }

    /**
     * Reuses the limit fragment through updateLimitInstance, which takes an existing customer and
     * card instead of the add-flow details.
     */
    public void showChangeMonthlyLimitFragment(String customerId, String cardId){
        getSupportActionBar().setTitle("Limite");
        addFragmentOnTop(NordaRex_AddParentChooseLimitFragment.updateLimitInstance(customerId, cardId)
                , "familyProfile");
    }

    /**
     * Pushes the confirmation fragment with the chosen monthly limit; it reports back through
     * onAddParentSuccess or onAddParentCanceled.
     */
    public void showConfirmationFragment(NordaRex_CreditCardSharedDetails sharedDatails, byte brandId, String contactPhoneNumber, String contactName, String cardId, String cardNumber, int monthlyLimit){
        getSupportActionBar().setTitle("Confirmação");
        addFragmentOnTop(NordaRex_AddParentConfirmationFragment.newInstance(sharedDatails, brandId, contactPhoneNumber,contactName, cardId, cardNumber, monthlyLimit)
                , "familyProfile");
    }


    public void showSharedCardDetailsFragment(NordaRex_CreditCardSharedDetails sharedCard, String lastDigits, byte brandId){
        getSupportActionBar().setTitle("Detalhes");

        // "TAG" entries are never popped by name, but popping "familyProfile" inclusively removes
        // them when they sit above that entry.
        replaceFragmentAddToBackStack(NordaRex_SharedCardDetailsFragment.newInstance(sharedCard, lastDigits, brandId), "TAG");
    }

    /**
     * Same screen as addSharedCardDetailsAdvancedFragment, built through newInstanceUpdate instead
     * of newInstance, with no phone number or card id.
     */
    public void showSharedCardDetailsAdvancedFragment(boolean isAddSharedCard, NordaRex_CreditCardSharedDetails sharedCard, String lastDigits, byte brandId){
        getSupportActionBar().setTitle("Detalhes");
        replaceFragmentAddToBackStack(Nordarex_SharedCardDetailsAdvancedFragment.newInstanceUpdate(isAddSharedCard, sharedCard, lastDigits, brandId), "TAG");
    }

    public void addSharedCardDetailsAdvancedFragment(boolean isAddSharedCard, NordaRex_CreditCardSharedDetails sharedCard, String lastDigits, byte brandId, String phoneNumber, String cardId){
        getSupportActionBar().setTitle("Detalhes");
        replaceFragmentAddToBackStack(Nordarex_SharedCardDetailsAdvancedFragment.newInstance(isAddSharedCard, sharedCard, lastDigits, brandId, phoneNumber, cardId), "TAG");
    }

    public void showSharedCardDetailsLimitMonthFragment(boolean isEdit, String cardId, String customerId){
        getSupportActionBar().setTitle("Definir limite mensal");
        // Every limit and schedule editor below is pushed under "familyProfileChooseContact", so
        // the first pop in each callback removes them in one step.
        replaceFragmentAddToBackStack(NordaRex_EditLimitMonthFragment.newInstance(isEdit, cardId, customerId), "familyProfileChooseContact");

    }
    public void showSharedCardDetailsLimitForTransactionFragment(boolean addSharedCard, String cardId, String customerId){
        getSupportActionBar().setTitle("Definir limite por transação");
        replaceFragmentAddToBackStack(NordaRex_EditLimitForTransactionFragment.newInstance(addSharedCard, cardId,customerId), "familyProfileChooseContact");
    }
    public void showSharedCardDetailsLimitOfTransactionsFragment(boolean addSharedCard,String cardId, String customerId){
        getSupportActionBar().setTitle("Definir máximo de transações");
        replaceFragmentAddToBackStack(NordaRex_EditLimitNumberofTransactions.newInstance(addSharedCard, cardId, customerId), "familyProfileChooseContact");
    }
    /**
     * The only editor that takes no card or customer arguments.
     */
    public void showSharedCardDetailsRecurrenceDayFragment(){
        getSupportActionBar().setTitle("Definir dia de restabelecimento");
        replaceFragmentAddToBackStack(NordaRex_EditRecurrenceDayFragment.newInstance(), "familyProfileChooseContact");
    }
    public void showSharedCardDetailsDayOfWeekFragment(boolean addSharedCard, ArrayList<Integer> weekDays, String cardId, String customerId){
        getSupportActionBar().setTitle("Definir dias da semana");
        replaceFragmentAddToBackStack(NordaRex_EditDaysOfWeek.newInstance(addSharedCard, weekDays, cardId, customerId), "familyProfileChooseContact");
    }
    public void showSharedCardDetailsHourFragment(boolean addSharedCard, String cardId, String customerId){
        getSupportActionBar().setTitle("Editar horário");
        replaceFragmentAddToBackStack(NordaRex_EditHourOfSharedCardFragment.newInstance(addSharedCard, cardId, customerId), "familyProfileChooseContact");
    }
    public void showSharedCardDetailsLinkToOff(boolean addSharedCard, String cardId, String customerId){
        getSupportActionBar().setTitle("Definir prazo do vínculo");
        replaceFragmentAddToBackStack(NordaRex_EditLinktoDate.newInstance(addSharedCard, cardId, customerId), "familyProfileChooseContact");
    }

    /**
     * Follows the same replace-or-stack pattern as the other screens.
     */
    public void changeNotifications(boolean replace){
        if(replace) {
            replaceFragment(new NordaRex_ChangeNotificationsFragment(), null);
        }
        else{
            addFragmentOnTop(new NordaRex_ChangeNotificationsFragment(), null);
        }
    }

    /**
     * Always stacked, so back returns to the data screen that opened it.
     */
    public void changeAccountData(String whatWasClicked){
        NordaRex_ChangeUserDataFragment frag = NordaRex_ChangeUserDataFragment.newInstance(whatWasClicked);
        addFragmentOnTop(frag, null);
    }

    public void showAbout(boolean replace){
        NordaRex_AboutFragment frag = new NordaRex_AboutFragment();

        if(replace) {
            replaceFragment(frag, null);
        }
        else{
            addFragmentOnTop(frag, null);
        }
    }

    public void showHelper(boolean replace){
        NordaRex_InAppChatFragment frag = new NordaRex_InAppChatFragment ();

        if(replace) {
            replaceFragment(frag, null);
        }
        else{
            addFragmentOnTop(frag, null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With an empty back stack the up arrow closes the activity; otherwise it undoes one
        // fragment step, matching the system back button.
        if(item.getItemId() == android.R.id.home){

            if(getSupportFragmentManager().getBackStackEntryCount()<1){
                finish();
            }
            else {
                getSupportFragmentManager().popBackStack();
            }
        }

        // Still delegates to super for every item, including home after it has been handled.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The previous fragment stays in the container under the new one, which is why the back-stack
     * listener reruns onResume after a pop.
     */
    public void addFragmentOnTop(Fragment fr,String stringToStack){
        getSupportFragmentManager().beginTransaction().add(R.id.usermenu_manager, fr).addToBackStack(stringToStack).commit();
    }
    /**
     * No back-stack entry is recorded here; the string is used only as the fragment tag, so back
     * cannot return to the replaced screen.
     */
    public void replaceFragment(Fragment fr, String stringToStack){
        getSupportFragmentManager().beginTransaction().replace(R.id.usermenu_manager, fr,stringToStack).commit();
    }

    /**
     * The string serves as both the back-stack name and the fragment tag, so these entries can be
     * popped by name.
     */
    public void replaceFragmentAddToBackStack(Fragment fr,String stringToStack){
        getSupportFragmentManager().beginTransaction().addToBackStack(stringToStack).replace(R.id.usermenu_manager, fr,stringToStack).commit();
    }

    /**
     * The four animations cover enter, exit, pop-enter and pop-exit, so the slide reverses when
     * popped; entries use the name "transactionDetails".
     */
    public void addFragmentWithSlide(Fragment fr){
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.nordarex_goleft_animation, R.anim.nordarex_goright_animation, R.anim.nordarex_goleft_animation, R.anim.nordarex_goright_animation).add(R.id.usermenu_manager, fr).addToBackStack("transactionDetails").commit();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Code 2 comes from the location requests; the handler checks only grantResults[0], which
        // is ACCESS_FINE_LOCATION because it is listed first in the request array.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The location manager starts here only when the first entry was granted,
                    // matching the start in onCreate.
                    NordaRex_Lib4all.getInstance().initLocationManager(this);
                } else {
                    // Permission denied: explain why it is needed and ask again.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(NordaRex_ConfigManagerActivity.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // When no rationale is due (for example after the user chose not to be
                        // asked again) nothing happens and the location manager stays off.
                        new AlertDialog.Builder(NordaRex_ConfigManagerActivity.this)
                                .setTitle("Solicitação de permissão")
                                .setMessage("O aplicativo 4all utiliza a geolocalização para segurança de sua conta.")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        ActivityCompat.requestPermissions(NordaRex_ConfigManagerActivity.this,
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                                2);

                                    }
                                })
                                .setIcon(R.drawable.nordarex_logo_4all)
                                .show();
                    }
                }
                return;
            }
            // Code 3 pairs with a CALL_PHONE request; the rationale dialog below requests again
            // under the same code.
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Intent intent = new Intent(Intent.ACTION_CALL);
                    // The dial string is built by prefixing "tel: 55" to the about_zendeskChat
                    // string resource.
                    intent.setData(Uri.parse("tel: 55" + getResources().getString(R.string.about_zendeskChat)));
                    // ACTION_CALL needs CALL_PHONE, so the grant is checked again right before
                    // starting the call.
                    if (ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        startActivity(intent);
                    }
                } else {
                    // Permission denied: explain why it is needed and ask again.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(NordaRex_ConfigManagerActivity.this,
                            Manifest.permission.CALL_PHONE)) {
                        new AlertDialog.Builder(NordaRex_ConfigManagerActivity.this)
                                .setTitle("Solicitação de permissão")
                                .setMessage("O aplicativo 4all utiliza seu telefone para fazer a ligação.")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        ActivityCompat.requestPermissions(NordaRex_ConfigManagerActivity.this,
                                                new String[]{Manifest.permission.CALL_PHONE},
                                                3);

                                    }
                                })
                                .setIcon(R.drawable.nordarex_logo_4all)
                                .show();
                    }

                }
                return;
            }
        }
    }


    /**
     * Walks the view tree depth-first: groups recurse into their children and each TextView leaf
     * gets the font from assets.
     */
    private void overrideFonts(final Context context, final View v) {
        try {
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
            // A failure, such as a missing asset, is only logged, and the views not yet visited
            // keep their current font.
            e.printStackTrace();
        }
    }

    /**
     * Alias kept so the FAMILY case in onCreate can route through showFamilyProfile.
     */
    public void showFamily(boolean replace){
        showFamilyProfile(replace);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == RESULT_ADDCARD && resultCode == RESULT_OK){

            NordaRex_CreditCardListFragment ccList = new NordaRex_CreditCardListFragment();
            if(getIntent().getBooleanExtra("addedCard", false)){
                ccList.setAnimateLast(getIntent().getBooleanExtra("addedCard", false));
                getIntent().putExtra("addedCard", true);
            }
            ccList.setAnimateLast(true);
        }

        // After a RESULT_OK reply under RESULT_ENABLEGPS_ADD_CC, the add-card activity starts with
        // RESULT_ADDCARD, so its own result comes back to the first branch.
        if (requestCode == RESULT_ENABLEGPS_ADD_CC && resultCode == RESULT_OK){
            Intent newCardFlowIntent = new Intent(this, NordaRex_AddCardNewFluxActivity.class);
            startActivityForResult(newCardFlowIntent, RESULT_ADDCARD);
        }
    }

    @Override
    public void onAddParentSuccess() {
        // Pops the editor screens first and then everything up to and including the
        // "familyProfile" entry, then adds a new family profile on top under that name.
        fm.popBackStack("familyProfileChooseContact", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.popBackStack("familyProfile", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showFamilyProfile(false);
    }

    @Override
    public void onAddParentCanceled() {
        // Cancel unwinds the stack in the same order as success, so both outcomes leave the same
        // stack.
        fm.popBackStack("familyProfileChooseContact", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.popBackStack("familyProfile", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showFamilyProfile(false);
    }

    @Override
    public void onSharedCardRemoved() {
        // Removing a shared card unwinds the stack in the same order as adding a member, including
        // any "TAG" detail entries above the family profile.
        fm.popBackStack("familyProfileChooseContact", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.popBackStack("familyProfile", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showFamilyProfile(false);
    }
}
