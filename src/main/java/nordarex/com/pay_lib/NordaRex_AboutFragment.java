/*
 * Shows a fixed text with the host app's versionName filled in, and styles the views through
 * NordaRex_SystemUtils.overrideFonts. The version is looked up once, when the view is created. The
 * action bar is shown and titled on every resume, so the host must be an AppCompatActivity with a
 * support action bar.
 */
package nordarex.com.pay_lib;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

/**
 * About the payment service, with the host app's version.
 */
public class NordaRex_AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nordarex_fragment_about, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stays empty if the package lookup fails, so the text is still shown, only without a
        // version.
        String version = "";
        try {
            version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) view.findViewById(R.id.about_text)).setText(getString(R.string.nordarex_about_text, version));
        NordaRex_SystemUtils.overrideFonts(getContext(), view);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.nordarex_about_title);
    }
}
