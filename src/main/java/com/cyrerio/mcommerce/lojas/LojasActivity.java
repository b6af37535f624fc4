/*
 * Loads the store list once and keeps it across configuration changes. On a first start,
 * RecuperarLojas fetches LojaVO objects in the background and turns each into a map. onPostExecute
 * stores the list in lojas and only then adds LojasMapFragment, which reads the list through
 * getLojas. If a retained list comes back from getLastNonConfigurationInstance, no request is
 * made.
 */
package com.cyrerio.mcommerce.lojas;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;

import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.server.ServerDelegate;
import com.cyrerio.vo.LojaVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stores on a map. The stores and their places come from the server (getLojas), and
 * LojasMapFragment is shown once the list is ready.
 */
public class LojasActivity extends Activity {
	private List<Map<String, Object>> lojas;
	private RecuperarLojas recuperarLojas;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lojas_activity);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		// Null on a first start. It is also null when the activity was recreated before the list
		// arrived, because the retained value is lojas itself.
		lojas = (List<Map<String, Object>>) getLastNonConfigurationInstance();
		if (lojas == null) {
			recuperarLojas = new RecuperarLojas();
			recuperarLojas.execute();
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return lojas;
	}

	@Override
	protected void onDestroy() {
		if (recuperarLojas != null) {
			// cancel(false) lets a running request finish, but onPostExecute then does not run, so
			// no fragment transaction is made on a destroyed activity.
			recuperarLojas.cancel(false);
		}
		super.onDestroy();
	}

	/**
	 * Stores with keys nome, endereco, latitude and longitude (Double).
	 */
	public List<Map<String, Object>> getLojas() {
		return lojas;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	class RecuperarLojas extends AsyncTask<Void, Void, List<Map<String, Object>>> {

		@Override
		protected List<Map<String, Object>> doInBackground(Void... params) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (LojaVO loja : ServerDelegate.getInstance(LojasActivity.this).getLojas()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("nome", loja.getDescricao());
				map.put("endereco", loja.formatEndereco());
				map.put("latitude", loja.getLatitude());
				map.put("longitude", loja.getLongitude());
				list.add(map);
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<Map<String, Object>> list) {
			super.onPostExecute(list);
			lojas = list;
			// commitAllowingStateLoss lets the map be added even when the result arrives after the
			// activity's state has been saved.
			getFragmentManager().beginTransaction().replace(R.id.ln_lojas_mapa, new LojasMapFragment()).commitAllowingStateLoss();
		}
	}
}
