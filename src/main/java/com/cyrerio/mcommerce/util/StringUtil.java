/*
 * Formats order and address data for display. It holds currency, time and quantity formatters and
 * builds address lines from either an EnderecoVO or a server map. It also builds delivery date and
 * estimate text and finds the drawable for an order status. Null or missing inputs mostly collapse
 * to an empty string rather than throwing.
 */
package com.cyrerio.mcommerce.util;

import android.content.Context;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.vo.PedidoMCommerceVO;
import com.cyrerio.vo.EnderecoVO;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

public class StringUtil {
	
	private static final String TAG = "StringUtil";

	/**
	 * The R$ prefix is literal, but the separator follows the default locale, so 12.5 prints as R$
	 * 12.50 or R$ 12,50.
	 */
	public static DecimalFormat DF_CURRENCY = new DecimalFormat("R$ 0.00");
	public static SimpleDateFormat DF_TIME = new SimpleDateFormat("HH:mm");
	public static DecimalFormat DF_QTD = new DecimalFormat("0");
	
	public static String getTextEndereco(EnderecoVO endereco, boolean comQuebraLinha) {
		String texto;
		if (endereco == null) {
			texto = "";
		} else {
			
			String quebraLinha = "\n";
			if (!comQuebraLinha) {
				quebraLinha = " ";
			}
			String stNumero= "";
			// A number of 0 or less is left blank, and a complement is appended after " / "; e.g.
			// 10 and apto 2 give 10 / apto 2.
			if (endereco.getNumero() > 0) {
				stNumero = String.valueOf(endereco.getNumero());
			}
			
			if (endereco.getComplemento() != null && endereco.getComplemento().length() > 0) {
				stNumero += " / " + endereco.getComplemento();
			}
			
			String foneOuRef = "";
			// A phone number takes precedence: the reference point appears only when no phone is
			// set.
			if (endereco.getFoneDestinatario() != null && endereco.getFoneDestinatario().length() > 0) {
				foneOuRef = quebraLinha + endereco.getFoneDestinatario();
			} else if (endereco.getPontoReferencia() != null && endereco.getPontoReferencia().length() > 0) {
				foneOuRef = quebraLinha + "ref:  "+ endereco.getPontoReferencia();
			}
			texto = endereco.getRua() + ", " + stNumero + quebraLinha +
					   endereco.getBairro() + " - " + endereco.getCidade() + " - " + endereco.getUf() + foneOuRef +					   
					   quebraLinha + endereco.getCep();
		}
		
		return texto;
	}
	
	public static String getTextEntrega(Map<String, Object> map) {
		String textoEntrega = "";
		if (map != null) {
			if (map.get("DATA_ENTREGA") != null) {
				textoEntrega = map.get("DATA_ENTREGA") + " ";
			}
			if (map.get("HORARIO_ENTREGA") != null) {
				textoEntrega += map.get("HORARIO_ENTREGA");
			}
		}		
		return textoEntrega;
	}
	
	public static String getTextPrevisaoEntrega(Map<String, Object> map) {
		String textoEntrega = "";
		if (map != null) {
			Object previsao = map.get("ENTREGA_PREVISAO");
			if (previsao != null) {
				String unidadeEntrega = " min.";
				// The key's presence, not its value, picks the unit; with no
				// ENTREGA_PREVISAO_UNIDADE key, 40 gives 40 min.
				if (map.containsKey("ENTREGA_PREVISAO_UNIDADE")) {
					unidadeEntrega = " " + map.get("ENTREGA_PREVISAO_UNIDADE");
				}
				textoEntrega = previsao + unidadeEntrega;
			}
		}
		return textoEntrega;
	}	
	
	
	/**
	 * 
	 * Hora da previsao de entrega esta baseada na unidade do tempo previsto,
	 *  podendo ser esperada em minutos ou dias
	 */
	public static String getTextHoraPrevista(PedidoMCommerceVO pedido) {
		String textoEntrega = "";
		
		// Three cases apply. A unit of dias gives the count in days. Otherwise a stored forecast
		// date is formatted as HH:mm. Failing that, ENTREGA_PREVISAO minutes are added to the
		// creation time, e.g. 12:00 plus 45 gives 12:45. ENTREGA_PREVISAO must be an Integer for
		// the casts.
		if ("dias".equals(pedido.getMapEntrega().get("ENTREGA_PREVISAO_UNIDADE"))) {
			Integer previsao = (Integer) pedido.getMapEntrega().get("ENTREGA_PREVISAO");
			if (previsao !=null) {
				textoEntrega = previsao +  " dias";
			}
		} else if (pedido.getDtPrevisaoEntrega() != null) {
			textoEntrega = DF_TIME.format(pedido.getDtPrevisaoEntrega());
		} else {
			Integer previsao = (Integer) pedido.getMapEntrega().get("ENTREGA_PREVISAO");
			if (previsao !=null) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(pedido.getDtCriacao());
				cal.add(Calendar.MINUTE, previsao.intValue());
				textoEntrega = DF_TIME.format(cal.getTime());				
			}
		}
		
		return textoEntrega;
	}	
	
	public static String getTextEndereco(Map<String, Object> map, boolean comQuebraLinha) {
		
		Log.d(TAG , "mapEndereco do pedido: " + map);
		
		String texto;
		if (map == null || map.size() == 0) {
			texto = "";
		} else {
			
			String quebraLinha = "\n";
			if (!comQuebraLinha) {
				quebraLinha = " ";
			}
			
			// Map values are concatenated as they are, and ENDERECO_COMPLEMENTO must be a String
			// for the length check. Unlike the EnderecoVO version, this adds no phone or reference
			// line.
			String stNumero= "" + map.get("ENDERECO_NUMERO");
			if (map.get("ENDERECO_COMPLEMENTO") != null && 
				((String)map.get("ENDERECO_COMPLEMENTO")).length() > 0) {
				stNumero += " / " + map.get("ENDERECO_COMPLEMENTO");
			}
			
			

			texto = map.get("ENDERECO_RUA") + ", " + stNumero + quebraLinha +
					   map.get("ENDERECO_BAIRRO") + " - " + map.get("ENDERECO_CIDADE") + 
					   " - " + map.get("ENDERECO_ESTADO") + quebraLinha + map.get("ENDERECO_CEP");
		}
		
		return texto;
	}
	
	public static int getResourceImagemStatus(Context ctx, Map<String, Object> mapStatusServer) {
		// status must be an Integer; e.g. 3 looks up the drawable track_3, and getIdentifier
		// returns 0 when no such drawable exists.
		int statusApp = ((Integer)mapStatusServer.get("status")).intValue();
		String nomeTrack = "track_"+ statusApp;
		
		Log.d(TAG, "StringUtil.getResourceImagemStatus() "+ statusApp);
		
		int resource = ctx.getResources().getIdentifier(nomeTrack,
		          "drawable", ctx.getPackageName());
		
		Log.d(TAG, "StringUtil.getResourceImagemStatus() "+ resource);
		
		return resource;
		
	}
}
