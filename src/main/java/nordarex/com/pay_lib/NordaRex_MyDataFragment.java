/*
 * Shows and edits the signed-in user's account data: phone, e-mail, full name, CPF/CNPJ,
 * birthdate, employer and job position. onViewCreated wires each input field with its icon, hint,
 * mask, local-save listener and validator. onResume then fills the fields from the persisted user
 * JSON, hides the ones it lacks, and asks the server for fresh values. Committed edits come back
 * through onEditedField, which validates them, sends one key to the server and reports failures in
 * a dialog. setFieldListBackground gives the visible rows rounded or squared backgrounds based on
 * their order in fieldsLayouts.
 */
package nordarex.com.pay_lib;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.dalraro.masks.InputMask;
import com.google.gson.JsonObject;

import nordarex.com.pay_lib.utils.NordaRex_CpfCnpjUtil;
import nordarex.com.pay_lib.utils.NordaRex_DateUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

import rx.functions.Action1;

/**
 * Implementing the edited-form listener lets formatDataForm register this fragment on every field,
 * so each committed edit reaches onEditedField.
 */
public class NordaRex_MyDataFragment extends Fragment implements NordaRex_DataForm_InputField.NordaRex_EditedFormListener {

    /**
     * Visible rows in on-screen order, rebuilt on every onResume; the order decides which row gets
     * the rounded top and which the rounded bottom.
     */
    private ArrayList<View> fieldsLayouts;

    /**
     * Assigned in onViewCreated, which runs before onResume, so they are non-null by the time
     * onResume fills them.
     */
    private NordaRex_DataForm_InputField name;
    private NordaRex_DataForm_InputField cpf;
    private NordaRex_DataForm_InputField  birthdate;
    private NordaRex_DataForm_InputField employer;
    private NordaRex_DataForm_InputField jobPosition;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.nordarex_fragment_my_data, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Meus dados");
        NordaRex_UserPersistence persistence = NordaRex_UserPersistence.getInstance();
        String phone = persistence.getUserPhone();
        // Turns a digit string into a readable number, e.g. "5511987654321" becomes "+55 (11)
        // 98765 - 4321"; strings with fewer than ten leading digits are left unchanged, and a null
        // phone shows as "null".
        phone = String.valueOf(phone).replaceFirst("(\\d{2})(\\d{2})(\\d{5})(\\d+)", "+$1 ($2) $3 - $4");
        ((TextView)getView().findViewById(R.id.textview_datafrag_userphone)).setText(phone);
        ((TextView)getView().findViewById(R.id.textview_datafrag_usermail)).setText(persistence.getUserEmail());
        // Local values are shown first, while updateDataFromUser asks the server for current ones
        // that may overwrite these fields later.
        JSONObject jsonpersistedobject = NordaRexPayment.getPersistedUser();
        this.updateDataFromUser();
        fieldsLayouts = new ArrayList<>();
        // Any exception (a short CPF, a birthdate without two dashes) skips the remaining fields,
        // but the rows collected so far still get backgrounds below.
        try {
            if (jsonpersistedobject.has("fullName")){
                fieldsLayouts.add(name);
                name.setFormFieldValue(jsonpersistedobject.getString("fullName"));
            } else name.setVisibility(View.GONE);
            // Phone and e-mail rows are always listed, between the name and the CPF, so the
            // background order matches the layout.
            fieldsLayouts.add(getView().findViewById(R.id.rl_mydata_phonenumber));
            fieldsLayouts.add(getView().findViewById(R.id.rl_mydata_email));
            if (jsonpersistedobject.has("cpf")){
                fieldsLayouts.add(cpf);
                String cpf_value = jsonpersistedobject.getString("cpf");
                // An 11-digit CPF such as "12345678901" becomes "123.456.789-01"; a shorter value
                // makes substring throw.
                if (cpf_value.length() <= 11){
                    cpf_value = String.format("%s.%s.%s-%s",cpf_value.substring(0, 3),cpf_value.substring(3, 6),cpf_value.substring(6, 9),cpf_value.substring(9, 11));
                }else{
                    // Longer values are treated as a CNPJ, e.g. "12345678000199" becomes
                    // "12.345.678/0001-99".
                    cpf_value = String.format("%s.%s.%s/%s-%s",cpf_value.substring(0, 2),cpf_value.substring(2, 5),cpf_value.substring(5, 8),cpf_value.substring(8, 12),cpf_value.substring(12));
                }
                cpf.setFormFieldValue(cpf_value);
            } else cpf.setVisibility(View.GONE);
            if (jsonpersistedobject.has("birthdate")){
                fieldsLayouts.add(birthdate);
                // The stored form is year-month-day, so "1990-05-17" is shown as "17/05/1990".
                String[] date = jsonpersistedobject.getString("birthdate").split("-");
                String formatedDate = date[2]+"/"+date[1]+"/"+date[0];
                birthdate.setFormFieldValue(formatedDate);
            } else birthdate.setVisibility(View.GONE);
            if (jsonpersistedobject.has("employer")){
                fieldsLayouts.add(employer);
                employer.setFormFieldValue(jsonpersistedobject.getString("employer"));
            }else employer.setVisibility(View.GONE);
            if (jsonpersistedobject.has("jobPosition")){
                fieldsLayouts.add(jobPosition);
                jobPosition.setFormFieldValue(jsonpersistedobject.getString("jobPosition"));
            }else jobPosition.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when the try block failed part way, styling whatever rows were added.
        this.setFieldListBackground(fieldsLayouts);
    }

