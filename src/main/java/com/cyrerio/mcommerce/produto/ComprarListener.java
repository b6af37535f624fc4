/*
 * Callbacks that the product screens use to report a purchase, the chosen optional and extra
 * items, and a request to move to the next step.
 */
package com.cyrerio.mcommerce.produto;

import android.view.View;

import com.cyrerio.mcommerce.vo.PedidoItemMCommerceVO;

import java.util.List;

public interface ComprarListener {

	public void compraProduto(PedidoItemMCommerceVO pedidoItem);

	public void setOpcionais(List<PedidoItemMCommerceVO> itens);

	public void setExtras(List<PedidoItemMCommerceVO> itens);
	
	public void next(View v);

}
