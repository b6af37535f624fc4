/*
 * Lists the cards saved through CartaoProvider and lets the user add or remove them. The list is
 * rebuilt from the provider in every onResume, so a card saved in CartaoActivity appears on
 * return. A long click records the row position and starts a contextual action mode whose callback
 * reads that card. Its delete item asks for confirmation and runs RemoveCartao, which calls the
 * server in the background, deletes the local row by its online token on success, and reloads the
 * list.
 */
package com.cyrerio.mcommerce.cartoes;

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
import com.cyrerio.mcommerce.provider.CartaoProvider;
import com.cyrerio.mcommerce.server.ServerDelegate;
import com.cyrerio.vo.PagamentoVO;

import java.util.Map;

public class CartoesActivity extends BaseActivity {
    /**
     * Non-null while the contextual action mode is open, and reset in onDestroyActionMode.
     */
    protected Object mActionMode;
    private ListView ls;
    /**
     * Position of the long-clicked row, or -1 when no action mode is active. onCreateActionMode
     * reads it, so it must be set before startActionMode is called.
     */
    private int selectedItem = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cartoes_activity);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        ls = (ListView) findViewById(R.id.ls_cartoes);
        ls.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                Log.v("long clicked", "pos " + pos);
                // Returning false while a mode is already open stops a second long click from
                // starting another mode.
                if (mActionMode != null) {
                    return false;
                }
                selectedItem = -1;

                selectedItem = pos;
                // Start the CAB using mActionModeCallback
                mActionMode = CartoesActivity.this.startActionMode(mActionModeCallback);
                view.setSelected(true);
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ls.setAdapter(new CartoesAdapter(this, new CartaoProvider(this).getCartoes()));
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cartao, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_novo_cartao) {
            // Opens the entry screen; a new card shows up through onResume when that screen
            // finishes.
            Intent i = new Intent(this, CartaoActivity.class);
            startActivity(i);
        } else {
        	return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        // Holds the card captured when the mode starts, so it stays available after the mode
        // closes and selectedItem is reset.
        PagamentoVO cartao;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            cartao = (PagamentoVO) (ls.getAdapter()).getItem(selectedItem);
            mode.setTitle(cartao.getDescricao());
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

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Log.d("cartao", "deletar cartao " + cartao.getId() + " - " + cartao.getDescricao());
            if (item.getItemId() == R.id.m_delete) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(CartoesActivity.this);
                alertDialog.setTitle("Remover Cartão");
                alertDialog.setMessage("Deseja realmente excluir permanentemente o cartão " + cartao.getDescricao() + "?");
                alertDialog.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new RemoveCartao().execute(cartao);
                    }
                });
                alertDialog.setNegativeButton("Não", null);
                alertDialog.show();
                // The mode closes right after the dialog is shown, which resets selectedItem. The
                // Yes handler still works because it uses the cartao captured in
                // onCreateActionMode.
                mode.finish();
                return true;
            }
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
            selectedItem = -1;
        }
    };

    /**
     * Removes one card. The server call and the local delete both run in doInBackground, and the
     * result only decides the message and whether the list is reloaded.
     */
    class RemoveCartao extends AsyncTask<PagamentoVO, Void, Boolean> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(CartoesActivity.this);
            dialog.setMessage("Removendo Cartão de Crédito...");
            // Not cancelable, so the user waits for the server's answer.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(PagamentoVO... params) {
            Log.d("REMOVE", ">>> vai remover o cartao....");
            Map<String, Object> map = ServerDelegate.getInstance(getBaseContext()).removeCartaoUsuario(params[0]);
            Log.d("REMOVE CARTAO", ">>>> " + map);
            boolean sucesso = false;
            // The local row is deleted only when the map exists and its status equals OK exactly,
            // case included. A failed or unanswered call leaves the local card in place.
            if (map != null && "OK".equals(map.get("status"))) {
                new CartaoProvider(getBaseContext()).delete(params[0].getOnLineToken());
                sucesso = true;
            }
            return sucesso;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (result) {
                Toast.makeText(getBaseContext(), "Cartão removido com sucesso.", Toast.LENGTH_LONG).show();
                // Rebuilds the adapter from the provider so the removed card disappears from the
                // list.
                ls.setAdapter(new CartoesAdapter(getBaseContext(), new CartaoProvider(getBaseContext()).getCartoes()));
            } else {
                Toast.makeText(getBaseContext(), "Seu cartão não pode ser removido. Tente novamente, por favor.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
