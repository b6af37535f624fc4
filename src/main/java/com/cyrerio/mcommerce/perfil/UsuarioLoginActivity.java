/*
 * Shows a sign-in screen with two ways in: email and password, or the Facebook login button. The
 * button's callback runs a Graph "me" request and passes email, Facebook id, access token and name
 * to Autenticar; the form passes email and password. Autenticar calls ServerDelegate on a worker
 * thread. When the server answers "ok", it stores the user, addresses and cards locally and pushes
 * any pending delivery address. It then either finishes with RESULT_OK or opens registration so
 * the user can add a phone number. onActivityResult must forward results that are not from
 * registration to callbackManager, or the Facebook callback never fires.
 */
package com.cyrerio.mcommerce.perfil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.provider.CartaoProvider;
import com.cyrerio.mcommerce.provider.PedidoNovoProvider;
import com.cyrerio.mcommerce.provider.PerfilProvider;
import com.cyrerio.mcommerce.server.ServerDelegate;
import com.cyrerio.mcommerce.server.SetEnderecosServer;
import com.cyrerio.mcommerce.vo.UsuarioMCommerceVO;
import com.cyrerio.vo.EnderecoVO;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UsuarioLoginActivity extends Activity  {

	private static final String TAG = "LoginActivity";
	private Menu menu;
	private EditText edEmail, edSenha;

    private LoginButton loginButton;
    private CallbackManager callbackManager;
    public boolean loginOK;

	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
		 	super.onCreate(savedInstanceState);
	        getActionBar().setDisplayHomeAsUpEnabled(true);
	        getActionBar().setHomeButtonEnabled(true);

	        setContentView(R.layout.usuario_login_activity);
			edEmail = (EditText) findViewById(R.id.ed_perfil_email);
			edSenha = (EditText) findViewById(R.id.ed_perfil_senha);

            loginButton = (LoginButton) findViewById(R.id.login_button);
            // The email permission lets the Graph request return an email; if the user withholds
            // it, getString("email") throws and authentication never starts.
            loginButton.setReadPermissions("email");

            // This manager only receives login results because onActivityResult forwards them to
            // it.
            callbackManager = CallbackManager.Factory.create();

            loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

                @Override
                public void onSuccess (final LoginResult loginResult) {
                    System.out.println("successoo: " + loginResult);
                    GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    System.out.println(">>>>>> " + object);
                                    try {
                                        // The email field is filled with the Facebook email before
                                        // authentication, so the user sees which account is being
                                        // used.
                                        edEmail.setText(object.getString("email"));

                                        String email = object.getString("email");
                                        String fbid = object.getString("id");
                                        String name = object.getString("name");
                                        String token = loginResult.getAccessToken().getToken();

                                        // The argument order must match loginFB(args[0], args[1],
                                        // args[2], args[3]) in Autenticar: email, Facebook id,
                                        // access token, name.
                                        new Autenticar(UsuarioLoginActivity.this, true).execute(email, fbid, token, name);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });


            Bundle parameters = new Bundle();
            // The response is limited to these fields; only id, name and email are read.
            parameters.putString("fields", "id,name,email,gender");
            request.setParameters(parameters);
            // This returns at once; onCompleted above later starts Autenticar on its own.
            request.executeAsync();




		}

            @Override
            public void onCancel () {}

            @Override
            public void onError (FacebookException exception){
                System.out.println("error: " + exception);
            }

        });
	 }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// RESULT_CANCELED tells the calling screen that no login took place.
			setResult(RESULT_CANCELED);
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	public void login(View v) {
		Log.d(TAG, "LoginActivity.login()");

		InputMethodManager imm = (InputMethodManager) getSystemService(
		      INPUT_METHOD_SERVICE);
		// Hides the keyboard before validating, so the toast or progress dialog is not covered.
		imm.hideSoftInputFromWindow(this.edSenha.getWindowToken(), 0);

		// Only checks that both fields are non-empty; whether the credentials are valid is decided
		// by the server.
		if (edEmail.getText().length() > 0 && edSenha.getText().length() > 0)
		{
			// Two arguments select the ServerDelegate.login branch in Autenticar.
			new Autenticar(this,false).execute(edEmail.getText().toString(),edSenha.getText().toString());
		}
		else
		{
			Toast.makeText(this, "Email e senha devem ser informados.", Toast.LENGTH_LONG).show();
		}
	}

	public void cadastrarNovo(View v) {
		Log.d(TAG, "LoginActivity.login()");
		// The action is resolved only inside this app's package. Request code 1 is shared with the
		// phone-completion path in Autenticar, and onActivityResult handles both the same way.
		Intent i = new Intent("action_usuario_cadastro");
		i.setPackage(getPackageName());
		startActivityForResult(i, 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d(TAG, "Request code is: " + requestCode);
		Log.d(TAG, "Result code is: " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 with RESULT_OK means registration completed, so the login is passed on to
		// the caller. Anything else, including a cancelled registration, goes to the Facebook
		// callbackManager.
		if(requestCode == 1 && resultCode == RESULT_OK){

            setResult(RESULT_OK);
            finish();

        }else{
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

	}

    /**
     * Turns an access token into the same four values as the button callback, but runs the Graph
     * request blocking on a worker thread, then starts Autenticar.
     */
    class FBlogin extends AsyncTask<AccessToken,String, Map<String,String>>{

        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(UsuarioLoginActivity.this);
            pDialog.setMessage("Fazendo login pelo Facebook...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        protected Map<String, String> doInBackground(final AccessToken... params) {

            final Map<String, String> resultado = new HashMap<>();

            GraphRequest request = GraphRequest.newMeRequest(params[0],
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            System.out.println(">>>>>> " + object);

                            try {
                                String email = object.getString("email");
                                String fbid = object.getString("id");
                                String name = object.getString("name");

                                // Sends the email to onProgressUpdate on the UI thread, so the
                                // field is filled before authentication ends.
                                publishProgress(email);
                                // All three getString calls come before any put, so the map ends
                                // with either four entries or none.
                                resultado.put("email", email);
                                resultado.put("id", fbid);
                                resultado.put("name", name);
                                resultado.put("token", params[0].getToken());

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });


            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,name,email,gender");
            request.setParameters(parameters);
            request.executeAndWait();

            return resultado;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            edEmail.setText(values[0]);

        }

        @Override
        protected void onPostExecute(Map<String, String> resultado) {

            pDialog.dismiss();

            // Only a complete map starts authentication; for example, a response without email
            // leaves the map empty, so the task just closes the dialog.
            if (resultado != null && resultado.size() == 4) {

                String email = resultado.get("email");
                String fbid = resultado.get("id");
                String name = resultado.get("name");
                String token = resultado.get("token");

                new Autenticar(UsuarioLoginActivity.this,true).execute(email, fbid, token, name);
            }
        }
    }

	/**
	 * Authenticates against the server with either two arguments (email, password) or four (email,
	 * Facebook id, token, name). On success it fills the local profile, address and card stores
	 * and decides how the activity closes.
	 */
	class Autenticar extends AsyncTask<String, Void, Map<String, Object>> {
		private static final String TAG = "Autenticar";
		boolean facebookLogin=false;
		private ProgressDialog dialog = new ProgressDialog(UsuarioLoginActivity.this);
		Context ctx;

		public Autenticar(Context ctx, boolean facebookLogin) {
			this.ctx = ctx;
			this.facebookLogin = facebookLogin;

		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try{
				// ctx must be an Activity. A finishing activity gets no dialog, and any exception
				// here is only printed, so the request still runs.
				if(!((Activity) ctx).isFinishing())
				{
				//show dialog
			     dialog.setMessage("Autenticando usuário...");
			     dialog.setCancelable(false);
			     dialog.show();
			     
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			
		}
		@Override
		protected Map<String, Object> doInBackground(String... args) {
			Log.d(TAG, "autenticando....");
            Map<String, Object> map;
            // A null map from the delegate is later reported as invalid credentials.
            if(facebookLogin){
			    map = ServerDelegate.getInstance(ctx).loginFB(args[0], args[1], args[2], args[3]);
            }else{
                map = ServerDelegate.getInstance(ctx).login(args[0], args[1]);
            }
			return map;
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			super.onPostExecute(result);
			// Dismisses only if shown, since onPreExecute may have skipped showing it.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			Log.d("LOGIN", "result: " + result);
			if (result != null) {
				// The "" prefix turns a missing status into the text "null" instead of throwing;
				// the match is case-insensitive, so "OK" also succeeds.
				String status = "" + result.get("status");
				if (status.equalsIgnoreCase("ok")) {
					 // The typed password is added to the map before the user VO is built from it;
					 // in the Facebook flow this is whatever the password field holds.
					 result.put("senha", ""+edSenha.getText());
					 Log.d(TAG, "USUARIO: "+result.get("nome"));
					 UsuarioMCommerceVO usuario = new UsuarioMCommerceVO(result);
					 new PerfilProvider(ctx).setUsuarioLogado(usuario);
					 

					 Log.d(TAG, "catoes: "+result.get("cartoes"));
					 Log.d(TAG, "enderecos: "+result.get("enderecos"));
					 PerfilProvider provider = new PerfilProvider(ctx);
					 Log.d(TAG, "carregando enderecos........");
					 // Each address map from the server becomes an EnderecoVO in the local store;
					 // a missing key skips this step.
					 if(result.get("enderecos")!=null)
					 {
						 List<Map<String, Object>> list =(List<Map<String, Object>>)result.get("enderecos");
						
							for (Map<String, Object> map : list) {
								EnderecoVO end = new EnderecoVO(map);
								provider.setEndereco(end);
							}
						 
					 }
					 
					 // A delivery address entered for the order before login is also stored
					 // locally and sent to the server by SetEnderecosServer.
					 Map<String, Object> mapEnderecoEntrega = PedidoNovoProvider.getInformacoesEntrega(ctx);
					 if(mapEnderecoEntrega!=null)
					 {
						 EnderecoVO end = new EnderecoVO(mapEnderecoEntrega);
						provider.setEndereco(end);
						Log.d(TAG, "TEM ENDERECO NO LOGIN, ATUALIZANDO SERVIDOR");
						new SetEnderecosServer(ctx).execute();
					 }

				 	Log.d(TAG, "carregando cartoes........");
					if(result.get("cartoes")!=null)
					{
						List<Map<String, Object>> cartoes = (List<Map<String, Object>>)result.get("cartoes");
						CartaoProvider cartaoProvider = new CartaoProvider(ctx);
						for(Map<String, Object> mapCartao: cartoes)
						{
							// The card type is 0 when the card map has no "tipo" key.
							int tipo = 0;
							if(mapCartao.containsKey("tipo"))
							{
								tipo = (Integer) mapCartao.get("tipo");
							}
							cartaoProvider.insert((String)mapCartao.get("string_cartao"),
									(String)mapCartao.get("token_cartao"), (String)mapCartao.get("bandeira"), tipo);
						}
						
					}
					 
					Toast.makeText(ctx, "Bem  vindo "+usuario.getNome(), Toast.LENGTH_LONG).show();

                    /**
                     * RECUPERANDO TELEFONE DO USUARIO DO RESULT PARA EXIBIR A TELA DE CADASTRO CASO O USUARIO NAO POSSUA O TELEFONE.
                     */
                    String celular = (String)result.get("USUARIO_CELULAR");
                    String ddd = (String) result.get("USUARIO_CELULAR_DDD");

                    // If either the DDD or the number is missing or empty, registration opens with
                    // the user VO so the phone can be completed. Its RESULT_OK is then handled in
                    // onActivityResult, which finishes this screen. Otherwise login ends here with
                    // RESULT_OK.
                    if((ddd==null||ddd.isEmpty() )||(celular==null||celular.isEmpty())){

                        Intent intent = new Intent("action_usuario_cadastro");
                        intent.setPackage(getPackageName());
                        intent.putExtra("usuario" , usuario);
                        startActivityForResult(intent , 1);
                    }else{

                        setResult(RESULT_OK);
                        finish();

                    }



				} else {
					// Any status other than "ok" shows the server's "msg" entry and keeps the
					// screen open for another try.
					Toast.makeText(ctx, result.get("msg").toString(), Toast.LENGTH_LONG).show();
				}
			} else {
				// A null map from the delegate gets this generic credentials message.
				Toast.makeText(ctx, "Email e/ou senha inválidos.", Toast.LENGTH_LONG).show();
			}

		}
	}

}
