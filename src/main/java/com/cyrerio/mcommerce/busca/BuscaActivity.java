package com.cyrerio.mcommerce.busca;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.produto.ProdutoActitvity;
import com.cyrerio.mcommerce.produto.ProdutosCursorAdapter;
import com.cyrerio.mcommerce.provider.ProdutoProvider;

/**
 * Product search: the typed text is matched anywhere in a product's name or description, and a
 * result opens its detail.
 */
public class BuscaActivity extends Activity {
	private ProdutoProvider provider;
	private ProdutosCursorAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.busca_activity);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		provider = new ProdutoProvider(this);
		ListView ls = (ListView) findViewById(R.id.ls_busca);
		adapter = new ProdutosCursorAdapter(this, null, false);
		ls.setAdapter(adapter);
		ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ProdutosCursorAdapter tags each row with the product id.
				Intent i = new Intent(BuscaActivity.this, ProdutoActitvity.class);
				i.putExtra("produto", provider.getProdutoByID((Integer) view.getTag()));
				startActivity(i);
			}
		});

		EditText edBusca = (EditText) findViewById(R.id.ed_busca);
		edBusca.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void afterTextChanged(Editable s) {
				// getProdutos adds no wildcards itself. changeCursor closes the previous cursor.
				adapter.changeCursor(provider.getProdutos("%" + s.toString().trim() + "%"));
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adapter.changeCursor(null);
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
