/*
 * Collects whichever of full name, CPF/CNPJ and birth date the login flow still needs before
 * moving on to PIN entry. newInstance stores the three flags in the arguments, and onCreate reads
 * them back. onResume embeds a NordaRex_AdditionalDataFragment built with the same flags and wires
 * the continue button. On click each needed field is checked: valid values go to static
 * NordaRex_Lib4all setters and invalid fields are highlighted. Only when all pass does it resend
 * the login token SMS and open PIN entry.
 */
package nordarex.com.pay_lib;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class NordaRex_AddInfoLoginFragment extends Fragment {


    private static final String ARG_NEEDSFULLNAME = "needsFullName";
    private static final String ARG_NEEDSCPF = "needsCPF";
    private static final String ARG_NEEDSBIRTHDATE = "needsBirthday";

    /**
     * All three default to false when no arguments were set. Nothing is then asked for, and
     * continue goes straight to the SMS and PIN step.
     */
    private boolean needsFullName, needsCpf, needsBirthdate;



    public NordaRex_AddInfoLoginFragment() {
        // Required empty public constructor
    }

    public static NordaRex_AddInfoLoginFragment newInstance(boolean needsFullName, boolean needsCPF, boolean needsBirthday) {
        NordaRex_AddInfoLoginFragment fragment = new NordaRex_AddInfoLoginFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_NEEDSFULLNAME, needsFullName);
        args.putBoolean(ARG_NEEDSCPF, needsCPF);
        args.putBoolean(ARG_NEEDSBIRTHDATE, needsBirthday);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            needsFullName = getArguments().getBoolean(ARG_NEEDSFULLNAME);
            needsCpf = getArguments().getBoolean(ARG_NEEDSCPF);
            needsBirthdate = getArguments().getBoolean(ARG_NEEDSBIRTHDATE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nordarex_fragment_add_info_login, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Because this runs in onResume, the data child is rebuilt and replaced each time the
        // screen resumes, which discards anything typed before. It goes through the activity's
        // fragment manager, not the child fragment manager.
        final NordaRex_AdditionalDataFragment fragment = NordaRex_AdditionalDataFragment.newInstance(needsFullName, needsCpf, needsBirthdate);

        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_addDataLogin_fields, fragment).commit();

        // The font walk is applied to this fragment's own view tree.
        overrideFonts(getContext(), getView());

        getView().findViewById(R.id.addDataLogin_continueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike a first-failure check, all three checks run even after one fails, so
                // every invalid field is highlighted at once. Valid values are stored even when
                // another field fails.
                boolean continueWithLogin = true;

                if(needsCpf){
                    if(fragment.isValidCpfCnpj())
                        NordaRex_Lib4all.setCpf(fragment.getCPFValues());
                    else {
                        continueWithLogin = false;
                        fragment.hoverCPF();
                    }
                }
                if(needsFullName){
                    if(fragment.isValidFullName())
                        NordaRex_Lib4all.setFullName(fragment.getFullName());
                    else {
                        continueWithLogin = false;
                        fragment.hoverFullname();
                    }
                }
                if(needsBirthdate){
                    if(fragment.isValidBirthdate())
                        NordaRex_Lib4all.setBirthdate(fragment.getFormatedBirtdate());
                    else {
                        continueWithLogin = false;
                        fragment.hoverBirthdate();
                    }
                }

                // For example, a valid CPF with an invalid birth date stores the CPF, highlights
                // the date and shows the warning instead of the PIN step.
                if(continueWithLogin){
                    NordaRex_UserManager.getInstance().resendSMS("loginToken");
                    NordaRex_Lib4all.getInstance().showEnterPin(false, false);
                } else {
                    new AlertDialog.Builder(getContext())
                            .setTitle("Atenção")
                            .setMessage("Favor verificar dados inseridos nos campos.")
                            .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }

            }
        });

    }

    /**
     * Recursive depth-first font walk like the card screen's. Exceptions here are caught without
     * being logged.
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
        }
    }
}
