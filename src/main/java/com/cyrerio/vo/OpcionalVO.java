/*
 * Groups a named option, with an int type, together with its list of ItemOpcionalVO choices and at
 * most one selected choice. The list starts empty and can be replaced whole. isSelected depends
 * only on whether a selected choice has been set, not on whether that choice is in the list.
 */
package com.cyrerio.vo;

import java.util.ArrayList;
import java.util.List;

public class OpcionalVO  {

	private String nome;
	private int tipo;
	private List<ItemOpcionalVO> listItemOpcional;
	private ItemOpcionalVO itemOpcionalSelected;

	public OpcionalVO(String nome, int tipo) {
		this.nome = nome;
		this.tipo = tipo;
		listItemOpcional = new ArrayList<ItemOpcionalVO>();
	}

	public boolean isSelected() {
		// True once setItemOpcionalSelected is given a non-null item, and false again after it is
		// given null.
		return itemOpcionalSelected != null;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public int getTipo() {
		return tipo;
	}

	public void setTipo(int tipo) {
		this.tipo = tipo;
	}

	public List<ItemOpcionalVO> getListItemOpcional() {
		return listItemOpcional;
	}

	public void setListItemOpcional(List<ItemOpcionalVO> listItemOpcional) {
		this.listItemOpcional = listItemOpcional;
	}

	public ItemOpcionalVO getItemOpcionalSelected() {
		return itemOpcionalSelected;
	}

	public void setItemOpcionalSelected(ItemOpcionalVO itemOpcionalSelected) {
		this.itemOpcionalSelected = itemOpcionalSelected;
	}

}
