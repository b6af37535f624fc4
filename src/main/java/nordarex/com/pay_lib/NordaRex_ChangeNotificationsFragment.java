/*
 * Shows one switch and sends each flip straight to the server. On success the choice is saved
 * locally in NordaRex_UserPersistence; a rejected response or an error flips the switch back
 * through undo and shows a message. The listener is held in one final field so undo can detach and
 * reattach the very same instance. The action bar is shown and titled on every resume, so the host
 * must be an AppCompatActivity.
 */
package nordarex.com.pay_lib;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import nordarex.com.pay_lib.utils.NordaRex_SystemUtils;

import java.util.HashMap;

import retrofit2.Response;

import rx.functions.Action1;

/**
 * Account preference: statements by e-mail. The switch shows the stored user's choice; a change is
 * sent with NordaRex_UserManager.setUserPreferences under the user field's name and stored once the
 * server accepts it, otherwise the switch goes back.
 */
public class NordaRex_ChangeNotificationsFragment extends Fragment {

    public static final String PREF_EMAIL_EXTRACTS = "getEmailExtracts";
    private Switch emailExtracts;
    private final CompoundButton.OnCheckedChangeListener onChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            sendPreference(isChecked);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nordarex_fragment_change_notifications, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emailExtracts = (Switch) view.findViewById(R.id.changeNotifications_emailExtracts);
        // The stored state is applied before the listener is attached, so opening the screen sends
        // nothing.
        emailExtracts.setChecked(NordaRex_UserPersistence.getInstance().getActiveUser().isGetEmailExtracts());
        emailExtracts.setOnCheckedChangeListener(onChange);
        NordaRex_SystemUtils.overrideFonts(getContext(), view);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.nordarex_changeNotifications_title);
    }

    private void sendPreference(final boolean receive) {
        // The map carries only this one preference, so each flip is a single-key update.
        HashMap<String, Boolean> preferences = new HashMap<>();
        preferences.put(PREF_EMAIL_EXTRACTS, receive);
        NordaRex_UserManager.getInstance().setUserPreferences(preferences, new Action1<Response<Void>>() {
            @Override
            public void call(Response<Void> response) {
                if (response.isSuccessful()) {
                    // The local copy changes only after the server accepts, so the stored user
                    // never holds a value the server refused.
                    NordaRex_UserPersistence.getInstance().setEmailExtracts(receive);
                } else {
                    // A non-success response has no exception of its own, so a new Throwable is
                    // passed to get a message shown.
                    undo(receive, new Throwable());
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                undo(receive, throwable);
            }
        });
    }

    private void undo(boolean receive, Throwable throwable) {
        // Put back without sending it again.
        emailExtracts.setOnCheckedChangeListener(null);
        // !receive is the state before the flip, since receive was the new checked value.
        emailExtracts.setChecked(!receive);
        emailExtracts.setOnCheckedChangeListener(onChange);
        NordaRex_SystemUtils.showThrowableMessage(throwable, getContext());
    }
}
