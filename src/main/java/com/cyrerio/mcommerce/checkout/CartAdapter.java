/*
 * Feeds the cart screen's expandable list, where the group position picks the content. Group 0
 * holds one row per cart item, group 1 the delivery-mode pager, group 2 the order totals and group
 * 3 the order note. The group titles come from the groups list, and every group other than 0 has
 * exactly one child. The host activity supplies the quantity click listener and pushes items,
 * totals and the note through the setters. It reads the typed note back with getObservacaoPedido,
 * and a page change in the pager calls back into CartActivity after a short delay.
 */
package com.cyrerio.mcommerce.checkout;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.customview.ImageViewTint;
import com.cyrerio.mcommerce.util.StringUtil;
import com.cyrerio.mcommerce.vo.PedidoItemMCommerceVO;
import com.cyrerio.util.ImageDownloader;

import java.util.List;

public class CartAdapter extends BaseExpandableListAdapter {
	public Activity activity;
	private View.OnClickListener onClickQTD;

	private List<PedidoItemMCommerceVO> itensCarrinho;
	private final List<String> groups;
	public LayoutInflater inflater;
	private ViewPager pager;
	/**
	 * Index of the delivery page last selected; it is kept across rebinds of group 1 so the new
	 * pager opens on the same page.
	 */
	private int current;
	private String obsPedido;
	private View viewMensagem;
	private double totalItens;
	private double totalCompra;
	private double totalFrete;

