/*
 * Feeds a list view with one row per order, using the pedido_acompanhamento layout to show the
 * order number, the delivery address and the delivery estimate, both built by StringUtil from the
 * order's delivery map. A view handed back by the list is reused, and only its three texts are
 * rewritten. Row ids are the order ids.
 */
package com.cyrerio.mcommerce.pedido;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.util.StringUtil;
import com.cyrerio.mcommerce.vo.PedidoMCommerceVO;

import java.util.List;
import java.util.Map;

public class PedidoAdapter extends BaseAdapter {

	private List<PedidoMCommerceVO> pedidos;
	private Context ctx;
	private LayoutInflater inflater;
	
	public PedidoAdapter(Context ctx, List<PedidoMCommerceVO> pedidos) {
		this.ctx = ctx;
		this.pedidos = pedidos;
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public int getCount() {
		return pedidos.size();
	}

	@Override
	public Object getItem(int pos) {
		return pedidos.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Row id is the order id, so two orders with the same id share one row id.
		return pedidos.get(pos).getId();
	}

	@Override
	public View getView(int pos, View v, ViewGroup group) {
		PedidoMCommerceVO p = pedidos.get(pos);
		// Inflates only when the list has no view to recycle; a recycled row keeps its layout and
		// just gets new texts.
		if (v == null) {
			v = inflater.inflate(R.layout.pedido_acompanhamento, null);
		}
		TextView tv = (TextView) v.findViewById(R.id.tv_pedido_numero);
		tv.setText("Pedido Número: " + p.getId());

		TextView tvEndereco = (TextView) v.findViewById(R.id.tv_pedido_endereco);
		Map<String, Object> mapEntrega = p.getMapEntrega();
		tvEndereco.setText(StringUtil.getTextEndereco(mapEntrega, true));
		
		TextView tvPrevisao = (TextView) v.findViewById(R.id.tv_pedido_previsao);
		tvPrevisao.setText(StringUtil.getTextEntrega(mapEntrega));
		
		return v;
	}
}
