/*
 * Lets the user enter a credit card, checks it, and registers it with the server, keeping the
 * returned token locally on success. Typing the number detects the brand, shows its image and
 * opens the month/year picker. Confirming the picker fills the expiry and moves focus to the CVV
 * field, which then moves on to the name field once three characters are in. The save menu action
 * runs the checks in order and starts SalvarCartao, an AsyncTask that calls ServerDelegate off the
 * UI thread and writes the result to CartaoProvider. A boolean string resource, read into
 * cartaoCompleto, picks the mode: when it is true, name and CPF are hidden and not checked, and
 * the other server call is used.
 */
package com.cyrerio.mcommerce.cartoes;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.base.BaseActivity;
import com.cyrerio.mcommerce.provider.CartaoProvider;
import com.cyrerio.mcommerce.server.ServerDelegate;
import com.cyrerio.util.ImageDownloader;
import com.suru.myp.MonthYearPicker;

import java.util.HashMap;
import java.util.Map;

public class CartaoActivity extends BaseActivity {

    private EditText edValidade;
    private ImageView imBandeira;
    private EditText edNumero;
    private EditText edCVV;
    private EditText edNome;
    private EditText edCPF;
    /**
     * Brand detected from the number at its last edit, or null when the number matches neither
     * pattern. It both gates saving and is the brand stored with the token.
     */
    private String bandeira;
    /**
     * Expiry month and year are set only by the picker. Both stay 0 until a date is chosen, and
     * the save check relies on that to detect a missing expiry.
     */
    protected int validadeMes;
    protected int validadeAno;
    protected String validadeCartao;
    /**
     * When true, name and CPF are not shown or checked, the CVV field does not move focus on its
     * own, the full-card server call is used and 1 is stored as the card's flag.
     */
    boolean cartaoCompleto = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Boolean.parseBoolean gives true only for the text true, in any case, so any other
        // resource value keeps the name/CPF mode.
        cartaoCompleto = Boolean.parseBoolean(getResources().getString(R.string.cartao_completo));
        setContentView(R.layout.cartao_edicao_activity);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        imBandeira = (ImageView) findViewById(R.id.im_cartao_bandeira);
        edNumero = (EditText) findViewById(R.id.ed_cartao_numero);
        edNumero.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, and the brand is recomputed from the whole text, so deleting
                // a digit clears it again. Only a full 16-digit match opens the expiry picker.
                String cartao = getBandeiraByNroCartao(s.toString());
                bandeira = cartao;
                if (cartao == null) {
                    imBandeira.setImageBitmap(null);
                } else {
                    // Mastercard gets its own image, and the other recognised brand gets this
                    // default image.
                    String thumb = "http://i.imgur.com/6TljZjw.jpg";
                    if (cartao.equals("mastercard")) {
                        thumb = "http://i.imgur.com/wSyKLmM.jpg";
                    }
                    ImageDownloader.loadBitmap(imBandeira, thumb);
                    showValidadeDialog();
                }
            }
        });
        edCVV = (EditText) findViewById(R.id.ed_cartao_cvv);
        // The auto-advance listener is attached only in the name/CPF mode, because in the other
        // mode the name field is hidden. It refers to edNome, which is assigned below; this works
        // because text events only arrive after onCreate returns.
        if (!cartaoCompleto) {
            edCVV.addTextChangedListener(new TextWatcher() {
            	@Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

            	@Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

            	@Override
                public void afterTextChanged(Editable s) {
                    // More than two characters, that is a three-digit CVV, moves focus to the name
                    // field.
                    if (s.length() > 2) {
                        edNome.requestFocus();
                        moveFocus(edNome);
                    }
                }
            });
        }
        edNome = (EditText) findViewById(R.id.ed_cartao_nome);
        edCPF = (EditText) findViewById(R.id.ed_cartao_cpf);
        if (cartaoCompleto) {
	        edNome.setVisibility(View.GONE);
	        edCPF.setVisibility(View.GONE);
        }
        edValidade = (EditText) findViewById(R.id.ed_cartao_validade);
        edValidade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showValidadeDialog();
            }
        });
    }

    /**
     * Returns visa for 4 followed by 15 digits and mastercard for 51 to 55 followed by 14 digits.
     * Anything else, including spaces or separators, gives null. For example 4111111111111111
     * gives visa and 5500000000000004 gives mastercard, while 5600000000000000 gives null.
     */
    public static String getBandeiraByNroCartao(String nroCartao) {
        if (nroCartao.matches("4[0-9]{15}")) {
            return "visa";
        } else if (nroCartao.matches("5[1-5][0-9]{14}")) {
            return "mastercard";
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_salvar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Builds a new picker on each call. On confirmation it stores the month, shifted up by one
     * from the picker's value, and the year, and shows them as a two-digit month and four-digit
     * year (month 7 shows as 07). It then moves focus to the CVV field. There is no cancel
     * listener.
     */
    private void showValidadeDialog() {
        final MonthYearPicker myp = new MonthYearPicker(this);
        myp.build(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CartaoActivity.this.validadeMes = myp.getSelectedMonth() + 1;
                CartaoActivity.this.validadeAno = myp.getSelectedYear();
                CartaoActivity.this.edValidade.setText(String.format("%02d / %04d", validadeMes, validadeAno));
                moveFocus(CartaoActivity.this.edCVV);
            }
        }, null);
        myp.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_save) {
            // Checks run in this order and stop at the first failure: recognised brand, chosen
            // expiry, CVV of at least three characters. In the full-card mode it saves at that
            // point; otherwise it also needs a name of at least four characters and a CPF that
            // passes checkCPF.
            if (bandeira == null) {
                Toast.makeText(getBaseContext(), "Numeração não reconhecida por Visa ou Mastercard.", Toast.LENGTH_LONG).show();
            } else if (validadeAno == 0 || validadeMes == 0) {
                Toast.makeText(getBaseContext(), "Informe a validade do cartão.", Toast.LENGTH_LONG).show();
            } else if (edCVV.getText().toString().length() < 3) {
                Toast.makeText(getBaseContext(), "Informe o código de validação do cartão.", Toast.LENGTH_LONG).show();
            } else if (cartaoCompleto) {
                SalvarCartao salvar = new SalvarCartao(CartaoActivity.this, getValor());
                salvar.execute();
            } else if (edNome.getText().toString().length() < 4) {
                Toast.makeText(getBaseContext(), "Informe seu nome completo.", Toast.LENGTH_LONG).show();
            } else if (!checkCPF(edCPF.getText().toString())) {
                Toast.makeText(getBaseContext(), "Informe seu CPF corretamente.", Toast.LENGTH_LONG).show();
            } else {
                SalvarCartao salvar = new SalvarCartao(CartaoActivity.this, getValor());
                salvar.execute();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the request map from the current fields. The brand is recomputed from the number, and
     * validade is the year followed by the two-digit month, so month 3 of year Y becomes Y then
     * 03. Name and CPF are included even when their fields are hidden.
     */
    private Map<String, Object> getValor() {
        Map<String, Object> retorno = new HashMap<String, Object>();

        retorno.put("bandeira", getBandeiraByNroCartao(edNumero.getText().toString()));
        retorno.put("numero_cartao", edNumero.getText().toString());
        retorno.put("validade", String.format("%04d%02d", validadeAno, validadeMes));
        retorno.put("cvv", edCVV.getText().toString());
        retorno.put("cpf", edCPF.getText().toString());
        retorno.put("nome", edNome.getText().toString());

        return retorno;
    }

    /**
     * Posts to a Handler on the calling UI thread's looper with a 50 ms delay. The keyboard
     * request and focus change therefore run after the current event has finished, such as the
     * picker dialog closing.
     */
    private void moveFocus(final EditText edit) {
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edit, 0);
                edit.requestFocus();
            }
        }, 50);
    }

    /**
     * Validates an 11-digit CPF by its two mod-11 check digits. Strings of one repeated digit are
     * rejected first because they pass the check: for 11111111111 the first sum is 54, 54 % 11 =
     * 10 and r = 1, and the second sum is 65, 65 % 11 = 10 and r = 1. Input shorter than eleven
     * characters throws on charAt and returns false through the catch.
     */
    private static boolean checkCPF(String CPF) {
        boolean valido = false;
        if (CPF.equals("00000000000") ||
            CPF.equals("11111111111") ||
            CPF.equals("22222222222") || CPF.equals("33333333333") ||
            CPF.equals("44444444444") || CPF.equals("55555555555") ||
            CPF.equals("66666666666") || CPF.equals("77777777777") ||
            CPF.equals("88888888888") || CPF.equals("99999999999")) {
            valido = false;
        } else {
            char dig10, dig11;
            int sm, i, r, num, peso;

            try {
                sm = 0;
                peso = 10;
                // First check digit: the first nine digits are weighted 10 down to 2. For
                // 11144477735 the sum is 162, 162 % 11 = 8 and r = 3, so the tenth digit must be
                // 3.
                for (i = 0; i < 9; i++) {
                    // converte o i-esimo caractere do CPF em um numero:
                    // por exemplo, transforma o caractere '0' no inteiro 0
                    // (48 eh a posicao de '0' na tabela ASCII)
                    num = CPF.charAt(i) - 48;
                    sm = sm + (num * peso);
                    peso = peso - 1;
                }

                r = 11 - (sm % 11);
                // A remainder of 0 or 1 makes r 11 or 10, and both map to the digit 0.
                if ((r == 10) || (r == 11)) {
                    dig10 = '0';
                } else {
                    dig10 = (char) (r + 48); // converte no respectivo caractere numerico
                }

                sm = 0;
                peso = 11;
                // Second check digit: the first ten digits, including the tenth, are weighted 11
                // down to 2. For 11144477735 the sum is 204, 204 % 11 = 6 and r = 5, so the
                // eleventh digit must be 5.
                for (i = 0; i < 10; i++) {
                    num = CPF.charAt(i) - 48;
                    sm = sm + (num * peso);
                    peso = peso - 1;
                }

                r = 11 - (sm % 11);
                if ((r == 10) || (r == 11)) {
                    dig11 = '0';
                }
                else dig11 = (char) (r + 48);

                if ((dig10 == CPF.charAt(9)) && (dig11 == CPF.charAt(10))) {
                    valido = true;
                } else {
                    valido = false;
                }
            } catch (Exception erro) {
                valido = false;
            }
        }

        return (valido);
    }

    /**
     * Shows a progress dialog and sends the card map to the server in the background. On success
     * it saves a masked number and the returned token locally and closes the activity. The server
     * call is chosen by the same cartaoCompleto flag the checks used.
     */
    class SalvarCartao extends AsyncTask<Void, Void, Map<String, Object>> {
        private Map<String, Object> novoCartao;
        private ProgressDialog dialog;
        Context ctx;

        public SalvarCartao(Context ctx, Map<String, Object> cartao) {
            this.ctx = ctx;
            this.novoCartao = cartao;

            // Created on the UI thread, since execute is called from the menu handler. It is shown
            // in onPreExecute and dismissed in onPostExecute.
            dialog = new ProgressDialog(ctx);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage("Registrando novo cartão...");
            dialog.show();
        }

        @Override
        protected Map<String, Object> doInBackground(Void... params) {
            Map<String, Object> retorno;
            if (cartaoCompleto) {
            	retorno = ServerDelegate.getInstance(CartaoActivity.this).adicionarCartaoCompleto(novoCartao);
            } else {
            	retorno = ServerDelegate.getInstance(CartaoActivity.this).adicionarCartao(novoCartao);
            }
            return retorno;
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            super.onPostExecute(result);
            if (result != null) {
                // Concatenating with an empty string turns a missing status into the text null,
                // which fails the case-insensitive match instead of throwing.
                if (("" + result.get("status")).equalsIgnoreCase("ok")) {
                    String stCartao = (String) result.get("string_cartao");
                    // Keeps only the last four characters after a fixed prefix, so a returned
                    // 4111111111111111 is stored as xxxx 1111.
                    stCartao = "xxxx " + stCartao.substring(stCartao.length()-4, stCartao.length());
                    // The stored brand is the activity's current bandeira field, and 1 or 0
                    // records the mode the card was saved in.
                    new CartaoProvider(CartaoActivity.this).insert(
                            stCartao, (String) result.get("token_cartao"),
                            bandeira, cartaoCompleto? 1:0);
                    Toast.makeText(CartaoActivity.this, "Cartão registrado com sucesso.", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    // Any other status shows the server's msg text.
                    Toast.makeText(CartaoActivity.this, "" + result.get("msg"), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(CartaoActivity.this, "Não foi possível registrar esse cartão.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
