/*
 * Holds one category as read from the JSON, together with a product list that the app attaches
 * with setProdutos.
 */
package com.cyrerio.mcommerce.vo;

import java.io.Serializable;
import java.util.List;

/**
 * A category of categories.json (read with Gson, so the fields carry the JSON names). produtos is
 * filled by the app, not by the file.
 */
public class CategoriaMCommerceVO implements Serializable {

    /**
     * A fixed value, so a serialized category, for example in the "categoria" argument, still
     * reads back while the class stays compatible.
     */
    private static final long serialVersionUID = -2671436618113924355L;

    private int category_id;
    private int parent_id;
    private int type;
    private String name;
    /**
     * Serialized together with the category, so every ProdutoMCommerceVO in the list must be
     * Serializable as well.
     */
    private List<ProdutoMCommerceVO> produtos;

    public int getCategory_id() {
        return category_id;
    }

    public int getParent_id() {
        return parent_id;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public List<ProdutoMCommerceVO> getProdutos() {
        return produtos;
    }

    public void setProdutos(List<ProdutoMCommerceVO> produtos) {
        this.produtos = produtos;
    }
}
