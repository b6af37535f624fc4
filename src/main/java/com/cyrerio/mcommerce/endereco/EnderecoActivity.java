/*
 * Edits one delivery address. The form starts empty, or is filled from a stored address. An
 * eight-character CEP starts a background lookup (BuscaCEP) that fills the address, and a search
 * screen opened with request code 10 can supply a whole address instead. Both paths leave the
 * result in endereco, and atualizaEndereco then copies the typed number, complement, recipient and
 * reference onto it. Saving needs a successful lookup, a CEP of at least eight characters and a
 * numeric number; it stores the address locally, starts the server sync and sets salvou, which
 * finish turns into RESULT_OK carrying the address.
 */
package com.cyrerio.mcommerce.endereco;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.base.BaseActivity;
import com.cyrerio.mcommerce.provider.PerfilProvider;
import com.cyrerio.mcommerce.server.ServerDelegate;
import com.cyrerio.mcommerce.server.SetEnderecosServer;
import com.cyrerio.mcommerce.util.StringUtil;
import com.cyrerio.mcommerce.util.UIUtil;
import com.cyrerio.vo.EnderecoVO;

import java.util.HashMap;
import java.util.Map;

/**
 * Formulário para criação do endereço. Tentará buscar atualizar um endereço pelo CEP que for colocado
 */
public class EnderecoActivity extends BaseActivity {
	private static final String TAG = "EnderecoActivity";

