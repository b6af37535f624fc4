/*
 * Holds one home-screen section exactly as Gson fills it. There are no setters, so every field
 * comes from the JSON, and a key that is absent leaves its field at 0 or null, itens included. The
 * getters expose the values as read, and getItens returns the list itself.
 */
package com.cyrerio.mcommerce.vo;

import java.io.Serializable;
import java.util.List;

/**
 * A section of destaques_novo.json (read with Gson, so the fields carry the JSON names): tipo 1 is
 * a banner pager of altura per 320 px of width, tipo 2 a row of products.
 */
public class DestaqueSessionMCommerceVO implements Serializable {

    private int tipo;
    private int altura;
    private String nome;
    private int category_id;
    private int product_id;
    private List<DestaqueItemMCommerceVO> itens;

    public int getTipo() {
        return tipo;
    }

    public int getAltura() {
        return altura;
    }

    public String getNome() {
        return nome;
    }

    public int getCategory_id() {
        return category_id;
    }

    public int getProduct_id() {
        return product_id;
    }

    public List<DestaqueItemMCommerceVO> getItens() {
        return itens;
    }
}
