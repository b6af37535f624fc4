/*
 * Form for creating or editing the user's account. onCreate binds the fields and reads an optional
 * "usuario" extra; onResume fills the form from it in edit mode or shows the password fields in
 * create mode. cadastrar validates the input, copies it into usuario and starts EnviarCadastro,
 * which calls the server on a background thread to register or update. On an OK status it stores
 * the user as the logged-in profile and finishes with RESULT_OK, while back and home are blocked
 * as long as a logged-in user's data fails validaEntradas.
 */
package com.cyrerio.mcommerce.perfil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.base.BaseActivity;
import com.cyrerio.mcommerce.customview.ImageViewTint;
import com.cyrerio.mcommerce.provider.PerfilProvider;
import com.cyrerio.mcommerce.server.ServerDelegate;
import com.cyrerio.mcommerce.vo.UsuarioMCommerceVO;

import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity para edição ou inclusão do usuário logado.
 */
public class UsuarioCadastroActivity extends BaseActivity {
    private static final String TAG = "LoginActivity";
    /**
     * The user being edited; null means a new registration. cadastrar creates it on demand, and
     * the background task both reads it and resets it after a failed registration.
     */
    private UsuarioMCommerceVO usuario;
    private ImageViewTint btDtNascimento;
    private TextView tvDtNascimento;
    private EditText edEmail, edSenha, edReSenha, edNome, edCPF, edTelefone, edTelefoneDDD;
    /**
     * These TextViews act as a radio pair through their activated state; each click listener
     * activates one and deactivates the other.
     */
    private TextView rdSexoMasc, rdSexoFem;
    private Button btAlterarSenhas;
    private LinearLayout lnSenhas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        setContentView(R.layout.usuario_cadastro_activity);
        lnSenhas = (LinearLayout) findViewById(R.id.ln_perfil_senhas);
        btAlterarSenhas = (Button) findViewById(R.id.bt_perfil_alterar_senha);

        edEmail = (EditText) findViewById(R.id.ed_perfil_email);
        edSenha = (EditText) findViewById(R.id.ed_perfil_senha);
        edReSenha = (EditText) findViewById(R.id.ed_perfil_resenha);
        edNome = (EditText) findViewById(R.id.ed_perfil_nome);
        edCPF = (EditText) findViewById(R.id.ed_perfil_cpf);
        tvDtNascimento = (TextView) findViewById(R.id.tv_perfil_dt_nascimento);
        btDtNascimento = (ImageViewTint) findViewById(R.id.bt_selecionar_dt_nascimento);
        edTelefone = (EditText) findViewById(R.id.ed_perfil_telefone);
        edTelefoneDDD = (EditText) findViewById(R.id.ed_perfil_telefone_ddd);
        rdSexoMasc = (TextView) findViewById(R.id.rd_perfil_sexo_masc);
        rdSexoFem = (TextView) findViewById(R.id.rd_perfil_sexo_fem);

        rdSexoMasc.setOnClickListener(onClickSexoMasc);
        rdSexoFem.setOnClickListener(onClickSexoFem);

        TextView tvSexoMasc = (TextView) findViewById(R.id.tv_perfil_sexo_masc);
        TextView tvSexoFem = (TextView) findViewById(R.id.tv_perfil_sexo_fem);

        // Tapping a label toggles the choice the same way as tapping its marker.
        tvSexoMasc.setOnClickListener(onClickSexoMasc);
        tvSexoFem.setOnClickListener(onClickSexoFem);

        // Verifica se está editando o usuario ja cadastrado.
        if(getIntent().getExtras() != null) {
            // Read once here; onResume uses it to decide between edit and create mode.
            usuario = (UsuarioMCommerceVO) getIntent().getExtras().get("usuario");
        }

