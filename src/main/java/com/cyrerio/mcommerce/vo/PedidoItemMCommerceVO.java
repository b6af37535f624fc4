/*
 * Holds one line of an order: a product, its quantity, a kind from the TIPO_ constants, an
 * optional note and nested sub-items of the same type. getPreco computes the price from the
 * product and its sub-items, recursing through their own getPreco, rather than returning the
 * stored preco field. compareTo orders items by pesoOrdem, and getSubItens creates the list lazily
 * so callers can add to it.
 */
package com.cyrerio.mcommerce.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PedidoItemMCommerceVO implements Serializable, Comparable<PedidoItemMCommerceVO> {

    private static final long serialVersionUID = 2959790772347071771L;

    public static final int TIPO_PRODUTO = 0;
    public static final int TIPO_FRETE = 1;
    public static final int TIPO_CUPOM = 2;


    private int id;
    private int idCliente;
    private int idIntegracao;

    private int idPedido;

    private ProdutoMCommerceVO produto;

    private int tipo;

    private double preco;
    private float quantidade;

    private String obs;

    private List<PedidoItemMCommerceVO> subItens;

    private int pesoOrdem = 0;
    private int priceType;

    public PedidoItemMCommerceVO() { }

    public PedidoItemMCommerceVO(ProdutoMCommerceVO produto, int tipo, float quantidade, double preco, int pesoOrdem) {
        this.produto = produto;
        this.tipo = tipo;
        this.quantidade = quantidade;
        this.preco = preco;
        this.pesoOrdem = pesoOrdem;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdCliente() {
        return idCliente;
    }

    public void setIdCliente(int idCliente) {
        this.idCliente = idCliente;
    }

    public int getIdIntegracao() {
        return idIntegracao;
    }

    public void setIdIntegracao(int idIntegracao) {
        this.idIntegracao = idIntegracao;
    }

    public ProdutoMCommerceVO getProduto() {
        return produto;
    }

    public void setProduto(ProdutoMCommerceVO produto) {
        this.produto = produto;
    }

    public float getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(float quantidade) {
        this.quantidade = quantidade;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public int getIdPedido() {
        return idPedido;
    }

    public void setIdPedido(int idPedido) {
        this.idPedido = idPedido;
    }

    @Override
    public String toString() {
        String stProd = "";
        if (produto != null) {
            stProd = produto.getName();
        }


        return "item: " + id + " idpedido: " + idPedido + " prod: " + stProd + " sub: " + subItens;
    }

    public String getObs() {
        return obs;
    }

    public void setObs(String obs) {
        this.obs = obs;
    }

    /**
     * The new list is stored in the field, so additions made through the returned list persist.
     */
    public List<PedidoItemMCommerceVO> getSubItens() {
        if (subItens == null) {
            subItens = new ArrayList<PedidoItemMCommerceVO>();
        }

        return subItens;
    }

    public void setSubItens(List<PedidoItemMCommerceVO> subItens) {
        this.subItens = subItens;
    }

    /**
     * Adds price times quantity of each sub-item to the product price; getProduto() must not be
     * null. If the first sub-item has priceType 2, the sum, base price included, is divided by the
     * sub-item count. Example: base 10 with sub-items 4 x 2 and 3 x 1 gives 21, or 10.5 with type
     * 2.
     */
    public double getPreco() {
        double preco = getProduto().getPrice();

        // Reads the field rather than getSubItens, so an item without sub-items doesn't gain an
        // empty list here.
        if (subItens != null) {
            for (PedidoItemMCommerceVO subItem : subItens) {
                preco += (subItem.getPreco() * subItem.getQuantidade());
            }

            // price type 2 of the sub-items: average over the sub-items
            if(subItens.size() > 0 && subItens.get(0).getPriceType() == 2) {
                preco = preco / subItens.size();
            }
        }

        return preco;
    }

    public void setPreco(double preco) {
        this.preco = preco;
    }

    public int getPesoOrdem() {
        return pesoOrdem;
    }

    public void setPesoOrdem(int pesoOrdem) {
        this.pesoOrdem = pesoOrdem;
    }

    @Override
    public int compareTo(PedidoItemMCommerceVO pedidoItemMCommerceVO) {
        int compReturn = 0;

        if (this.pesoOrdem < pedidoItemMCommerceVO.pesoOrdem) {
            compReturn = -1;
        } else if (this.pesoOrdem > pedidoItemMCommerceVO.pesoOrdem) {
            compReturn = 1;
        } else {
            compReturn = 0;
        }

        return compReturn;
    }

    public int getPriceType() {
        return priceType;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }
}