	/**
	 * Null until a stored address is loaded or a lookup or search returns one; atualizaEndereco
	 * dereferences it, so its callers check or set it first.
	 */
	private EnderecoVO endereco;
	private EditText edCEP;
	private EditText edComp;
	private EditText edNumero;
	private EditText edDestinatario;
	private EditText edPontoRef;
	private TextView tvEndereco;
	/**
	 * Set only after a successful save; finish reads it to choose between RESULT_OK and
	 * RESULT_CANCELED.
	 */
	private boolean salvou;
	/**
	 * True while the last CEP lookup failed, so endereco does not match the typed CEP.
	 */
	private boolean cepComErro;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.endereco_edicao_activity);

		tvEndereco = (TextView) findViewById(R.id.tv_endereco_resumo);
		edCEP = (EditText) findViewById(R.id.ed_endereco_cep);
		edDestinatario = (EditText) findViewById(R.id.ed_endereco_destinatario);
		edPontoRef = (EditText) findViewById(R.id.ed_endereco_ponto_referencia);
		edComp = (EditText) findViewById(R.id.ed_endereco_comp);
		edNumero = (EditText) findViewById(R.id.ed_endereco_numero);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		TextView tv = (TextView) findViewById(R.id.tv_endereco_busca_cep);
		tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the address search screen; its answer arrives in onActivityResult under
				// request code 10.
				Intent i = new Intent("action_busca_endereco");
				i.addCategory(getPackageName());
				startActivityForResult(i, 10);
			}
		});

		// A missing extra or 0 means a new address, so endereco stays null until a CEP lookup or
		// the search screen fills it.
		int idEndereco = getIntent().getIntExtra("id_endereco", 0);
		if (idEndereco > 0) {
			endereco = new PerfilProvider(this).getEnderecoByID(idEndereco);
			if (endereco != null) {
				popula();
				tvEndereco.setText(StringUtil.getTextEndereco(endereco, false));
			}
		}

        // The watchers are attached only after popula, so filling the form from a stored address
        // triggers neither a CEP lookup nor a summary rebuild.
        edNumero.addTextChangedListener(txWatcherNumero);
        edComp.addTextChangedListener(txWatcherNumero);
		edCEP.addTextChangedListener(txWatcher);
	}

	private void popula() {
		UIUtil.populaItem(edCEP, endereco.getCep());
		UIUtil.populaItem(edComp, endereco.getComplemento());
		UIUtil.populaItem(edNumero, endereco.getNumero());
		UIUtil.populaItem(edDestinatario, endereco.getDestinatario());
		UIUtil.populaItem(edPontoRef, endereco.getPontoReferencia());
	}

	/**
	 * Overlays the current form values onto endereco and returns that same object; a number that
	 * does not parse, such as "12a" or an empty field, is stored as 0.
	 */
	public EnderecoVO atualizaEndereco() {
		endereco.setCep(edCEP.getText().toString());
		try {
			endereco.setNumero(Integer.parseInt(edNumero.getText().toString()));
		} catch (NumberFormatException e) {
			endereco.setNumero(0);
		}
		endereco.setComplemento(edComp.getText().toString());
		endereco.setDestinatario(edDestinatario.getText().toString());
		endereco.setPontoReferencia(edPontoRef.getText().toString());

		return endereco;
	}
	
    private boolean salvar() {
        // Refuses to save when no address has been found or the last lookup failed, since endereco
        // would not match the typed CEP.
        if(endereco == null || cepComErro){
            Toast.makeText(this, "Por favor, informe um CEP para buscar um endereço.", Toast.LENGTH_LONG).show();
            edCEP.requestFocus();
        }else if(edCEP.getText().toString().length()<8){
            Toast.makeText(this, "Por favor, informe um CEP para buscar um endereço.", Toast.LENGTH_LONG).show();
            edCEP.requestFocus();
        }else if(edNumero.getText().toString().length()>0){
            try{
                Integer.parseInt(edNumero.getText().toString());
            }catch (NumberFormatException e){
                Toast.makeText(this, "Por favor, informe o NÚMERO do endereço.", Toast.LENGTH_LONG).show();
                edNumero.requestFocus();
                return false;

            }
            atualizaEndereco();
            salvou = true;
            PerfilProvider perfilProvider = new PerfilProvider(this);
            // The provider's returned object replaces endereco, so finish hands back what the
            // provider returned.
            endereco = perfilProvider.setEndereco(endereco);
            // Syncs the addresses with the server in the background; this method returns true
            // without waiting for it.
            new SetEnderecosServer(this).execute();
            return true;
        }else{
            Toast.makeText(this, "Por favor, informe o NÚMERO do endereço.", Toast.LENGTH_LONG).show();
            edNumero.requestFocus();
        }
        return false;
	}
	
	@Override
	public void finish() {
		if (salvou) {
			Intent data = new Intent();
			data.putExtra("endereco", endereco);
			this.setResult(RESULT_OK, data);
		} else {
			this.setResult(RESULT_CANCELED);
		}
		super.finish();
	}

	/**
	 * Looks up the address for one CEP off the UI thread and shows a progress dialog meanwhile;
	 * doInBackground returns null on any exception, and onPostExecute updates endereco, cepComErro
	 * and the summary.
	 */
	class BuscaCEP extends AsyncTask<String, String, Map<String, Object>> {
		ProgressDialog dialog;
		boolean cepEncontrado = false;
		private Activity ctx;

		public BuscaCEP(Activity ctx) {
			super();
			this.dialog = new ProgressDialog(ctx);
			this.ctx = ctx;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.dialog.setMessage("Buscando seu endereço pelo CEP...");
			this.dialog.show();
		}

		@Override
		protected Map<String, Object> doInBackground(String... cep) {
			Map<String, Object> end = null;
			try {
				end = ServerDelegate.getInstance(ctx).getEnderecoByCEP(cep[0]);
				Log.d(TAG, "EnderecoEntregaFOLFragment.BuscaCEP.doInBackground() " + " " + end);
				// Adds the typed CEP to the returned map so the address built from it carries that
				// CEP; a null result from the server makes this put throw, and the catch returns
				// null.
				end.put("cep", cep[0]);
			} catch (Exception e) {
				e.printStackTrace();
				end = null;
			}
			return end;
		}

		@Override
		protected void onPostExecute(Map<String, Object> retorno) {
			super.onPostExecute(retorno);
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// A failed lookup arrives as null. It is replaced with a map holding an error entry so
			// the get below can't throw and the failure is shown.
			if (retorno == null) {
				retorno = new HashMap<String, Object>();
				retorno.put("erro", "Não foi possível buscar o endereço pelo CEP.");
			}

			String erro = (String) retorno.get("erro");
			if (erro != null) {
				cepComErro = true;
				tvEndereco.setText("");
				Toast.makeText(EnderecoActivity.this, erro, Toast.LENGTH_LONG).show();
			} else {
				cepComErro = false;
				// With no address yet, a new one is built from the map; otherwise the existing
				// object is updated in place.
				if (endereco == null) {
					endereco = new EnderecoVO(retorno);
				} else {
					endereco.atualizaEndereco(retorno);
				}
				// Reapplies the form fields so the number and complement already typed survive the
				// lookup.
				atualizaEndereco();
				tvEndereco.setText(StringUtil.getTextEndereco(endereco, false));
				Toast.makeText(ctx, "Seu endereco foi encontrado pelo seu CEP.", Toast.LENGTH_SHORT).show();
				edNumero.requestFocus();
			}
		}
	}

	public void buscarGPS(View v) {
		Intent i = new Intent("action_busca_endereco");
		i.addCategory(getPackageName());
		startActivityForResult(i, 10);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("END", ">>> " + data);
		if (requestCode == 10 && resultCode == RESULT_OK) {
			endereco = (EnderecoVO) data.getSerializableExtra("endereco");
			if (endereco != null) {
				// The watcher is detached while the CEP field is set; otherwise writing an
				// eight-character CEP would start a lookup that could overwrite the address just
				// returned.
				edCEP.removeTextChangedListener(txWatcher);
				cepComErro = false;
				edCEP.setText(endereco.getCep());
				atualizaEndereco();
				tvEndereco.setText(StringUtil.getTextEndereco(endereco, false));
				Toast.makeText(getBaseContext(), "Seu endereco foi encontrado pelo GPS.", Toast.LENGTH_SHORT).show();
				edCEP.addTextChangedListener(txWatcher);
				edNumero.requestFocus();
			}
		}
	}

	private TextWatcher txWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void afterTextChanged(Editable s) {
			String cep = s.toString();
			// Only an exact length of 8 starts a lookup: typing "12345678" fires on the eighth
			// character, while a ninth character or a deletion back to seven fires nothing.
			if (cep.length() == 8) {
				new BuscaCEP(EnderecoActivity.this).execute(cep);
			}
		}
	};
    /**
     * Shared by the number and complement fields; it rebuilds the summary as they are typed.
     */
    private TextWatcher txWatcherNumero = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void afterTextChanged(Editable s) {
            // no address yet until a CEP has been looked up
            if (endereco == null) {
                return;
            }
            atualizaEndereco();
            tvEndereco.setText(StringUtil.getTextEndereco(endereco, false));
        }
    };

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_salvar, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ok = false;
		int id = item.getItemId();
		if (id == android.R.id.home) {
            finish();
            ok = true;
		} else if (id == R.id.action_save) {
            // A failed save has already shown its own message and keeps the screen open; the item
            // counts as handled either way.
            if(salvar()) {
                Toast.makeText(this, "Endereço salvo com sucesso", Toast.LENGTH_LONG).show();
                finish();
            }
            ok = true;
        } else {
            ok = super.onOptionsItemSelected(item);
		}
		return ok;
	}

}
