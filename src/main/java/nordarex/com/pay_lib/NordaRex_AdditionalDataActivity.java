/*
 * Hosts the screen that collects extra user data before the GPS check step. Boolean intent extras
 * decide which of full name, CPF/CNPJ and birthdate are asked for. Each resume builds one
 * NordaRex_InsertedAdditionalData per requested field, with a validator, an optional clean-up that
 * normalizes the text, a text watcher and a data key. It hands that list and the session token to
 * a NordaRex_InsertDataFragment. The fragment reports back through the listener: saved values go
 * into NordaRex_UserPersistence under the same keys, and finishing opens
 * NordaRex_CheckGPSContinueActivity and closes this screen.
 */
package nordarex.com.pay_lib;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nordarex.com.pay_lib.addCardContinueFlux.NordaRex_InsertDataFragment;
import nordarex.com.pay_lib.addCardContinueFlux.NordaRex_InsertedAdditionalData;
import nordarex.com.pay_lib.enableGPSFlux.NordaRex_CheckGPSContinueActivity;
import nordarex.com.pay_lib.utils.NordaRex_CpfCnpjUtil;
import nordarex.com.pay_lib.utils.NordaRex_DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Pattern;

public class NordaRex_AdditionalDataActivity extends AppCompatActivity implements NordaRex_InsertDataFragment.OnFragmentInteractionListener {
    
    //Strings extras utilizadas para mapeamento do parent
     static final String EXTRA_FULLNAME = "user_fullName";
     static final String EXTRA_BIRTHDATE = "user_birthdate";
     static final String EXTRA_CPF = "user_cpf";
    
    //Fragment
    private NordaRex_AdditionalDataFragment dataFields;
    
