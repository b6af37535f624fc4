/*
 * Records one status change of an order: when it happened, the status code, the user id and a free
 * note, with the known code values listed as constants.
 */
package com.cyrerio.vo;

import java.io.Serializable;
import java.util.Date;

@SuppressWarnings("serial")
public class PedidoStatusVO implements Serializable {
	/**
	 * Codes are spaced apart and declared out of numeric order: PEDIDO_SOLICITADO (40) sits below
	 * PEDIDO_EM_ATENDIMENTO (50), and PEDIDO_NAO_ENTREGUE (75) lies between 70 and 80.
	 */
	public static final int PEDIDO_CRIADO = 0;
	public static final int PEDIDO_ENVIADO = 10;
	public static final int PEDIDO_RECEBIDO = 20;
	public static final int PEDIDO_PAGAMENTO_REJEITADO = 24;
	public static final int PEDIDO_PAGAMENTO_ACEITO = 27;
	public static final int PEDIDO_LIDO = 30;
	public static final int PEDIDO_REJEITADO = 35;
	public static final int PEDIDO_EM_ATENDIMENTO = 50;
	public static final int PEDIDO_SOLICITADO = 40;
	public static final int PEDIDO_PRONTO_PARA_ENTREGA = 60;
	public static final int PEDIDO_SAIU_PARA_ENTREGA = 70;
	public static final int PEDIDO_ENTREGUE = 80;
	public static final int PEDIDO_NAO_ENTREGUE = 75;
	public static final int PEDIDO_FINALIZADO = 90;
	public static final int PEDIDO_CANCELADO = 200;
	
	
	/**
	 * Payment codes reuse the values 0 and 10 of PEDIDO_CRIADO and PEDIDO_ENVIADO, so a bare int
	 * does not show which set it belongs to.
	 */
	public static final int PAGAMENTO_PENDENTE = 0;
	public static final int PAGAMENTO_EFETIVADO = 10;
	
	
	private static final long serialVersionUID = 5630481079110259507L;
	private Date dtStatus;
	/**
	 * Nothing checks the value against the constants; an unset status reads as 0.
	 */
	private int status;
	private int idUsuario;
	private String observacao;
	public Date getDtStatus() {
		return dtStatus;
	}
	public void setDtStatus(Date dtStatus) {
		this.dtStatus = dtStatus;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getIdUsuario() {
		return idUsuario;
	}
	public void setIdUsuario(int idUsuario) {
		this.idUsuario = idUsuario;
	}
	public String getObservacao() {
		return observacao;
	}
	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}
	
}
