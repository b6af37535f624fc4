/*
 * Expandable-list adapter for an order's details: group 0 has one child with the order info and
 * server status, group 1 has one child per order item, and group 2 has one child with the totals.
 * Every group and child view is inflated anew, and convertView is never reused. Totals are
 * computed once in the constructor, so a changed order needs a new adapter. Item images load
 * asynchronously in ImageDownloader tasks on the thread pool.
 */
package com.cyrerio.mcommerce.pedido;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.util.CalculaUtil;
import com.cyrerio.mcommerce.util.StringUtil;
import com.cyrerio.mcommerce.vo.PedidoItemMCommerceVO;
import com.cyrerio.mcommerce.vo.PedidoMCommerceVO;
import com.cyrerio.util.ImageDownloader;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.List;
import java.util.Map;

public class PedidoDetalheAdapter extends BaseExpandableListAdapter{
	/**
	 * Group titles; their count drives getGroupCount and their positions must match the 0, 1 and 2
	 * branches in getChildView.
	 */
	private final List<String> groups;

	private PedidoMCommerceVO pedido;  
	public LayoutInflater inflater;
	public Context ctx;
	/**
	 * Computed once in the constructor and only read by group 2.
	 */
	private double totalItens;
	private double totalFrete;
	private double totalCompra;


