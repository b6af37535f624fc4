/*
 * Carries one highlight item: product id, name, two prices, detail text, images and category.
 * Setters exist for the fields DestaqueAdapter copies from a product. url_imagem and category_id
 * have getters only, so they come solely from the JSON.
 */
package com.cyrerio.mcommerce.vo;

import java.io.Serializable;

/**
 * An item of a highlight section (read with Gson, so the fields carry the JSON names), or a
 * product copied into one by DestaqueAdapter.
 */
public class DestaqueItemMCommerceVO implements Serializable {

    private int id_produto;
    private String nome;
    private double preco;
    /**
     * special is stored separately from preco; nothing in this class relates the two.
     */
    private double special;
    private String detalhe;
    private String thumb;
    /**
     * url_imagem has no setter, so an item built by copying a product keeps it null.
     */
    private String url_imagem;
    /**
     * category_id also has no setter, so a copied item keeps it at 0.
     */
    private int category_id;

    public int getId_produto() {
        return id_produto;
    }

    public void setId_produto(int id_produto) {
        this.id_produto = id_produto;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public double getPreco() {
        return preco;
    }

    public void setPreco(double preco) {
        this.preco = preco;
    }

    public double getSpecial() {
        return special;
    }

    public void setSpecial(double special) {
        this.special = special;
    }

    public String getDetalhe() {
        return detalhe;
    }

    public void setDetalhe(String detalhe) {
        this.detalhe = detalhe;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getUrl_imagem() {
        return url_imagem;
    }

    public int getCategory_id() {
        return category_id;
    }
}