	public CartAdapter(Activity act, List<PedidoItemMCommerceVO> itens,
			List<String> groups, View.OnClickListener onClickQTD, String obsPedido) {
		super();
		this.activity = act;
		this.itensCarrinho = itens;
		this.groups = groups;
		this.onClickQTD = onClickQTD;
		this.obsPedido = obsPedido;
		inflater = act.getLayoutInflater();
		viewMensagem = inflater.inflate(R.layout.carrinho_mensagem, null);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Only group 0 children map to cart items; the single child of every other group is an
		// empty string.
		return (groupPosition == 0 ? itensCarrinho.get(childPosition) : "");
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 1;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (groupPosition == 0) {
			PedidoItemMCommerceVO item = itensCarrinho.get(childPosition);
			// Each item row is inflated fresh and convertView is ignored, so no earlier row's
			// image or listeners carry over.
			convertView = inflater.inflate(R.layout.carrinho_produto, null);
			TextView tvNome = (TextView) convertView.findViewById(R.id.tv_produto_nome);
			tvNome.setText(item.getProduto().getName());

			TextView tvPreco = (TextView) convertView.findViewById(R.id.tv_produto_preco);
			tvPreco.setText(StringUtil.DF_CURRENCY.format(item.getPreco()));

			TextView tvDetalhe = (TextView) convertView.findViewById(R.id.tv_produto_detalhe);
			tvDetalhe.setText(StringUtil.DF_QTD.format(item.getQuantidade()));

			TextView tvSub = (TextView) convertView.findViewById(R.id.tv_produto_sub);

			// novaLinha is empty for the first sub-item and a newline after that, so sub-item
			// names appear one per line with no leading break: sub-items A and B give A, a line
			// break, then B.
			String novaLinha = "";
			if (item.getSubItens().size() > 0) {
				StringBuilder sb = new StringBuilder();
				for (PedidoItemMCommerceVO subItem : item.getSubItens()) {
					sb.append(novaLinha + subItem.getProduto().getName());
					novaLinha = "\n";
				}
				tvSub.setText(sb.toString());
				tvSub.setVisibility(View.VISIBLE);
			} else {
				tvSub.setVisibility(View.GONE);
			}

			final ImageView ivProduto = (ImageView) convertView.findViewById(R.id.im_produto);
			final String imageId = item.getProduto().getImage_id();
			final String thumb = item.getProduto().getThumb();
			Log.d("PROD CURSOR ADAPTER", String.format(
					"IMAGE ID: %s, THUMB: %s", imageId, thumb));
			String urlImagem = null;
			// An image id takes precedence and is built into an imgur jpg URL; otherwise a
			// non-empty thumb is used as the URL as it stands, and with neither the image is
			// cleared.
			if (imageId != null && imageId.length() > 0) {
				urlImagem = "http://i.imgur.com/" + imageId + "m.jpg";
			} else if (thumb != null && thumb.length() > 0) {
				urlImagem = thumb;
			}
			if (urlImagem != null) {
				// The downloaded bitmap is cropped and scaled to a 300 by 200 thumbnail before it
				// reaches the ImageView.
				ImageDownloader downloader = new ImageDownloader(ivProduto, 1) {
					@Override
					protected Bitmap resampleBitmap(Bitmap bitmap) {
						return ThumbnailUtils.extractThumbnail(bitmap, 300, 200);
					}
				};
				downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						urlImagem);
			} else {
				ivProduto.setImageBitmap(null);
			}

			ImageViewTint btQtdMais = (ImageViewTint) convertView.findViewById(R.id.bt_qtd_mais);
			// Both buttons carry the item's child position as their tag, so the shared onClickQTD
			// listener can read from the clicked view which item was pressed.
			btQtdMais.setTag(Integer.valueOf(childPosition));
			btQtdMais.setOnClickListener(onClickQTD);
			ImageViewTint btQtdMenos = (ImageViewTint) convertView.findViewById(R.id.bt_qtd_menos);
			btQtdMenos.setTag(Integer.valueOf(childPosition));
			btQtdMenos.setOnClickListener(onClickQTD);
		}
		if (groupPosition == 1) {
			convertView = inflater.inflate(R.layout.carrinho_entrega, null);
			// Before the old pager is replaced, its current page is saved so the pager built in
			// this bind reopens on it.
			if (pager != null) {
				current = pager.getCurrentItem();
			}
			pager = (ViewPager) convertView.findViewById(R.id.pager_entrega);
			pager.setAdapter(new EntregaPagerAdapter(activity));
			pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				Handler handler = new Handler();
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				Runnable pageChangeRunnable = new Runnable() {
					@Override
					public void run() {
						((CartActivity) activity).executeValidarCoberturaFreteLoja(current);
					}
				};

				@Override
				public void onPageSelected(int position) {
					// The setCurrentItem call below can also fire this callback; the check skips
					// the page already in current, so a rebind does not start a new check.
					if (position != current) {
						current = position;
						// Removing the pending runnable first debounces quick swipes, so only a
						// page that stays selected for 300 ms calls
						// executeValidarCoberturaFreteLoja, with the latest page.
						handler.removeCallbacks(pageChangeRunnable);
						handler.postDelayed(pageChangeRunnable, 300);
					}
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});
			pager.setCurrentItem(current);
		}
		if (groupPosition == 2) {
			// The totals shown are those from the last atualizaTotais call, formatted as currency;
			// before any call they are 0.
			convertView = inflater.inflate(R.layout.carrinho_totais, null);
			TextView tvTotalProdutos = (TextView) convertView.findViewById(R.id.tv_total_produtos);
			tvTotalProdutos.setText(StringUtil.DF_CURRENCY.format(totalItens));

			TextView tvTotalCompra = (TextView) convertView.findViewById(R.id.tv_total_compra);
			tvTotalCompra.setText(StringUtil.DF_CURRENCY.format(totalCompra));
			
			TextView tvTotalFrete = (TextView) convertView.findViewById(R.id.tv_total_frete);
			tvTotalFrete.setText(StringUtil.DF_CURRENCY.format(totalFrete));
		}
		if (groupPosition == 3) {
			// The note view is one instance created in the constructor and reused on every bind,
			// so getObservacaoPedido can read it at any time. Only the bind after setObsPedido
			// writes obsPedido into it, so a typed note survives later binds.
			convertView = viewMensagem;
			EditText edMensagemEntrega = (EditText) viewMensagem.findViewById(R.id.ed_carrinho_mensagem);
			if (obsPedido != null) edMensagemEntrega.setText(obsPedido);
			obsPedido = null;
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return (groupPosition == 0 ? itensCarrinho.size() : 1);
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();

	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View view = inflater.inflate(R.layout.titulo_grupo, null);
		String group = (String) getGroup(groupPosition);
		CheckedTextView tv_nome_categoria = (CheckedTextView) view.findViewById(R.id.tv_nome_categoria);

		tv_nome_categoria.setText(group);
		if (group.equals(""))
			tv_nome_categoria.setVisibility(View.GONE);
		return view;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Reads the note straight from the shared note view, so it returns what the user typed even
	 * while group 3 is not on screen.
	 */
	public String getObservacaoPedido() {
		EditText edMensagemEntrega = (EditText) viewMensagem.findViewById(R.id.ed_carrinho_mensagem);
		return edMensagemEntrega.getText().toString();
	}

	/**
	 * Only stores the totals; the group 2 row shows them once the list binds it again.
	 */
	public void atualizaTotais(double totalItens, double totalCompra, double totalFrete) {
		this.totalItens = totalItens;
		this.totalCompra = totalCompra;
		this.totalFrete = totalFrete;
	}

	/**
	 * Replaces the list behind group 0; the list view shows the change only after it refreshes.
	 */
	public void setItensCarrinho(List<PedidoItemMCommerceVO> carrinhoItens) {
		itensCarrinho = carrinhoItens;
	}

	public void setObsPedido(String observacaoPedido) {
		obsPedido = observacaoPedido;
	}

}
