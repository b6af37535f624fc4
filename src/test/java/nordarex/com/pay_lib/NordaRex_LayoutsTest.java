/*
 * Inflates every layout in LAYOUTS under the library theme and fails once, listing each layout
 * that threw together with its exception. NordaRexPayment.initLib has to run before the loop,
 * because a component in the payment flux layout reads the library's store while it is being
 * built. Every inflation shares one inflater and one FrameLayout parent and is never attached to
 * it, so one layout's failure does not stop the others from being checked.
 */
package nordarex.com.pay_lib;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NordaRex_LayoutsTest {

    /** The layouts that the library's first-commit code inflates. */
    private static final int[] LAYOUTS = {
        R.layout.four_all_fragment_subscrition_list, R.layout.fragment_four_all__add_ccrationale,
        R.layout.fragment_four_all__edit_hour_of_shared_card, R.layout.fragment_four_all__edit_limit_for_transaction,
        R.layout.fragment_four_all__edit_limit_month, R.layout.fragment_four_all__edit_limit_numberof_transactions,
        R.layout.fragment_four_all__edit_linkto_date, R.layout.fragment_four_all__enable_phone_loc,
        R.layout.fragment_four_all__set_gpsinstructions, R.layout.fragment_four_all_edit_days_of_week,
        R.layout.fragment_nordarex__shared_card_details_advanced, R.layout.nordarex_activity_add_card_new_flux,
        R.layout.nordarex_activity_additional_data, R.layout.nordarex_activity_credit_card_list_manager,
        R.layout.nordarex_activity_libmain, R.layout.nordarex_activity_payment_flux,
        R.layout.nordarex_activity_user_config, R.layout.nordarex_button_standardbutton,
        R.layout.nordarex_component_4all, R.layout.nordarex_fragment_add_card, R.layout.nordarex_fragment_add_cc,
        R.layout.nordarex_fragment_add_info_login, R.layout.nordarex_fragment_add_parent_choose_contact,
        R.layout.nordarex_fragment_add_parent_choose_limit, R.layout.nordarex_fragment_add_parent_confirmation,
        R.layout.nordarex_fragment_additional_data, R.layout.nordarex_fragment_bankstatements,
        R.layout.nordarex_fragment_blocked_password, R.layout.nordarex_fragment_cardlists,
        R.layout.nordarex_fragment_continue_registration, R.layout.nordarex_fragment_credit_card_sub,
        R.layout.nordarex_fragment_enable_gps, R.layout.nordarex_fragment_family_profile,
        R.layout.nordarex_fragment_forgot_password, R.layout.nordarex_fragment_full_statement_list,
        R.layout.nordarex_fragment_insert_challenge, R.layout.nordarex_fragment_insert_data,
        R.layout.nordarex_fragment_insert_password, R.layout.nordarex_fragment_insert_pin,
        R.layout.nordarex_fragment_my_data, R.layout.nordarex_fragment_pay_with_this,
        R.layout.nordarex_fragment_shared_card_details, R.layout.nordarex_fragment_success_payment,
        R.layout.nordarex_fragment_transaction_details, R.layout.nordarex_inputtext_dataform,
        R.layout.nordarex_listitem_bankstatement_statement, R.layout.nordarex_listitem_cardlistfragment_addcard,
        R.layout.nordarex_listitem_cardlistfragment_ccview, R.layout.nordarex_listitem_familylistfragment_parentview,
        R.layout.nordarex_overlay_loadinganimation_overlay,
    };

    @Test
    public void everyLayoutOfTheLibraryInflates() {
        Application app = RuntimeEnvironment.getApplication();
        // The pay component of nordarex_activity_payment_flux reads the library's store as it is built
        NordaRexPayment.initLib(app);
        // The ContextThemeWrapper gives every inflation NordaRex_Theme, so theme attributes that
        // the layouts reference resolve against the library theme rather than the bare application
        // context.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(app, R.style.NordaRex_Theme));
        // One parent serves the whole loop. It only supplies layout params for the inflated root
        // and never gains children, because attachToRoot is false.
        FrameLayout parent = new FrameLayout(app);
        // Failures are collected instead of thrown, so one run reports every broken layout rather
        // than only the first.
        List<String> failed = new ArrayList<>();
        for (int layout : LAYOUTS) {
            try {
                // Passing the parent with attachToRoot false makes the root's layout_width and
                // layout_height resolve against a FrameLayout. An InflateException, which is a
                // RuntimeException, is caught below.
                inflater.inflate(layout, parent, false);
            } catch (RuntimeException e) {
                // getResourceEntryName turns the numeric id back into the layout's resource name,
                // so each failure reads as the name followed by the exception.
                failed.add(app.getResources().getResourceEntryName(layout) + ": " + e);
            }
        }
        // An empty list passes. Otherwise the message names every layout that threw, in LAYOUTS
        // order.
        assertTrue("layouts that do not inflate: " + failed, failed.isEmpty());
    }
}
