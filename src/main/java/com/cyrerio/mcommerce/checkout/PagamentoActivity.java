/*
 * Drives the payment step of checkout. onCreate shows the order total and builds the list of
 * payment methods. The chosen PagamentoVO goes from PagamentoMeiosAdapter into finalizarPedido,
 * which writes it into the order and starts FecharPedido. FecharPedido sends the order in the
 * background. Back on the UI thread, it either saves the order locally and finishes, or shows an
 * error. The finish button and the library's purchase callback both lead to finalizarPedido;
 * onSelectedPayment decides which of the two is visible.
 */
package com.cyrerio.mcommerce.checkout;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.provider.CartaoProvider;
import com.cyrerio.mcommerce.provider.PagamentoProvider;
import com.cyrerio.mcommerce.provider.PedidoNovoProvider;
import com.cyrerio.mcommerce.provider.PedidoProvider;
import com.cyrerio.mcommerce.server.ServerDelegate;
import com.cyrerio.mcommerce.util.StringUtil;
import com.cyrerio.mcommerce.vo.PedidoMCommerceVO;
import com.cyrerio.vo.PagamentoVO;
import com.cyrerio.vo.Payment4allVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_NordaRexComponent;
import nordarex.com.pay_lib.NordaRex_PurchaseCall;
import nordarex.com.pay_lib.PAYTYPE;

/**
 * Payment of the current order (pedido_atual): choose a payment method, send the order with
 * setPedido, store the answer in the pedido table, clear the cart and finish with RESULT_OK. The
 * "4all" method is paid through the payment library's button, whose purchase call hands back the
 * session token, the card id and the pay type.
 */
