/*
 * Adapts a list of CategoriaMCommerceVO to item views of the categoria_item_lista layout, each
 * showing the category name, and uses the category id as the item id.
 */
package com.cyrerio.mcommerce.categoria;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.vo.CategoriaMCommerceVO;

import java.util.List;

public class CategoryGridAdapter extends BaseAdapter {

	private Context ctx;
	private List<CategoriaMCommerceVO> categorias;
	private LayoutInflater inflater;

	public CategoryGridAdapter(Context ctx, List<CategoriaMCommerceVO> categorias) {
		this.ctx = ctx;
		this.categorias = categorias;
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return categorias.size();
	}

	@Override
	public Object getItem(int position) {
		return categorias.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Unlike getItem, the id comes from the category itself, so a click listener's id argument
		// is the category id.
		return categorias.get(position).getCategory_id();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CategoriaMCommerceVO categoria = categorias.get(position);
		Log.d("Adapter", "tamanho 2 = "+parent.getWidth());

		// Recycled views are kept, and only their name text is bound again.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.categoria_item_lista, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.nome);
		tv.setText(categoria.getName());

		return convertView;
	}

}
