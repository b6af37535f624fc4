/*
 * Wires eight menu rows to one click handler in a single loop. The handler casts the host to
 * NordaRex_ConfigManagerActivity and routes by view id. Every route except statements goes through
 * a manager method called with false. The statements route pushes a new
 * NordaRex_BankStatementsFragment onto the back stack itself. onResume shows the host's support
 * action bar with the menu title each time the menu comes back to the front.
 */
package nordarex.com.pay_lib;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

/**
 * The user menu of NordaRex_ConfigManagerActivity: each entry stacks one of its screens, the
 * statements entry the summary NordaRex_BankStatementsFragment.
 */
public class NordaRex_MainMenuFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nordarex_fragment_main_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A row missing from this array gets no listener. An id here that onClick does not handle
        // is clicked with no effect.
        int[] entries = {R.id.mainMenu_userData, R.id.mainMenu_statements, R.id.mainMenu_subscriptions, R.id.mainMenu_cards,
                R.id.mainMenu_family, R.id.mainMenu_settings, R.id.mainMenu_help, R.id.mainMenu_about};
        for (int entry : entries) {
            view.findViewById(entry).setOnClickListener(this);
        }
        NordaRex_SystemUtils.overrideFonts(getContext(), view);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.nordarex_mainMenu_title);
    }

    @Override
    public void onClick(View v) {
        // This cast ties the menu to that activity, so any other host throws ClassCastException on
        // the first click.
        NordaRex_ConfigManagerActivity manager = (NordaRex_ConfigManagerActivity) getActivity();
        int id = v.getId();
        if (id == R.id.mainMenu_userData) manager.showUserData(false);
        else if (id == R.id.mainMenu_statements) manager.replaceFragmentAddToBackStack(new NordaRex_BankStatementsFragment(), null);
        else if (id == R.id.mainMenu_subscriptions) manager.showSubscriptionList();
        else if (id == R.id.mainMenu_cards) manager.showCardLists(false);
        else if (id == R.id.mainMenu_family) manager.showFamilyProfile(false);
        else if (id == R.id.mainMenu_settings) manager.showUserConfig(false);
        else if (id == R.id.mainMenu_help) manager.showHelper(false);
        else if (id == R.id.mainMenu_about) manager.showAbout(false);
    }
}
