/*
 * Holds one delivery address and converts it to and from the ConstantesVO key map. The map
 * constructor first reads the place through atualizaEndereco, then the parts the user types, so
 * the same parsing serves a stored address and a later CEP lookup. Values arrive with mixed types,
 * so texto, inteiro and decimal turn each one into the field's type and never throw on a missing
 * or malformed value. toMapObject writes every field back except id, selecionado and gps, which
 * live only on the object and come back as 0 and false after a round trip through the map.
 */
package com.cyrerio.vo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A delivery address. Its map form (server replies, the user's stored addresses, the order's
 * delivery data) uses the ENDERECO_* keys of ConstantesVO; ENDERECO_NUMERO is an Integer there.
 */
public class EnderecoVO implements Serializable {

	private static final long serialVersionUID = -1930517359364302213L;

	private int id;
	private String rua;
	private int numero;
	private String complemento;
	private String bairro;
	private String cep;
	private String cidade;
	private String uf;
	private double lat;
	private double lon;
	private boolean selecionado;
	private boolean gps;
	private String destinatario;
	private String pontoReferencia;
	private String foneDestinatario;

	public EnderecoVO() {
	}

	/**
	 * A key missing from the map leaves its field null, or 0 for numero.
	 */
	public EnderecoVO(Map<String, Object> map) {
		atualizaEndereco(map);
		numero = inteiro(map.get(ConstantesVO.ENDERECO_NUMERO));
		complemento = texto(map.get(ConstantesVO.ENDERECO_COMPLEMENTO));
		destinatario = texto(map.get(ConstantesVO.ENDERECO_DESTINATARIO));
		pontoReferencia = texto(map.get(ConstantesVO.ENDERECO_PONTO_REFERENCIA));
		foneDestinatario = texto(map.get(ConstantesVO.ENDERECO_FONE_DESTINATARIO));
	}

	/**
	 * Takes the place from a CEP lookup: street, district, city, state, CEP and coordinates (0 when
	 * the map has none). What the user typed (number, complement, recipient, reference, phone)
	 * is kept. A map without ENDERECO_CEP gives the "cep" the screens add to the lookup result.
	 */
	public void atualizaEndereco(Map<String, Object> map) {
		rua = texto(map.get(ConstantesVO.ENDERECO_RUA));
		bairro = texto(map.get(ConstantesVO.ENDERECO_BAIRRO));
		cidade = texto(map.get(ConstantesVO.ENDERECO_CIDADE));
		uf = texto(map.get(ConstantesVO.ENDERECO_ESTADO));
		// The presence test, not a null check, picks the key: a map holding ENDERECO_CEP with a
		// null value gives null even when "cep" is also present.
		cep = texto(map.containsKey(ConstantesVO.ENDERECO_CEP) ? map.get(ConstantesVO.ENDERECO_CEP) : map.get("cep"));
		// Text such as "-30.03" from the geocoder is parsed by decimal; text that does not parse
		// also gives 0.
		lat = decimal(map.get(ConstantesVO.ENDERECO_LATITUDE));
		lon = decimal(map.get(ConstantesVO.ENDERECO_LONGITUDE));
	}

	public Map<String, Object> toMapObject() {
		Map<String, Object> map = new HashMap<String, Object>();
		// Null fields are stored as null values, which HashMap allows, so every key is always
		// present in the result.
		map.put(ConstantesVO.ENDERECO_RUA, rua);
		// numero is boxed as Integer and lat/lon as Double, the types that inteiro and decimal
		// accept first, so reading this map back gives the same values without parsing.
		map.put(ConstantesVO.ENDERECO_NUMERO, Integer.valueOf(numero));
		map.put(ConstantesVO.ENDERECO_COMPLEMENTO, complemento);
		map.put(ConstantesVO.ENDERECO_BAIRRO, bairro);
		map.put(ConstantesVO.ENDERECO_CIDADE, cidade);
		map.put(ConstantesVO.ENDERECO_ESTADO, uf);
		map.put(ConstantesVO.ENDERECO_CEP, cep);
		map.put(ConstantesVO.ENDERECO_DESTINATARIO, destinatario);
		map.put(ConstantesVO.ENDERECO_PONTO_REFERENCIA, pontoReferencia);
		map.put(ConstantesVO.ENDERECO_FONE_DESTINATARIO, foneDestinatario);
		map.put(ConstantesVO.ENDERECO_LATITUDE, Double.valueOf(lat));
		map.put(ConstantesVO.ENDERECO_LONGITUDE, Double.valueOf(lon));
		return map;
	}

	private static String texto(Object valor) {
		// null stays null rather than becoming "null"; any other value keeps its toString text, so
		// a number becomes its decimal text.
		return valor == null ? null : valor.toString();
	}

	/**
	 * Numbers arrive as Integer from the server and the app, as String from an order map already
	 * prepared for sending; one that does not parse counts as 0, as on the address screens.
	 */
	private static int inteiro(Object valor) {
		// Any Number is truncated by intValue: a Double 12.9 gives 12.
		if (valor instanceof Number) {
			return ((Number) valor).intValue();
		}
		try {
			// Surrounding spaces are trimmed first: " 123 " gives 123, while "12A" or "" throws
			// NumberFormatException and gives 0.
			return valor == null ? 0 : Integer.parseInt(valor.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Coordinates arrive as numbers from the server and as String from the geocoder of
	 * EnderecoEntregaFOLFragment.
	 */
	private static double decimal(Object valor) {
		if (valor instanceof Number) {
			return ((Number) valor).doubleValue();
		}
		try {
			// "-30.03" gives -30.03; null gives 0, and so does "abc", through the caught
			// exception.
			return valor == null ? 0 : Double.parseDouble(valor.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getRua() {
		return rua;
	}

	public void setRua(String rua) {
		this.rua = rua;
	}

	public int getNumero() {
		return numero;
	}

	public void setNumero(int numero) {
		this.numero = numero;
	}

	public String getComplemento() {
		return complemento;
	}

	public void setComplemento(String complemento) {
		this.complemento = complemento;
	}

	public String getBairro() {
		return bairro;
	}

	public void setBairro(String bairro) {
		this.bairro = bairro;
	}

	public String getCep() {
		return cep;
	}

	public void setCep(String cep) {
		this.cep = cep;
	}

	public String getCidade() {
		return cidade;
	}

	public void setCidade(String cidade) {
		this.cidade = cidade;
	}

	public String getUf() {
		return uf;
	}

	public void setUf(String uf) {
		this.uf = uf;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public boolean isSelecionado() {
		return selecionado;
	}

	public void setSelecionado(boolean selecionado) {
		this.selecionado = selecionado;
	}

	public boolean isGps() {
		return gps;
	}

	public void setGps(boolean gps) {
		this.gps = gps;
	}

	public String getDestinatario() {
		return destinatario;
	}

	public void setDestinatario(String destinatario) {
		this.destinatario = destinatario;
	}

	public String getPontoReferencia() {
		return pontoReferencia;
	}

	public void setPontoReferencia(String pontoReferencia) {
		this.pontoReferencia = pontoReferencia;
	}

	public String getFoneDestinatario() {
		return foneDestinatario;
	}

	public void setFoneDestinatario(String foneDestinatario) {
		this.foneDestinatario = foneDestinatario;
	}
}
