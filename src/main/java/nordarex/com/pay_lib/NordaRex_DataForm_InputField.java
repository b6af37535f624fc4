/*
 * Compound form row made of an icon, a text field that starts disabled, and an edit/save label
 * that toggles editing. Tapping save hides the keyboard and asks for confirmation. On yes, the
 * text counts as verified only if it is non-empty and passes the optional verifier;
 * NordaRex_EditedFormListener always receives the field type, text and flag, and
 * NordaRex_WasEditedForm is called only when verified. On no, the text is restored from the
 * snapshot taken when editing began.
 */
package nordarex.com.pay_lib;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

class NordaRex_DataForm_InputField extends RelativeLayout {

    private TextInputEditText formField;
    private ImageView formIcon;
    /**
     * True between an edit tap and the following save tap, and decides which branch the label's
     * click runs.
     */
    private boolean isEditing;
    /**
     * Snapshot taken when editing begins, which the no button restores.
     */
    private String lastSavedtext;
    private NordaRex_EditedFormListener listener;
    private NordaRex_WasEditedForm editedListener;
    private String formFieldType;
    private NordaRex_Verification verificationInterface;

    public NordaRex_DataForm_InputField(Context context) {
        super(context);
        // An unattached view is its own root view, so the layout's children are added to this
        // view. Each constructor does this before inflateLayout looks them up.
        inflate(context, R.layout.nordarex_inputtext_dataform, (ViewGroup) getRootView());
        inflateLayout();
    }

    public NordaRex_DataForm_InputField(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.nordarex_inputtext_dataform, (ViewGroup) getRootView());
        inflateLayout();
    }

    public NordaRex_DataForm_InputField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.nordarex_inputtext_dataform, (ViewGroup) getRootView());
        inflateLayout();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public NordaRex_DataForm_InputField(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate(context, R.layout.nordarex_inputtext_dataform, (ViewGroup) getRootView());
        inflateLayout();
    }

    public EditText getEditable() {
        return this.formField;
    }

    public String getFieldValue() {
        return formField.getText().toString().isEmpty() ? "" : formField.getText().toString();
    }

    public void setFieldEditable(boolean isEditable) {
        // INVISIBLE keeps the label's space in the layout.
        if (isEditable) findViewById(R.id.textview_dataForm_editField).setVisibility(VISIBLE);
        else findViewById(R.id.textview_dataForm_editField).setVisibility(INVISIBLE);
    }

    private void inflateLayout() {
        LayoutInflater inflater = (LayoutInflater) this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.nordarex_inputtext_dataform, (ViewGroup) this.getRootView(), false);

        formIcon = (ImageView) findViewById(R.id.imageview_dataform_icon);
        formField = (TextInputEditText) findViewById(R.id.textview_dataform_insertable);
        formField.setEnabled(false);
        findViewById(R.id.textview_dataForm_editField).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                if(isEditing) {
                    isEditing = false;
                    ((TextView) view).setText("editar");
                    formField.setEnabled(false);
                    formField.clearFocus();
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    (new AlertDialog.Builder(getContext()))
                            .setTitle("Alteração de dados")
                            .setMessage("Você tem certeza que deseja alterar o dado?")
                            .setPositiveButton("sim", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();

                                    // Java's && short-circuits, so the verifier is never called
                                    // for empty text, and empty text is always reported as
                                    // unverified.
                                    boolean verified = formField.getText().toString().isEmpty() ? false : true;
                                    if(verificationInterface != null)
                                        verified = verified && verificationInterface.verify(formField.getText().toString());
                                    // Called without a null check, so setListener must be called
                                    // before a save is confirmed. The same holds for
                                    // setEditedListener once the text is verified.
                                    listener.onEditedField(formFieldType, formField.getText().toString(), verified);

                                    if(verified) {
                                        editedListener.onEdited();
                                    }
                                }
                            }).setNegativeButton("não", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    // The field is already disabled at this point, and neither
                                    // listener is told about the cancelled edit.
                                    formField.setText(lastSavedtext);
                                }
                            }).show();
                } else {
                    isEditing = true;
                    ((TextView) view).setText("salvar");
                    lastSavedtext = formField.getText().toString();
                    formField.setEnabled(true);
                    formField.requestFocus();
                    imm.showSoftInput(formField, 0);
                }
            }
        });
    }

    public void setFormFieldType(String type) {
        this.formFieldType = type;
    }

    public void setFormIconDrawable(Drawable drawable) {
        formIcon.setImageDrawable(drawable);
    }

    public void setFormFieldValue(String data) {
        // Watchers such as masks added through setFormFieldMask run for the clearing and again for
        // the new value.
        formField.setText("");
        formField.setText(data);
    }

    public void setEditedListener(NordaRex_WasEditedForm listener) {
        this.editedListener = listener;
    }

    public void setFormFieldHint(String hint) {
        formField.setHint(hint);
    }

    public void setFormFieldMask(TextWatcher mask) {
        // Each call adds one more watcher and keeps the earlier ones, so repeated calls stack
        // masks.
        formField.addTextChangedListener(mask);
    }

    public void setAlphaNumeric(boolean alphaNumeric) {
        // true gives a person-name text keyboard. false gives a number keyboard that also accepts
        // a sign and a decimal point.
        if (alphaNumeric)
            formField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        else
            formField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    public void setVerificationInterface(NordaRex_Verification verificationInterface) {
        this.verificationInterface = verificationInterface;
    }

    public void setListener(NordaRex_EditedFormListener listener) {
        this.listener = listener;
    }

    interface NordaRex_EditedFormListener {
        void onEditedField(String type, String text, boolean verified);
    }

    interface NordaRex_Verification {
        boolean verify(String text);
    }

    interface NordaRex_WasEditedForm {
        void onEdited();
    }
}
