/*
 * Reads payment options from JSON files in the app's files directory and filters them for the
 * current order's store. getMeiosPagamento and getBandeirasMaquina both parse
 * meios_pagamento_server.json and take the store id from PedidoNovoProvider.getPedido, so an order
 * must exist before they are called. An entry carrying a "lojas" array is offered only when that
 * array holds the store id; one without the key is offered everywhere. getBandeirasOnline reads
 * the card brand list from cartao_bandeiras.json with no store filter.
 */
package com.cyrerio.mcommerce.provider;

import android.content.Context;
import android.widget.Toast;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.util.FilesUtil;
import com.cyrerio.mcommerce.vo.PedidoMCommerceVO;
import com.cyrerio.vo.CartaoBandeiraVO;
import com.cyrerio.vo.PagamentoVO;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagamentoProvider {
	/**
	 * Builds one map per group with nome, descricao, tipo and, when present, formas as a list of
	 * PagamentoVO; returns null when the file is missing, success is false or parsing fails.
	 */
	public static List<Map<String, Object>> getMeiosPagamento(Context c) {
		
		String s = FilesUtil.readTextFile(new File(c.getFilesDir(), "meios_pagamento_server.json"), c);
		PedidoMCommerceVO pedido= PedidoNovoProvider.getPedido(c);
		int idLoja = pedido.getIdLoja();
		boolean retiradaBalcao = pedido.isRetirarBalcao();
		Log.d("PagamentoProvider","meios: "+ s);
		try {
			if (s != null) {
				JSONObject obj = new JSONObject(s);
				if(obj.getBoolean("success")){
					List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
					JSONArray array = obj.getJSONArray("meios_pagamento");
					for (int i = 0; i < array.length(); i++) {
						JSONObject objGrupo = array.getJSONObject(i);

						// Defaults to true, so a group without a lojas key applies to every store.
						boolean meioPagHabilitadoLoja =true;;
						if(objGrupo.has("lojas")){
							JSONArray arrayLojas = objGrupo.getJSONArray("lojas");
							meioPagHabilitadoLoja = validaHabilitadoLoja(arrayLojas, idLoja);
						}
						
						// na retirada no balcao os meios de tipo 0 nao sao oferecidos
						if(retiradaBalcao && objGrupo.get("tipo").toString().equals("0")){
						}else{
							// Reached unless the order is a counter pickup and the group's tipo,
							// compared as text, is "0"; for example tipo 0 with retiradaBalcao
							// true skips the whole group.
							if(meioPagHabilitadoLoja){
								Map<String,Object> mapGrupo = new HashMap<String, Object>();
								mapGrupo.put("nome",objGrupo.get("nome"));
								mapGrupo.put("descricao",objGrupo.get("descricao"));
								mapGrupo.put("tipo",objGrupo.get("tipo"));
								
								if(objGrupo.has("formas")){
									JSONArray arrayFormas = objGrupo.getJSONArray("formas");
									List<PagamentoVO> listFormas = new ArrayList<PagamentoVO>();
									for (int j = 0; j < arrayFormas.length(); j++) {
										JSONObject object = arrayFormas.getJSONObject(j);
										
										
										
										// Same store rule, applied to each form within the group.
										boolean bandeiraHabilitadoLoja = true;
										if(object.has("lojas")){
											JSONArray arrayLojas = object.getJSONArray("lojas");
											bandeiraHabilitadoLoja = validaHabilitadoLoja(arrayLojas, idLoja);
										}
										
										if(bandeiraHabilitadoLoja){
										PagamentoVO pagamentoVO = new PagamentoVO(); 
										// PagamentoVO fills its own fields from the form's JSON
										// text.
										pagamentoVO.loadFromJson(object.toString());
										
										listFormas.add(pagamentoVO);
										}
									}
									// A group whose forms are all disabled for the store still
									// appears, with an empty formas list.
									mapGrupo.put("formas", listFormas);
								}
								
								if(meioPagHabilitadoLoja){
									list.add(mapGrupo);
								}
							}
						}
					}

					return list;
				}
			} else {
				// Shown when the file could not be read; the method then falls through and returns
				// null.
				Toast.makeText(c,"Habilite as Formas de Pagamento para continuar!",Toast.LENGTH_LONG).show();
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns a list, empty when the file is missing or its top level fails to parse; a failure
	 * partway keeps the brands parsed so far.
	 */
	public static List<CartaoBandeiraVO> getBandeirasOnline(Context c) {
		String s = FilesUtil.readTextFile(new File(c.getFilesDir(),"cartao_bandeiras.json"), c);
		List<CartaoBandeiraVO> bandeiras = new ArrayList<CartaoBandeiraVO>();
		if(s !=null){
			try {
				Gson g = new Gson();
				JSONObject obj = new JSONObject(s);
				JSONArray array = obj.getJSONArray("bandeiras_online");

				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					CartaoBandeiraVO bandeira = g.fromJson(object.toString(),CartaoBandeiraVO.class);
					bandeiras.add(bandeira);

				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Log.d("CartaoBandeirasProvider", "bandeiras: " + bandeiras);
		return bandeiras;
	}
	
	/**
	 * Searches the groups' formas for the first form named maquina and returns its nested forms,
	 * filtered by store, as CartaoBandeiraVO; null when none is found, success is false or parsing
	 * fails.
	 */
	public static List<CartaoBandeiraVO> getBandeirasMaquina(Context c) {
		String s = FilesUtil.readTextFile(new File(c.getFilesDir(),"meios_pagamento_server.json"), c);
		PedidoMCommerceVO pedido= PedidoNovoProvider.getPedido(c);
		int idLoja = pedido.getIdLoja();
		
		Log.d("PagamentoProvider","meios: "+ s);
		try {
			JSONObject obj = new JSONObject(s);
			if(obj.getBoolean("success")){
				List<CartaoBandeiraVO> cartaoBandeiras = new ArrayList<CartaoBandeiraVO>();
				JSONArray array = obj.getJSONArray("meios_pagamento");
				for (int i = 0; i < array.length(); i++) {
					JSONObject objGrupo = array.getJSONObject(i);
					
					// Per-group guard: getJSONArray throws for a group without formas, and
					// catching it here lets the search go on to the next group.
					try{
						JSONArray arrayFormas = objGrupo.getJSONArray("formas");
						if(arrayFormas !=null){
							Gson g = new Gson();
							for (int j = 0; j < arrayFormas.length(); j++) {
								JSONObject object = arrayFormas.getJSONObject(j);
								if(object.getString("nome").equals("maquina")){
									JSONArray arrayFormasMaquina = object.getJSONArray("formas");
									for (int k = 0; k < arrayFormasMaquina.length(); k++) {
										JSONObject objFormaMaquina = arrayFormasMaquina.getJSONObject(k);
										

										boolean bandeiraHabilitadoLoja = true;
										if(objFormaMaquina.has("lojas")){
											JSONArray arrayLojas = objFormaMaquina.getJSONArray("lojas");
											bandeiraHabilitadoLoja = validaHabilitadoLoja(arrayLojas, idLoja);
										}
										
										
										if(bandeiraHabilitadoLoja){
											cartaoBandeiras.add(g.fromJson(objFormaMaquina.toString(),CartaoBandeiraVO.class));
										}
										
										
									}
									// Returns at the first maquina form, so any later ones are
									// never read.
									return cartaoBandeiras;
								}
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					
				}
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Linear scan that is true when any element equals idLoja and false for an empty array; for
	 * example [3, 7] with store 7 gives true, and a non-numeric element makes getInt throw
	 * JSONException.
	 */
	private static boolean validaHabilitadoLoja(
			JSONArray array, int idLoja) throws JSONException {
		boolean meioPagHabilitadoLoja = false;
		for (int j = 0; j < array.length(); j++) {
			int id = array.getInt(j);
			if(id == idLoja){
				meioPagHabilitadoLoja = true;
				
			}
		}
		return meioPagHabilitadoLoja;
	}
}
