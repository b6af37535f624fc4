/*
 * Shows one order's details in an expandable list whose three groups are always fully expanded,
 * and polls the server for status changes while the screen is visible. The order comes from the
 * "pedido" intent extra, or from PedidoProvider's latest in-progress order when the extra is
 * absent. onResume rebuilds the list and schedules the first status check one second later. Each
 * check starts VerificaPedidoStatus and reschedules itself, and onPause removes the pending run.
 * When statusAtualizado fires, the order is reloaded by id from the provider and the list is
 * rebuilt.
 */
package com.cyrerio.mcommerce.pedido;

import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.base.BaseActivity;
import com.cyrerio.mcommerce.provider.PedidoProvider;
import com.cyrerio.mcommerce.server.VerificaPedidoStatus;
import com.cyrerio.mcommerce.server.VerificaPedidoStatusListener;
import com.cyrerio.mcommerce.util.ConfigUtil;
import com.cyrerio.mcommerce.vo.PedidoMCommerceVO;
import com.cyrerio.vo.PedidoStatusVO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PedidoDetalheActivity extends BaseActivity implements
		VerificaPedidoStatusListener {
	protected static final String TAG = "PedidoDetalheActivity";

	private MenuItem menuMapa;
	private PedidoMCommerceVO pedido;
	private ExpandableListView expList;
	boolean mostrouPedidoPronto = false;

	// Verifica o status do pedido a cada 30 segundos.
	private Handler handlerStatusPedido = new Handler();
	/**
	 * Each run posts itself again after ConfigUtil.TEMPO_ATUALIZACAO_PEDIDO, so the chain only
	 * stops when onPause removes it.
	 */
	private Runnable runStatusPedido = new Runnable() {
		public void run() {
			Log.d(TAG,
					"MainActivity.runStatusPedido.new Runnable() {...}.run()");
			new VerificaPedidoStatus(PedidoDetalheActivity.this,
					PedidoDetalheActivity.this).execute();
			handlerStatusPedido.postDelayed(this, ConfigUtil.TEMPO_ATUALIZACAO_PEDIDO);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pedido_acompanhemento_activity);

		// ICONE NA ACTIONBAR E ATIVAR O BOTAO BACK NA ACTIONBAR.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		pedido = (PedidoMCommerceVO) getIntent().getSerializableExtra("pedido");

		if (pedido == null) {
			pedido = new PedidoProvider(this).getUltimoPedidoEmAndamento();
		}

		// Only acts when the options menu already exists; onPrepareOptionsMenu below later sets
		// the same item's visibility from the config flag alone.
		if (menuMapa != null && ConfigUtil.isMostrarMapaAcompanhamento(this)) {
			menuMapa.setVisible(pedido.getStatus() == PedidoStatusVO.PEDIDO_SAIU_PARA_ENTREGA);
		}

		expList = (ExpandableListView) findViewById(R.id.ls_content_pedido);
		// REMOVER O SIMBOLO QUE INDICA SE O GRUPO ESTA ABERTO OU FECHADO.

		expList.setGroupIndicator(null);

	}

	@Override
	protected void onResume() {
		super.onResume();
		popular();
		// Each resume starts one chain and each pause removes it, so at most one pending check
		// exists at a time.
		handlerStatusPedido.postDelayed(runStatusPedido, 1000);

	}

	private void popular() {
		// The order of these titles matters: the adapter draws position 0 as order info, 1 as
		// items and 2 as totals.
		List<String> titulo = new ArrayList<String>();
		titulo.add("Informações do pedido");
		titulo.add("Itens");
		titulo.add("Totais");
		// A new adapter every time, because the adapter computes its totals only in its
		// constructor and would otherwise show stale values after a reload.
		PedidoDetalheAdapter pedidoDetalheAdapter = new PedidoDetalheAdapter(
				this, titulo, pedido);
		expList.setAdapter(pedidoDetalheAdapter);
		// ABRINDO TODOS OS GRUPOS DA EXPANDABLE LIST
		for (int position = 0; position < pedidoDetalheAdapter.getGroupCount(); position++)
			expList.expandGroup(position);

	}

	@Override
	protected void onPause() {
		super.onPause();
		handlerStatusPedido.removeCallbacks(runStatusPedido);
	}

	/* ACTION BAR */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem m = menu.findItem(R.id.action_mapa);
		// Shows or hides the map action from configuration only; the order status plays no part
		// here.
		m.setVisible(ConfigUtil.isMostrarMapaAcompanhamento(this));
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.pedido_detalhe, menu);
		menuMapa = menu.findItem(R.id.action_mapa);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled;
		// The Up button just finishes this activity, returning to whatever screen lies below it.
		if (item.getItemId() == android.R.id.home) {
			finish();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void statusAtualizado(Map<String, Object> map) {

		Log.d(TAG, "PedidoDetalheActivity.statusAlterado()!!!!!!!!!!!!  ");

		// Recupera o pedido atualizado.
		pedido = new PedidoProvider(this).getPedidoById(pedido.getId());
		popular();
	}
}
