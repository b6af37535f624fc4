/*
 * Exposes id, name and description read-only. With no setters or constructor logic, only the JSON
 * reader fills them, and absent keys leave 0 or null.
 */
package com.cyrerio.vo;

/**
 * A card brand of the payment-method files (read with Gson, so the fields carry the JSON names).
 */
public class CartaoBandeiraVO {

	private int id;
	private String nome;
	private String descricao;

	public int getId() {
		return id;
	}

	public String getNome() {
		return nome;
	}

	public String getDescricao() {
		return descricao;
	}
}
