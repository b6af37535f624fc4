/*
 * Pairs a ProdutoMCommerceVO with the settings of the option it belongs to: a type string, an
 * option id, single-selection and required flags, two int codes and min/max bounds. OpcionalVO
 * keeps a list of these and one selected instance.
 */
package com.cyrerio.vo;

import com.cyrerio.mcommerce.vo.ProdutoMCommerceVO;

public class ItemOpcionalVO {

	// MCOMMERCE
	private String tipo;
	private int optionId;
	private boolean singleSelected;
	private boolean required;
	private int tipoOpcional;
	private int tipoPreco;
	private int min;
	private int max;


	// OPCIONAL
	private ProdutoMCommerceVO prod;

	/**
	 * Sets every field exactly as given, with no checks between them.
	 */
	public ItemOpcionalVO(String tipo, int optionId, boolean singleSelected,
			boolean required, int tipoOpcional, int tipoPreco, int min, int max,
			ProdutoMCommerceVO prod) {

		this.tipo = tipo;
		this.optionId = optionId;
		this.singleSelected = singleSelected;
		this.required = required;
		this.tipoOpcional = tipoOpcional;
		this.tipoPreco = tipoPreco;
		this.min = min;
		this.max = max;
		this.prod = prod;
	}
	
	/**
	 * Sets only the product, so tipo stays null, the int fields stay 0 and both flags stay false
	 * until a setter changes them.
	 */
	public ItemOpcionalVO(ProdutoMCommerceVO prod) {
		this.prod = prod;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public int getOptionId() {
		return optionId;
	}

	public void setOptionId(int optionId) {
		this.optionId = optionId;
	}

	public boolean isSingleSelected() {
		return singleSelected;
	}

	public void setSingleSelected(boolean singleSelected) {
		this.singleSelected = singleSelected;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public int getTipoOpcional() {
		return tipoOpcional;
	}

	public void setTipoOpcional(int tipoOpcional) {
		this.tipoOpcional = tipoOpcional;
	}

	public int getTipoPreco() {
		return tipoPreco;
	}

	public void setTipoPreco(int tipoPreco) {
		this.tipoPreco = tipoPreco;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public int getMin() {
		return min;
	}

	public void setMin(int min) {
		this.min = min;
	}

	public ProdutoMCommerceVO getProd() {
		return prod;
	}

	public void setProd(ProdutoMCommerceVO prod) {
		this.prod = prod;
	}
}
