/*
 * Backs the extras ListView and keeps an on/off state per row in a boolean array parallel to the
 * product list. ExtrasFragment toggles rows with setSelected and reads the chosen products with
 * getExtrasSelecionados.
 */
package com.cyrerio.mcommerce.pizza;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.util.StringUtil;
import com.cyrerio.mcommerce.vo.ProdutoMCommerceVO;

import java.util.ArrayList;
import java.util.List;

public class ExtrasPizzaAdapter extends BaseAdapter {

	Context ctx;
	List<ProdutoMCommerceVO> listExtras;
	/**
	 * selection[i] belongs to listExtras item i; the array is sized once here, so the list must
	 * not change size afterwards.
	 */
	boolean[] selection;
    LayoutInflater inflater;
	
	public ExtrasPizzaAdapter(Context ctx, List<ProdutoMCommerceVO> listExtras) {
		super();
		this.ctx = ctx;
		this.listExtras = listExtras;
		selection = new boolean[listExtras.size()];
		
		inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return listExtras.size();
	}

	@Override
	public ProdutoMCommerceVO getItem(int position) {
		return listExtras.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; callers work with positions only.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
        final ProdutoMCommerceVO prod = getItem(position);
        // A fresh row is inflated on every call, so all of its state is set again from the list
        // and the array.
        View v =  inflater.inflate(R.layout.produto_fragment_item_opcional_item, null);

        TextView tv = (TextView) v.findViewById(R.id.produto_detalhe_opcional_item_nome);
        tv.setText(prod.getName());

        tv = (TextView) v.findViewById(R.id.produto_detalhe_opcional_item_preco);
        // A zero or negative price hides the price view.
        if(prod.getPrice() > 0) {
            tv.setText(StringUtil.DF_CURRENCY.format(prod.getPrice()));
            tv.setVisibility(View.VISIBLE);
        }else{
            tv.setVisibility(View.GONE);
        }

        tv = (TextView) v.findViewById(R.id.produto_detalhe_opcional_item_descricao);
        if(prod.getDescription() != null && prod.getDescription().length() > 0) {
            tv.setText(prod.getDescription());
            tv.setVisibility(View.VISIBLE);
        }else{
            tv.setVisibility(View.GONE);
        }

        TextView tvSelecionado = (TextView)v.findViewById(R.id.produto_detalhe_opcional_selecionado);
        // The marker's activated state shows whether this position is selected.
        tvSelecionado.setActivated(selection[position]);

		return v;
	}

	public void setSelected(int position) {
        selection[position] = !selection[position];
        // Redraws the rows so the marker reflects the new state.
        notifyDataSetChanged();
    }
	
	public List<ProdutoMCommerceVO> getExtrasSelecionados() {
		List<ProdutoMCommerceVO> list = new ArrayList<ProdutoMCommerceVO>();
		// Keeps list order, e.g. selection {true, false, true} returns items 0 and 2.
		for(int x = 0; x < selection.length; x++)
		{
			if(selection[x]){
				list.add(listExtras.get(x));
			}
		}
		return list;
	}
}
