/*
 * Shows the delivery page of the cart's delivery pager, using the delivery details map from
 * PedidoNovoProvider. With no map it shows the empty layout. Otherwise onActivityCreated fills in
 * the address summary, a delivery date or forecast line, and a recipient line when a recipient is
 * set.
 */
package com.cyrerio.mcommerce.checkout;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.provider.PedidoNovoProvider;
import com.cyrerio.mcommerce.util.StringUtil;
import com.cyrerio.vo.EnderecoVO;

import java.util.Map;

public class EntregaDeliveryFragment extends Fragment {
	private Map<String, Object> mapEntrega;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The map is read once, when the view is built, and kept for onActivityCreated, which
		// takes the same branch from it as the layout choice here.
		mapEntrega = PedidoNovoProvider.getInformacoesEntrega(getActivity());
		View view;
		if (mapEntrega != null) {
			view = inflater.inflate(R.layout.entrega_delivery_fragment, null);
		} else {
			view = inflater.inflate(R.layout.entrega_delivery_vazio, null);
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View view = getView();
		if (mapEntrega != null) {
			EnderecoVO e = new EnderecoVO(mapEntrega);
			TextView tv = (TextView) view.findViewById(R.id.tv_endereco_resumo);
			tv.setText(StringUtil.getTextEndereco(e, true));
			// A set DATA_ENTREGA wins over ENTREGA_PREVISAO; with neither, the delivery line is
			// hidden.
			if (mapEntrega.get("DATA_ENTREGA") != null) {
				tv = (TextView) view.findViewById(R.id.tv_endereco_entrega);
				tv.setVisibility(View.VISIBLE);
				tv.setText(StringUtil.getTextEntrega(mapEntrega));
			} else {
				if (mapEntrega.get("ENTREGA_PREVISAO") != null) {
					tv = (TextView) view.findViewById(R.id.tv_endereco_entrega);
					tv.setVisibility(View.VISIBLE);
					tv.setText(StringUtil.getTextPrevisaoEntrega(mapEntrega));
				} else {
					tv = (TextView) view.findViewById(R.id.tv_endereco_entrega);
					tv.setVisibility(View.GONE);
				}
			}
			String destinatario = (String) mapEntrega.get("ENDERECO_DESTINATARIO");
			// The recipient row stays as the layout defines it unless a non-empty recipient name
			// is present.
			if (destinatario != null && destinatario.length() > 0) {
				tv = (TextView) view.findViewById(R.id.tv_endereco_destinatario);
				tv.setText(destinatario);
				View ln = (View) view.findViewById(R.id.ln_entrega_destinatario);
				ln.setVisibility(View.VISIBLE);
			}
		}
	}
}