public class PagamentoActivity extends Activity implements PagamentoMeiosAdapter.IOnSelectedPayment,
		NordaRex_PurchaseCall {

	private static final String TAG = "PagamentoActivity";

	/** Request code PagamentoMeiosAdapter starts CartaoActivity with. */
	private static final int NOVO_CARTAO = 1;

	/**
	 * Replaced on every carregaMeiosPagamento. finalizarPedido and call read the selection from
	 * whichever adapter is current.
	 */
	private PagamentoMeiosAdapter adapter;
	private View btFinalizar;
	/**
	 * Holds the payment library's button. Its child count shows whether that component has already
	 * been created.
	 */
	private FrameLayout ln4all;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagamento_activity);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		TextView tvTotal = (TextView) findViewById(R.id.tv_pagamento_total);
		tvTotal.setText(StringUtil.DF_CURRENCY.format(PedidoNovoProvider.getPedido(this).getTotal()));

		btFinalizar = findViewById(R.id.bt_pagamento_finalizar);
		btFinalizar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finalizarPedido();
			}
		});
		ln4all = (FrameLayout) findViewById(R.id.ln_pagamento_4all);

		carregaMeiosPagamento();
	}

	/**
	 * The methods of meios_pagamento_server.json for the order's store; the saved cards and an
	 * "add card" entry (id -1) go into the group that offers the "online" method.
	 */
	private void carregaMeiosPagamento() {
		// A null list counts as no payment methods, so the screen still builds, with an empty
		// list.
		List<Map<String, Object>> grupos = PagamentoProvider.getMeiosPagamento(this);
		if (grupos == null) {
			grupos = new ArrayList<Map<String, Object>>();
		}
		for (Map<String, Object> grupo : grupos) {
			@SuppressWarnings("unchecked")
			List<PagamentoVO> formas = (List<PagamentoVO>) grupo.get("formas");
			// Only a group that contains a method named online, in any letter case, gets the saved
			// cards and the add-card entry. The add-card entry always comes last in that group.
			if (formas != null && contemOnline(formas)) {
				// formas is the list held inside the group map, so the cards are added to exactly
				// what the adapter will show.
				formas.addAll(new CartaoProvider(this).getCartoes());
				PagamentoVO novoCartao = new PagamentoVO();
				novoCartao.setId(-1);
				novoCartao.setNome("novo_cartao");
				novoCartao.setDescricao(getString(R.string.pagamento_novo_cartao));
				formas.add(novoCartao);
			}
		}

		adapter = new PagamentoMeiosAdapter(this, grupos, PedidoNovoProvider.getPedido(this).getTotal());
		adapter.setOnSelectedPayment(this);
		ExpandableListView ls = (ExpandableListView) findViewById(R.id.ls_pagamento);
		ls.setAdapter(adapter);
		// Every group starts expanded.
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			ls.expandGroup(i);
		}
		// The screen starts with the finish button visible and the library's button hidden.
		onSelectedPayment(false);
	}

	private boolean contemOnline(List<PagamentoVO> formas) {
		for (PagamentoVO forma : formas) {
			if ("online".equalsIgnoreCase(forma.getNome())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The "4all" method is paid with the library's button instead of the finish button.
	 */
	@Override
	public void onSelectedPayment(boolean nordaRex) {
		btFinalizar.setVisibility(nordaRex ? View.GONE : View.VISIBLE);
		ln4all.setVisibility(nordaRex ? View.VISIBLE : View.GONE);
		// The component is created only once and then kept. Later selections only change which
		// button is visible.
		if (nordaRex && ln4all.getChildCount() == 0) {
			NordaRex_NordaRexComponent componente = new NordaRex_NordaRexComponent(this, null);
			ln4all.addView(componente);
			// Registers this activity as the library's purchase callback, which leads to call.
			NordaRexPayment.setNordaRexComponent(componente, this);
			NordaRexPayment.setPurchase(this);
		}
	}

	/**
	 * Back from the library's login or card screens, its button shows the account's state again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Checks for the component first, because onResume also runs on the first showing, before
		// any method has been selected.
		if (ln4all.getChildCount() > 0) {
			NordaRexPayment.onResumeComponent();
		}
	}

	/**
	 * The library's purchase call. It is called with (session token, card id, e-mail, phone, pay
	 * type).
	 */
	@Override
	public Void call(String sessionToken, String cardId, String email, String telefone, PAYTYPE paytype) {
		Log.d(TAG, "4all purchase, pay type " + paytype);
		// The token, card id and pay type are attached to the selected method, so they enter the
		// order together with it. If nothing is selected, finalizarPedido shows the selection
		// toast instead.
		PagamentoVO pag = adapter.getPagamentoSelecionado();
		if (pag != null) {
			pag.setPayment4all(new Payment4allVO(sessionToken, cardId, paytype));
		}
		finalizarPedido();
		return null;
	}

	/**
	 * Stores the selected method (as the dialogs and the instalment spinner left it) in the order
	 * and sends it.
	 */
	@SuppressWarnings("unchecked")
	private void finalizarPedido() {
		PagamentoVO pag = adapter.getPagamentoSelecionado();
		if (pag == null) {
			Toast.makeText(this, R.string.pagamento_selecione, Toast.LENGTH_LONG).show();
		} else {
			// Must come before getPedidoFechamentoMap, so that the map it builds already holds the
			// payment details.
			PedidoNovoProvider.setInformacoesPagamento(this, pag);
			// Read here, on the thread that writes pedido_atual.
			new FecharPedido().execute(PedidoNovoProvider.getPedidoFechamentoMap(this));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// CartaoActivity sets no result, so the card list is read again whatever it answers.
		if (requestCode == NOVO_CARTAO) {
			carregaMeiosPagamento();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * setPedido with the order map. An answer with status "OK" carries idPedido (and maybe
	 * idIntegracao); the order is then stored as created (status 0) and the cart removed.
	 */
	class FecharPedido extends AsyncTask<Map<String, Object>, Void, Map<String, Object>> {
		/**
		 * Non-cancelable, so the user cannot dismiss it and act on the screen while the order is
		 * being sent.
		 */
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(PagamentoActivity.this);
			dialog.setMessage(getString(R.string.pagamento_enviando));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Map<String, Object> doInBackground(Map<String, Object>... params) {
			// Runs off the UI thread. A null result leads to the generic error toast.
			return ServerDelegate.getInstance(PagamentoActivity.this).fecharPedido(params[0]);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			super.onPostExecute(result);
			// Dismisses the dialog only if it is still showing.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// Joining with an empty string turns a missing status into the text null, so this
			// check never throws. The status is compared ignoring letter case.
			if (result != null && ("" + result.get("status")).equalsIgnoreCase("ok")) {
				PedidoMCommerceVO pedido = PedidoNovoProvider.getPedido(PagamentoActivity.this);
				// idPedido is cast straight to Integer, so the reply map must hold it as an
				// Integer. idIntegracao may be absent, which leaves it null.
				pedido.setId((Integer) result.get("idPedido"));
				pedido.setIdIntegracao((String) result.get("idIntegracao"));
				// the drawer's order rows (ListDrawerAdapter) read the recipient from the order's dados
				Map<String, Object> entrega = pedido.getMapEntrega();
				if (!pedido.isRetirarBalcao() && entrega != null && entrega.get("ENDERECO_DESTINATARIO") != null) {
					pedido.getDados().put("ENDERECO_DESTINATARIO", "" + entrega.get("ENDERECO_DESTINATARIO"));
				}
				// The creation date and the status date are set to the same instant.
				Date agora = new Date();
				pedido.setDtCriacao(agora);
				pedido.setDtStatus(agora);
				// The order is saved to the local table before the cart is removed, so it is
				// already in the history when pedido_atual is cleared.
				new PedidoProvider(PagamentoActivity.this).insert(pedido);
				PedidoNovoProvider.removeNovoPedido(PagamentoActivity.this);
				// RESULT_OK tells the calling screen that the order went through.
				setResult(RESULT_OK);
				finish();
			} else if (result != null) {
				// A reply without an OK status shows its msg; a missing msg is shown as null.
				Toast.makeText(PagamentoActivity.this, "" + result.get("msg"), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(PagamentoActivity.this, R.string.pagamento_erro, Toast.LENGTH_LONG).show();
			}
		}
	}
}