    @Override
    public void onDetach() {
        // Hides the action bar that onResume shows; any exception here is only printed.
        super.onDetach();
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        }catch (Exception e){e.printStackTrace();}
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs before the fields below are configured, so every TextView in the inflated tree gets
        // the asset font.
        overrideFonts(getContext(), getView());
        view.findViewById(R.id.textview_datafrag_editPhone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NordaRex_ConfigManagerActivity)getActivity()).changeAccountData("Telefone");
            }
        });
        view.findViewById(R.id.textview_datafrag_editEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NordaRex_ConfigManagerActivity)getActivity()).changeAccountData("E-mail");
            }
        });
        name = (NordaRex_DataForm_InputField) getView().findViewById(R.id.dataform_myData_name);
        // Name accepts free text; its local copy is saved on edit and checked by isValidFullName
        // before onEditedField sends it.
        this.formatDataForm(name, null, R.drawable.nordarex_icon_form_person, R.string.nordarex_additionalData_fullName, "fullName", true);
        name.setEditedListener(new NordaRex_DataForm_InputField.NordaRex_WasEditedForm() {
            @Override
            public void onEdited() {
                NordaRex_UserPersistence.getInstance().setFullName(name.getFieldValue());
            }
        });
        name.setVerificationInterface(new NordaRex_DataForm_InputField.NordaRex_Verification() {
            @Override
            public boolean verify(String fieldValue) {
                return isValidFullName(fieldValue);
            }
        });

        cpf = (NordaRex_DataForm_InputField) getView().findViewById(R.id.dataform_myData_cpf);
        // CPF and birthdate are marked not editable here; the watcher still formats any value
        // placed in them.
        cpf.setFieldEditable(false);
        // The CPF/CNPJ watcher works on the field's own editable, so it formats text as it is set.
        this.formatDataForm(cpf, new NordaRex_CpfCnpjTextWatcher(cpf.getEditable()), R.drawable.nordarex_icon_cpf, R.string.contFragment_insertCreditCPF, "cpf",false);
        cpf.setEditedListener(new NordaRex_DataForm_InputField.NordaRex_WasEditedForm() {
            @Override
            public void onEdited() {
                // Only digits are stored locally, e.g. "123.456.789-01" is saved as "12345678901".
                NordaRex_UserPersistence.getInstance().setCPF(cpf.getFieldValue().replaceAll("[^\\d]", ""));
            }
        });
        cpf.setVerificationInterface(new NordaRex_DataForm_InputField.NordaRex_Verification() {
            @Override
            public boolean verify(String fieldValue) {
                return isValidCpfCnpj(fieldValue);
            }
        });

        birthdate = (NordaRex_DataForm_InputField) getView().findViewById(R.id.dataform_myData_birthdate);
        birthdate.setFieldEditable(false);
        // The mask forces the dd/MM/yyyy shape that the edited listener and isValidBirthdate split
        // on "/".
        this.formatDataForm(birthdate, new InputMask(birthdate.getEditable(), "##/##/####"), R.drawable.nordarex_icon_birthdate, R.string.contFragment_insertBirthDate, "birthdate", false);
        birthdate.setEditedListener(new NordaRex_DataForm_InputField.NordaRex_WasEditedForm() {
            @Override
            public void onEdited() {
                // Converts "17/05/1990" back to "1990-05-17" before saving; a value with fewer
                // than two slashes throws here.
                String[] date = birthdate.getFieldValue().split("/");
                String formatedDate = date[2]+"-"+date[1]+"-"+date[0];
                NordaRex_UserPersistence.getInstance().setBirthdate(formatedDate);
            }
        });
        birthdate.setVerificationInterface(new NordaRex_DataForm_InputField.NordaRex_Verification() {
            @Override
            public boolean verify(String fieldValue) {
                return isValidBirthdate(fieldValue);
            }
        });

        employer = (NordaRex_DataForm_InputField) view.findViewById(R.id.dataform_myData_employer);
        // Employer and job position set no verification interface, so their validity depends only
        // on the input field's defaults.
        this.formatDataForm(employer, null, R.drawable.nordarex_icon_employee, R.string.nordarex_additionalData_employer, "employer", true);
        employer.setEditedListener(new NordaRex_DataForm_InputField.NordaRex_WasEditedForm() {
            @Override
            public void onEdited() {
                NordaRex_UserPersistence.getInstance().setEmployer(employer.getFieldValue());
            }
        });

        jobPosition = (NordaRex_DataForm_InputField) view.findViewById(R.id.dataform_myData_jobPosition);
        this.formatDataForm(jobPosition, null, R.drawable.nordarex_icon_jobposition, R.string.nordarex_additionalData_jobPosition, "jobPosition", true);
        jobPosition.setEditedListener(new NordaRex_DataForm_InputField.NordaRex_WasEditedForm() {
            @Override
            public void onEdited() {
                NordaRex_UserPersistence.getInstance().setJobPosition(jobPosition.getFieldValue());
            }
        });

    }

    /**
     * Shared setup for one field: optional mask, tinted icon, hint text, the key later sent to the
     * server, this fragment as commit listener, and whether letters are allowed.
     */
    private void formatDataForm(NordaRex_DataForm_InputField dataForm, @Nullable TextWatcher mask, @DrawableRes int icon, @StringRes int hint, String type, boolean isAlphanumeric){
        if (mask != null) dataForm.setFormFieldMask(mask);
        dataForm.setFormIconDrawable(this.getFormatedIcon(icon));
        dataForm.setFormFieldHint(getResources().getString(hint));
        dataForm.setFormFieldType(type);
        dataForm.setListener(this);
        dataForm.setAlphaNumeric(isAlphanumeric);
    }

    private Drawable getFormatedIcon(@DrawableRes int resourse){
        // mutate gives this icon its own drawable state, so the tint and alpha do not leak into
        // other users of the same resource.
        Drawable auxDrawable = getResources().getDrawable(resourse).mutate();
        auxDrawable.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        // An alpha of 200 out of 255 keeps the darkened icon slightly translucent.
        auxDrawable.setAlpha(200);
        return auxDrawable;
    }

    /**
     * Requests server values for phone, e-mail and any optional keys the persisted user already
     * has, then saves each returned value and shows it in its field.
     */
    private void updateDataFromUser(){
        final NordaRex_UserPersistence persistence = NordaRex_UserPersistence.getInstance();
        JSONObject persistedUser = NordaRexPayment.getPersistedUser();
        ArrayList<String> args = new ArrayList<>();
        args.add("phoneNumber");
        args.add("emailAddress");
        // Optional keys are requested only when present locally, which matches onResume hiding the
        // fields that lack them.
        if (persistedUser.has("birthdate")) args.add("birthdate");
        if (persistedUser.has("cpf")) args.add("cpf");
        if (persistedUser.has("fullName")) args.add("fullName");
        if (persistedUser.has("employer")) args.add("employer");
        if (persistedUser.has("jobPosition")) args.add("jobPosition");
        String[] arg = new String[args.size()];
        // toArray fills the presized array, so arg holds exactly the collected keys.
        arg = args.toArray(arg);
        NordaRex_UserManager.getInstance().updateUserWithAction(arg, new Action1<JsonObject>() {
            @Override
            public void call(JsonObject o) {
                Log.d("retorno de atualizacao", "account data received");
                // The reply can arrive after the view is destroyed; without a view nothing is
                // saved or shown, local persistence included.
                if (getView() != null) {
                    if (o.has("phoneNumber")) {
                        persistence.setUserPhone(o.get("phoneNumber").getAsString());
                        String phone = persistence.getUserPhone();
                        // Same formatting as in onResume, applied to the value just saved.
                        phone = String.valueOf(phone).replaceFirst("(\\d{2})(\\d{2})(\\d{5})(\\d+)", "+$1 ($2) $3 - $4");
                        ((TextView) getView().findViewById(R.id.textview_datafrag_userphone)).setText(phone);
                    }
                    if (o.has("emailAddress")) {
                        persistence.setUserEmail(o.get("emailAddress").getAsString());
                        ((TextView) getView().findViewById(R.id.textview_datafrag_usermail)).setText(persistence.getUserEmail());
                    }
                    if (o.has("fullName")) {
                        persistence.setFullName(o.get("fullName").getAsString());
                        name.setFormFieldValue(o.get("fullName").getAsString());
                    }
                    if (o.has("cpf")) {
                        persistence.setCPF(o.get("cpf").getAsString());
                        String cpf_value = o.get("cpf").getAsString();
                        // Formats the server value the same way onResume does, while the
                        // unformatted value is what gets persisted.
                        if  (cpf_value.length() <= 11){
                            cpf_value = String.format("%s.%s.%s-%s",cpf_value.substring(0, 3),cpf_value.substring(3, 6),cpf_value.substring(6, 9),cpf_value.substring(9, 11));
                        }else{
                            cpf_value = String.format("%s.%s.%s/%s-%s",cpf_value.substring(0, 2),cpf_value.substring(2, 5),cpf_value.substring(5, 8),cpf_value.substring(8, 12),cpf_value.substring(12));
                        }
                        cpf.setFormFieldValue(cpf_value);
                    }
                    // Only birthdate is checked for JSON null; for the other keys, getAsString on
                    // a null value would throw.
                    if (o.has("birthdate") && !o.get("birthdate").isJsonNull()) {
                        String[] date = o.get("birthdate").getAsString().split("-");
                        String formatedDate = date[2]+"/"+date[1]+"/"+date[0];
                        persistence.setBirthdate(o.get("birthdate").getAsString());
                        birthdate.setFormFieldValue(formatedDate);
                    }
                    if (o.has("employer")) {
                        persistence.setEmployer(o.get("employer").getAsString());
                        employer.setFormFieldValue(o.get("employer").getAsString());
                    }
                    if (o.has("jobPosition")) {
                        persistence.setJobPosition(o.get("jobPosition").getAsString());
                        jobPosition.setFormFieldValue(o.get("jobPosition").getAsString());
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // For HTTP failures the error body text is logged; other throwables log their
                // message.
                if (throwable instanceof HttpException) {
                    try {
                        Log.d("mydataFragment", "erro ao fazer chamada de webcall " + ((HttpException) throwable).response().errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else Log.d("mydataFragment", throwable.getLocalizedMessage());
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Gives one row a fully rounded background, otherwise a rounded top on the first, a rounded
     * bottom on the last and squared ones in between. With four rows the result is top, squared,
     * squared, bottom.
     */
    public void setFieldListBackground(ArrayList<View> fieldsLayouts){
        // An empty list makes get(0) throw, and that exception is silently dropped, so nothing is
        // styled.
        try {
            if (fieldsLayouts.size() == 1){
                fieldsLayouts.get(0).setBackground(getContext().getResources().getDrawable(R.drawable.nordarex_form_accountform_rounded));
            }else {
                fieldsLayouts.get(0).setBackground(getContext().getResources().getDrawable(R.drawable.nordarex_form_accountform_roundedtop));
            }
            for (int i = 1; i < fieldsLayouts.size(); i++) {
                if ((i+1) == fieldsLayouts.size()){
                    fieldsLayouts.get(i).setBackground(getContext().getResources().getDrawable(R.drawable.nordarex_form_accountform_roundedbottom));
                }else {
                    fieldsLayouts.get(i).setBackground(getContext().getResources().getDrawable(R.drawable.nordarex_form_accountform_squared));
                }
            }
        }catch (Exception e){}
    }

    /**
     * Walks the view tree depth-first and sets the asset font on every TextView leaf, including
     * subclasses such as buttons and edit texts.
     */
    private void overrideFonts(final Context context, final View v) {
        try {
            // Containers are checked first and only recursed into; the typeface is loaded again
            // for each TextView found.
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

    /**
     * A birthdate is valid when it parses as dd/MM/yyyy and is not later than now, so "31/12/2999"
     * fails; any parse error also returns false.
     */
    public boolean isValidBirthdate(String birthdate){
        boolean valid = true;
        try {
            String[] date = birthdate.split("/");
            String formatedDate = date[2]+"-"+date[1]+"-"+date[0];
            Date today = new Date();
            Date libBirthdate = NordaRex_DateUtils.getStringAsDate(formatedDate);
            // A date equal to now still passes, since only a strictly later time is rejected.
            if (today.getTime() < libBirthdate.getTime()) valid = false;
        }catch (Exception e){
            e.printStackTrace();
            valid = false;
        }
        return valid;
    }

    /**
     * Accepts either a valid CPF or a valid CNPJ after removing all non-digits; any exception
     * counts as invalid.
     */
    public boolean isValidCpfCnpj(String document){
        boolean validationResult = false;
        try {
            // Punctuation from the mask is dropped, so "12.345.678/0001-99" is checked as
            // "12345678000199".
            String doc = document.replaceAll("[^\\d]","");
            if  (NordaRex_CpfCnpjUtil.isValidCPF(doc) || NordaRex_CpfCnpjUtil.isValidCNPJ(doc)) validationResult = true;
        } catch (Exception ignored) {}
        return validationResult;
    }

    public boolean isValidFullName(String fullName){
        boolean valid = false;
        try {
            // Letters from any script plus space, period, apostrophe and hyphen; "Ana
            // D'Ávila-Souza" passes, "Ana2" and the empty string fail, and null throws and counts
            // as invalid.
            valid = Pattern.matches("^[\\p{L} .'-]+$", fullName);
        } catch (Exception ignored) {}
        return valid;
    }

    /**
     * A single-button dialog that only dismisses itself.
     */
    private void showAlertDialog(String title, String message){
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    /**
     * Called by each field when an edit is committed. Invalid values only show a dialog and send
     * nothing. Valid ones show a loading overlay and send a single-entry map keyed by the field
     * type.
     */
    @Override
    public void onEditedField(String formFieldType, String formValue, boolean isValid) {
        if (!isValid) showAlertDialog("Alteração de dado", "Por favor, verifique o dado inserido.");
        else {
            // The overlay is attached to the window's decor view, and both callbacks stop it.
            final NordaRex_LoadingAnimation load = new NordaRex_LoadingAnimation(getContext(), (ViewGroup)getActivity().getWindow().getDecorView());
            load.start();
            HashMap<String, String> userinfo = new HashMap<>();
            // CPF and birthdate are read back from their own fields rather than from formValue, so
            // they can be reshaped before sending.
            switch (formFieldType){
                case "cpf":
                    // Removes non-word characters such as dots, dashes and slashes, e.g.
                    // "123.456.789-01" becomes "12345678901".
                    userinfo.put(formFieldType, cpf.getFieldValue().replaceAll("\\W",""));
                    break;
                case "birthdate":
                    String[] date = birthdate.getFieldValue().split("/");
                    String formatedDate = date[2]+"-"+date[1]+"-"+date[0];
                    userinfo.put(formFieldType, formatedDate);
                    break;
                default:
                    userinfo.put(formFieldType, formValue);
                    break;
            }
            // Success only stops the loading overlay; the local copy was already saved by the
            // field's edited listener.
            NordaRex_UserManager.getInstance().updateUserInfoWithAction(userinfo, new Action1<Response<Void>>() {
                @Override
                public void call(Response<Void> voidResponse) {
                    load.stop();
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    load.stop();
                    // After detachment there is no context for a dialog, so the error is dropped.
                    if (getContext() == null) return;
                    try {
                        // Expects an HTTP error body like {"error":{"message":...}}; a non-HTTP
                        // throwable or any other body shape falls through to the generic network
                        // error message.
                        JSONObject json = new JSONObject(((HttpException)throwable).response().errorBody().string());
                        showAlertDialog("Erro ao alterar dado" , json.getJSONObject("error").getString("message"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        showAlertDialog("Erro ao alterar dado" , getContext().getString(R.string.networkOperationErrorLoginError));
                    }
                }
            });
        }
    }
}
