/*
 * Shows the category list from CategoriaProvider in a ListView and routes each tap by the
 * category's type. A tap on a type 0 category goes to the CategoriaSliderFragment given to
 * setListener. A type 100 category starts PizzaActivity with the category id, for a result with
 * request code 2000. setListener must have been called before the first type 0 tap, since
 * categoriaSliderFragment starts out null.
 */
package com.cyrerio.mcommerce.categoria;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.pizza.PizzaActivity;
import com.cyrerio.mcommerce.provider.CategoriaProvider;
import com.cyrerio.mcommerce.vo.CategoriaMCommerceVO;

import java.util.List;

public class CategoriaFragment extends Fragment {
	private ListView ls;
	private CategoriaSliderFragment categoriaSliderFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.categoria_fragment, container, false);
		ls = (ListView) v.findViewById(R.id.listView1);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Categories are loaded here, after onCreateView has set ls, so the adapter is attached to
		// the list that was just inflated.
		List<CategoriaMCommerceVO> categorias = CategoriaProvider
				.getCategorias(getActivity());

		ls.setAdapter(new CategoriaListAdapter(getActivity(), categorias));
		ls.setOnItemClickListener(onCLick);
	}

	AdapterView.OnItemClickListener onCLick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position,
				long id) {
			CategoriaMCommerceVO c = (CategoriaMCommerceVO) adapter
					.getItemAtPosition(position);

			Log.d("MSG", "categoria: " + c.getType());

			// A category of any type other than 0 or 100 matches neither branch and only produces
			// the log line.
			if (c.getType() == 0) {
				categoriaSliderFragment.onCLickItem(c);
			} else if (c.getType() == 100) {
				Intent i = new Intent(getActivity(), PizzaActivity.class);
				i.putExtra("category_id", c.getCategory_id());
				getActivity().startActivityForResult(i, 2000);
			}
		}

	};

	public void setListener(CategoriaSliderFragment categoriaSliderFragment) {
		this.categoriaSliderFragment = categoriaSliderFragment;
	}

}
