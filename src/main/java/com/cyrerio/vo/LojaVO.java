/*
 * Holds one store's data, which can be serialized: ids, names, tax-document settings, address
 * parts, royalty rates and coordinates. The int constants are the codes kept in tributacaoRegime
 * and tipoDocumentoFiscal, but the setters take any int. Two stores are equal when their idLoja
 * values match. toString and formatEndereco build one-line and two-line text for display.
 */
package com.cyrerio.vo;

import java.io.Serializable;

public class LojaVO implements Serializable{

	// TRIBUTAÇÃO
	
	public static final int TRIBUTACAO = 0;
	public static final int TRIBUTACAO_SIMPLES = 1;
	public static final int TRIBUTACAO_SIMPLES_SUBLIMITE = 2;

	// TIPO DE NOTA FISCAL
	
	public static final int TIPO_NENHUM = 0;
	public static final int TIPO_CUPOM_FISCAL = 1;
	public static final int TIPO_NOTA_FISCAL = 2;
	public static final int TIPO_SAT = 3;
	
	/**
	 * Holds one of the TRIBUTACAO codes. It has no initializer, so it starts at 0, the same as
	 * TRIBUTACAO.
	 */
	private int tributacaoRegime;
	private int idLoja = 0;
	private String descricao = null;
	private int previsaoEntrega = 0;
	private String cnpj = null;
	private String ie;
	private String endereco = null;
	private String razaoSocial = null;
	private String telefone = null;
	private String idIntegracao = null;
	/**
	 * Read through isAberta() and changed through setAberta().
	 */
	private boolean isAberta = false;
	private String enderecoNumero = null;
	private String enderecoBairro = null;
	private String enderecoCidade = null;
	private String enderecoUF = null;
	private String enderecoCEP = null;
	private String enderecoCidadeIBGE = null;
	private String enderecoComp = null; 

	private int idTabelaPrecoPadrao = 0; // tabela de preco da loja
	/**
	 * Starts as TIPO_NENHUM (0). The setter stores values outside 0..3 as given.
	 */
	private int tipoDocumentoFiscal = TIPO_NENHUM;

	private double royaltiesPercentual = 0;
	private double royaltiesFundo_percentual = 0;

	/**
	 * The store's place, as getLojas sends it (the store map, LojasActivity).
	 */
	private double latitude;
	private double longitude;
	
	public int getIdTabelaPrecoPadrao() {
		return idTabelaPrecoPadrao;
	}

	public void setIdTabelaPrecoPadrao(int idTabelaPrecoPadrao) {
		this.idTabelaPrecoPadrao = idTabelaPrecoPadrao;
	}

	public int getPrevisaoEntrega() {
		return previsaoEntrega;
	}

	public void setPrevisaoEntrega(int previsaoEntrega) {
		this.previsaoEntrega = previsaoEntrega;
	}

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public String getIe() {
		return ie;
	}

	public void setIe(String ie) {
		this.ie = ie;
	}

	public String getEndereco() {
		return endereco;
	}

	public void setEndereco(String endereco) {
		this.endereco = endereco;
	}

	public String getRazaoSocial() {
		return razaoSocial;
	}

	public void setRazaoSocial(String razaoSocial) {
		this.razaoSocial = razaoSocial;
	}


	public String getDescricao() {
		return descricao;
	}


	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}


	public int getIdLoja() {
		return idLoja;
	}


	public void setIdLoja(int idLoja) {
		this.idLoja = idLoja;
	}

	public String getTelefone() {
		return telefone;
	}

	public void setTelefone(String telefone) {
		this.telefone = telefone;
	}

	public String getIdIntegracao() {
		return idIntegracao;
	}

	public void setIdIntegracao(String idIntegracao) {
		this.idIntegracao = idIntegracao;
	}

	public boolean isAberta() {
		return isAberta;
	}

	public void setAberta(boolean isAberta) {
		this.isAberta = isAberta;
	}

	public String getEnderecoNumero() {
		return enderecoNumero;
	}

	public void setEnderecoNumero(String enderecoNumero) {
		this.enderecoNumero = enderecoNumero;
	}

	public String getEnderecoBairro() {
		return enderecoBairro;
	}

	public void setEnderecoBairro(String enderecoBairro) {
		this.enderecoBairro = enderecoBairro;
	}

	public String getEnderecoCidade() {
		return enderecoCidade;
	}

	public void setEnderecoCidade(String enderecoCidade) {
		this.enderecoCidade = enderecoCidade;
	}

	public String getEnderecoUF() {
		return enderecoUF;
	}

	public void setEnderecoUF(String enderecoUF) {
		this.enderecoUF = enderecoUF;
	}

	public String getEnderecoCEP() {
		return enderecoCEP;
	}

	public void setEnderecoCEP(String enderecoCEP) {
		this.enderecoCEP = enderecoCEP;
	}

	public String getEnderecoCidadeIBGE() {
		return enderecoCidadeIBGE;
	}

	public void setEnderecoCidadeIBGE(String enderecoCidadeIBGE) {
		this.enderecoCidadeIBGE = enderecoCidadeIBGE;
	}

	public int getTributacaoRegime() {
		return tributacaoRegime;
	}

	public void setTributacaoRegime(int tributacaoRegime) {
		this.tributacaoRegime = tributacaoRegime;
	}

	public String getEnderecoComp() {
		return enderecoComp;
	}

	public void setEnderecoComp(String enderecoComp) {
		this.enderecoComp = enderecoComp;
	}

	public int getTipoDocumentoFiscal() {
		return tipoDocumentoFiscal;
	}

	public void setTipoDocumentoFiscal(int tipoDocumentoFiscal) {
		this.tipoDocumentoFiscal = tipoDocumentoFiscal;
	}

	public double getRoyaltiesPercentual() {
		return royaltiesPercentual;
	}

	public void setRoyaltiesPercentual(double royaltiesPercentual) {
		this.royaltiesPercentual = royaltiesPercentual;
	}

	public double getRoyaltiesFundo_percentual() {
		return royaltiesFundo_percentual;
	}

	public void setRoyaltiesFundo_percentual(double royaltiesFundo_percentual) {
		this.royaltiesFundo_percentual = royaltiesFundo_percentual;
	}

	/**
	 * Latitude and longitude have getters but no setters in this class.
	 */
	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * Uses only street, neighbourhood, CEP and city; it leaves out the number, state and
	 * complement. For example, "Rua A", "Centro", "90000-000" and "Porto" give "Rua A -
	 * Centro\n90000-000 - Porto". A null part prints as "null".
	 */
	public String formatEndereco(){
		return endereco + " - " + enderecoBairro + "\n" + enderecoCEP + " - " + enderecoCidade;
	}

	@Override
	public String toString() {
		// For example, id 12 and description "Loja Centro" give "12 - Loja Centro"; a null
		// description prints "12 - null".
		return idLoja + " - " + descricao;
	}
	
	@Override
	public boolean equals(Object o) {
		try{
			// Compares idLoja only. For null or a non-LojaVO argument, the cast or the call
			// throws, and the catch turns that into false.
			return ((LojaVO)o).getIdLoja() == getIdLoja();
		} catch (Exception e){
			return false;
		}
	}

}
