/*
 * Hosts one of two address-search fragments in R.id.ln_busca_endereco. The GPS button and the
 * street button switch between them, and each click replaces the fragment on screen.
 */
package com.cyrerio.mcommerce.endereco;

import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.base.BaseActivity;

/**
 * Address search ("action_busca_endereco"): by GPS or by street. The fragments return the chosen
 * address themselves, as RESULT_OK with the extra "endereco" (EnderecoVO), and finish.
 */
public class BuscaEnderecoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.busca_endereco_activity);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		findViewById(R.id.bt_busca_endereco_gps).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mostra(new BuscaEnderecoGPSFragment());
			}
		});
		findViewById(R.id.bt_busca_endereco_rua).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mostra(new BuscaEnderecoLogradouroFragment());
			}
		});
		// Runs only on a fresh start. After recreation the fragment manager restores the fragment
		// that was showing, and adding one here would replace it.
		if (savedInstanceState == null) {
			mostra(new BuscaEnderecoGPSFragment());
		}
	}

	private void mostra(Fragment fragment) {
		// replace removes whatever fragment is in the container, so only one search is active at a
		// time. The transaction is not added to the back stack, so Back leaves the screen.
		getFragmentManager().beginTransaction().replace(R.id.ln_busca_endereco, fragment).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
