/*
 * Shows one product's price and option list, and turns the user's choices into an order item for a
 * ComprarListener. The fragment reads the product from its "produto" argument and hands it to
 * ProdutoFragmentAdapter. It rebuilds the price, prompt and buy button through observerPedidoItem
 * whenever the adapter reports a data change. Choosing a replacement option opens a picker dialog,
 * and a second choice first asks to clear the current one. On each resume a background task
 * fetches extra details and images from the server and feeds them to the adapter, which in turn
 * refreshes the price area.
 */
package com.cyrerio.mcommerce.produto;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.customview.ImageViewTint;
import com.cyrerio.mcommerce.produto.ProdutoFragmentAdapter.IOnClickListener;
import com.cyrerio.mcommerce.server.ServerDelegate;
import com.cyrerio.mcommerce.util.StringUtil;
import com.cyrerio.mcommerce.vo.PedidoItemMCommerceVO;
import com.cyrerio.mcommerce.vo.ProdutoMCommerceVO;
import com.cyrerio.vo.ItemOpcionalVO;
import com.cyrerio.vo.OpcionalVO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProdutoFragment extends Fragment {

	Handler handler = new Handler();
	ProdutoFragmentAdapter adapter; 
	/**
	 * Receives the finished order item through setListener; while it is null, pressing the buy
	 * button does nothing.
	 */
	ComprarListener listener; 
	private TextView tvPreco, tvPrecoDe, tvQuantidade, tvEscolha, btComprar;
	private PedidoItemMCommerceVO pedidoItem;
	/**
	 * Units to order. The minus button keeps it at 1 or more, and it is copied into the order item
	 * only when buying.
	 */
	private int quantidade = 1;
	private AlertDialog alertDialog;
	/**
	 * True while a replacement option has been picked. The option click handler uses it to ask
	 * before replacing, and the picker's cancel button resets it.
	 */
	private boolean selecionouTroca;
	private ProdutoMCommerceVO p;
	public static ProdutoFragment newInstance() {
		return new ProdutoFragment();
	}

	public void setListener(ComprarListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.produto_fragment_2, container,
				false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The product must be stored under the "produto" argument before the view is built.
		p = (ProdutoMCommerceVO) getArguments().get("produto");
		ListView lv = (ListView) view.findViewById(R.id.list_produto);
		tvPreco = (TextView) view.findViewById(R.id.tv_produto_preco);
		tvQuantidade = (TextView) view.findViewById(R.id.tv_produto_detalhe);
		
		tvPrecoDe = (TextView) view.findViewById(R.id.tv_produto_preco_de);
		tvEscolha = (TextView) view.findViewById(R.id.tv_produto_escolha);
		btComprar = (TextView) view.findViewById(R.id.bt_produto_comprar);
		
		// When the product's special value is above zero, it is shown with strike-through text;
		// otherwise the field is emptied and removed from the layout.
		if (p.getSpecial() > 0) {
			tvPrecoDe.setText(StringUtil.DF_CURRENCY.format(p.getSpecial()));
			tvPrecoDe.setPaintFlags(tvPrecoDe.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			tvPrecoDe.setVisibility(View.VISIBLE);
		} else {
			tvPrecoDe.setText("");
			tvPrecoDe.setVisibility(View.GONE);
		}
		
		adapter = new ProdutoFragmentAdapter(p, getActivity());
		lv.setAdapter(adapter);
		// Called once directly because the observer registered below only fires on later data
		// changes.
		observerPedidoItem();
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				adapter.setSelectedPosition(position);
			}
		});
		
		adapter.setOnClickListener(new IOnClickListener() {
			
			@Override
			public void onClick(final OpcionalVO opcional, TextView tvItemTroca, final int index) {
				// With a replacement already chosen, the user must confirm first. Confirming
				// clears the adapter's option choice before opening the picker for the new one,
				// while declining leaves everything as it is.
				if (selecionouTroca) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
					.setTitle("Troca")
					.setMessage("Você já possui uma troca selecionada, deseja desmarcá-la?")
					.setPositiveButton(R.string.text_sim, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							selecionouTroca = false;
							adapter.limpaItemOpcional();
							adapter.notifyDataSetChanged();
							selecionarItemTroca(opcional, index);
						}
					})
					.setNegativeButton(R.string.text_nao, null);
					alertDialog = builder.create();
					alertDialog.show();
				} else {
					selecionarItemTroca(opcional, index);
				}
				
			}
		});
		// Every notifyDataSetChanged on the adapter, including those from the picker and the
		// detail task, re-reads the order item so that price and button visibility follow the
		// current choices.
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				observerPedidoItem();
			}
		});
		
		ImageViewTint btAdd = (ImageViewTint) view.findViewById(R.id.bt_qtd_mais);
		btAdd.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				quantidade++;
				tvQuantidade.setText(String.valueOf(quantidade));
			}
		});
		ImageViewTint btMenos = (ImageViewTint) view.findViewById(R.id.bt_qtd_menos);
		btMenos.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Decrements and then clamps, so from 1 a tap leaves the count at 1.
				quantidade--;
				if (quantidade < 1) {
					quantidade = 1;
				}
				tvQuantidade.setText(String.valueOf(quantidade));
			}
		});
		
		btComprar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
					// The order item is taken fresh from the adapter and given the current
					// quantity. It is passed on only if isPedidoItemValido returns without
					// throwing; otherwise the exception's message is shown as a toast.
					pedidoItem = adapter.getPedidoItem();
					if (listener != null) {
						pedidoItem.setQuantidade(quantidade);
						try {
							adapter.isPedidoItemValido();
							listener.compraProduto(pedidoItem);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}
			}
		});
	}
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, not only the first, so detail sections are requested again each
		// time the fragment returns to the foreground.
		new BuscaProdutoDetalhe().execute(p);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses whichever dialog was created last so that it does not outlive the fragment.
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
	}
	
	/**
	 * Tapping an item marks it as the option's selected item, stores the option in the adapter row
	 * at index under "opcional" and refreshes, which in turn runs observerPedidoItem. Cancel only
	 * clears the flag.
	 */
	private void selecionarItemTroca(final OpcionalVO opcional, final int index) {
		final ItemTrocaAdapter itemTrocaAdapter = new ItemTrocaAdapter(getActivity(), 
				R.layout.item_troca_dialog,
				opcional.getListItemOpcional()); 

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
		.setTitle(opcional.getNome())
		.setAdapter(itemTrocaAdapter, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int position) {
				ItemOpcionalVO itemOpcional = opcional.getListItemOpcional().get(position);
				opcional.setItemOpcionalSelected(itemOpcional);
				selecionouTroca = true;
				adapter.getItem(index).put("opcional", opcional);
				adapter.notifyDataSetChanged();
			}
		})
		.setNegativeButton(R.string.text_cancelar, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selecionouTroca = false;
			}
		});
		alertDialog = builder.create();
		alertDialog.show();
		
		// ajusta o tamanho da fonte do título
		int idTitle = getActivity().getResources().getIdentifier("alertTitle", "id", "android"); 
		TextView tvTitle = (TextView) alertDialog.findViewById(idTitle); 
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
	}
	
	private void observerPedidoItem() {
		pedidoItem = adapter.getPedidoItem();
		tvPreco.setText(StringUtil.DF_CURRENCY.format(pedidoItem.getPreco()));
		// A zero price means no choice has produced a price yet, so the price and buy button are
		// hidden and the choose prompt is shown instead.
		if (pedidoItem.getPreco() == 0) {
			tvPreco.setVisibility(View.GONE);
			tvEscolha.setVisibility(View.VISIBLE);
			btComprar.setVisibility(View.GONE);
		} else {
			tvPreco.setVisibility(View.VISIBLE);
			tvEscolha.setVisibility(View.GONE);
			btComprar.setVisibility(View.VISIBLE);
		}		
	}
	
	/**
	 * Fetches product details by id off the main thread and applies them on the main thread in
	 * onPostExecute.
	 */
	class BuscaProdutoDetalhe extends AsyncTask<ProdutoMCommerceVO, String, Map<String, Object>> {

		@Override
		protected Map<String, Object> doInBackground(ProdutoMCommerceVO... params) {
			Map<String, Object> mapProduto = new HashMap<String, Object>();
			mapProduto.put("idProduto", params[0].getId());
			return ServerDelegate.getInstance(getActivity()).getProdutoDetalhe(mapProduto);
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			super.onPostExecute(result);
			System.out.println("retorno: " + result);
			// Results are applied only when status is "OK" and both "produto" and its
			// "other_details" are present. Each of the three known text keys becomes a titled
			// extra section, and images replace the adapter's list only when that list is
			// non-empty.
			if (result != null && "OK".equals(result.get("status"))) {
				Map<String, Object> mapProduto = (Map<String, Object>) result.get("produto");
				if (mapProduto != null) {
					Map<String, Object> map = (Map<String, Object>) mapProduto.get("other_details");
					if (map != null) {
						if (map.containsKey("descricao")) {
							adapter.addDescricaoExtra("Descrição", (String) map.get("descricao"));
						}
						if (map.containsKey("caracteristicas_tecnicas")) {
							adapter.addDescricaoExtra("Características Técnicas", (String) map.get("caracteristicas_tecnicas"));
						}
						if (map.containsKey("itens_inclusos")) {
							adapter.addDescricaoExtra("Itens inclusos", (String) map.get("itens_inclusos"));
						}

						List<Map<String, Object>> listImages = (List<Map<String, Object>>) mapProduto.get("images");
						if (listImages != null && listImages.size() > 0) {
							adapter.setImageList(listImages);
						}
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
