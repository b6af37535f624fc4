/*
 * Shows the cart stored by PedidoNovoProvider, lets the user change quantities, and allows
 * checkout only after a server check of delivery coverage or of the pickup store. onCreate loads
 * and sorts the items, appends the extra products once per order, fills in a default address and
 * binds CartAdapter to an expandable list. Each plus or minus click edits the shared carrinhoItens
 * list, recomputes totals and saves the list. onResume starts ValidarCoberturaFreteLoja, whose
 * result sets freight, the pay button and one bottom bar, and loads pickup stores through
 * RecuperarLojas. Paying leads through login when needed to PagamentoActivity, and
 * onActivityResult routes each result onward.
 */
package com.cyrerio.mcommerce.checkout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.customview.TextViewTint;
import com.cyrerio.mcommerce.pedido.PedidoDetalheActivity;
import com.cyrerio.mcommerce.perfil.UsuarioLoginActivity;
import com.cyrerio.mcommerce.provider.PedidoNovoProvider;
import com.cyrerio.mcommerce.provider.PedidoProvider;
import com.cyrerio.mcommerce.provider.PerfilProvider;
import com.cyrerio.mcommerce.provider.ProdutoProvider;
import com.cyrerio.mcommerce.server.ServerDelegate;
import com.cyrerio.mcommerce.util.CalculaUtil;
import com.cyrerio.mcommerce.util.ConfigUtil;
import com.cyrerio.mcommerce.util.StringUtil;
import com.cyrerio.mcommerce.util.UIUtil;
import com.cyrerio.mcommerce.vo.PedidoItemMCommerceVO;
import com.cyrerio.mcommerce.vo.PedidoMCommerceVO;
import com.cyrerio.mcommerce.vo.ProdutoMCommerceVO;
import com.cyrerio.vo.EnderecoVO;
import com.cyrerio.vo.LojaVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CartActivity extends Activity{

	private static final String TAG = "CartActivity";

	/**
	 * Request code for the login screen; an OK result from it goes straight on to payment.
	 */
	private static final int EFETUA_LOGIN = 1000;

	/**
	 * Request code for PagamentoActivity; an OK result opens the latest order in progress and
	 * closes the cart.
	 */
	private static final int PEDIDO_EFETUADO = 2000;

	/**
	 * Request code for the address editor started by editarEndereco; its OK result stores the
	 * returned address and delivery data.
	 */
	private static final int EDITA_ENDERECO = 1;

	private static final int EDITA_LOJA_RETIRADA = 1;

	private TextViewTint btPagamento = null;

	/**
	 * Stays null when the cart was empty in onCreate, which is why several methods check it before
	 * use.
	 */
	private CartAdapter adapter;

	private View lnBarraLoading;

	private View lnBarraTotalPagamento;

	private TextView tvPagamento;

	/**
	 * Loaded in onCreate and shared with the adapter and the quantity listener, whose view tags
	 * are indexes into this list; gravarAlteracoes writes it back.
	 */
	private List<PedidoItemMCommerceVO> carrinhoItens;

	/**
	 * Freight added to the item total; set to 0 for takeaway and when the address is outside the
	 * delivery area.
	 */
	private double frete = 0;

	/**
	 * The bottom bar currently shown; showBarraInferior hides it before sliding in a new one.
	 */
	private View lnBarraAtual;

	/**
	 * Pickup stores filled in by RecuperarLojas; while it is null or empty, editarLojaRetirada
	 * shows the no-store message.
	 */
	private List<LojaVO> listLojas;

	/**
	 * Set while the payment screen is open so that coming back through onResume does not
	 * revalidate the cart; any activity result clears it.
	 */
	private boolean showPagamento;

	/**
	 * Last store-open state from the server; it keeps its old value when a response has no
	 * loja_aberta key.
	 */
	public boolean lojaAberta;
	/**
	 * The most recent dialog shown here; finishDialog dismisses it when a store is picked and in
	 * onDestroy.
	 */
	private AlertDialog alertDialog;

	private View.OnClickListener onCLickBtMenosMais = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The tag on each button holds the row's index in carrinhoItens.
			final int itemPosicao = (Integer) v.getTag();
			final PedidoItemMCommerceVO item = carrinhoItens.get(itemPosicao);

			if (v.getId() == R.id.bt_qtd_mais) {
				item.setQuantidade(item.getQuantidade() + 1);
			} else {
				item.setQuantidade(item.getQuantidade() - 1);
			}

			// Reaching zero asks for confirmation rather than removing at once, and declining sets
			// the quantity back to 1. Totals are refreshed inside the callback because the dialog
			// answers later.
			if (item.getQuantidade() <= 0) {

				UIUtil.showDialogConfirm(CartActivity.this, "Deseja remover " + item.getProduto() + " do carrinho? ", "Remover item", true,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								if (which == DialogInterface.BUTTON_POSITIVE) {
									// Removing by index shifts the later items, so the adapter is
									// notified below to rebuild the rows and their tags.
									carrinhoItens.remove(itemPosicao);

									// if only extra products (type 115) remain, the cart is emptied
									int qtdExtra = 0;
									for (PedidoItemMCommerceVO produto : carrinhoItens) {

										if (produto.getTipo() == 115) {
											qtdExtra++;
										}
									}
									// Example: a cart with one regular item and two extras, once
									// the regular item is removed, gives qtdExtra 2 equal to size
									// 2, so it is emptied. The flag is reset so onCreate can add
									// the extras again on the next visit.
									if (qtdExtra == carrinhoItens.size()) {
										carrinhoItens.clear();
										PedidoNovoProvider.atualizaPossuiProdutoExtra(CartActivity.this, false);
									}
								} else {
									item.setQuantidade(1);
								}

								atualizaTotais();
								adapter.notifyDataSetChanged();
							}
						});
			} else {
				atualizaTotais();
				adapter.notifyDataSetChanged();
			}
			// Runs right after the click, so while the dialog is pending the saved list still
			// holds the zero-quantity item until onPause saves again.
			gravarAlteracoes();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.carrinho_activity);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		btPagamento = (TextViewTint) findViewById(R.id.bt_finalizar_compra);
		lnBarraLoading = findViewById(R.id.ln_barra_loading);
		lnBarraTotalPagamento = findViewById(R.id.ln_barra);
		tvPagamento = (TextView) findViewById(R.id.tv_total);

		final View viewCarrinhoComItens = findViewById(R.id.ln_lista);
		final View viewCarrinhoVazio = findViewById(R.id.ln_vazio);

		// The somente_takeaway resource string decides whether the order starts as counter pickup.
		boolean aceitaSomenteTakeaway = Boolean.parseBoolean(getResources().getString(R.string.somente_takeaway));
		PedidoNovoProvider.atualizaRetirarBalcao(this, aceitaSomenteTakeaway);

		carrinhoItens = PedidoNovoProvider.getCarrinhoItens(this);

		// Sorts by the items' natural order; the index tags the listener relies on refer to this
		// sorted list.
		Collections.sort(carrinhoItens);

		if (carrinhoItens.size() > 0) {

			PedidoMCommerceVO pedidoMCommerceVO = PedidoNovoProvider.getPedido(this);

			// The flag saved below makes the extras get appended only once per order, so later
			// visits add no duplicates.
			if (!pedidoMCommerceVO.isPossuiProdutoExtra()) {
				ProdutoProvider produtoProvider = new ProdutoProvider(this);
				List<ProdutoMCommerceVO> produtosExtras = produtoProvider.getProdutosVOByIdTipo(115);
				boolean possuiExtra = false;
				for (ProdutoMCommerceVO produto : produtosExtras) {
					// Each extra product from the catalog becomes a new cart item built from its
					// type and price.
					PedidoItemMCommerceVO extraVO = new PedidoItemMCommerceVO(produto, produto.getType(), 1, produto.getPrice(), 1);
					carrinhoItens.add(extraVO);
					possuiExtra = true;
				}
				PedidoNovoProvider.atualizaPossuiProdutoExtra(CartActivity.this, possuiExtra);
			}

			// When buying does not require a postal code, a logged-in user who has no delivery
			// info gets their default address copied into the order, so validation has an address
			// to send.
			if (!ConfigUtil.isComprarSomenteComCEP(this)) {
				PerfilProvider perfilProvider = new PerfilProvider(this);
				Log.d(TAG, "não é compra com CEP...verificando se alguma informaçõo de entrega...usuarioLogado: " + perfilProvider.getUsuarioLogado());
				if (perfilProvider.getUsuarioLogado() != null) {
					if (PedidoNovoProvider.getInformacoesEntrega(this) == null) {
						EnderecoVO endereco = perfilProvider.getEnderecoDefault();
						Log.d(TAG, " sem informações de entrega, tenta preecher com endereço default...denderecoDefault: " + endereco);
						if (endereco != null) {
							PedidoNovoProvider.setInformacoesEndereco(this, endereco.toMapObject());
						}
					}
				}
			}

			List<String> titulos = new ArrayList<String>();
			String[] arrayTitulos = getResources().getStringArray(R.array.carrinho_grupos);
			for (String string : arrayTitulos) {
				titulos.add(string);
			}

			// The adapter gets the stored order note so that the note can be edited along with the
			// items.
			adapter = new CartAdapter(this, carrinhoItens, titulos, onCLickBtMenosMais, PedidoNovoProvider.getObservacaoPedido(this));
			atualizaTotais();

			ExpandableListView exp = (ExpandableListView) findViewById(R.id.ls_content);
			exp.setGroupIndicator(null);
			// Lets child views inside the rows take focus before the list itself.
			exp.setDescendantFocusability(ExpandableListView.FOCUS_AFTER_DESCENDANTS);
			// Returning true consumes group clicks, so the groups, all expanded below, cannot be
			// collapsed.
			exp.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

					return true;
				}
			});

			exp.setAdapter(adapter);
			for (int position = 0; position < adapter.getGroupCount(); position++) {
				exp.expandGroup(position);
			}

			viewCarrinhoComItens.setVisibility(View.VISIBLE);
			viewCarrinhoVazio.setVisibility(View.GONE);

			// Once the last item is removed, switches to the empty view and hides every bottom
			// bar.
			adapter.registerDataSetObserver(new DataSetObserver() {

				@Override
				public void onChanged() {
					super.onChanged();

					if (carrinhoItens.size() == 0) {
						viewCarrinhoComItens.setVisibility(View.GONE);
						viewCarrinhoVazio.setVisibility(View.VISIBLE);
						lnBarraAtual.setVisibility(View.GONE);
						lnBarraLoading.setVisibility(View.GONE);
						lnBarraTotalPagamento.setVisibility(View.GONE);
					}
				}
			});
		} else {
			viewCarrinhoComItens.setVisibility(View.GONE);
			viewCarrinhoVazio.setVisibility(View.VISIBLE);
		}

		// For takeaway the user must first pick a store and then confirm it in a dialog before
		// payment starts; delivery orders go straight to iniciaPagamento.
		btPagamento.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (PedidoNovoProvider.getPedido(CartActivity.this).isRetirarBalcao()) {
					LojaVO lojaTakeaway = PedidoNovoProvider.getPedido(CartActivity.this).getLoja();
					if (lojaTakeaway == null) {
						editarLojaRetirada(view);
						return;
					}
					String nomeLojaTakeaway = lojaTakeaway.getDescricao();
					AlertDialog.Builder builder = new AlertDialog.Builder(CartActivity.this)
							.setTitle(R.string.alert_title_retirada)
							.setMessage(String.format(getResources().getString(R.string.alert_msg_confirmacao_takeaway), nomeLojaTakeaway))
							.setPositiveButton(R.string.text_sim, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									iniciaPagamento();
								}
							})
							.setNegativeButton(R.string.text_nao, null);

					alertDialog = builder.create();
					alertDialog.show();
				} else {
					iniciaPagamento();
				}
			}
		});
	}

	/**
	 * Hides the current bar, records the new one as current and slides it in. Visibility is set
	 * when the animation starts so the bar does not show up ahead of it.
	 */
	private void showBarraInferior(final View lnBarra) {
		Log.d(TAG, "show barra inferior: " + lnBarra);
		hideBarraInferior(lnBarraAtual);
		lnBarraAtual = lnBarra;
		Animation anim = AnimationUtils.loadAnimation(CartActivity.this, R.anim.slide_in_botton);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				lnBarra.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		lnBarra.startAnimation(anim);
	}

	/**
	 * Sets the bar GONE only when the slide-out ends; a null or non-visible bar is ignored, so it
	 * does nothing when no bar is current yet.
	 */
	private void hideBarraInferior(final View lnBarra) {
		Log.d(TAG, "HIDE barra inferior: " + lnBarra);
		if (lnBarra != null && lnBarra.getVisibility() == View.VISIBLE) {
			Animation anim = AnimationUtils.loadAnimation(CartActivity.this, R.anim.slide_out_botton);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					lnBarra.setVisibility(View.GONE);
				}
			});
			lnBarra.startAnimation(anim);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Skipped while coming back from payment. Otherwise it hides the totals bar, reloads the
		// note and, when validar_cobertura_entrega is true, revalidates with tab 1 for takeaway
		// and 0 for delivery.
		if (!showPagamento) {
			lnBarraTotalPagamento.setVisibility(View.GONE);
			if (carrinhoItens.size() > 0) {
				if (adapter != null) {
					adapter.setObsPedido(PedidoNovoProvider.getObservacaoPedido(CartActivity.this));
				}
				boolean validarCoberturaEntrega = Boolean.parseBoolean(getString(R.string.validar_cobertura_entrega));
				if (validarCoberturaEntrega) {
					PedidoMCommerceVO pedido = PedidoNovoProvider.getPedido(this);
					int positionTab = 0;
					if (pedido != null) {
						positionTab = pedido.isRetirarBalcao() ? 1 : 0;
					}
					executeValidarCoberturaFreteLoja(positionTab);
				}
			}
			// The store list is reloaded on every resume, even for an empty cart.
			new RecuperarLojas().execute();
		}
	}

	@Override
	protected void onPause() {
		// Saves the items and the order note whenever the screen leaves the foreground.
		gravarAlteracoes();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses any open dialog so it does not outlive the activity window.
		finishDialog();
	}

	public void fechar(View v) {
		finish();
	}

	private void atualizaTotais() {
		PedidoMCommerceVO pedido = PedidoNovoProvider.getPedido(this);
		// Example: items totalling 50.00 with a stored freight of 8.00 show 58.00 for delivery and
		// 50.00 for takeaway.
		double total = CalculaUtil.getTotalItens(carrinhoItens);

		boolean isTakeaway = pedido.isRetirarBalcao();
		frete = isTakeaway ? 0 : pedido.getFrete();

		if (adapter != null) {
			adapter.atualizaTotais(total, total + frete, frete);
		}
		tvPagamento.setText(StringUtil.DF_CURRENCY.format(total + frete));
		// The pay button is enabled only for a positive item total.
		btPagamento.setEnabled(total > 0);
	}

	private void iniciaPagamento() {
		PerfilProvider perfil = new PerfilProvider(this);
		// With no logged-in user the login screen opens and payment follows its OK result; the
		// current bottom bar is hidden in both cases.
		if (perfil.getUsuarioLogado() == null) {
			Intent i = new Intent(this, UsuarioLoginActivity.class);
			startActivityForResult(i, EFETUA_LOGIN);
		} else {
			showPagamento();
		}
		lnBarraAtual.setVisibility(View.GONE);
	}

	private void gravarAlteracoes() {
		// Saves quantity changes and removals, plus the note typed in the adapter when there is
		// one.
		PedidoNovoProvider.atualizaCarrinhoItens(this, carrinhoItens);
		if (adapter != null) {
			PedidoNovoProvider.setObservacaoPedido(this, adapter.getObservacaoPedido());
		}
	}

	private void showPagamento() {
		// Marks payment as open so onResume skips validation on return.
		showPagamento = true;
		Intent i = new Intent(this, PagamentoActivity.class);
		startActivityForResult(i, PEDIDO_EFETUADO);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Opens the address screen through the implicit action "action_endereco" with this app's
	 * package as category, passing the default address id when one exists.
	 */
	public void editarEndereco(View v) {
		PerfilProvider perfil = new PerfilProvider(this);
		Intent i = new Intent("action_endereco");
		EnderecoVO enderecoDefault = perfil.getEnderecoDefault();
		if (enderecoDefault != null) {
			i.putExtra("id_endereco", enderecoDefault.getId());
		}
		i.addCategory(getPackageName());
		startActivityForResult(i, EDITA_ENDERECO);
	}

	/**
	 * With stores loaded, it shows them in a list dialog; picking one saves it as the pickup store
	 * and revalidates as takeaway with tab 1. Otherwise it shows that no pickup store is
	 * available.
	 */
	public void editarLojaRetirada(View v) {
		if (listLojas != null && !listLojas.isEmpty()) {
			LayoutInflater li = getLayoutInflater();
			View layout = li.inflate(R.layout.alertdialog_endereco_retirada, null);
			ListView listView = (ListView) layout.findViewById(R.id.ls_endereco_retirada);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.alert_title_selecionar_loja)
					.setView(layout)
					.setNegativeButton(R.string.text_cancelar, null);
			alertDialog = builder.create();
			RetiradaAdapter retiradaAdapter = new RetiradaAdapter(this, listLojas);
			listView.setAdapter(retiradaAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					finishDialog();
					LojaVO loja = listLojas.get(position);
					if (loja != null) {
						PedidoNovoProvider.atualizaLojaRetirada(CartActivity.this, loja);
						executeValidarCoberturaFreteLoja(1);
					}
				}
			});

			alertDialog.show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.alert_title_retirada)
					.setMessage(R.string.alert_msg_nenhuma_loja_retirada)
					.setNeutralButton(R.string.text_ok, null);

			alertDialog = builder.create();
			alertDialog.show();
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result, cancellations included, clears the flag so the next onResume revalidates;
		// only RESULT_OK results are acted on below.
		showPagamento = false;
		if (resultCode == RESULT_OK) {
			if (requestCode == EDITA_ENDERECO) {
				// Both extras are optional; each one present replaces the stored address or
				// delivery info before totals are recomputed from the stored freight.
				if (data.getSerializableExtra("endereco") != null) {
					EnderecoVO end = (EnderecoVO) data.getSerializableExtra("endereco");
					PedidoNovoProvider.setInformacoesEndereco(this, end.toMapObject());
				}
				if (data.getSerializableExtra("dados_entrega") != null) {
					Map<String, Object> dadosEntrega = (Map<String, Object>) data.getSerializableExtra("dados_entrega");
					PedidoNovoProvider.setInformacoesEntrega(this, dadosEntrega);
				}
				frete = PedidoNovoProvider.getPedido(this).getFrete();
				atualizaTotais();
				adapter.notifyDataSetChanged();
			}
			if (requestCode == EFETUA_LOGIN) {
				showPagamento();
			}
			// Shows the details of the latest order in progress and closes the cart; with none,
			// the cart stays open.
			if (requestCode == PEDIDO_EFETUADO) {
				PedidoProvider pedidoProvider = new PedidoProvider(this);
				PedidoMCommerceVO pedido = pedidoProvider.getUltimoPedidoEmAndamento();
				if (pedido != null) {
					Intent i = new Intent(this, PedidoDetalheActivity.class);
					i.putExtra("pedido", pedido);
					startActivity(i);
					finish();
				}
			}
		}
	}

	private void showLojaAberta() {
		Log.d(TAG, "show Loja aberta");
		findViewById(R.id.ln_barra_loja_fechada).setVisibility(View.GONE);
		final View lnBarra = findViewById(R.id.ln_barra);
		showBarraInferior(lnBarra);
	}

	/**
	 * The default closed bar uses the warning icon and a fixed color; connection failures call the
	 * other overload with the cancel icon.
	 */
	private void showLojafechada(String msg) {
		Log.d(TAG, "show Loja FECHADA: " + msg);
		Drawable d = getResources().getDrawable(R.drawable.selector_ic_warning);
		showLojafechada(msg, Color.parseColor("#AA243F5D"), d);
	}

	private void showLojafechada(String msg, int color, Drawable d) {
		final View lnBarra = findViewById(R.id.ln_barra_loja_fechada);
		lnBarra.setBackgroundColor(color);
		TextView tv = (TextView) lnBarra.findViewById(R.id.tv_loja_fechada);

		ImageView im = (ImageView) lnBarra.findViewById(R.id.carrinho_im_barra);
		im.setImageDrawable(d);

		tv.setText(msg);
		// An empty server message falls back to the text "Loja Fechada".
		if (msg.length() == 0) {
			tv.setText("Loja Fechada");
		}
		showBarraInferior(lnBarra);
	}

	/**
	 * onPreExecute runs on the UI thread, hides the bars and sets the takeaway flag.
	 * doInBackground builds the request and calls ServerDelegate.validaCarrinho. onPostExecute
	 * applies freight, store id, delivery estimate and store status.
	 */
	class ValidarCoberturaFreteLoja extends AsyncTask<String, String, Map<String, Object>> {

		private static final String TAG = "ValidarCoberturaFrete";

		private ProgressDialog dialog;

		/**
		 * Not read in the code shown.
		 */
		boolean cepEncontrado = false;

		private boolean isTakeaway;

		private Activity ctx;

		private int positionTab;

		/**
		 * positionTab 1 means takeaway and 0 delivery; it only changes the order when the
		 * deliver_e_takeout resource is true.
		 */
		public ValidarCoberturaFreteLoja(Activity ctx, int positionTab) {
			this.ctx = ctx;
			this.positionTab = positionTab;
		}

		/**
		 * Store id, from the chosen pickup store or the server reply, saved with the freight; set
		 * to 0 when delivery is not covered.
		 */
		private Integer idLoja;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Pay stays disabled until the reply decides.
			btPagamento.setEnabled(false);
			lnBarraTotalPagamento.setVisibility(View.GONE);
			if (Boolean.valueOf(ctx.getString(R.string.deliver_e_takeout)) == true) {
				PedidoNovoProvider.atualizaRetirarBalcao(ctx, positionTab == 1);
			}
			if (lnBarraAtual != null) {
				lnBarraAtual.setVisibility(View.GONE);
			}
			showBarraInferior(lnBarraLoading);
		}

		@Override
		@SuppressWarnings("unchecked")
		protected Map<String, Object> doInBackground(String... param) {
			Map<String, Object> mapRetorno = null;
			Map<String, Object> informacoesEntrega = null;
			ServerDelegate delegate;
			// Delivery sends the stored delivery info; takeaway builds the map from the chosen
			// store with an immediate takeout type.
			isTakeaway = PedidoNovoProvider.getPedido(ctx).isRetirarBalcao();
			if (!isTakeaway) {
				informacoesEntrega = PedidoNovoProvider.getInformacoesEntrega(ctx);
			} else {
				LojaVO loja = PedidoNovoProvider.getPedido(ctx).getLoja();
				if (loja != null) {
					idLoja = loja.getIdLoja();

					informacoesEntrega = new HashMap<String, Object>();
					informacoesEntrega.put("ENDERECO_LOJA", loja.formatEndereco());
					informacoesEntrega.put("NOME_LOJA", loja.getDescricao());
					informacoesEntrega.put("ENTREGA_TIPO", "ENTREGA_TIPO_TAKEOUT_IMEDIATO");
					informacoesEntrega.put("id_loja", idLoja);
				}
			}
			if (informacoesEntrega != null) {
				informacoesEntrega.put("itemsCarrinho", PedidoNovoProvider.getPedido(ctx).toItensMap());
				// The cep value is copied from ENDERECO_CEP, which the takeaway map built above
				// lacks, so it is null there.
				informacoesEntrega.put("cep", informacoesEntrega.get("ENDERECO_CEP"));
				informacoesEntrega.put("completo", true);
				delegate = ServerDelegate.getInstance(ctx);
				mapRetorno = delegate.validaCarrinho(informacoesEntrega);
			} else {
				// With no delivery info or no store, a local error map with a prompt is returned
				// without calling the server; onPostExecute shows that prompt in the closed bar.
				mapRetorno = new HashMap<String, Object>();
				mapRetorno.put("msg_loja_fechada", "Complete suas informações de entrega/retirada ;)");
				mapRetorno.put("erro", "erro");
			}

			return mapRetorno;
		}

		@Override
		protected void onPostExecute(Map<String, Object> map) {
			super.onPostExecute(map);

			Log.d(TAG, " mapRetorno: " + map);

			hideBarraInferior(lnBarraLoading);

			boolean removePrevisao = false;

			// A null result is shown as a connection problem with the red bar and the cancel icon.
			if (map != null) {
				if (map.get("erro") == null) {
					Boolean cobertura = (Boolean) map.get("cobertura");
					if (!isTakeaway) {
						// Covered delivery takes freight and store id from the reply and saves the
						// delivery estimate and its unit if present; uncovered delivery shows the
						// out-of-area warning and zeroes freight and store id.
						if (cobertura) {
							double valorFreteNovo = (Double) map.get("valor_frete");
							idLoja = (Integer) map.get("id_loja");
							if (valorFreteNovo != frete) {
								frete = valorFreteNovo;
							}

							Map<String, Object> mapPrevisaoEntrega = new HashMap<String, Object>();
							mapPrevisaoEntrega.put("previsao_entrega", map.get("previsao_entrega"));
							if (map.containsKey("unidade_previsao_entrega")) {
								mapPrevisaoEntrega.put("unidade_previsao_entrega", map.get("unidade_previsao_entrega"));
							}
							PedidoNovoProvider.setInformacoesEntrega(getBaseContext(), mapPrevisaoEntrega);
						} else {
							showLojafechada("Fora da área de entrega. Verifique o CEP informado.");
							removePrevisao = true;
							frete = 0;
							idLoja = 0;
						}
						btPagamento.setEnabled(cobertura);
					} else {
						btPagamento.setEnabled(true);
						frete = 0;
					}
					// Freight is saved before atualizaTotais because that method reads it back
					// from the stored order.
					PedidoNovoProvider.atualizaValorFrete(getApplicationContext(), frete, idLoja);
					atualizaTotais();
					adapter.notifyDataSetChanged();

					if (map.containsKey("loja_aberta")) {

						boolean lojaAbertaNovo = (Boolean) map.get("loja_aberta");
						if (lojaAberta != lojaAbertaNovo) {
							lojaAberta = lojaAbertaNovo;
						}
					}
					// The open or closed bar is skipped when the out-of-area warning is already
					// showing.
					if (!removePrevisao) {
						if (lojaAberta) {
							showLojaAberta();
						} else {
							showLojafechada(map.get("msg_loja_fechada").toString());
						}
					}
				} else {
					// Messages are chosen in order: erro_msg, then msg_loja_fechada, then a
					// generic retry text.
					if (map.containsKey("erro_msg")) {
						showLojafechada(map.get("erro_msg").toString());
					} else {
						if (map.containsKey("msg_loja_fechada")) {
							showLojafechada(map.get("msg_loja_fechada").toString());
						} else {
							showLojafechada("Falha na validação do carrinho. Tente novamente, por favor.");
						}
					}
				}
			} else {
				Drawable d = getResources().getDrawable(R.drawable.selector_ic_cancel);
				showLojafechada("Problemas de conexão. Verifique sua conexão com a internet e entre no aplicativo novamente.", Color.parseColor("#AAF6303E"), d);
				removePrevisao = true;
			}
			// Stores an empty delivery-info map after an out-of-area reply or a connection
			// failure.
			if (removePrevisao) {
				Map<String, Object> mapPrevisaoEntrega = new HashMap<String, Object>();
				PedidoNovoProvider.setInformacoesEntrega(getBaseContext(), mapPrevisaoEntrega);
			}
		}
	}

	/**
	 * Called from onResume with the tab taken from the order, and from the store picker with tab
	 * 1.
	 */
	public void executeValidarCoberturaFreteLoja(int positionTab) {
		new ValidarCoberturaFreteLoja(this, positionTab).execute();
	}

	private void finishDialog() {
		// Only a dialog that is still showing is dismissed.
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
	}

	/**
	 * Loads pickup stores off the UI thread. A null list from the server becomes an empty one, so
	 * editarLojaRetirada shows the no-store message.
	 */
	class RecuperarLojas extends AsyncTask<Void, Void, List<LojaVO>> {

		@Override
		protected List<LojaVO> doInBackground(Void... params) {
			List<LojaVO> lojas = ServerDelegate.getInstance(CartActivity.this).getLojas();
			if (lojas == null) {
				lojas = new ArrayList<LojaVO>();
			}
			return lojas;
		}

		@Override
		protected void onPostExecute(List<LojaVO> list) {
			super.onPostExecute(list);
			listLojas = list;
		}
	}
}
