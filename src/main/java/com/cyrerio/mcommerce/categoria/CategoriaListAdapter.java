/*
 * Adapts a list of CategoriaMCommerceVO to list rows, showing each category's name in the
 * CheckedTextView of the categoria_group layout.
 */
package com.cyrerio.mcommerce.categoria;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.vo.CategoriaMCommerceVO;

import java.util.List;

public class CategoriaListAdapter extends BaseAdapter {
	public Activity activity;
	private final List<CategoriaMCommerceVO> categorias;
	public LayoutInflater inflater;

	/**
	 * The list is held by reference, so the count and the items follow whatever the caller's list
	 * holds when the list view asks.
	 */
	public CategoriaListAdapter(Activity act, List<CategoriaMCommerceVO> categorias) {
		super();
		this.activity = act;
		this.categorias = categorias;
		inflater = act.getLayoutInflater();
	}

	@Override
	public int getCount() {
		return categorias.size();
	}

	@Override
	public CategoriaMCommerceVO getItem(int position) {
		return categorias.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// A recycled row is reused as it is; only the name text is reset for the new position.
		if (convertView == null)
			vi = inflater.inflate(R.layout.categoria_group, null);
		CategoriaMCommerceVO categoria = getItem(position);
		CheckedTextView tv_nome_categoria = (CheckedTextView) vi.findViewById(R.id.tv_nome_categoria);

		tv_nome_categoria.setText(categoria.getName());
		return vi;
	}

}
