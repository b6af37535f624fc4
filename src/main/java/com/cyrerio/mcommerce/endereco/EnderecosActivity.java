/*
 * Lists the user's stored addresses and lets the user pick, add or delete one. A tap makes that
 * address the default and closes the screen; finish returns the current default address, or
 * RESULT_CANCELED if there is none. A long press opens a contextual mode whose delete item asks
 * for confirmation and then runs RemoveEndereco, which deletes locally and sends the remaining
 * list to the server. The list is rebuilt from PerfilProvider on every resume, after a saved edit
 * and after a successful removal.
 */
package com.cyrerio.mcommerce.endereco;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.base.BaseActivity;
import com.cyrerio.mcommerce.provider.PerfilProvider;
import com.cyrerio.mcommerce.server.ServerDelegate;
import com.cyrerio.vo.EnderecoVO;

import java.util.Map;

public class EnderecosActivity extends BaseActivity {
	private ListView ls;
	private EnderecoAdapter enderecoAdapter;

	/**
	 * Non-null while the contextual mode is open; a second long press is refused until
	 * onDestroyActionMode clears it.
	 */
	protected Object mActionMode;
	/**
	 * Position of the long-pressed row, or -1 when no contextual mode is open; it must be set
	 * before startActionMode, because onCreateActionMode reads it.
	 */
	private int selectedItem = -1;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enderecos_activity);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		ls = (ListView) findViewById(R.id.ls_enderecos);
		ls.setOnItemClickListener(itemClick);
		ls.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View view, int pos, long id) {
				Log.v("long clicked", "pos " + pos);
				if (mActionMode != null) {
					return false;
				}

				selectedItem = -1;
				selectedItem = pos;
				mActionMode = startActionMode(mActionModeCallback);
				view.setSelected(true);
				return true;
			}
		});
	}

	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			EnderecoAdapter adapter = (EnderecoAdapter) parent.getAdapter();
			// Marks the tapped address as the default; finish then returns it to the caller.
			new PerfilProvider(EnderecosActivity.this).setEnderecoDefault(adapter.getItem(position).getId());
			finish();
		}
	};

	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		// Keeps the selected address past mode.finish(), which resets selectedItem before the
		// dialog's Yes button runs.
		EnderecoVO endereco;

		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			endereco = (EnderecoVO) ls.getAdapter().getItem(selectedItem);
			mode.setTitle(endereco.getDestinatario());

			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.m_excluir, menu);
			return true;
		}

		// Called each time the action mode is shown. Always called after onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean ok = false;
			if (item.getItemId() == R.id.m_delete) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(EnderecosActivity.this);
				// Setting Dialog Title
				alertDialog.setTitle("Remover Endereço");
				// Setting Dialog Message
				alertDialog.setMessage("Deseja realmente excluir permanentemente esse endereço?");
				alertDialog.setPositiveButton("Sim", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.d("endereco", "deletar endereco " + endereco);
						new RemoveEndereco().execute(endereco);
					}
				});
				alertDialog.setNegativeButton("Não", null);
				alertDialog.show();
				// The mode closes as soon as the dialog appears, so only the dialog listener
				// handles the answer.
				mode.finish();
				ok = true;
			}
			return ok;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
			selectedItem = -1;
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void finish() {
		// The result is whatever address is stored as the default, whether or not a row was tapped
		// here.
		EnderecoVO end = new PerfilProvider(this).getEnderecoDefault();
		if (end != null) {
			Intent data = new Intent();
			data.putExtra("endereco", end);
			this.setResult(RESULT_OK, data);
		} else {
			this.setResult(RESULT_CANCELED);
		}
		super.finish();
	}

	private void refresh() {
		// A new adapter over a fresh provider list replaces the old one, so removed rows disappear
		// and new ones appear.
		enderecoAdapter = new EnderecoAdapter(this, new PerfilProvider(this).getEnderecosObjects());
		ls.setAdapter(enderecoAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.enderecos, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ok = false;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			ok = true;
		} else if (id == R.id.action_novo_endereco) {
			// Id 0 opens the edit screen for a new address.
			editarEndereco(0);
			ok = true;
		} else {
			ok = super.onOptionsItemSelected(item);
		}
		return ok;
	}

	private void editarEndereco(Integer id) {
		Intent i = new Intent(this, EnderecoActivity.class);
		i.setPackage(getPackageName());
		i.putExtra("id_endereco", id);
		startActivityForResult(i, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a saved edit (RESULT_OK) reloads the list.
		if (resultCode == RESULT_OK) {
			refresh();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	class RemoveEndereco extends AsyncTask<EnderecoVO, Void, Boolean> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.dialog = new ProgressDialog(EnderecosActivity.this);
			this.dialog.setMessage("Removendo Endereço...");
			this.dialog.setCancelable(false);
			this.dialog.show();
		}

		@Override
		protected Boolean doInBackground(EnderecoVO... params) {
			PerfilProvider provider = new PerfilProvider(getBaseContext());
			boolean excluiu = provider.deleteEndereco(params[0]);
			if (excluiu) {
				Map<String, Object> resp = ServerDelegate.getInstance(getBaseContext()).setEnderecosUsuario(provider.getEnderecosObjects());
				return (resp != null && "OK".equals(resp.get("status")));
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// On failure the list is not reloaded.
			if (result) {
				Toast.makeText(getBaseContext(), "Endereço removido com sucesso.", Toast.LENGTH_LONG).show();
				EnderecosActivity.this.refresh();
			} else {
				Toast.makeText(getBaseContext(), "Seu endereço não pode ser removido. Tente novamente, por favor.", Toast.LENGTH_LONG).show();
			}
		}
	}
}
