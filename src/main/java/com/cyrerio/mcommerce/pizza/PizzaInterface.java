/*
 * Host contract; PizzaFragment calls callExtras with size, flavours and extras category when the
 * user advances.
 */
package com.cyrerio.mcommerce.pizza;

import com.cyrerio.mcommerce.vo.ProdutoMCommerceVO;

import java.util.List;

public interface PizzaInterface {
    void callExtras(ProdutoMCommerceVO tamanhoSelecionado, List<ProdutoMCommerceVO> listSaboresSelecionados, int categoriaExtras);
    double getPreco();

    void addExtras(List<ProdutoMCommerceVO> listExtras);
}
