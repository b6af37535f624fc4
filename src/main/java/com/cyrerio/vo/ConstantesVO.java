/*
 * Holds string constants shared across the app. In many of them the value repeats the constant's
 * name, but several groups differ: some ENTREGA, 4ALL and 4PAY names store other text, and the
 * payment-type and card-brand constants hold short lowercase words. Code that compares or looks up
 * these strings must use the constants, not text built from their names.
 */
package com.cyrerio.vo;

public class ConstantesVO {
	
	public static final String DEVICE_UUID = "DEVICE_UUID";
	public static final String USUARIO_NOME = "USUARIO_NOME";
	public static final String USUARIO_CPF = "USUARIO_CPF";

	public static final String ENDERECO_RUA = "ENDERECO_RUA";
	public static final String ENDERECO_NUMERO = "ENDERECO_NUMERO";
	public static final String ENDERECO_CEP = "ENDERECO_CEP";
	public static final String ENDERECO_BAIRRO = "ENDERECO_BAIRRO";
	public static final String ENDERECO_BAIRRO_FRETE = "ENDERECO_BAIRRO_FRETE";
	public static final String ENDERECO_CIDADE = "ENDERECO_CIDADE";
	public static final String ENDERECO_ESTADO = "ENDERECO_ESTADO";
	public static final String ENDERECO_COMPLEMENTO = "ENDERECO_COMPLEMENTO";
	public static final String ENDERECO_PONTO_REFERENCIA = "ENDERECO_PONTO_REFERENCIA";
	
	public static final String ENDERECO_DESTINATARIO = "ENDERECO_DESTINATARIO";
	public static final String ENDERECO_FONE_DESTINATARIO = "ENDERECO_FONE_DESTINATARIO";
	
	public static final String ENDERECO_LATITUDE = "ENDERECO_LATITUDE";
	public static final String ENDERECO_LONGITUDE = "ENDERECO_LONGITUDE";
	
	/**
	 * The value differs from the name here: ENTREGA_DATA holds "DATA_ENTREGA" and ENTREGA_PERIODO
	 * holds "HORARIO_ENTREGA".
	 */
	public static final String ENTREGA_DATA = "DATA_ENTREGA";
	public static final String ENTREGA_PERIODO = "HORARIO_ENTREGA";
	/**
	 * ENTREGA_CODIGO holds "COD_LOGISTICA", a name that does not share its prefix.
	 */
	public static final String ENTREGA_CODIGO = "COD_LOGISTICA";
	public static final String ENTREGA_PREVISAO = "ENTREGA_PREVISAO";
	public static final String ENTREGA_PREVISAO_UNIDADE = "ENTREGA_PREVISAO_UNIDADE";

	public static final String USUARIO_CELULAR = "USUARIO_CELULAR";

	public static final String PAGAMENTO_TIPO = "PAGAMENTO_TIPO";
	/**
	 * These six are lowercase words, unlike PAGAMENTO_TIPO and PAGAMENTO_TIPO_VALOR around them,
	 * which repeat their own names. String.equals compares case-sensitively, so "Dinheiro" would
	 * not match.
	 */
	public static final String PAGAMENTO_TIPO_DINHEIRO = "dinheiro";
	public static final String PAGAMENTO_TIPO_CHEQUE = "cheque";
	public static final String PAGAMENTO_TIPO_MAQUINA = "maquina";
	public static final String PAGAMENTO_TIPO_ONLINE = "online";
	public static final String PAGAMENTO_TIPO_NAO_INFORMADO = "nao_inf";
	public static final String PAGAMENTO_TIPO_ONLINE_PAYPAL = "onlinepaypal";
	public static final String PAGAMENTO_TIPO_VALOR = "PAGAMENTO_TIPO_VALOR";
	
	public static final String PAGAMENTO_MAQUINA_BANDEIRA = "PAGAMENTO_MAQUINA_BANDEIRA"; 

	public static final String PAGAMENTO_DINHEIRO_TIPO = "PAGAMENTO_DINHEIRO_TIPO"; 
	public static final String PAGAMENTO_DINHEIRO_TIPO_SEM_TROCO = "PAGAMENTO_DINHEIRO_TIPO_SEM_TROCO"; 
	public static final String PAGAMENTO_DINHEIRO_TIPO_TROCO = "PAGAMENTO_DINHEIRO_TIPO_TROCO";
	public static final String PAGAMENTO_DINHEIRO_TIPO_TROCO_VALOR = "PAGAMENTO_DINHEIRO_TIPO_TROCO_VALOR";

	/**
	 * These values drop the PAGAMENTO_ prefix, and PAGAMENTO_TIPO_4ALL is upper case, unlike the
	 * other PAGAMENTO_TIPO_* values.
	 */
	public static final String PAGAMENTO_4ALL_TIPO = "4ALL_TIPO";
	public static final String PAGAMENTO_4ALL_TOKEN = "4ALL_TRANSACTION_TOKEN";
	public static final String PAGAMENTO_4ALL_CARD_ID = "4ALL_CARD_ID";
	public static final String PAGAMENTO_TIPO_4ALL = "4ALL";

	public static final String DEVICE_TOKEN = "DEVICE_TOKEN";
	public static final String DEVICE_SO = "DEVICE_SO";
	
	/**
	 * These values drop the PAGAMENTO_ONLINE_ prefix.
	 */
	public static final String PAGAMENTO_ONLINE_4PAY_TIPO_CARTAO = "4PAY_TIPO_CARTAO";
	public static final String PAGAMENTO_ONLINE_4PAY_NRO_PARCELAS = "4PAY_NRO_PARCELAS";
	public static final String PAGAMENTO_ONLINE_4PAY_TOKEN_CARTAO = "4PAY_TOKEN_CARTAO";
	public static final String PAGAMENTO_ONLINE_4PAY_STRING_CARTAO = "4PAY_STRING_CARTAO";
	public static final String PAGAMENTO_ONLINE_4PAY_CVV_CARTAO = "4PAY_CVV_CARTAO";
	
	/**
	 * Card brands are stored as lowercase words.
	 */
	public static final String PAGAMENTO_ONLINE_CARTAO_TIPO_VISA = "visa";
	public static final String PAGAMENTO_ONLINE_CARTAO_TIPO_MASTER = "master";
	public static final String PAGAMENTO_ONLINE_CARTAO_TIPO_AMEX = "amex";
	public static final String PAGAMENTO_ONLINE_CARTAO_TIPO_DINNERS = "dinners";
	
	public static final String APP_VERSAO = "APP_VERSAO";
}
