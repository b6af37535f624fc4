/*
 * Shows one form with up to three inputs (full name, CPF/CNPJ and birthdate) and lets a host hide
 * the ones it does not need, check them and read their values. onCreate reads the flags from the
 * arguments bundle, and onViewCreated attaches the CPF/CNPJ and date masks. onResume finds the
 * field containers, hides the unneeded ones and rebuilds fieldsLayouts with the visible containers
 * from top to bottom. That list drives the background shapes: the first is rounded on top, the
 * last is rounded at the bottom, the others are squared. The hover methods set matching error
 * variants, so hover calls only take effect after onResume has filled the list.
 */
package nordarex.com.pay_lib;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.dalraro.masks.InputMask;

import nordarex.com.pay_lib.utils.NordaRex_CpfCnpjUtil;
import nordarex.com.pay_lib.utils.NordaRex_DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

public class NordaRex_AdditionalDataFragment extends Fragment {

    private static final String ARG_NEEDSFULLNAME = "needsFullName";
    private static final String ARG_NEEDSCPF = "needsCPF";
    private static final String ARG_NEEDSBIRTHDAY = "needsBirthday";

    //Layout container dos textviews e textinputs
    private RelativeLayout fullNameLayout;
    private RelativeLayout cpfLayout;
    private RelativeLayout birthdayLayout;

    //Campos de preenchimento dos dados adicionais
    private TextInputEditText fullnameInput;
    private EditText birtdateText;
    private TextInputEditText cpfInput;

    /**
     * Visible field containers in screen order. The list is rebuilt on every resume and chooses
     * each container's background by its position.
     */
    private ArrayList<View> fieldsLayouts = new ArrayList<>();

    private boolean needsFullName;
    private boolean needsCpf;
    private  boolean needsBirthdate;

