/*
 * Shows the user-settings menu and turns each of its three taps into a call on the host activity:
 * the notifications entry calls changeNotifications(false), and the e-mail and phone entries call
 * changeAccountData with NordaRex_ChangeUserDataFragment.EMAIL or PHONE. Every handler casts
 * getActivity() to NordaRex_ConfigManagerActivity, so this fragment works only inside that
 * activity.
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
 * Settings entries of the user menu: notifications, and changing the account's e-mail or phone.
 */
public class NordaRex_UserConfigurationsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nordarex_fragment_user_configurations, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.userConfig_notifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NordaRex_ConfigManagerActivity) getActivity()).changeNotifications(false);
            }
        });
        view.findViewById(R.id.userConfig_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NordaRex_ConfigManagerActivity) getActivity()).changeAccountData(NordaRex_ChangeUserDataFragment.EMAIL);
            }
        });
        view.findViewById(R.id.userConfig_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NordaRex_ConfigManagerActivity) getActivity()).changeAccountData(NordaRex_ChangeUserDataFragment.PHONE);
            }
        });
        // Runs on the whole inflated tree, so every TextView in the layout gets the library font.
        NordaRex_SystemUtils.overrideFonts(getContext(), view);
    }

    /**
     * Runs on every resume, including a return from a screen shown over this one, so the action
     * bar is shown again with this menu's title.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.nordarex_userConfig_title);
    }
}
