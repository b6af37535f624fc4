/*
 * Mirrors one produto row as a mutable bean: each column has a plain field set through its setter.
 * Nothing here derives, checks or converts a value, so prices, scores and texts stay exactly as
 * given. Being Serializable, a product can be written whole with Java serialization, and toString
 * lets list widgets show it by its name.
 */
package com.cyrerio.mcommerce.vo;

import java.io.Serializable;

/**
 * A catalogue product as read from the produto table (columns of products.json).
 */
public class ProdutoMCommerceVO implements Serializable {

    /**
     * Java serialization checks this number when it reads a product back. Keep it unchanged while
     * the fields stay compatible; otherwise old data fails with InvalidClassException.
     */
    private static final long serialVersionUID = 6154780307339420791L;

    private int id;
    private String sku;
    private String name;
    private double price;
    private double special;
    private String details;
    private int type;
    private int score;
    private int score_qt;
    private String description;
    private String image_id;
    private String thumb;
    private int installments;
    private String effective_days;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getSpecial() {
        return special;
    }

    public void setSpecial(double special) {
        this.special = special;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getScore_qt() {
        return score_qt;
    }

    public void setScore_qt(int score_qt) {
        this.score_qt = score_qt;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage_id() {
        return image_id;
    }

    public void setImage_id(String image_id) {
        this.image_id = image_id;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public void setInstallments(int installments) {
        this.installments = installments;
    }

    public String getEffective_days() {
        return effective_days;
    }

    public void setEffective_days(String effective_days) {
        this.effective_days = effective_days;
    }

    /** The name, as CartActivity's remove dialog shows the product. */
    @Override
    public String toString() {
        // Returns null for a product whose name was never set.
        return name;
    }
}
