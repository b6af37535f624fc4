/*
 * Builds the help screen from its layout. onViewCreated wires the chat entry to NordaRexPayment
 * and the phone button to call(); the same string resource supplies the number for both the button
 * label and the dial URI. onResume shows the host's support action bar with the help title, so the
 * host must be an AppCompatActivity that has one. The permission result goes to the activity, not
 * to this fragment, so this fragment does not redial once the permission is granted.
 */
package nordarex.com.pay_lib;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

/**
 * Help: the in-app chat (NordaRexPayment.showInAppHelpChat) and a call to the support phone
 * (R.string.about_zendeskChat). Without the CALL_PHONE permission the call asks for it with request
 * code 3, which NordaRex_ConfigManagerActivity answers by placing the same call.
 */
public class NordaRex_InAppChatFragment extends Fragment {

    /**
     * Must match the code NordaRex_ConfigManagerActivity checks in its permission result.
     */
    private static final int REQUEST_CALL_PHONE = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nordarex_fragment_in_app_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.inAppChat_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NordaRexPayment.showInAppHelpChat(getContext());
            }
        });
        Button phone = (Button) view.findViewById(R.id.inAppChat_phone);
        // The label is the nordarex_inAppChat_phone format with the support number filled in.
        phone.setText(getString(R.string.nordarex_inAppChat_phone, getString(R.string.about_zendeskChat)));
        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call();
            }
        });
        NordaRex_SystemUtils.overrideFonts(getContext(), view);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.nordarex_inAppChat_title);
    }

    private void call() {
        // ACTION_CALL dials without asking the user, which is why CALL_PHONE must be granted at
        // runtime first.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            // The dial string is a fixed prefix, then a space, then the number from the resource.
            intent.setData(Uri.parse("tel: 55" + getString(R.string.about_zendeskChat)));
            startActivity(intent);
        } else {
            // Asked through the activity, so its onRequestPermissionsResult gets code 3.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE);
        }
    }
}