    //Funçao para poder criar um Fragment Configurado
    public static NordaRex_AdditionalDataFragment newInstance(boolean needsFullName, boolean needsCPF, boolean needsBirthDay)
    {
        // The flags travel in the arguments bundle, which the framework keeps when it recreates
        // the fragment, and onCreate reads them back.
        NordaRex_AdditionalDataFragment fragment = new NordaRex_AdditionalDataFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_NEEDSFULLNAME, needsFullName);
        args.putBoolean(ARG_NEEDSCPF, needsCPF);
        args.putBoolean(ARG_NEEDSBIRTHDAY, needsBirthDay);
        fragment.setArguments(args);

        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments every flag stays false, and onResume then hides all three fields.
        if (getArguments() != null) {
            needsFullName = getArguments().getBoolean(ARG_NEEDSFULLNAME);
            needsCpf = getArguments().getBoolean(ARG_NEEDSCPF);
            needsBirthdate = getArguments().getBoolean(ARG_NEEDSBIRTHDAY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nordarex_fragment_additional_data, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Masks are attached here once per view; onResume looks up the same views again.
        birtdateText = (android.widget.EditText) view.findViewById(R.id.input_additionaldatafrag_birthday);
        cpfInput = (TextInputEditText) view.findViewById(R.id.input_additionaldatafrag_cpf);

        //Registrando mascara de CPF/CNPJ no input de CPF
        cpfInput.addTextChangedListener(new NordaRex_CpfCnpjTextWatcher(cpfInput));

        //Aplicando mascara de data de nascimento
        birtdateText.addTextChangedListener(new InputMask(birtdateText, "##/##/####"));
    }

    @Override
    public void onResume() {
        super.onResume();

        //Capturando layout que dão corpo e background para os inputs EditText
        fullNameLayout = (RelativeLayout) getView().findViewById(R.id.textview_additionaldatafrag_fullName);
        cpfLayout = (RelativeLayout) getView().findViewById(R.id.textview_additionaldatafrag_cpf);
        birthdayLayout = (RelativeLayout) getView().findViewById(R.id.textview_additionaldatafrag_birthday);

        //Capturando campos de preenchimento dos dados adicionais
        fullnameInput = (TextInputEditText) getView().findViewById(R.id.input_additionaldatafrag_fullName);
        birtdateText = (android.widget.EditText) getView().findViewById(R.id.input_additionaldatafrag_birthday);
        cpfInput = (TextInputEditText) getView().findViewById(R.id.input_additionaldatafrag_cpf);

        //omitindo os campos necessarios
        fieldsLayouts.clear();
        // Containers are added in layout order, which fieldsLayouts relies on for its first and
        // last positions. The clear just above keeps repeated resumes from adding them twice.
        if(!needsFullName)
            fullNameLayout.setVisibility(View.GONE);
        else
            fieldsLayouts.add(fullNameLayout);
        if(!needsCpf)
            cpfLayout.setVisibility(View.GONE);
        else
            fieldsLayouts.add(cpfLayout);
        if(!needsBirthdate)
            birthdayLayout.setVisibility(View.GONE);
        else
            fieldsLayouts.add(birthdayLayout);

        //Overrides de fontes
        overrideFonts(getContext(), getView());
        //desmarcando todos os campos
        unhoverAllFields();

    }

    /**
     * Same recursive font walk as in the activity. A failure on one child is printed and its
     * siblings are still processed.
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

    //Verifica se o CNPJ/CPF eh valido
    public boolean isValidCpfCnpj(){
        boolean valid = false;
        try {
            // Keeps only the digits, so a masked "12.345.678/0001-90" is checked as
            // "12345678000190". Any exception, such as cpfInput not yet being found, yields false.
            String fieldValue = cpfInput.getText().toString().replaceAll("[^\\d]", "");
            valid = NordaRex_CpfCnpjUtil.isValidCPF(fieldValue) || NordaRex_CpfCnpjUtil.isValidCNPJ(fieldValue);
        }
        catch (Exception e)
        {

        }
        return valid;
    }

    //Verifica se o nome eh valido
    public boolean isValidFullName()
    {
        boolean valid = false;
        try {
            // An empty name fails, because the pattern needs at least one allowed character.
            String name = fullnameInput.getText().toString();
            valid = Pattern.matches("^[\\p{L} .'-]+$", name);
        }
        catch (Exception e)
        {

        }
        return valid;
    }

    //Verifica se a data de nascimento eh valida
    public boolean isValidBirthdate()
    {
        boolean valid = false;
        try {
            Date today = new Date();
            // Goes through getFormatedBirtdate, so an incomplete entry like "05/03" throws there
            // and the result is false. A date later than now is also rejected.
            Date birtdate = NordaRex_DateUtils.getStringAsDate(getFormatedBirtdate());
            valid = (today.getTime() >= birtdate.getTime()) ? true : false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return (valid);
    }

    //Desmarca (tira hover) todos os campos inseridos na lista de fieldlayouts
    public void unhoverAllFields()
    {
        try {
            // With an empty list, get(0) throws and the catch leaves every background as it was.
            // For example, three visible fields get rounded-top, squared and rounded-bottom, while
            // a single field gets the fully rounded shape.
            if(fieldsLayouts.size() == 1)
                fieldsLayouts.get(0).setBackground(getContext().getResources().getDrawable(R.drawable.nordarex_form_accountform_rounded));
            else
                fieldsLayouts.get(0).setBackground(getContext().getResources().getDrawable(R.drawable.nordarex_form_accountform_roundedtop));

            for(int i =1; i < fieldsLayouts.size(); i++)
            {
                if(i + 1 == fieldsLayouts.size())
                    fieldsLayouts.get(i).setBackground(getContext().getResources().getDrawable(R.drawable.nordarex_form_accountform_roundedbottom));
                else
                    fieldsLayouts.get(i).setBackground(getContext().getResources().getDrawable(R.drawable.nordarex_form_accountform_squared));
            }
        }
         catch(Exception e)
        {

        }

    }

    //Da hover no layout contendo o view
    private void hoverField(View v)
    {
        try {
            // View equality here is identity, so a hidden container, which is not in the list,
            // gets no change.
            if(v.equals(fieldsLayouts.get(0))){
                if (fieldsLayouts.size() == 1)
                    fieldsLayouts.get(0).setBackground(getContext().getResources().getDrawable(R.drawable.nordarex_form_accountform_rounded_error));
                else
                    fieldsLayouts.get(0).setBackground(getContext().getResources().getDrawable(R.drawable.nordarex_form_accountform_roundedtop_error));
            }
            // Only the entry matching v changes. The i + 1 == size test picks the bottom shape for
            // the last entry, so with two fields, index 1 gets the rounded-bottom error shape.
            for(int i =1; i < fieldsLayouts.size(); i++)
            {
                if(v.equals(fieldsLayouts.get(i))) {
                if (i + 1 == fieldsLayouts.size())
                    fieldsLayouts.get(i).setBackground(getContext().getResources().getDrawable(R.drawable.nordarex_form_accountform_roundedbottom_error));
                else
                    fieldsLayouts.get(i).setBackground(getContext().getResources().getDrawable(R.drawable.nordarex_form_accountform_squared_error));
                }
            }
        }
        catch (Exception e)
        {

        }

    }
    //Remove o hover do campo
    private void unHoverField(View v)
    {
        try {
            // Mirrors hoverField, restoring the normal shape for the same position.
            if(v.equals(fieldsLayouts.get(0))){
                if (fieldsLayouts.size() == 1)
                    fieldsLayouts.get(0).setBackground(getContext().getResources().getDrawable(R.drawable.nordarex_form_accountform_rounded));
                else
                    fieldsLayouts.get(0).setBackground(getContext().getResources().getDrawable(R.drawable.nordarex_form_accountform_roundedtop));
            }
            for(int i =1; i < fieldsLayouts.size(); i++)
            {
                if(v.equals(fieldsLayouts.get(i))) {
                    if (i + 1 == fieldsLayouts.size())
                        fieldsLayouts.get(i).setBackground(getContext().getResources().getDrawable(R.drawable.nordarex_form_accountform_roundedbottom));
                    else
                        fieldsLayouts.get(i).setBackground(getContext().getResources().getDrawable(R.drawable.nordarex_form_accountform_squared));
                }
            }
        }
        catch (Exception e)
        {

        }
    }

    public void hoverFullname()
    {
        try {
            // hoverField catches its own exceptions, so when the full name field is hidden this
            // call simply changes nothing.
            hoverField(fullNameLayout);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void unhoverFullName()
    {
        try {
            unHoverField(fullNameLayout);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void hoverCPF()
    {
        try {
            hoverField(cpfLayout);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void unHoverCPF()
    {
        try {
            unHoverField(cpfLayout);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void hoverBirthdate()
    {
        try {
            hoverField(birthdayLayout);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void unHoverBirthdate()
    {
        try {
            unHoverField(birthdayLayout);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public String getCPFValues()
    {
        // Returns only the digits, matching what isValidCpfCnpj checks.
        return  cpfInput.getText().toString().replaceAll("[^\\d]", "");
    }

    public String getFullName()
    {
        // Returns the raw, untrimmed text; isValidFullName performs the check.
        return fullnameInput.getText().toString();
    }

    //retorna a data de nascimento no formato YYYY-MM-DD
    public String getFormatedBirtdate()
    {
        // Expects the masked day/month/year form, so "05/03/1990" gives "1990-03-05". With fewer
        // than three parts, the indexing throws.
        String[] values = birtdateText.getText().toString().split("/");
        return values[2] + "-" + values[1] + "-" + values[0];
    }

}
