/*
 * Shows ItemOpcionalVO entries by product name in the product screen's swap dialog.
 */
package com.cyrerio.mcommerce.produto;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyrerio.vo.ItemOpcionalVO;

import java.util.List;

/**
 * Rows of the swap dialog of the product screen: the name of each product the option can be
 * swapped for. The row layout is a single TextView.
 */
public class ItemTrocaAdapter extends ArrayAdapter<ItemOpcionalVO> {

	public ItemTrocaAdapter(Context ctx, int layout, List<ItemOpcionalVO> itens) {
		super(ctx, layout, itens);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base adapter inflates or recycles the row and sets the item's toString as its text.
		// The cast requires the row layout to be a bare TextView, and the text is then replaced
		// with the product name.
		TextView tv = (TextView) super.getView(position, convertView, parent);
		tv.setText(getItem(position).getProd().getName());
		return tv;
	}
}
