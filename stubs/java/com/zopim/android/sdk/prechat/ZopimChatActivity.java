/*
 * Stand-in for the Zopim chat SDK's (com.zopim.android:sdk, not served on Maven Central)
 * com.zopim.android.sdk.prechat.ZopimChatActivity: only what this project calls. A plain Activity
 * with the pre-chat form's fields as EditTexts built in code; needs its own manifest entry.
 */
package com.zopim.android.sdk.prechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;

import java.util.ArrayList;
import java.util.List;

public class ZopimChatActivity extends Activity {

    private static final String EXTRA_CONFIG = "zopim_session_config";

    private final List<EditText> requiredFields = new ArrayList<>();

    public static void startActivity(Context context, ZopimChat.SessionConfig config) {
        Intent intent = new Intent(context, ZopimChatActivity.class);
        intent.putExtra(EXTRA_CONFIG, config);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZopimChat.SessionConfig config = (ZopimChat.SessionConfig) getIntent().getSerializableExtra(EXTRA_CONFIG);
        PreChatForm form = config == null ? null : config.getPreChatForm();
        VisitorInfo visitor = ZopimChat.getVisitorInfo();

        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        if (form != null) {
            addField(layout, "Nome", form.name, visitor == null ? null : visitor.getName(), InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            addField(layout, "E-mail", form.email, visitor == null ? null : visitor.getEmail(), InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            addField(layout, "Telefone", form.phoneNumber, visitor == null ? null : visitor.getPhoneNumber(), InputType.TYPE_CLASS_PHONE);
            // Here the department is a free-text field, whereas the Zopim SDK lets the visitor
            // choose from the account's departments.
            addField(layout, "Departamento", form.department, null, 0);
            addField(layout, "Mensagem", form.message, null, InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }

        final Button start = new Button(this);
        start.setText("Iniciar chat");
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean complete = true;
                for (EditText field : requiredFields) {
                    if (field.getText().toString().trim().isEmpty()) {
                        field.setError("Obrigatório");
                        complete = false;
                    }
                }
                // A complete form is only locked here, with a status line added; the Zopim SDK's
                // activity goes on to a live chat with an agent, which this stub never opens.
                if (complete) {
                    for (EditText field : requiredFields) {
                        field.setEnabled(false);
                    }
                    start.setVisibility(View.GONE);
                    TextView status = new TextView(ZopimChatActivity.this);
                    status.setText("Chat iniciado. Aguarde um atendente.");
                    layout.addView(status);
                    ZopimChat.trackEvent("Pre-chat form sent");
                }
            }
        });
        layout.addView(start);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
    }

    /**
     * An unset field is not asked for. A REQUIRED field that the visitor's info fills is locked.
     */
    private void addField(LinearLayout layout, String hint, PreChatForm.Field field, String value, int variation) {
        if (field == null) {
            return;
        }
        EditText editText = new EditText(this);
        editText.setHint(hint);
        editText.setInputType(variation == InputType.TYPE_CLASS_PHONE ? variation : InputType.TYPE_CLASS_TEXT | variation);
        if (value != null && !value.isEmpty()) {
            editText.setText(value);
            editText.setEnabled(field == PreChatForm.Field.REQUIRED_EDITABLE);
        }
        requiredFields.add(editText);
        layout.addView(editText);
    }
}
