/*
 * Carries one product image row, filled through its setters; of the three fields only image is
 * read back, through getImage.
 */
package com.cyrerio.mcommerce.vo;

/**
 * A photo of a product (a row of produto_imagem).
 */
public class ProdutoImagemMCommerceVO {

    private int id;
    private String image;
    private int sort_order;

    public void setId(int id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setSort_order(int sort_order) {
        this.sort_order = sort_order;
    }
}
