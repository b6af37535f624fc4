/*
 * Runs a live product search. Each edit of the field queries ProdutoProvider with the text wrapped
 * in % wildcards and swaps the list's cursor. The adapter's bindView reads busca to highlight the
 * match in each name, so busca must be updated before the new cursor is bound. A tap looks up the
 * product by the id tagged on its row and opens ProdutoActitvity with it.
 */
package com.cyrerio.mcommerce.busca;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.produto.ProdutoActitvity;
import com.cyrerio.mcommerce.produto.ProdutosCursorAdapter;
import com.cyrerio.mcommerce.provider.ProdutoProvider;
import com.cyrerio.mcommerce.util.UIUtil;

/**
 * Product search: the typed text is matched anywhere in a product's name or description and
 * highlighted in the names, and a result opens its detail.
 */
public class BuscaActivity extends Activity {
	private ProdutoProvider provider;
	private ProdutosCursorAdapter adapter;
	/**
	 * Normalized text of the current search. It starts empty, so nothing is highlighted before the
	 * first edit.
	 */
	private String busca = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.busca_activity);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		provider = new ProdutoProvider(this);
		ListView ls = (ListView) findViewById(R.id.ls_busca);
		final int corDestaque = getResources().getColor(R.color.cor_principal);
		// Starts with no cursor, so the list stays empty until the first text change.
		adapter = new ProdutosCursorAdapter(this, null, false) {
			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				super.bindView(view, context, cursor);
				TextView tvNome = (TextView) view.findViewById(R.id.tv_produto_nome);
				// Runs after the base bind has filled in the name, so highlight works on the name
				// just bound for this row.
				tvNome.setText(UIUtil.highlight(busca, tvNome.getText().toString(), corDestaque));
			}
		};
		ls.setAdapter(adapter);
		ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ProdutosCursorAdapter tags each row with the product id.
				Intent i = new Intent(BuscaActivity.this, ProdutoActitvity.class);
				// The product returned by getProdutoByID is passed to the detail screen as the
				// extra "produto".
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
				// Example: typing " caf " searches with %caf%, while busca holds the normalized
				// form of caf.
				String texto = s.toString().trim();
				// highlight expects the search lowercased and without accents.
				busca = UIUtil.normaliza(texto);
				// getProdutos adds no wildcards itself. changeCursor closes the previous cursor.
				adapter.changeCursor(provider.getProdutos("%" + texto + "%"));
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Passing null closes the cursor of the last search when the screen is destroyed.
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
