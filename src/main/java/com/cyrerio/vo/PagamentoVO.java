/*
 * Holds one payment option of an order: identity fields, card-machine data, cash change,
 * instalments, online card data and a nested Payment4allVO. loadFromJson fills only nome,
 * descricao and imagem from JSON text, and the other fields are set through setters. toString
 * builds a display label whose suffix depends on nome, so nome must be set before toString is
 * called.
 */
package com.cyrerio.vo;

import java.io.Serializable;
import java.text.DecimalFormat;

import org.json.JSONObject;

public class PagamentoVO  implements Serializable {
	private static final long serialVersionUID = 2151013936533116867L;
	private Payment4allVO payment4all;
	/**
	 * The pattern always prints two decimals and at least one integer digit after the literal
	 * prefix, so 7.5 becomes "R$ 7.50", with the decimal mark taken from the default locale.
	 */
	private DecimalFormat df = new DecimalFormat("R$ 0.00");
	public String toString() {
		String texto=descricao;
		// nome is matched ignoring case, so "Maquina" and "MAQUINA" both take this branch; a null
		// nome throws NullPointerException here.
		if (getNome().equalsIgnoreCase("maquina")) {
			if (this.getMaquinaBandeiraDescricao()!=null){
				texto += " ("+this.getMaquinaBandeiraDescricao().toUpperCase()+") ";
			}
		}else if (getNome().equalsIgnoreCase("dinheiro")) {
			// A change of zero or less adds nothing; with descricao "Dinheiro" and change 50 the
			// label reads "Dinheiro (troco para: R$ 50.00)".
			if (this.getDinheiroTroco()>0) {
				texto += " (troco para: "+df.format(getDinheiroTroco())+")";
			} else {
				texto=""+texto;
			}
		}
		
		return texto;
	}
	
	private int id=0;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	private String descricao=null;
	
	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}
	
	private String nome=null;

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}
	
	private String imagem=null;
	

	private String onLineToken=null;
	private String onLineCVV=null;
	private String onLineStringCartao=null;
	private int onLineTipo=0;

	private boolean selecionado=false;
	/**
	 * Zero means no change was asked for, and toString then adds no suffix.
	 */
	private double dinheiroTroco=0;
	private String maquinaBandeira=null;
	private String maquinaBandeiraDescricao=null;
	/**
	 * Starts at one instalment; valorParcela starts at zero and is not derived from the instalment
	 * count here.
	 */
	private int nroParcelas=1;
	private double valorParcela=0;
	
	public void setSelecionado(boolean selecionado) {
		this.selecionado=selecionado;
		
	}
	public boolean isSelecionado() {
		return selecionado;
	}
	public String getOnLineCVV() {
		return onLineCVV;
	}

	public void setOnLineCVV(String onLineCVV) {
		this.onLineCVV = onLineCVV;
	}

	public double getDinheiroTroco() {
		return dinheiroTroco;
	}

	public void setDinheiroTroco(double dinheiroTroco) {
		this.dinheiroTroco = dinheiroTroco;
	}

	public String getMaquinaBandeira() {
		return maquinaBandeira;
	}

	public void setMaquinaBandeira(String maquinaBandeira) {
		this.maquinaBandeira = maquinaBandeira;
	}

	public String getOnLineToken() {
		return onLineToken;
	}

	public void setOnLineToken(String onLineToken) {
		this.onLineToken = onLineToken;
	}

	public String getMaquinaBandeiraDescricao() {
		return maquinaBandeiraDescricao;
	}

	public void setMaquinaBandeiraDescricao(String maquinaBandeiraDescricao) {
		this.maquinaBandeiraDescricao = maquinaBandeiraDescricao;
	}

	public String getOnLineStringCartao() {
		return onLineStringCartao;
	}

	public void setOnLineStringCartao(String onLineStringCartao) {
		this.onLineStringCartao = onLineStringCartao;
	}

	public String getImagem() {
		return imagem;
	}

	public void setImagem(String imagem) {
		this.imagem = imagem;
	}

	
	

	public int getOnLineTipo() {
		return onLineTipo;
	}

	public void setOnLineTipo(int onLineTipo) {
		this.onLineTipo = onLineTipo;
	}

	public int getNroParcelas() {
		return nroParcelas;
	}

	public void setNroParcelas(int nroParcelas) {
		this.nroParcelas = nroParcelas;
	}

	public double getValorParcela() {
		return valorParcela;
	}

	public void setValorParcela(double valorParcela) {
		this.valorParcela = valorParcela;
	}
	
	public Payment4allVO getPayment4all() {
		return payment4all;
	}
	public void setPayment4all(Payment4allVO payment4all) {
		this.payment4all = payment4all;
	}
	@SuppressWarnings("unused")
	public void loadFromJson(String data) {
		// Keys absent from the JSON leave the current values untouched; a parse or read error is
		// printed and swallowed, so fields read before the failure keep their new values.
		try {
			JSONObject jObj=new JSONObject(data);
			if (jObj.has("nome")) {
				nome=jObj.getString("nome");
			}
			if (jObj.has("descricao")) {
				descricao=jObj.getString("descricao");
			}
			if (jObj.has("imagem")) {
				imagem=jObj.getString("imagem");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
