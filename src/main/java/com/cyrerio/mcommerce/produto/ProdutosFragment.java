/*
 * Lists the products of one category through a ProdutosCursorAdapter fed by ProdutoProvider. The
 * category can arrive before the view exists, from setCategoria or from the arguments. It is kept
 * in categoria and applied in onViewCreated. While the view exists, each setCategoria swaps in a
 * new cursor, and onDestroyView closes that cursor and clears ls and adapter. A tap goes to
 * MainActivity's detail when hosted there, and to ProdutoActitvity otherwise.
 */
package com.cyrerio.mcommerce.produto;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.MainActivity;
import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.provider.ProdutoProvider;
import com.cyrerio.mcommerce.vo.CategoriaMCommerceVO;

/**
 * The products (type 0) of one category. The category comes from setCategoria or from the
 * argument "categoria"; a product tap opens its detail.
 */
public class ProdutosFragment extends Fragment {
	private static final String TAG = "ProdutosFragment";
	private CategoriaMCommerceVO categoria;
	private ListView ls;
	private TextView tvCategoria;
	private ProdutosCursorAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.produtos_fragment, container, false);
		tvCategoria = (TextView) v.findViewById(R.id.tv_produtos_categoria);
		ls = (ListView) v.findViewById(R.id.ls_produtos);
		ls.setOnItemClickListener(onClick);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A category already set by setCategoria takes priority over the argument.
		if (categoria == null && getArguments() != null) {
			categoria = (CategoriaMCommerceVO) getArguments().getSerializable("categoria");
		}
		// A category set before the view existed is shown now.
		if (categoria != null) {
			setCategoria(categoria);
		}
	}

	public void setCategoria(CategoriaMCommerceVO categoria) {
		// categoria must not be null, since its id is read here before anything else.
		Log.d(TAG, "setCategoria: " + categoria.getCategory_id());
		this.categoria = categoria;
		// Before onCreateView, or after onDestroyView, there is no list: the category is only
		// remembered, to be shown by onViewCreated.
		if (ls == null) {
			return;
		}
		tvCategoria.setText(categoria.getName());
		ProdutoProvider provider = new ProdutoProvider(getActivity());
		if (adapter == null) {
			adapter = new ProdutosCursorAdapter(getActivity(), provider.getProdutosByIdCategoria(categoria.getCategory_id()), false);
			ls.setAdapter(adapter);
		} else {
			// changeCursor closes the previous category's cursor.
			adapter.changeCursor(provider.getProdutosByIdCategoria(categoria.getCategory_id()));
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (adapter != null) {
			// Closes the current cursor. adapter is set to null so that the next view builds a
			// fresh adapter.
			adapter.changeCursor(null);
			adapter = null;
		}
		ls = null;
	}

	private AdapterView.OnItemClickListener onClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// ProdutosCursorAdapter tags each row with the product id.
			Integer idProduto = (Integer) view.getTag();
			// Inside MainActivity the detail is opened by id. Anywhere else the product is loaded
			// here and passed as the extra "produto".
			if (getActivity() instanceof MainActivity) {
				((MainActivity) getActivity()).showProdutoDetalhe(idProduto);
			} else {
				Intent i = new Intent(getActivity(), ProdutoActitvity.class);
				i.putExtra("produto", new ProdutoProvider(getActivity()).getProdutoByID(idProduto));
				startActivity(i);
			}
		}
	};
}
