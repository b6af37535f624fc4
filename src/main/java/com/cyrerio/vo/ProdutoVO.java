/*
 * Describes a catalogue product on top of BasicoVO, adding prices, category, unit, text details,
 * barcode, image data, a media file list and a type code. Identity for equals comes only from the
 * inherited getId.
 */
package com.cyrerio.vo;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class ProdutoVO extends BasicoVO {
	
	/**
	 * Allowed values for tipo; new products start as TIPO_NORMAL.
	 */
	public static final int TIPO_NORMAL=0;
	public static final int TIPO_CUPOM=1;
	public static final int TIPO_SEM_VALOR=2;

	private static final long serialVersionUID = 2371472575078513000L;

	private double precoDe;
	private double preco;
	private int idCategoria;
	private String unidade=null;
	private String detalhes;
	private String codigoBarras;
	private String arquivoImagem=null;
	private List<MediaArquivoVO> mediaArquivos=null;
	private int tipo=TIPO_NORMAL;
	private String urlFoto;
	
	public double getPrecoDe() {
		return precoDe;
	}
	public void setPrecoDe(double precoDe) {
		this.precoDe = precoDe;
	}
	public double getPreco() {
		return preco;
	}
	public void setPreco(double preco) {
		this.preco = preco;
	}

	public int getIdCategoria() {
		return idCategoria;
	}
	public void setIdCategoria(int idCategoria) {
		this.idCategoria = idCategoria;
	}
	
	public String getDetalhes() {
		return detalhes;
	}
	public void setDetalhes(String details) {
		this.detalhes = details;
	}
	public String getCodigoBarras() {
		return codigoBarras;
	}
	public void setCodigoBarras(String codigoBarras) {
		this.codigoBarras = codigoBarras;
	}
	/**
	 * Compares ids only, so two products with the same id are equal even if their prices or other
	 * fields differ; a null or non-ProdutoVO argument fails the cast or the call, and the caught
	 * exception yields false.
	 */
	public boolean equals(Object o) {
		boolean ret=false;
		try {
			ProdutoVO prod=(ProdutoVO)o;
			if (prod.getId()==this.getId()) {
				ret=true;
			}
		} catch (Exception e) {
		}
		return ret;

	}
	/**
	 * Creates the list on first access, so the getter never returns null and items added to the
	 * returned list stay on the product; after setMediaArquivos(null) the next call creates a
	 * fresh empty list.
	 */
	public List<MediaArquivoVO> getMediaArquivos() {
		if (mediaArquivos==null) {
			mediaArquivos=new ArrayList<MediaArquivoVO>();
		}
		return mediaArquivos;
	}
	public void setMediaArquivos(List<MediaArquivoVO> mediaArquivos) {
		this.mediaArquivos = mediaArquivos;
	}
	public int getTipo() {
		return tipo;
	}
	public void setTipo(int tipo) {
		this.tipo = tipo;
	}
	public String getUrlFoto() {
		return urlFoto;
	}
	public void setUrlFoto(String urlFoto) {
		this.urlFoto = urlFoto;
	}
	public void setArquivoImagem(String arquivoImagem) {
		this.arquivoImagem=arquivoImagem;
		
	}
	public String getArquivoImagem() {
		return this.arquivoImagem;
	}
	public String getUnidade() {
		return unidade;
	}
	public void setUnidade(String unidade) {
		this.unidade = unidade;
	}
	
	
	
	
	
}
