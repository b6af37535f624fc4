/*
 * Shows the takeaway page of the delivery pager: the current order's store name and address, plus
 * a time line when the store has a positive forecast. When the order has no store it shows the
 * empty layout.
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
import com.cyrerio.vo.LojaVO;

import java.util.Map;

public class EntregaTakeawayFragment extends Fragment {
	private LojaVO loja;
	private Map<String, Object> mapEntrega;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		loja = PedidoNovoProvider.getPedido(getActivity()).getLoja();

		mapEntrega = PedidoNovoProvider.getInformacoesEntrega(getActivity());

		View view;
		// The store read above decides both which layout is used here and whether
		// onActivityCreated fills it in.
		if (loja != null) {
			view = inflater.inflate(R.layout.entrega_takeaway_fragment, null);
		} else {
			view = inflater.inflate(R.layout.entrega_takeaway_vazio, null);
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View view = getView();
		if (loja != null) {
			TextView tv = (TextView) view.findViewById(R.id.tv_nome_loja);
			tv.setText(loja.getDescricao());

			tv = (TextView) view.findViewById(R.id.tv_loja_endereco);
			tv.setText(loja.formatEndereco());

			if (loja.getPrevisaoEntrega() > 0) {
				// The time line shows half of the store's forecast value followed by min.; with no
				// positive forecast the line keeps the visibility set in the layout.
				String previsaoEntrega = String.valueOf(loja.getPrevisaoEntrega() / 2) + " min.";

				tv = (TextView) view.findViewById(R.id.tv_endereco_entrega);
				tv.setVisibility(View.VISIBLE);
				tv.setText(previsaoEntrega);
			}
		}
	}

}
