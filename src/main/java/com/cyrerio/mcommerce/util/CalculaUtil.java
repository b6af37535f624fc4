/*
 * Sums price times quantity over every cart item, returning 0 for an empty list; e.g. price 2.5
 * with quantity 3 adds 7.5.
 */
package com.cyrerio.mcommerce.util;

import com.cyrerio.mcommerce.vo.PedidoItemMCommerceVO;

import java.util.List;

public class CalculaUtil {

	/**
	 * Retorna o valor total dos itens do carrinho
	 */
	public static double getTotalItens(List<PedidoItemMCommerceVO> itensCarrinho) {
		double totalItem = 0D;
		for (PedidoItemMCommerceVO pedidoItem : itensCarrinho) {
			totalItem += (pedidoItem.getPreco() * pedidoItem.getQuantidade());
		}
		return totalItem;
	}
}