    //Flags que se false irão omitir os respectivos campos
    private boolean needsCPF;
    private boolean needsFullName;
    private boolean needsBirthdate;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the theme supplies a support action bar. It is set up before setContentView with
        // a home arrow tinted white (SRC_ATOP keeps the icon's shape and replaces its colour) on
        // the green background.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        Drawable upArrow = getResources().getDrawable(R.drawable.nordarex_button_screenmanager_home);
        upArrow.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.nordaRexGreen)));
        getSupportActionBar().show();
        
        setContentView(R.layout.nordarex_activity_additional_data);
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        overrideFonts(this, getWindow().getDecorView());
        
        // Missing extras default to false, so a caller that sets none of them produces an empty
        // field list.
        needsCPF = (getIntent().getBooleanExtra(EXTRA_CPF, false));
        needsFullName = getIntent().getBooleanExtra(EXTRA_FULLNAME, false);
        needsBirthdate = getIntent().getBooleanExtra(EXTRA_BIRTHDATE, false);
    
        // The order of the additions below is the order in which the fields reach the fragment:
        // name, then CPF, then birthdate.
        LinkedList<NordaRex_InsertedAdditionalData> aux = new LinkedList<>();

        
        if(needsFullName)
        {
            NordaRex_InsertedAdditionalData fullNameAddData = new NordaRex_InsertedAdditionalData.AddDataBuilder()
                    .setVerificator(new NordaRex_InsertedAdditionalData.AdditionalDataVerification() {
                        @Override
                        public boolean isValid(String value) {
                            boolean valid = false;
                            try {
                                // Accepts one or more Unicode letters, spaces, dots, apostrophes
                                // or hyphens, so "Ana d'Ávila" passes and "Ana2" fails. A null
                                // value makes Pattern.matches throw, and the catch turns that into
                                // false.
                                valid = Pattern.matches("^[\\p{L} .'-]+$", value);
                            }
                            catch (Exception e)
                            {

                            }
                            return valid;
                        }
                    })
                    .setInputTextWatcher(new NordaRex_CpfCnpjTextWatcher(null))
                    .setDataKey("fullName")
                    .setHeaderLabel("Nome completo")
                    .inputTextHint("Nome completo")
                    .create();
            aux.add(fullNameAddData);
        }
        if(needsCPF)
        {
            NordaRex_InsertedAdditionalData cpfAddData = new NordaRex_InsertedAdditionalData.AddDataBuilder()
                    .setVerificator(new NordaRex_InsertedAdditionalData.AdditionalDataVerification() {
                        @Override
                        public boolean isValid(String value) {
                            // Strips every non-digit, so masked input like "123.456.789-09" is
                            // checked as "12345678909". Either a valid CNPJ or a valid CPF is
                            // accepted.
                            String cleanString = value.replaceAll("[\\D]", "");
                            return (NordaRex_CpfCnpjUtil.isValidCNPJ(cleanString) ||NordaRex_CpfCnpjUtil.isValidCPF(cleanString));
                        }
                    })
                    .setCleanUpListener(new NordaRex_InsertedAdditionalData.CleanUpFieldListener() {
                        @Override
                        public String onCleanField(String value) {
                            // The stored value keeps only the digits, the same stripping the
                            // validator applies.
                            return value.replaceAll("[\\D]", "");
                        }
                    })
                    .setInputTextWatcher(new NordaRex_CpfCnpjTextWatcher(null))
                    .setDataKey("cpf")
                    .setHeaderLabel("Número de CPF")
                    .inputTextHint("Cpf")
                    .create();
            aux.add(cpfAddData);
        }
        if(needsBirthdate)
        {
            NordaRex_InsertedAdditionalData birthdateAddData = new NordaRex_InsertedAdditionalData.AddDataBuilder()
                    .setVerificator(new NordaRex_InsertedAdditionalData.AdditionalDataVerification() {
                        @Override
                        public boolean isValid(String value) {
                            boolean valid = false;
                            try {
                                // Valid only when the parsed date is not after now. A parse
                                // failure or a null result throws, which leaves valid false.
                                Date today = new Date();
                                Date birthdate = NordaRex_DateUtils.getStringAsDate(value);
                                valid = (today.getTime() >= birthdate.getTime()) ? true : false;
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            return valid;
                        }
                    })
                    .setCleanUpListener(new NordaRex_InsertedAdditionalData.CleanUpFieldListener() {
                        @Override
                        public String onCleanField(String value) {
                            String[] values = value.split("/");
                            // Turns day/month/year into year-month-day, so "05/03/1990" becomes
                            // "1990-03-05". Text with fewer than two slashes throws
                            // ArrayIndexOutOfBoundsException.
                            return values[2] + "-" + values[1] + "-" + values[0];
                        }
                    })
                    .setInputTextWatcher(new NordaRex_DataNascTextWatcher(null, null))
                    .setDataKey("birthdate")
                    .setHeaderLabel("Data de Nascimento")
                    .inputTextHint("Data de nascimento")
                    .create();
            aux.add(birthdateAddData);
        }
    
        // replace removes whatever fragment is already in the frame, so every resume shows a fresh
        // form built from the current list.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_additionalData_frame,NordaRex_InsertDataFragment.newInstance(aux, NordaRex_SessionToken.getSessionToken())).commit();
    }
    
    /**
     * Walks the view tree depth first and sets the Dosis font on every TextView, including
     * subclasses such as EditText. Each recursive call has its own try, so a failure on one child
     * is printed and its siblings are still processed.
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
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            // Up pops one fragment back-stack entry when there is one, otherwise it closes the
            // screen. The call to super still runs afterwards.
            if (getSupportFragmentManager().getBackStackEntryCount() < 1)
                finish();
            else
                getSupportFragmentManager().popBackStack();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onFragmentAddedData(HashMap<String, String> savedData) {
        // Only keys present in the map are written, so a field that was not requested leaves its
        // stored value untouched. The keys match the data keys set in onResume.
        if(savedData.containsKey("fullName"))
        {
            String fullName = savedData.get("fullName");
            NordaRex_UserPersistence.getInstance().setFullName(fullName);

        }
        if(savedData.containsKey("birthdate"))
        {
            String birthdate = savedData.get("birthdate");
            NordaRex_UserPersistence.getInstance().setBirthdate(birthdate);

        }
        if(savedData.containsKey("cpf"))
        {
            String cpf = savedData.get("cpf");
            NordaRex_UserPersistence.getInstance().setCPF(cpf);

        }
    }

    @Override
    public void onFragmentFinishedAdding() {
        Intent i = new Intent(this, NordaRex_CheckGPSContinueActivity.class);
        // finish right after startActivity means Back from the GPS screen does not return here.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }
}
