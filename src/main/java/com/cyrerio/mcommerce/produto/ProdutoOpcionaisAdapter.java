/*
 * Shows accessory products grouped by category in an expandable list and lets the user add them to
 * the cart with a buy button or change their quantity with plus and minus controls. Each child row
 * is tagged with its product, and both click listeners climb from the clicked view back to that
 * row to read the tag. The map opcionais, keyed by product id, holds the chosen items; it is
 * refilled from the cart list on each child bind and kept in step with PedidoNovoProvider on every
 * add, change and removal. getOpcionais hands out a copy of the map's values.
 */
package com.cyrerio.mcommerce.produto;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.customview.ImageViewTint;
import com.cyrerio.mcommerce.provider.PedidoNovoProvider;
import com.cyrerio.mcommerce.util.StringUtil;
import com.cyrerio.mcommerce.vo.CategoriaMCommerceVO;
import com.cyrerio.mcommerce.vo.PedidoItemMCommerceVO;
import com.cyrerio.mcommerce.vo.ProdutoMCommerceVO;
import com.cyrerio.util.ImageDownloader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProdutoOpcionaisAdapter extends BaseExpandableListAdapter {

	private final List<CategoriaMCommerceVO> groups;
	public Activity activity;
	private List<PedidoItemMCommerceVO> itensCarrinho;

	/**
	 * Handles the buy button, whose direct parent is the tagged row. It reuses the map's item for
	 * that product or creates one, adds one to its quantity, stores it by product id and passes it
	 * to the cart provider, then swaps the button for the quantity controls.
	 */
	private OnClickListener onClickListenerComprar = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ViewGroup convertView = (ViewGroup) v.getParent();
			ProdutoMCommerceVO pExtra = (ProdutoMCommerceVO) convertView.getTag();
			
			PedidoItemMCommerceVO item = opcionais.get( pExtra.getId() );
			if( item == null ){
				item = new PedidoItemMCommerceVO();
				item.setProduto(pExtra);
			}
			item.setQuantidade( item.getQuantidade() + 1 );
			opcionais.put( item.getProduto().getId(), item);

			PedidoNovoProvider.addItemCarrinho(activity, item);
			
			LinearLayout lnQtd = (LinearLayout) convertView.findViewById(R.id.ln_quantidade);
			TextView tvQTD = (TextView) lnQtd.findViewById(R.id.tv_produto_detalhe);
			tvQTD.setText("1");
			
			lnQtd.setVisibility(View.VISIBLE);
			v.setVisibility(View.GONE);
			
		}
	};	
	
	
	/**
	 * Shared by the plus and minus buttons, told apart by view id. They sit inside the quantity
	 * layout, one level deeper than the buy button, so two getParent calls are needed to reach the
	 * tagged row. Nothing happens if the product has no item in the map.
	 */
	private OnClickListener onClickListenerQtd = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ViewGroup convertView = (ViewGroup) v.getParent().getParent();
			ProdutoMCommerceVO produto = (ProdutoMCommerceVO) convertView.getTag();
			PedidoItemMCommerceVO item = opcionais.get(produto.getId());
			if(item != null){
				if(v.getId() == R.id.bt_qtd_mais){
					item.setQuantidade(item.getQuantidade() + 1);
				}else{
					item.setQuantidade(item.getQuantidade() - 1);
				}
				
				TextView tvQTD = (TextView) convertView.findViewById(R.id.tv_produto_detalhe);
				tvQTD.setText(StringUtil.DF_QTD.format( item.getQuantidade() ));
				
				// At zero or below, for example minus pressed at quantity 1 giving 0, the item
				// leaves the map and the cart and the row falls back to the buy button; otherwise
				// the cart copy is updated.
				if( item.getQuantidade() <= 0 ){
					opcionais.remove(item.getProduto().getId());
					Button btComprar = (Button) convertView.findViewById(R.id.bt_produto_comprar);
					btComprar.setVisibility(View.VISIBLE);					
					LinearLayout lnQtd = (LinearLayout) convertView.findViewById(R.id.ln_quantidade);					
					lnQtd.setVisibility(View.GONE);
					
					PedidoNovoProvider.removeItemCarrinho(activity, item);
					
				} else {
					PedidoNovoProvider.atualizaItemCarrinho(activity, item);
				}
			}			
		}
	};
	/**
	 * Chosen items keyed by product id, shared by both listeners, getChildView and getOpcionais; a
	 * product has at most one entry.
	 */
	Map<Integer, PedidoItemMCommerceVO> opcionais = new HashMap<Integer, PedidoItemMCommerceVO>();
	public LayoutInflater inflater;		

	/**
	 * itensCarrinho is kept by reference and read again on every child bind.
	 */
	public ProdutoOpcionaisAdapter(Activity act, List<CategoriaMCommerceVO> groups, List<PedidoItemMCommerceVO> itensCarrinho) {
		activity = act;
		this.groups = groups;
		this.itensCarrinho = itensCarrinho;
		inflater = act.getLayoutInflater();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getProdutos().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getProdutos().get(childPosition).getId();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		final ProdutoMCommerceVO produto = (ProdutoMCommerceVO) getChild(groupPosition, childPosition);

		// Rows are recycled, so every text, tag, listener, visibility and image below is set again
		// for the current product.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.produto_item_extra, null);
		}
		
		TextView tvNome = (TextView) convertView.findViewById(R.id.tv_produto_nome);
		tvNome.setText( produto.getName() );
				
		TextView tvPreco = (TextView) convertView.findViewById(R.id.tv_produto_preco);
		tvPreco.setText(StringUtil.DF_CURRENCY.format( produto.getPrice() ));
		
		// The click listeners read this tag back to find which product the row shows.
		convertView.setTag(produto);
		
		Button btComprarItem = (Button) convertView.findViewById(R.id.bt_produto_comprar);
		btComprarItem.setOnClickListener(onClickListenerComprar);
		
		ImageViewTint btQtdMais = (ImageViewTint) convertView.findViewById(R.id.bt_qtd_mais);
		btQtdMais.setOnClickListener(onClickListenerQtd);
		
		ImageViewTint btQtdMenos = (ImageViewTint) convertView.findViewById(R.id.bt_qtd_menos);
		btQtdMenos.setOnClickListener(onClickListenerQtd);
		
		final Button btComprar = (Button) convertView.findViewById(R.id.bt_produto_comprar);
		LinearLayout lnQtd = (LinearLayout) convertView.findViewById(R.id.ln_quantidade);
		
		// Reloads the cart items into the map on every bind, so a map entry with the same product
		// id is replaced by the cart's item object.
		for(PedidoItemMCommerceVO itemCarrinho : itensCarrinho){
			opcionais.put( itemCarrinho.getProduto().getId(), itemCarrinho);
		}	
		
		// A product that has an item shows its quantity and the plus and minus controls; any other
		// shows only the buy button.
		PedidoItemMCommerceVO item = opcionais.get(produto.getId());
		if(item != null){
			TextView tvQTD = (TextView) convertView.findViewById(R.id.tv_produto_detalhe);
			tvQTD.setText(StringUtil.DF_QTD.format( item.getQuantidade() ));
			lnQtd.setVisibility(View.VISIBLE);
			btComprar.setVisibility(View.GONE);
		} else {
			btComprar.setVisibility(View.VISIBLE);
			lnQtd.setVisibility(View.GONE);
		}
				
		
		ImageView im = (ImageView) convertView.findViewById(R.id.im_produto_extra);
		
		final String thumb = produto.getThumb();
		// Clearing the bitmap when there is no thumb keeps a recycled row from showing the
		// previous product's picture.
		if(thumb != null){
			ImageDownloader.loadBitmap(im, thumb);
		} else {
			im.setImageBitmap(null);
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).getProdutos().size();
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
	    // Every group reports id 0; hasStableIds returns false, so the list does not rely on these
	    // ids.
	    return 0l;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if(convertView == null){
            convertView =  inflater.inflate(R.layout.categoria_group, null);
        }
		CategoriaMCommerceVO group = (CategoriaMCommerceVO) getGroup(groupPosition);
		
		((CheckedTextView) convertView).setText(group.getName());
		((CheckedTextView) convertView).setChecked(isExpanded);
		return convertView;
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
	 * A new list each call, so callers changing it do not alter the map.
	 */
	public List<PedidoItemMCommerceVO> getOpcionais(){
		return new ArrayList<PedidoItemMCommerceVO>( opcionais.values() );
	}

}
