/*
 * Keeps the shopper's single open order in the app's private file "pedido_atual", serialized
 * through FilesUtil, and builds the checkout map from it. Every public method loads the order with
 * getPedido, changes it, and saves it with gravar. No copy is kept in memory between calls, so
 * each call sees what the previous one wrote. Any change to items or freight recomputes the total
 * as the sum of the items plus the freight. The payment value is copied from the total at the
 * moment setInformacoesPagamento runs, so payment should be set after the cart and freight are
 * final.
 */
package com.cyrerio.mcommerce.provider;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.util.CalculaUtil;
import com.cyrerio.mcommerce.util.ConfigUtil;
import com.cyrerio.mcommerce.util.DeviceUuidFactory;
import com.cyrerio.mcommerce.util.FilesUtil;
import com.cyrerio.mcommerce.vo.PedidoItemMCommerceVO;
import com.cyrerio.mcommerce.vo.PedidoMCommerceVO;
import com.cyrerio.mcommerce.vo.UsuarioMCommerceVO;
import com.cyrerio.vo.LojaVO;
import com.cyrerio.vo.PagamentoVO;

import nordarex.com.pay_lib.PAYTYPE;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PedidoNovoProvider {

	private static final String TAG="PedidoProvider";

	/**
	 * Merges a delivery choice into the delivery map and resets the freight. If "taxa_entrega" is
	 * missing, the freight becomes 0 rather than keeping the old value. The two delivery-estimate
	 * keys are removed when absent, so an estimate from an earlier choice does not linger.
	 */
	public static void setInformacoesEntrega(Context ctx, Map<String,Object> dadosEntrega) {
		Log.d(TAG, "PedidoProvider.setInformacoesEntrega() "+dadosEntrega);
		PedidoMCommerceVO pedido = getPedido(ctx);
		if (pedido == null) {
			pedido = new PedidoMCommerceVO();
		}


		Map<String, Object> mapEntrega = pedido.getMapEntrega();

		if(mapEntrega == null){
			mapEntrega = new HashMap<String, Object>();
		}

		double frete = 0;
		if (dadosEntrega.get("taxa_entrega") != null) {
			// The fee may arrive boxed as Double or as Integer. The Double cast is tried first,
			// and on a ClassCastException the value is read as Integer and widened.
			try {
				frete = (Double) dadosEntrega.get("taxa_entrega");
			} catch (Exception e) {
				e.printStackTrace();
				frete = (Integer) dadosEntrega.get("taxa_entrega");
			}
		}
		pedido.setFrete(frete);

		// atualiza total
		pedido.setTotal(CalculaUtil.getTotalItens(pedido.getItens()) + pedido.getFrete());
		Log.d(TAG, "PedidoNovoProvider.setInformacoesEntrega() frete: "+frete);
		mapEntrega.put("ENDERECO_BAIRRO_FRETE", frete);
		if(dadosEntrega.get("data") != null)
			mapEntrega.put("DATA_ENTREGA", (String) dadosEntrega.get("data"));
		if(dadosEntrega.get("periodo") != null)
			mapEntrega.put("HORARIO_ENTREGA", (String) dadosEntrega.get("periodo"));
		if(dadosEntrega.get("cod_logistica") != null)
			mapEntrega.put("COD_LOGISTICA", (Integer) dadosEntrega.get("cod_logistica"));
		if(dadosEntrega.get("previsao_entrega") != null)
			mapEntrega.put("ENTREGA_PREVISAO", (Integer) dadosEntrega.get("previsao_entrega"));
		else
			mapEntrega.remove("ENTREGA_PREVISAO");
		if(dadosEntrega.get("unidade_previsao_entrega") != null)
			mapEntrega.put("ENTREGA_PREVISAO_UNIDADE", (String) dadosEntrega.get("unidade_previsao_entrega"));
		else
			mapEntrega.remove("ENTREGA_PREVISAO_UNIDADE");

		pedido.setMapEntrega(mapEntrega);

		Log.d(TAG, " ---------DADOS DO PEDIDO------- ");
		for(Map.Entry<String, String> s:pedido.getDados().entrySet()){
			Log.d(TAG, s.getKey() + " - "+ s.getValue());
		}

		gravar(ctx, pedido);
	}

	/**
	 * Copies every address key into the delivery map, so the stored keys follow the caller's
	 * naming. The freight changes only when "ENDERECO_BAIRRO_FRETE" is present, and that value
	 * must be a Double. Otherwise the previous freight stays and the total is recomputed with it.
	 */
	public static void setInformacoesEndereco(Context ctx, Map<String, Object> dadosEndereco) {
		Log.d(TAG, "PedidoProvider.setInformacoesEndereco() "+dadosEndereco);
		PedidoMCommerceVO pedido = getPedido(ctx);
		if (pedido == null) {
			pedido = new PedidoMCommerceVO();
		}

		Map<String, Object> mapEntrega = pedido.getMapEntrega();

		if (mapEntrega == null) {
			mapEntrega = new HashMap<String, Object>();
		}


		mapEntrega.putAll(dadosEndereco);

		if (dadosEndereco.get("ENDERECO_BAIRRO_FRETE") != null) {
			double frete = (Double) dadosEndereco.get("ENDERECO_BAIRRO_FRETE");
			pedido.setFrete(frete);
		}
		pedido.setMapEntrega(mapEntrega);


		pedido.setTotal(CalculaUtil.getTotalItens(pedido.getItens()) + pedido.getFrete());

		Log.d(TAG, " ---------DADOS DO PEDIDO------- ");
		for(Map.Entry<String, String> s:pedido.getDados().entrySet()){
			Log.d(TAG, s.getKey() + " - "+ s.getValue());
		}

		gravar(ctx, pedido);
	}

	/**
	 * Stores the order note, creating and saving a new order file if none exists yet.
	 */
	public static void setObservacaoPedido(Context ctx, String msg) {
		Log.d(TAG, "PedidoProvider.setObservacaoPedido() "+msg);
		PedidoMCommerceVO pedido = getPedido(ctx);
		if (pedido == null) {
			pedido = new PedidoMCommerceVO();
		}
		pedido.setObs(msg);
		gravar(ctx, pedido);
	}

	/**
	 * Sets the freight and the store together and recomputes the total. Example: items of 30.0 and
	 * a freight of 5.0 give 35.0.
	 */
	public static void atualizaValorFrete(Context ctx, double frete, int idLoja) {
		Log.d(TAG, "PedidoProvider.setValorFrete() "+frete);
		PedidoMCommerceVO pedido = getPedido(ctx);
		if (pedido == null) {
			pedido = new PedidoMCommerceVO();

		}
		pedido.setFrete(frete);
		pedido.setIdLoja(idLoja);
		pedido.setTotal(CalculaUtil.getTotalItens(pedido.getItens()) + pedido.getFrete());
		gravar(ctx, pedido);

	}
	/**
	 * Reads only and never writes. With no stored order, it returns whatever note a newly built
	 * PedidoMCommerceVO holds.
	 */
	public static String getObservacaoPedido(Context ctx) {
		Log.d(TAG, "PedidoProvider.getObservacaoPedido() ");
		PedidoMCommerceVO pedido = getPedido(ctx);

		if (pedido == null) {
			pedido = new PedidoMCommerceVO();
		}
		Log.d(TAG, "retornou:  "+pedido.getObs());
		return pedido.getObs();
	}

	/**
	 * A null payment clears the stored payment map. Otherwise a new map replaces the old one
	 * entirely, so keys from an earlier payment type never remain.
	 */
	public static void setInformacoesPagamento(Context ctx, PagamentoVO pag) {
		Log.d(TAG, "PedidoProvider.setInformacoesPagamento() PAG: "+pag);

		PedidoMCommerceVO pedido = getPedido(ctx);

		if (pedido == null) {
			pedido = new PedidoMCommerceVO();
		}

		// limpa dados p/ update
		if (pag == null) {
			pedido.setMapPagamento(null);
			gravar(ctx, pedido);
		} else {
			Map<String, String> mapPag = new HashMap<String, String>();
			mapPag.put("PAGAMENTO_TIPO", pag.getNome());
			// The value is the order total as stored right now. Later cart or freight changes do
			// not update this string until this method is called again.
			mapPag.put("PAGAMENTO_TIPO_VALOR", String.valueOf(pedido.getTotal()));
			if(pag.getNome().equalsIgnoreCase("dinheiro")){
				// Cash with change stores the change amount as text, for example 50.0 becomes
				// "50.0". A change of 0 or less is recorded as no change needed.
				if(pag.getDinheiroTroco() > 0){
					mapPag.put("PAGAMENTO_DINHEIRO_TIPO","PAGAMENTO_DINHEIRO_TIPO_TROCO" );
					mapPag.put("PAGAMENTO_DINHEIRO_TIPO_TROCO_VALOR",String.valueOf( pag.getDinheiroTroco()));
				}
				else{
					mapPag.put("PAGAMENTO_DINHEIRO_TIPO", "PAGAMENTO_DINHEIRO_TIPO_SEM_TROCO");
				}
			}
			else if(pag.getNome().equalsIgnoreCase("cheque")){
				mapPag.put("PAGAMENTO_TIPO", pag.getNome());
			}
			else if(pag.getNome().equalsIgnoreCase("maquina")){
				mapPag.put("PAGAMENTO_MAQUINA_BANDEIRA", pag.getMaquinaBandeira());

			}else if(pag.getNome().equalsIgnoreCase("4ALL")){
				mapPag.put("PAGAMENTO_TIPO", "4ALL");
				mapPag.put("4ALL_TRANSACTION_TOKEN", pag.getPayment4all().getSessionToken());
				mapPag.put("4ALL_CARD_ID", pag.getPayment4all().getCardId());
				// The 4ALL type code is 1 for PAYTYPE.CREDIT and 2 for any other pay type.
				mapPag.put("4ALL_TIPO", String.valueOf(pag.getPayment4all().getPaytype() == PAYTYPE.CREDIT ? 1: 2));

			}else{
				mapPag.put("PAGAMENTO_TIPO", "online");
				mapPag.put("4PAY_TOKEN_CARTAO", pag.getOnLineToken());
				mapPag.put("4PAY_STRING_CARTAO", pag.getOnLineStringCartao());
				mapPag.put("4PAY_TIPO_CARTAO", String.valueOf(pag.getOnLineTipo()));
				if(pag.getOnLineCVV() != null){
					mapPag.put("4PAY_CVV_CARTAO", pag.getOnLineCVV());
				}
				// The installment count is raised to at least 1, for example 0 becomes 1. This
				// also changes the caller's PagamentoVO, not just the map.
				if(pag.getNroParcelas() < 1){
					pag.setNroParcelas(1);
				}
				mapPag.put("4PAY_NRO_PARCELAS", String.valueOf(pag.getNroParcelas()));

			}
			pedido.setMapPagamento(mapPag);
			// only the keys are logged, the values hold card data
			Log.d(TAG, "PAGAMENTO: "+ mapPag.keySet());
			gravar(ctx, pedido);
		}

	}

	/**
	 * Removes only the first cart line with the same product id and equal sub-items. If nothing
	 * matches, the cart is unchanged, but the total is still recomputed and the file is written,
	 * which creates it if it was missing.
	 */
	public static void removeItemCarrinho(Context ctx, PedidoItemMCommerceVO item) {
		Log.d(TAG, "removeItem "+item);
		PedidoMCommerceVO pedidoAtual = getPedido(ctx);
		if (pedidoAtual == null) {
			pedidoAtual = new PedidoMCommerceVO();
			pedidoAtual.setItens(new ArrayList<PedidoItemMCommerceVO>());
		}
		Log.d(TAG, "Pedido Itens: "+pedidoAtual.getItens()+" itens: "+item);
		PedidoItemMCommerceVO itemCarrinho;
		boolean achou = false;
		int index = 0;
		for (int i=0; i<pedidoAtual.getItens().size(); i=i+1) {
			itemCarrinho = pedidoAtual.getItens().get(i);
			if (itemCarrinho.getProduto().getId() == item.getProduto().getId() && isSubItensIguais(item, itemCarrinho)) {
				index= i;
				achou = true;
				break;
			}
		}
		if (achou) {
			pedidoAtual.getItens().remove(index);
		}

		pedidoAtual.setTotal(CalculaUtil.getTotalItens(pedidoAtual.getItens())+pedidoAtual.getFrete());
		gravar(ctx, pedidoAtual);
	}

	/**
	 * Replaces the first matching line with the given object. If no line matches, the item is not
	 * added, so new items must go through addItemCarrinho.
	 */
	public static void atualizaItemCarrinho(Context ctx, PedidoItemMCommerceVO item) {
		Log.d(TAG, "atualizaItem "+item);
		PedidoMCommerceVO pedidoAtual = getPedido(ctx);
		if (pedidoAtual == null) {
			pedidoAtual = new PedidoMCommerceVO();
			pedidoAtual.setItens(new ArrayList<PedidoItemMCommerceVO>());
		}
		Log.d(TAG, "Pedido Itens: "+pedidoAtual.getItens()+" itens: "+item);
		PedidoItemMCommerceVO itemCarrinho;
		boolean achou = false;
		int index = 0;
		for (int i=0; i<pedidoAtual.getItens().size(); i=i+1) {
			itemCarrinho = pedidoAtual.getItens().get(i);
			if (itemCarrinho.getProduto().getId() == item.getProduto().getId() && isSubItensIguais(item, itemCarrinho)) {
				index= i;
				achou = true;
				break;
			}
		}
		if (achou) {
			pedidoAtual.getItens().set(index, item);
		}

		pedidoAtual.setTotal(CalculaUtil.getTotalItens(pedidoAtual.getItens())+pedidoAtual.getFrete());
		gravar(ctx, pedidoAtual);
	}

	/**
	 * A line with the same product and sub-items is merged rather than duplicated. Example: 2 in
	 * the cart plus 3 added gives 5. The stored note is replaced by the new item's note, even when
	 * that note is null.
	 */
	public static void addItemCarrinho(Context ctx, PedidoItemMCommerceVO item) {
		Log.d(TAG, "addItem "+item);
		PedidoMCommerceVO pedidoAtual = getPedido(ctx);
		if (pedidoAtual== null) {
			pedidoAtual = new PedidoMCommerceVO();
			pedidoAtual.setItens(new ArrayList<PedidoItemMCommerceVO>());
		}
		Log.d(TAG, "Pedido Itens: "+pedidoAtual.getItens()+" itens: "+item);
		boolean achou = false;
		PedidoItemMCommerceVO itemCarrinhoEncontrado = null;

		PedidoItemMCommerceVO itemCarrinho;
		for (int i=0; i<pedidoAtual.getItens().size(); i=i+1) {
			itemCarrinho = pedidoAtual.getItens().get(i);
			if (itemCarrinho.getProduto().getId() == item.getProduto().getId() && isSubItensIguais(item, itemCarrinho)) {
				achou = true;
				itemCarrinhoEncontrado = itemCarrinho;
				break;
			}
		}
		if (!achou) {
			pedidoAtual.getItens().add(item);
		} else {
			itemCarrinhoEncontrado.setQuantidade(itemCarrinhoEncontrado.getQuantidade()+item.getQuantidade());
			itemCarrinhoEncontrado.setObs(item.getObs());
		}

		pedidoAtual.setTotal(CalculaUtil.getTotalItens(pedidoAtual.getItens())+pedidoAtual.getFrete());
		gravar(ctx, pedidoAtual);
	}

	/**
	 * Two lines match when their sub-item lists are the same size and every stored sub-item's
	 * product id appears in the new list. Quantities and order are ignored. The check runs in one
	 * direction only, so [A, A] against [A, B] counts as equal.
	 */
	private static boolean isSubItensIguais(PedidoItemMCommerceVO itemNovo, PedidoItemMCommerceVO itemInserido) {
		Log.d(TAG, "is sub iguais: "+itemNovo+"||||"+itemInserido);
		boolean achou = false;
		boolean achouDiferente = false;

		if (itemInserido.getSubItens().size() != itemNovo.getSubItens().size()) {
			return false;
		}

		// Both lists are empty here, since the sizes already matched, so items without sub-items
		// match on product id alone.
		if (itemInserido.getSubItens().size() == 0 && itemNovo.getSubItens().size() == 0) {
			return true;
		}

		for (PedidoItemMCommerceVO subItemInserido : itemInserido.getSubItens()) {
			Log.d(TAG, "sub inserido: "+subItemInserido);
			achou = false;
			for (PedidoItemMCommerceVO subItemNovo : itemNovo.getSubItens()) {
				Log.d(TAG, "sub novo: "+subItemNovo);
				if (subItemInserido.getProduto().getId() == subItemNovo.getProduto().getId()) {
					achou = true;
					break;
				}
			}
			if (!achou) {
				achouDiferente = true;
				break;
			}
		}

		return !achouDiferente;
	}

	/**
	 * Returns an empty list when no order file exists. This method writes nothing, so edits to the
	 * returned list are saved only through atualizaCarrinhoItens.
	 */
	public static List<PedidoItemMCommerceVO> getCarrinhoItens(Context ctx) {
		Log.d(TAG, "getCarrinhoItens ");
		PedidoMCommerceVO pedidoAtual = getPedido(ctx);
		List<PedidoItemMCommerceVO> itens = new ArrayList<PedidoItemMCommerceVO>();
		if (pedidoAtual!= null) {
			Log.d(TAG, "pedido atual: "+pedidoAtual+" pedidoAtual.getItens() "+pedidoAtual.getItens());
			itens = pedidoAtual.getItens();
		}
		return itens;
	}

	public static Map<String, Object> getInformacoesEntrega(Context ctx) {
		Log.d(TAG, "getInformacoesEntrega ");
		PedidoMCommerceVO pedidoAtual = getPedido(ctx);
		Map<String, Object> mapEntrega = null;
		if (pedidoAtual!= null) {
			Log.d(TAG, "pedido atual: "+pedidoAtual+" pedidoAtual.MapEntrega() "+pedidoAtual.getMapEntrega());

			mapEntrega = pedidoAtual.getMapEntrega();

			// Delivery data without "ENDERECO_CEP" is reported as null. A delivery slot saved by
			// setInformacoesEntrega alone therefore counts as no delivery information until an
			// address with a postal code is merged in.
			if(mapEntrega != null && mapEntrega.get("ENDERECO_CEP") == null){
				mapEntrega = null;
			}
		}
		return mapEntrega;
	}

	/**
	 * Deletes the order file. The next getPedido returns null, and the next write starts a new
	 * order.
	 */
	public static void removeNovoPedido(Context ctx) {
		Log.d(TAG, "PedidoNovoProvider.removeNovoPedido()");
		File f = getArquivo(ctx);
		if (f != null) {
			f.delete();
		}
	}

	/**
	 * Each call to addItemCarrinho reads and writes the file separately. Options become their own
	 * cart lines and merge with matching existing lines.
	 */
	public static void addItens(Context ctx, PedidoItemMCommerceVO item, List<PedidoItemMCommerceVO> opcionais){
		addItemCarrinho(ctx, item);

		if(opcionais != null){
			for(PedidoItemMCommerceVO pedidoItemVO: opcionais){
				addItemCarrinho(ctx, pedidoItemVO);
			}
		}
	}

	/**
	 * Returns null when no order is stored. The map nests the items, the user, the delivery and
	 * the payment, and it is built fresh on every call from the saved order plus device and
	 * profile data.
	 */
	public static Map<String, Object> getPedidoFechamentoMap(Context ctx){
		Log.d(TAG, "PedidoProvider.getPedidoFechamentoMap()");
		PedidoMCommerceVO pedidoAtual = getPedido(ctx);
		Map<String, Object> map = null;
		if (pedidoAtual!= null) {
			map = new HashMap<String, Object>();
			map.put("idCliente", 3);
			// The creation time uses the device's current time and zone, with no separators
			// between the fields.
			map.put("dthrCriacao", new SimpleDateFormat("ddMMyyyyHHmmss").format(new Date()));
			map.put("frete", pedidoAtual.getFrete());//valor frete
			map.put("total", pedidoAtual.getTotal());//valor total
			map.put("desconto", pedidoAtual.getDesconto());//Desconto
			map.put("idLoja",pedidoAtual.getIdLoja());
			map.put("itemsCarrinho",pedidoAtual.toItensMap());
			map.put("obs", pedidoAtual.getObs());
			//DADOS DEVICE

			SharedPreferences settings = ctx.getSharedPreferences("a4m", Context.MODE_PRIVATE);
			// A missing registration id is sent as an empty string rather than left out.
			String reg_id = settings.getString("registration_id", "");
			map.put("DEVICE_TOKEN", reg_id);
			map.put("DEVICE_UUID", DeviceUuidFactory.getDeviceUUID(ctx));
			map.put("DEVICE_SO", 2);
			map.put("APP_VERSAO", ConfigUtil.getAppVersao(ctx));

			//dados usuario
			PerfilProvider perfilProvider = new PerfilProvider(ctx);
			// The logged-in user is read without a null check, so a user must be logged in before
			// this method is called.
			UsuarioMCommerceVO usuarioLogado = perfilProvider.getUsuarioLogado();

			Map<String, Object> mapUsuario = new HashMap<String, Object>();

			mapUsuario.put("USUARIO_NOME", usuarioLogado.getNome());
			if(usuarioLogado.getTelefoneDDD() != null){
				mapUsuario.put("USUARIO_CELULAR_DDD", usuarioLogado.getTelefoneDDD());
			}
			if(usuarioLogado.getTelefone() != null){
				mapUsuario.put("USUARIO_CELULAR", usuarioLogado.getTelefone());
			}else{
				mapUsuario.put("USUARIO_CELULAR", "");
			}
			if(usuarioLogado.getCpf() != null){
				mapUsuario.put("USUARIO_CPF", ""+usuarioLogado.getCpf());

			}else{
				mapUsuario.put("USUARIO_CPF", "");

			}

			mapUsuario.put("login", usuarioLogado.getLogin());
			mapUsuario.put("senha", usuarioLogado.getSenha());

			map.put("usuario", mapUsuario);
			// The "entrega" key is set only for home delivery. For counter pickup it is left out
			// of the map.
			if(!pedidoAtual.isRetirarBalcao()){
				Map<String, Object> mapEntrega = pedidoAtual.getMapEntrega();
				if (mapEntrega != null) {
					// Expects "ENDERECO_NUMERO" to be stored as an Integer and turns it into text
					// inside the order's own map. Nothing here writes that change back to the
					// file.
					mapEntrega.put("ENDERECO_NUMERO", String.valueOf((Integer) mapEntrega.get("ENDERECO_NUMERO")));
				}
				map.put("entrega", mapEntrega);
			}

			map.put("pagamento", pedidoAtual.getMapPagamento());

		}
		// only the keys are logged, the values hold the password and card data
		Log.d(TAG, "MAP retorno: "+(map != null ? map.keySet() : null));
		return map;
	}

	/**
	 * Returns null both when the file is missing and when reading or casting it fails, because the
	 * exception is only printed. A corrupt file therefore acts like having no order, and the next
	 * write replaces it.
	 */
	public static PedidoMCommerceVO getPedido(Context ctx) {
		File f = getArquivo(ctx);
		PedidoMCommerceVO pedidoAtual = null;
		if (f != null) {
			try {
				pedidoAtual = (PedidoMCommerceVO)FilesUtil.readFile(f);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return pedidoAtual;
	}

	/**
	 * Always writes to "pedido_atual" in the app's files directory, creating the file when
	 * getArquivo finds none. Write failures are printed and then ignored.
	 */
	private static void gravar(Context ctx, PedidoMCommerceVO pedido) {
		File f = getArquivo(ctx);
		if (f==null) {
			f = new File(ctx.getFilesDir(), "pedido_atual");
		}
		try {
			FilesUtil.writeFile(f, pedido);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the file only if it exists. Callers use null to mean that no order has been started.
	 */
	private static File getArquivo(Context ctx) {
		File f = null;
		f = new File(ctx.getFilesDir(), "pedido_atual");
		if (!f.exists()) {
			f = null;
		}
		return f;
	}

	/**
	 * Replaces the whole item list and recomputes the total. Does nothing when no order file
	 * exists.
	 */
	public static void atualizaCarrinhoItens(Context ctx, List<PedidoItemMCommerceVO> carrinhoItens) {


		PedidoMCommerceVO pedido = getPedido(ctx);
		if(pedido != null){
			pedido.setItens(carrinhoItens);
			pedido.setTotal(CalculaUtil.getTotalItens(pedido.getItens())+pedido.getFrete());
			gravar(ctx, pedido);
		}


	}

	/**
	 * Sets the pickup store only on an order that already exists, then saves the result.
	 */
	public static void atualizaLojaRetirada(Context ctx, LojaVO loja) {
		PedidoMCommerceVO pedido = getPedido(ctx);
		if(pedido != null){
			pedido.setLoja(loja);
		}
		gravar(ctx, pedido);

	}

	/**
	 * The flag decides whether getPedidoFechamentoMap includes the delivery map. It is applied
	 * only to an existing order.
	 */
	public static void atualizaRetirarBalcao(Context ctx, boolean retirarBalcao) {
		PedidoMCommerceVO pedido = getPedido(ctx);
		if(pedido != null){
			pedido.setRetirarBalcao(retirarBalcao);
		}
		gravar(ctx, pedido);
	}

	/**
	 * Records whether the order has an extra product. It is applied only to an existing order,
	 * which is then saved.
	 */
	public static void atualizaPossuiProdutoExtra(Context ctx, boolean possuiProdutoExtra) {
		PedidoMCommerceVO pedido = getPedido(ctx);
		if(pedido != null){
			pedido.setPossuiProdutoExtra(possuiProdutoExtra);
		}
		gravar(ctx, pedido);
	}
}