	public PedidoDetalheAdapter(Context ctx,List<String> groups, PedidoMCommerceVO pedido ){
		this.ctx=ctx;
		this.pedido = pedido;
		this.groups = groups;
		inflater = (LayoutInflater) ctx.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		//Criação do Calculo dos totais para ser usados no grupo 2
		totalItens = CalculaUtil.getTotalItens(pedido.getItens());  
		totalFrete = pedido.getFrete();
		// Items plus freight; for example 25.00 in items and 5.00 freight give 30.00.
		totalCompra = totalItens + totalFrete;

	}
	
	
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Groups 0 and 2 hold one computed view each, so their child object is just an empty
		// string.
		if (groupPosition == 1){
			return pedido.getItens().get(childPosition);
		} else {
			return "";
		}
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every child reports id 1 and every group id 0; with hasStableIds false the list does not
		// rely on them.
		return 1;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Each branch inflates its own layout; for a group position outside 0 to 2 the incoming
		// view is returned untouched.
		if ( groupPosition == 1 ){
			PedidoItemMCommerceVO item = pedido.getItens().get(childPosition);

			// Inflated on every call, so scrolling does not recycle item rows.
			convertView = inflater.inflate(R.layout.pedido_acompanhamento_item, null);

			//FRAGMENTO COM INFORMAÇÕES SOBRE ITENS DO PEDIDO.
				TextView tvNome = (TextView) convertView.findViewById(R.id.tv_produto_nome);  


				Log.d("", "CartAdapter.getChildView() " + item.getProduto() + " tv: " + tvNome);
				
				tvNome.setText(item.getProduto().getName());

				TextView tvPreco = (TextView) convertView.findViewById(R.id.tv_produto_preco);  
				tvPreco.setText(StringUtil.DF_CURRENCY.format(item.getPreco()));


				TextView tvDetalhe = (TextView) convertView.findViewById(R.id.tv_produto_detalhe);
				tvDetalhe.setText(StringUtil.DF_QTD.format(item.getQuantidade()));

				TextView tvSubitens = (TextView) convertView.findViewById(R.id.tv_produto_subitens);
				// getSubItens must not be null; each sub-item name goes on its own line, and the
				// row is hidden when there are none.
				if (item.getSubItens().size() > 0) {
					StringBuilder st = new StringBuilder();
					for (PedidoItemMCommerceVO subItem : item.getSubItens())
						st.append(subItem.getProduto().getName()).append('\n');

					tvSubitens.setText(st.toString());

					tvSubitens.setVisibility(View.VISIBLE);
				} else {
					tvSubitens.setVisibility(View.GONE);
				}

	
				CircularImageView im = (CircularImageView) convertView.findViewById(R.id.im_produto);
				
				final String imageId = item.getProduto().getImage_id();
				final String thumb = item.getProduto().getThumb();
				
				Log.d("PEDIDO DETALHE ADAPTER", String.format("IMAGE ID: %s, THUMB: %s", imageId, thumb));
					
				String urlImagem = null;
				// An image id wins over the thumb, and empty strings count as absent; with
				// neither, the image is cleared below.
				if(imageId != null && imageId.length() > 0) 
					urlImagem = "http://i.imgur.com/" + imageId + "m.jpg";
				else if (thumb != null && thumb.length() > 0)
					urlImagem = thumb;
				
				if (urlImagem != null){
					ImageDownloader imageDownloader = new ImageDownloader(im, 1) {
						@Override
						protected Bitmap resampleBitmap(Bitmap bitmap) {
							// Crops the downloaded bitmap around its centre to 300 by 200 pixels
							// before it is shown.
							return ThumbnailUtils.extractThumbnail(bitmap, 300, 200);
						}
					};
					
					// The thread-pool executor lets several item images download in parallel
					// instead of queueing on AsyncTask's serial executor.
					imageDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlImagem);
				}
				else {
					im.setImageBitmap(null);
				}
				
		}
		//FRAGMENTO COM INFORMAÇÕES DO PEDIDO.
		if (groupPosition == 0) {
			convertView = inflater.inflate(R.layout.pedido_acompanhamento, null);

			TextView tv_pedido_numero = (TextView) convertView.findViewById(R.id.tv_pedido_numero);
			TextView tv_pedido_endereco = (TextView) convertView.findViewById(R.id.tv_pedido_endereco);
			TextView tv_pedido_previsao = (TextView) convertView.findViewById(R.id.tv_pedido_previsao);
			
			TextView tv_pedido_destinatario_label = (TextView) convertView.findViewById(R.id.tv_pedido_destinatario_label);
			
			TextView tv_pedido_destinatario = (TextView) convertView.findViewById(R.id.tv_pedido_destinatario);
			
			TextView tvStatus = (TextView) convertView.findViewById(R.id.tv_pedido_status);

			ImageView im = (ImageView) convertView.findViewById(R.id.im_pedido_status);

			// The integration id, when present, is shown instead of the local id.
			if (pedido.getIdIntegracao() != null) {
				tv_pedido_numero.setText(pedido.getIdIntegracao());
			}
			else {
				tv_pedido_numero.setText(String.valueOf(pedido.getId()));
			}
			// The null checks on views allow layouts that leave out some of these fields.
			if (tv_pedido_endereco != null) {
				tv_pedido_endereco.setText(StringUtil.getTextEndereco(pedido.getMapEntrega(), true));
			}

			if( pedido.getMapEntrega() != null) {
				
				if( tv_pedido_previsao != null) {
					// With an "ENTREGA_PREVISAO" entry the text is the expected time worked out
					// from the whole order; otherwise it is the generic delivery text from the
					// delivery map.
					if( pedido.getMapEntrega().get("ENTREGA_PREVISAO") != null ) {
						tv_pedido_previsao.setText(StringUtil.getTextHoraPrevista(pedido));
					} else {
						tv_pedido_previsao.setText(StringUtil.getTextEntrega(pedido.getMapEntrega()));
					}
				}
				
				String dest = null;
				
				// Without an "ENDERECO_DESTINATARIO" entry the recipient field is set to an empty
				// string.
				if(pedido.getMapEntrega() != null && pedido.getMapEntrega().get("ENDERECO_DESTINATARIO") != null) 
					dest = pedido.getMapEntrega().get("ENDERECO_DESTINATARIO").toString();
					
				if(tv_pedido_destinatario != null) {
					if(dest != null) {
						tv_pedido_destinatario.setText(dest);
					} else {
						tv_pedido_destinatario.setText("");
					}
				}
				
			}
			
			final Map<String, Object> mapStatusServer = pedido.getMapStatusServer();

			// Without server status the status text and icon become INVISIBLE, so they keep their
			// space in the layout.
			if(mapStatusServer != null) {
				tvStatus.setVisibility(View.VISIBLE);
				im.setVisibility(View.VISIBLE);
				
				if( mapStatusServer.get("descricao_status") != null) {
					tvStatus.setText(mapStatusServer.get("descricao_status").toString());
				}
				
				int resource = StringUtil.getResourceImagemStatus(ctx, mapStatusServer);
				// A resource id of zero or less means no icon, and the image is cleared.
				if(resource > 0) {
					Drawable imStatus = ctx.getResources().getDrawable(resource);
					
					if(imStatus != null) {
						im.setImageDrawable(imStatus);
					}
				} else {
					im.setImageDrawable(null);
				}

			} else {
				tvStatus.setVisibility(View.INVISIBLE);
				im.setVisibility(View.INVISIBLE);
				
			}

			// Pedido para retirar no balcão: esconde destinatário e endereço.
			if (pedido.isRetirarBalcao()) {
				tv_pedido_destinatario_label.setVisibility(View.GONE);
				tv_pedido_destinatario.setVisibility(View.GONE);
				tv_pedido_endereco.setVisibility(View.GONE);
				View ln22=convertView.findViewById(R.id.ln22);
				ln22.setVisibility(View.GONE);
			}
		}	

		//FRAGMENTO COM INFORMAÇÕES DOS TOTAIS DO PEDIDO.
		if (groupPosition == 2) {

			// The totals reuse the cart's totals layout and fill it with the values fixed in the
			// constructor.
			convertView = inflater.inflate(R.layout.carrinho_totais, null);
			// total itens
			TextView tvTotalProdutos = (TextView) convertView.findViewById(R.id.tv_total_produtos);  

			tvTotalProdutos.setText(StringUtil.DF_CURRENCY.format(totalItens));

			// total compra
			TextView tvTotalCompra = (TextView) convertView.findViewById(R.id.tv_total_compra);  
			tvTotalCompra.setText(StringUtil.DF_CURRENCY.format(totalCompra));

			// total frete
			TextView tvTotalFrete = (TextView) convertView.findViewById(R.id.tv_total_frete);
			tvTotalFrete.setText(StringUtil.DF_CURRENCY.format(totalFrete)); 

			//Esconder o separador na pagina de total do Pedido
			View separator2 = convertView.findViewById(R.id.separator2);
			separator2.setVisibility(View.GONE);}

		return convertView;
		}

	@Override
	public int getChildrenCount(int groupPosition) {
		if (groupPosition == 1){
			// One child per item, so an order with no items shows only the group header.
			return pedido.getItens().size();
		} else {
			return 1;
		}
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
		// The header is inflated anew each time and shows the title at this position.
		convertView = inflater.inflate(R.layout.titulo_grupo, null);

		String group = (String)getGroup(groupPosition);

		CheckedTextView tv_nome_categoria = (CheckedTextView)convertView.findViewById(R.id.tv_nome_categoria); 
		tv_nome_categoria.setText(group);

		return convertView;

	}

	

	@Override
	public boolean hasStableIds() {
		// False tells the list that ids cannot track items across data changes.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child row accepts clicks, including the info and totals rows.
		return true;
	}

	
}
