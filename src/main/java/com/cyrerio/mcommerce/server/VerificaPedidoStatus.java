/*
 * Background task that refreshes the status of orders still in progress. It reads them from
 * PedidoProvider, asks the server for each one's status through ServerDelegate.getStatusPedido,
 * and writes back only those whose status changed. When at least one order was updated,
 * onPostExecute notifies the listener on the main thread.
 */
package com.cyrerio.mcommerce.server;

import android.content.Context;
import android.os.AsyncTask;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.provider.PedidoProvider;
import com.cyrerio.mcommerce.vo.PedidoMCommerceVO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class VerificaPedidoStatus extends AsyncTask<Void, Void, Boolean>{
	private static final String TAG = "AtualizarStatusPedidos";
	Context ctx;
	private VerificaPedidoStatusListener listener;
	/**
	 * Stays true once any order changes during the loop, and it becomes the task's result.
	 */
	private boolean atualizouStatus = false;
	
	public VerificaPedidoStatus(Context ctx, VerificaPedidoStatusListener objListener) {
		this.ctx = ctx;
		this.listener = objListener;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		Log.d(TAG, "verificando status dos pedidos.........");
		
			// Primeiro pega um cadastro dos pedidos do usuário
			PedidoProvider provider = new PedidoProvider(ctx);
			List<PedidoMCommerceVO> pedidosEmAndamento = provider.getPedidosEmAndamento();
			Log.d(TAG, "pedidos em andamento: " + pedidosEmAndamento);
			for (PedidoMCommerceVO pedidoMCommerceVO : pedidosEmAndamento) {
				Log.d(TAG, "busando status do pedido: " + pedidoMCommerceVO.getId() + " status: "
							+ pedidoMCommerceVO.getStatus());
				
				// A ParseException on one order's date is caught here, so the loop moves on to the
				// next order.
				try {
					// Verifica o status destes pedido via ServerDelegate
					int idPedido = pedidoMCommerceVO.getId();
					Map<String, Object> map = ServerDelegate.getInstance(ctx).getStatusPedido(idPedido);

					if (map != null) {
						Log.d(TAG, "MAP: " + map);
						int status = (Integer) map.get("statusPedido");
						String stData = (String) map.get("dthrStatus");
						
			            // dthrStatus must match this pattern of day, month, year, hours, minutes
			            // and seconds with no separators.
			            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ddMMyyyyHHmmss");  
			            Date data = simpleDateFormat.parse(stData);
						
						// Compara o status atual do pedido com o status que veio do servidor
						if (pedidoMCommerceVO.getStatus() != status) {
							atualizouStatus = true;
							// Atualiza o banco se houver necessidade
							Log.d(TAG, "status diferente....vai atualizar.... status novo: " + status);
							// The new status, its date and the whole server map are stored on the
							// VO before update persists it.
							pedidoMCommerceVO.atualizaStatus(status, data);
							pedidoMCommerceVO.setMapStatusServer(map);
							provider.update(pedidoMCommerceVO);
						}
					}
				} 
				catch (ParseException e) {
					e.printStackTrace();
				}
			}
		
			return atualizouStatus;
		
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (result)
			if (listener != null) {
				// The listener always receives null, not the status map.
				listener.statusAtualizado(null);
			}
	}
}