        btDtNascimento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });
    }

    /**
     * The listener is attached after show(); the chosen date's string form goes into
     * tvDtNascimento, which cadastrar later saves as the birth date.
     */
    public void showDatePickerDialog() {
        DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.show(getFragmentManager(), "datePicker");
        newFragment.setOnDateSelected(new DatePickerFragment.IOnDateSelected() {
            @Override
            public void onDateSelected(Date date, String dateStr) {
                tvDtNascimento.setText(dateStr);
            }
        });
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "UsuarioCadastroActivity.onResume() " + usuario);
        super.onResume();
        // Edit mode: the e-mail login cannot be changed and the password section is hidden. Create
        // mode shows the password fields but hides the change-password button.
        if(usuario != null) {
            edEmail.setEnabled(false);
            edEmail.setText(usuario.getLogin());
            edNome.setText(usuario.getNome());
            edCPF.setText(usuario.getCpf());

            tvDtNascimento.setText(usuario.getDataNasc());

            lnSenhas.setVisibility(View.GONE);

            edTelefone.setText(usuario.getTelefone());
            edTelefoneDDD.setText(usuario.getTelefoneDDD());
            if(usuario.getSexo() != null) {
                // Only "M" in any case marks the male option; any other non-null value marks
                // female, and a null sex leaves both markers as they are.
                boolean isMasculino = usuario.getSexo().equalsIgnoreCase("M");
                rdSexoMasc.setActivated(isMasculino);
                rdSexoFem.setActivated(!isMasculino);
            }

        } else {
            lnSenhas.setVisibility(View.VISIBLE);
            btAlterarSenhas.setVisibility(View.GONE);
        }
    }

    // lógica e chamada do servidor para realizar cadastro do usuario.
    public void cadastrar(View v) {
        // The view argument is not read, which is why onOptionsItemSelected can pass null.
        String login = edEmail.getText().toString();
        String nome = edNome.getText().toString();
        String ddd = edTelefoneDDD.getText().toString();
        String telefone = edTelefone.getText().toString();
        String cpf = edCPF.getText().toString();
        // Boolean.valueOf treats only "true" in any case as true, so the CPF is optional unless
        // the resource says true.
        boolean cpf_obrigatorio = Boolean.valueOf(getString(R.string.cpf_obrigatorio));

        String senha = edSenha.getText().toString();
        String confirmaSenha = edReSenha.getText().toString();

        PerfilProvider perfilProvider = new PerfilProvider(getBaseContext());
        // A stored logged-in user means this is a profile update, which skips the password checks
        // below.
        UsuarioMCommerceVO usuarioLogado = perfilProvider.getUsuarioLogado();

        boolean validado = false;
        String msgValidacao = "";

        // Checks run in order and only the first failing one sets the message. The name needs at
        // least 4 characters, the DDD exactly 2 and the phone 8 or 9.
        if(nome.length() <= 3) {
            msgValidacao = "Por favor, informe corretamente seu nome completo.";
        } else if(ddd.length() != 2) {
            msgValidacao = "Por favor, informe corretamente seu código de área (DDD) com dois dígitos.";
        } else if((telefone.length() != 8 && telefone.length() != 9)) {
            msgValidacao = "Por favor, informe corretamente seu telefone.";
        } else if(!(!cpf_obrigatorio && cpf.length() <= 0) && (cpf.equals("") || cpf.length() != 11)) {
            msgValidacao = "Por favor, informe corretamente seu CPF.";
        } else if(!isEmailValid(login)) {
            msgValidacao = "Por favor, informe um e-mail válido.";
        } else if(usuarioLogado != null) {
            validado = true;
        } else if (senha.length() <= 3) {
            msgValidacao = "Por favor, informe uma senha com mais de 3 caracteres.";
        } else if (!senha.equals(confirmaSenha)) {
            msgValidacao = "Por favor, repita a senha corretamente.";
        } else {
            validado = true;
        }

        if(validado == false) {
            Toast.makeText(getBaseContext(), msgValidacao, Toast.LENGTH_LONG).show();
        } else {
            boolean bCadastra = false;
            // A null usuario turns this into a registration; otherwise the existing object is
            // updated in place and sent as an update.
            if(usuario == null) {
                usuario = new UsuarioMCommerceVO();
                bCadastra = true;
            }
            usuario.setLogin(login);
            usuario.setNome(nome);
            usuario.setCpf(cpf);
            usuario.setDataNasc(tvDtNascimento.getText().toString());
            usuario.setTelefoneDDD(ddd);
            usuario.setTelefone(telefone);
            // Defaults to "M" unless the female marker is activated, so an untouched choice is
            // saved as male.
            String sexo = "M";
            if(rdSexoFem.isActivated()) {
                sexo = "F";
            }
            usuario.setSexo(sexo);
            // The password field is copied in both modes, including when its section is hidden.
            usuario.setSenha(senha);

            // execute() passes no parameters; the task reads usuario and its own flag instead.
            EnviarCadastro tarefaCadastro = new EnviarCadastro(this, bCadastra);
            tarefaCadastro.execute(); // Thread interna.
        }
    }

    /**
     * Verifica se email é valido. Apenas caracteres aceitos.
     */
    public boolean isEmailValid(String email) {
        boolean isValid = false;
        String expression = "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$";
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    private View.OnClickListener onClickSexoMasc = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            rdSexoMasc.setActivated(true);
            rdSexoFem.setActivated(false);

        }
    };

    private View.OnClickListener onClickSexoFem = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            rdSexoFem.setActivated(true);
            rdSexoMasc.setActivated(false);
        }
    };

    // Ações
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home: when validaEntradas fails and a user is logged in, a message is shown and the call
        // falls through to the superclass; otherwise the screen closes with RESULT_CANCELED. Save
        // runs cadastrar.
        int id = item.getItemId();
        if(id == android.R.id.home) {
            boolean validado = validaEntradas();
            PerfilProvider perfilProvider = new PerfilProvider(getBaseContext());
            UsuarioMCommerceVO usuarioLogado = perfilProvider.getUsuarioLogado();

            if (!validado && usuarioLogado != null) {
                Toast.makeText(getBaseContext(), "Por favor, complete as informações.", Toast.LENGTH_LONG).show();
            } else {
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;
            }
        } else if (id == R.id.action_save) {
            cadastrar(null);
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_salvar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // The cancelled result is set before validation, so it is already in place when
        // super.onBackPressed closes the screen.
        setResult(Activity.RESULT_CANCELED);

        boolean validado = validaEntradas();
        PerfilProvider perfilProvider = new PerfilProvider(getBaseContext());
        UsuarioMCommerceVO usuarioLogado = perfilProvider.getUsuarioLogado();
        // Leaving is blocked only when a user is logged in and the form fails validation; without
        // a logged-in user the screen can always be left.
        if(!validado && usuarioLogado != null) {
            Toast.makeText(getBaseContext(), "Por favor, complete as informações.", Toast.LENGTH_LONG).show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Applies the same name, DDD, phone and e-mail rules as cadastrar, without the CPF and
     * password checks.
     */
    private boolean validaEntradas() {
        String login = edEmail.getText().toString();
        String nome = edNome.getText().toString();
        String ddd = edTelefoneDDD.getText().toString();
        String telefone = edTelefone.getText().toString();
        boolean validado = false;

        if(nome.length() > 3 && ddd.length() == 2 && (telefone.length() == 8 || telefone.length() == 9)  && isEmailValid(login)) {
            validado = true;
        }
        return validado;
    }


    /**
     * Classe para envio do cadastro do usuário para o servidor.
     */
    class EnviarCadastro extends AsyncTask<Boolean, Void, Map<String, Object>> {
        private final static String TAG = "EnviarCadastro";
        private ProgressDialog dialog;
        Context ctx;
        /**
         * True for a registration, false for an update; it chooses the server call, the progress
         * text and the success message.
         */
        private boolean usuarioNovo = false;

        public EnviarCadastro(Context ctx, boolean cadastra) {
            // The dialog is built with the Activity passed in as its context.
            dialog = new ProgressDialog(ctx); // context
            this.ctx = ctx;
            this.usuarioNovo = cadastra;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(usuarioNovo) {
                dialog.setMessage("Criando novo cadastro...");
            } else {
                dialog.setMessage("Atualizando dados cadastrais...");
            }
            // Not cancelable, so the dialog stays until onPostExecute dismisses it.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Map<String, Object> doInBackground(Boolean... params) {
            // Runs off the main thread and ignores params; the returned map's "status" entry
            // decides the outcome in onPostExecute.
            Map<String,Object> map;
            if(usuarioNovo) {
                Log.d("CADASTRO", "CADASTRA");
                map = ServerDelegate.getInstance(ctx)
                        .cadastrar(usuario);
            } else {
                Log.d("CADASTRO", "ATUALIZAR");
                map = ServerDelegate.getInstance(ctx)
                        .atualizaUsuario(usuario);
            }
            return map;
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the result is handled, since an OK status finishes
            // the activity.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // A failed registration here means a null result or any status other than OK.
            if(usuarioNovo && (result == null || !"OK".equals(result.get("status")))) {
                // The next attempt is again sent as a new registration.
                usuario = null;
            }
            // Default text, used for an ERRO without a usable "msg" and for unknown statuses; a
            // null result shows no message at all.
            String msg = "Não foi possível cadastrar o usuario.";
            if(result != null) {
                if("OK".equals(result.get("status"))) {
                    // Stores the VO just sent as the logged-in user, after which back/home require
                    // valid data and cadastrar skips the password checks.
                    PerfilProvider perfilProvider = new PerfilProvider(UsuarioCadastroActivity.this);
                    perfilProvider.setUsuarioLogado(usuario);
                    if (usuarioNovo)
                        Toast.makeText(UsuarioCadastroActivity.this, "Cadastro realizado com sucesso.", Toast.LENGTH_LONG).show();
                    else {
                        Toast.makeText(UsuarioCadastroActivity.this, "Cadastro atualizado com sucesso.", Toast.LENGTH_LONG).show();
                    }
                    setResult(Activity.RESULT_OK);
                    finish();
                } else if("ERRO".equals(result.get("status"))) {
                    // Reading "msg" can throw, for instance when the key maps to null; any
                    // exception keeps the default message.
                    try {
                        if(result.containsKey("msg") && result.get("msg").toString().length() > 0) {// Mensagens de erro virindas do server.
                            msg = result.get("msg").toString();
                        }
                    } catch(Exception e) {
                    }
                    Toast.makeText(UsuarioCadastroActivity.this, msg, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(UsuarioCadastroActivity.this, msg, Toast.LENGTH_LONG).show();

                }
            }
        }
    }
}
