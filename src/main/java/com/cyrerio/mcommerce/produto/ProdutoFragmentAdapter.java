/*
 * Builds the rows of a product detail list from a list of maps, where each map's "tipo" string
 * picks the layout that getView inflates and binds. The constructor adds the photo, name and
 * (optional) description rows, then starts PopulaOpcionais, which loads option groups and their
 * products off the UI thread and appends group title rows and item rows before refreshing the
 * list. Taps on item rows go through setSelectedPosition, which sets the "selected" flags in those
 * shared maps; getPedidoItem and isPedidoItemValido later read the same flags, plus any swap item
 * stored on a group, to build and check the order item. The photo row starts PopularImagens, which
 * fills a ViewPager from the maps given to setImageList or, when none were given, from the
 * provider.
 */
package com.cyrerio.mcommerce.produto;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.provider.CategoriaProvider;
import com.cyrerio.mcommerce.provider.ProdutoProvider;
import com.cyrerio.mcommerce.util.StringUtil;
import com.cyrerio.mcommerce.vo.CategoriaMCommerceVO;
import com.cyrerio.mcommerce.vo.PedidoItemMCommerceVO;
import com.cyrerio.mcommerce.vo.ProdutoImagemMCommerceVO;
import com.cyrerio.mcommerce.vo.ProdutoMCommerceVO;
import com.cyrerio.vo.ItemOpcionalVO;
import com.cyrerio.vo.OpcionalVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProdutoFragmentAdapter extends BaseAdapter {
	public static final String TAG = ProdutoFragmentAdapter.class.getSimpleName();
	/**
	 * Product being shown; both loading tasks use its id, and it becomes the order item's product
	 * unless a type 1000 item is selected.
	 */
	ProdutoMCommerceVO p;
	Context ctx;
	LayoutInflater inflater;
	/**
	 * Row models in display order; besides "tipo", a map may hold "valor" (extra text), "opcional"
	 * (group title rows), "itemOpcional" and "selected" (item rows).
	 */
	List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
	/**
	 * Only read by PopularImagens, so it must be set before the photo row is drawn to replace the
	 * provider lookup.
	 */
	List<Map<String, Object>> listImagens;
	IOnClickListener onClickListener;
	boolean mostraAvaliacoes = false;
	/**
	 * Lets the swap notice appear on just the first type 20 title row drawn after each
	 * notifyDataSetChanged.
	 */
	boolean mostraAvisoTroca = true;
	
	public ProdutoFragmentAdapter(ProdutoMCommerceVO p, Context ctx) {
		this.p = p;
		this.ctx = ctx;
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// parseBoolean gives true only for "true" in any case, so any other resource text hides
		// the rating views.
		mostraAvaliacoes = Boolean.parseBoolean(ctx.getResources().getString(R.string.mostrar_avaliacoes));
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("tipo", "foto");
		list.add(map);
		
		map = new HashMap<String, Object>();
		map.put("tipo", "nome");
		list.add(map);
		
		// Products with a null or empty description start with two rows instead of three.
		if(p.getDescription() != null && p.getDescription().length() > 0) {
			map = new HashMap<String, Object>();
			map.put("tipo", "descricao");
			list.add(map);
		}
		
		// Option rows arrive later, so getCount grows once the task's onPostExecute appends them.
		new PopulaOpcionais().execute();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Map<String, Object> getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		Map<String, Object> map = getItem(pos);
		String tipo = (String) map.get("tipo");
		View view = null;

			
		if("nome".equals(tipo)) {
			view = inflater.inflate(R.layout.produto_fragment_item_detalhe, null);
			
			TextView tv = (TextView) view.findViewById(R.id.produto_detalhe_tv_nome);
			tv.setText(p.getName());
			
			tv = (TextView) view.findViewById(R.id.produto_detalhe_quant_avaliacoes);
			ImageView im = (ImageView) view.findViewById(R.id.produto_detalhe_imAvaliacao);
			
			if(mostraAvaliacoes){
				tv.setVisibility(View.VISIBLE);
				im.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.INVISIBLE);
				im.setVisibility(View.INVISIBLE);
			}
		} else if("foto".equals(tipo)) {
			view = inflater.inflate(R.layout.produto_fragment_item_foto, null);
			ViewPager pager = (ViewPager) view.findViewById(R.id.pager_produto_imagens);
			// Each time this row is drawn, a new task loads the images and sets a fresh adapter on
			// the pager it was given.
			new PopularImagens(pager).execute();
		} else if("descricao".equals(tipo)) {
			view = inflater.inflate(R.layout.produto_fragment_item_descricao, null);
			
			TextView tv = (TextView) view.findViewById(R.id.produto_detalhe_tv_descricao);
			tv.setText(p.getDescription());
		} else if("descricao_extra_titulo".equals(tipo)) {
			view = inflater.inflate(R.layout.produto_fragment_item_opcional_titulo, null);
			
			TextView tv = (TextView) view.findViewById(R.id.produto_detalhe_item_titulo);
			// "valor" holds the title passed to addDescricaoExtra.
			tv.setText((CharSequence)map.get("valor"));
			// only the title: this row has no option group for the swap link
			view.findViewById(R.id.layout_produto_extra).setVisibility(View.GONE);
		} else if("descricao_extra".equals(tipo)) {
			view = inflater.inflate(R.layout.produto_fragment_item_descricao, null);
			
			TextView tv = (TextView) view.findViewById(R.id.produto_detalhe_tv_descricao);
			tv.setText((CharSequence)map.get("valor"));
		} else if("opcional_titulo".equals(tipo)) {
			view = inflater.inflate(R.layout.produto_fragment_item_opcional_titulo, null);
			
			final TextView tvItemTitulo = (TextView) view.findViewById(R.id.produto_detalhe_item_titulo);
			final View layoutProdutoExtra = view.findViewById(R.id.layout_produto_extra);
			final TextView tvItemDetalhe = (TextView) view.findViewById(R.id.produto_detalhe_item);
			TextView tvTrocar = (TextView) view.findViewById(R.id.produto_detalhe_trocar);
			final TextView tvItemTroca = (TextView) view.findViewById(R.id.produto_detalhe_item_troca);
			
			OpcionalVO opcional = (OpcionalVO) map.get("opcional");
			// Groups other than type 20 show only their name as a title; type 20 groups show the
			// name in the detail area along with the currently chosen swap item.
			if(opcional.getTipo() != 20) {
				tvItemTitulo.setText(opcional.getNome());
				//mostra o layout do titulo e esconde o layout produto_extra
				tvItemTitulo.setVisibility(View.VISIBLE);
				layoutProdutoExtra.setVisibility(View.GONE);
			} else {
				tvItemDetalhe.setText(opcional.getNome());
				
				// Cleared right after showing, so later type 20 rows in the same pass skip the
				// notice until notifyDataSetChanged sets it again.
				if(mostraAvisoTroca) {
					TextView tvAvisoTroca = (TextView) view.findViewById(R.id.produto_detalhe_aviso_troca);
					tvAvisoTroca.setVisibility(View.VISIBLE);
					mostraAvisoTroca = false;
				}
				
				if(opcional.isSelected()) {
					tvItemTroca.setText(opcional.getItemOpcionalSelected().getProd().getName());
					tvItemTroca.setVisibility(View.VISIBLE);
				}
			}
			
			// The click handler reads the row position back from the tag, so it looks up the map
			// for the row this view was bound to.
			tvTrocar.setTag(pos);
			tvTrocar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					OpcionalVO opcional = (OpcionalVO) getItem(position).get("opcional");
					// Only type 20 groups get items in this list from PopulaOpcionais; an empty
					// list shows a toast, otherwise the listener set through setOnClickListener
					// receives the group, the text view to update and the position.
					if(opcional.getListItemOpcional().size() > 0) 
						onClickListener.onClick(opcional, tvItemTroca, position);
					else 
						Toast.makeText(ctx, "Nenhum item foi localizado para a troca", Toast.LENGTH_SHORT).show();
				}
			});
		} else if("opcional".equals(tipo)) {
			view = inflater.inflate(R.layout.produto_fragment_item_opcional_item, null);
			ItemOpcionalVO itemOpcional = (ItemOpcionalVO) map.get("itemOpcional");
			ProdutoMCommerceVO prod = itemOpcional.getProd();
			
			TextView tv = (TextView) view.findViewById(R.id.produto_detalhe_opcional_item_nome);
			// Type 1000 items are labelled with the product details rather than the product name.
			if(itemOpcional.getTipoOpcional() == 1000) {
				tv.setText(prod.getDetails());
			} else {
				tv.setText(prod.getName());
			}
			
			tv = (TextView) view.findViewById(R.id.produto_detalhe_opcional_item_preco);
			
			// A price of zero or less hides the price view.
			if(prod.getPrice() > 0) {
				tv.setText(StringUtil.DF_CURRENCY.format(prod.getPrice()));
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
			
			tv = (TextView) view.findViewById(R.id.produto_detalhe_opcional_item_descricao);
			if(prod.getDescription() != null && prod.getDescription().length() > 0) {
				tv.setText(prod.getDescription());
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}

			TextView tvSelecionado = (TextView) view.findViewById(R.id.produto_detalhe_opcional_selecionado);
			Boolean selected = (Boolean) map.get("selected");
			// Rows never tapped have no "selected" key and are drawn as not selected.
			tvSelecionado.setActivated(selected == null ? false : selected);
		}
		
		return view;
	}

	@Override
	public void notifyDataSetChanged() {
		// Reset before the redraw so the swap notice shows again on the next pass.
		mostraAvisoTroca = true;
		super.notifyDataSetChanged();
	}
	
	/**
	 * Appends a title row and a text row without refreshing; if called before PopulaOpcionais
	 * finishes, these rows come before the option rows.
	 */
	public void addDescricaoExtra(String titulo, String texto) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("tipo", "descricao_extra_titulo");
		map.put("valor", titulo);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("tipo", "descricao_extra");
		map.put("valor", texto);
		list.add(map);
	}
	
	/**
	 * Only stored; it takes effect the next time the photo row's task runs.
	 */
	public void setImageList(List<Map<String, Object>> list){
		this.listImagens = list;
		System.out.println("mandou: " + listImagens);
	}
	
	/**
	 * Toggles the item row at pos and ignores every other kind of row; a row that is on turns off,
	 * and a row that is off turns on only while its group is under its max.
	 */
	public void setSelectedPosition(int pos) {
		Map<String, Object> map = getItem(pos);
		ItemOpcionalVO itemOpcional = (ItemOpcionalVO) map.get("itemOpcional");
		String tipo = (String) map.get("tipo");
		
		if("opcional".equals(tipo)) {
			Boolean selected = (Boolean) map.get("selected");
			// True when the row is currently off, meaning the tap asks to select it.
			boolean selecionou = (selected == null || !selected);
					
			// When the max is reached the tap falls to the else branch and the row stays off, e.g.
			// max 2 with two siblings already on: count 2, 2 < 2 is false.
			if(selecionou && isValidMaxSelection(itemOpcional)) {
				// Type 1000 clears every item with the same option id, including this one, so
				// exactly one stays on after the put below.
				if(itemOpcional.getTipoOpcional() == 1000) {
					for (Map<String, Object> map2 : list) {
						Log.d(TAG, "verificando: " + map2);
						
						tipo = (String) map2.get("tipo");
						if("opcional".equals(tipo)) {
							ItemOpcionalVO it = (ItemOpcionalVO) map2.get("itemOpcional");
							if(itemOpcional.getOptionId() == it.getOptionId()) {
								map2.put("selected", false);
							}
						}
					}
				} else if(itemOpcional.getTipoOpcional() == 10) {
					// Type 10 clears its siblings only for single-selection groups; otherwise
					// several can stay on, limited by isValidMaxSelection.
					if(itemOpcional.isSingleSelected()) {
						for (Map<String, Object> map2 : list) {
							tipo = (String) map2.get("tipo");
							if("opcional".equals(tipo)) {
								ItemOpcionalVO it = (ItemOpcionalVO) map2.get("itemOpcional");
								if(itemOpcional.getOptionId() == it.getOptionId()) {
									map2.put("selected", false);
								}
							}
						}
					}
				} else if(itemOpcional.getTipoOpcional() == 20) {
					for (Map<String, Object> map2 : list) {
						tipo = (String) map2.get("tipo");
						if("opcional".equals(tipo)) {
							ItemOpcionalVO it = (ItemOpcionalVO) map2.get("itemOpcional");
							if(itemOpcional.getOptionId() == it.getOptionId()) {
								map2.put("selected", false);
							}
						}
					}
				}
				// Set after the clearing loops, because those loops also turned this same map off.
				map.put("selected", true);
			} else{
				map.put("selected", false);
			}
			
			Log.d(TAG, "posicao selecionada: " + map);
			// Redraws the rows and re-arms the swap notice.
			this.notifyDataSetChanged();
		}
	}
	
	/**
	 * Counts only when the item has a positive max and its group is not single-selection; in every
	 * other case it allows the selection.
	 */
	private boolean isValidMaxSelection(ItemOpcionalVO itemOpcional) {
		//verifica se tem item máximo
		if(itemOpcional.getMax() > 0 && !itemOpcional.isSingleSelected()) {
			int countSelected = 0;
			for (Map<String, Object> map2 : list) {
				String tipo = (String) map2.get("tipo");
				
				if("opcional".equals(tipo)) {
					ItemOpcionalVO it = (ItemOpcionalVO) map2.get("itemOpcional");
					// Rows never tapped lack the key and are skipped by containsKey before
					// toString is called on the value.
					if(itemOpcional.getOptionId() == it.getOptionId() && map2.containsKey("selected") && Boolean.valueOf(map2.get("selected").toString())) {
						countSelected++;
					}
				}
			}
			// Strictly less than, so with max 3 and three rows on, a fourth is refused.
			return countSelected < itemOpcional.getMax();
		}
		return true;
	}
	
	/**
	 * Title rows add their group's stored swap item, and selected item rows add their own item; a
	 * type 1000 item replaces the main product (the last one found wins), and type 10 or 20 items
	 * become sub-items.
	 */
	public PedidoItemMCommerceVO getPedidoItem() {
		ProdutoMCommerceVO prodOpcao = null;
		List<PedidoItemMCommerceVO> listExtras = new ArrayList<PedidoItemMCommerceVO>();
	
		for (Map<String, Object> map2 : list) {
			String tipo = (String) map2.get("tipo");
			
			Boolean selected = (Boolean) map2.get("selected");
			
			OpcionalVO opcional = (OpcionalVO) map2.get("opcional");
			
			ItemOpcionalVO itemOpcional = null;
			// Item rows carry no "opcional", so a title row can only reach the second branch.
			if(selected != null && selected && "opcional".equals(tipo)) {
				//é item escolhido
				itemOpcional = (ItemOpcionalVO) map2.get("itemOpcional");
			} else if(opcional != null){
				//é item de opcional escolhido
				itemOpcional = opcional.getItemOpcionalSelected();
			}
			
			if(itemOpcional != null) {
				if(itemOpcional.getTipoOpcional() == 1000) {
					System.out.println("tipo 1000");
					//é um item selecionado no opcional com tipo 1000
					prodOpcao = itemOpcional.getProd();
				} else if(itemOpcional.getTipoOpcional() == 10 || itemOpcional.getTipoOpcional() == 20) {
					System.out.println("tipo --- "+itemOpcional.getTipoOpcional());
					//é tipo extra ou troca
					PedidoItemMCommerceVO item = new PedidoItemMCommerceVO();
					item.setProduto(itemOpcional.getProd());
					// Each sub-item has quantity 1, the price of its own product and the price
					// type of its group.
					item.setQuantidade(1);
					item.setPreco(item.getProduto().getPrice());
					item.setPriceType(itemOpcional.getTipoPreco());
					
					listExtras.add(item);
				}
			}
		}
		
		//pedido item
		PedidoItemMCommerceVO item = new PedidoItemMCommerceVO();
		
		//produto
		if(prodOpcao != null) {
			item.setProduto(prodOpcao);
		} else {
			item.setProduto(p);
		}

		//subitens extras
		if(listExtras.size() > 0) {
			// Left unset when there are no extras.
			item.setSubItens(listExtras);
		}
		
		// Taken from whichever product was chosen, so a type 1000 choice changes the price;
		// sub-item prices are not added in.
		item.setPreco(item.getProduto().getPrice());
		return item;
	}
	
	/**
	 * Returns normally when every required option id has at least one selected item row and throws
	 * an Exception with a message for the user otherwise.
	 */
	public void isPedidoItemValido() throws Exception {
		List<Integer> listRequired = new ArrayList<Integer>();
		
		for (Map<String, Object> map2 : list) {
			String tipo = (String) map2.get("tipo");
			ItemOpcionalVO itemOpcional = (ItemOpcionalVO) map2.get("itemOpcional");
			if("opcional".equals(tipo) && itemOpcional!=null) {
				if(itemOpcional.isRequired()) {
					// An id is added once per required item, so the same id can be checked more
					// than once.
					listRequired.add(itemOpcional.getOptionId());
				}
			}
		}

		for (Integer requiredOptionId : listRequired) {
			boolean temSelecionado = false;
			for (Map<String, Object> map2 : list) {
				String tipo = (String) map2.get("tipo");
				Boolean selected = (Boolean) map2.get("selected");
				ItemOpcionalVO itemOpcional = (ItemOpcionalVO) map2.get("itemOpcional");
				// The "opcional" test comes first, so rows without an item are never dereferenced.
				if("opcional".equals(tipo) && requiredOptionId == itemOpcional.getOptionId() && (selected != null && selected)) {
					temSelecionado = true;
					break;
				} 
			}
			
			if(!temSelecionado) {
				throw new Exception("Selecione os itens obrigatórios...");
			}
		}
	}
	
	/**
	 * Clears the chosen swap item on every group title row; it neither touches the "selected"
	 * flags nor refreshes the list.
	 */
	public void limpaItemOpcional() {
		for (Map<String, Object> map2 : list) {
			String tipo = (String) map2.get("tipo");
			OpcionalVO opcional = (OpcionalVO) map2.get("opcional");
			if("opcional_titulo".equals(tipo)) {
				opcional.setItemOpcionalSelected(null);
			}
		}
	}
	
	public void setOnClickListener(IOnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}
	
	/**
	 * Called when a swap link is tapped; the implementer gets the group, the text view that shows
	 * the choice and the row position.
	 */
	public interface IOnClickListener {
		public void onClick(OpcionalVO opcional, TextView tvItemTroca, int position);
	}
	
	/**
	 * Runs the provider queries in doInBackground, then appends the rows in onPostExecute, so list
	 * only changes on the UI thread.
	 */
	class PopulaOpcionais extends AsyncTask<Void, Void, List<Map<String, Object>>> {
		@Override
		protected List<Map<String, Object>> doInBackground(Void... params) {
			ProdutoProvider provider = new ProdutoProvider(ctx);
			List<Map<String, Object>> opcionais	= provider.getProdutoOpcionais(p.getId());
			List<ProdutoMCommerceVO> produtos = null;
			Log.d(TAG, "OPCIONAIS: " + opcionais);
			//obtem os produtos e a categoria associados a cada opcional do produto
			for (Map<String, Object> map : opcionais) {
				int idCategoria = (Integer)map.get("category_id");
				int idOpcional  = (Integer)map.get("option_id");
				
				// Type 1000 options load products by option id; all other types load them by
				// category id.
				if((Integer)map.get("type") == 1000) {
					produtos = provider.getProdutosVOByIdOpcional(idOpcional);
				} else {
					produtos = provider.getProdutosVOByIdCategoria(idCategoria);
				}
				
				Log.d(TAG, "produtos opcionais: " + produtos);
				if(produtos != null) {
					map.put("products", produtos);
				}
				
				CategoriaProvider categoriaProvider = new CategoriaProvider();
				// Stored under "category"; onPostExecute does not read this key.
				CategoriaMCommerceVO categoria = categoriaProvider.getCategoriaById(ctx, idCategoria);
				if(categoria != null) {
					map.put("category", categoria);
				}
			}
			return opcionais;
		}

		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {
			super.onPostExecute(result);
			for (Map<String, Object> map : result) {
				String nome  =  map.get("name") != null ? map.get("name").toString() : null;
				int tipo     =  (Integer)map.get("type");
				int tipoPreco = (Integer)map.get("price_type");
				int min		 =  (Integer)map.get("min");
				int max		 =  (Integer)map.get("max");
				boolean isItemExtra = (tipo == 10); 
				boolean isItemTroca = (tipo == 20);
				
				//gera o titulo do grupo de opcionais
				Map<String, Object> mapItem = new HashMap<String, Object>();
				mapItem.put("tipo", "opcional_titulo");
				
				// Type 1000 groups without a name get a default title.
				if(tipo == 1000 && nome == null) {
					//titulo padrão para caso seja tipo 1000
					nome = "Escolha uma opção:";
				}

				OpcionalVO opcional = new OpcionalVO(nome, tipo);
				mapItem.put("opcional", opcional);
				list.add(mapItem);
				
				//procura os produtos associados ao opcional
				for (ProdutoMCommerceVO produtoMCommerceVO : (List<ProdutoMCommerceVO>) map.get("products")) {
					ItemOpcionalVO itemOpcional = new ItemOpcionalVO("opcional",
							(Integer) map.get("option_id"),
							(Boolean) map.get("single_selected"),
							(Boolean) map.get("required"),
							tipo,
							tipoPreco,
							min,
							max,
							produtoMCommerceVO);
					
					// Recomputed for each product: the item gets its own row only if the product's
					// type is 10 and the option type is 1000 or 10; for example, an option of type
					// 20 with a product of type 10 is not an extra, so it goes to the group's swap
					// list.
					isItemExtra = produtoMCommerceVO.getType() == 10 && (itemOpcional.getTipoOpcional() == 1000 || itemOpcional.getTipoOpcional() == 10);
					
					//se for item de opcionais extra, exibe e já atribui
					//se for item de opcionais troca, exibe no momento do clique
					if(isItemExtra) {
						Map<String, Object> mapItemExtra = new HashMap<String, Object>();
						mapItemExtra.put("tipo", "opcional");
						mapItemExtra.put("itemOpcional", itemOpcional);
						list.add(mapItemExtra);
					} else if(isItemTroca) {
						opcional.getListItemOpcional().add(itemOpcional);
					}
				}
			}
			// Goes through the override, so the swap notice is re-armed before the new rows are
			// drawn.
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Builds the image list in the background and sets a ProdutoImageAdapter on the pager given to
	 * the constructor.
	 */
	class PopularImagens extends AsyncTask<Void, Void, Object> {
		ViewPager pager;
		
		public PopularImagens(ViewPager pager) {
			this.pager = pager;
		}
		
		@Override
		protected Object doInBackground(Void... params) {
			List<ProdutoImagemMCommerceVO> imagens;
			if(listImagens != null){
				imagens = new ArrayList<ProdutoImagemMCommerceVO>();
				for(Map<String, Object> mapImagem: listImagens){
					ProdutoImagemMCommerceVO pImagem = new ProdutoImagemMCommerceVO();
					String urlImagem = null;
					// An "id_imagem" entry builds a resize service address at width 640; failing
					// that, "url" is used as is, and maps with neither are skipped.
					if(mapImagem.containsKey("id_imagem")) {
						urlImagem = "http://image.example/resize/resize.php?image="+mapImagem.get("id_imagem")+"&new_width=640";
					} else if(mapImagem.containsKey("url")) {
						urlImagem = (String) mapImagem.get("url");
					}
					
					System.out.println("add: " + urlImagem);
					if(urlImagem != null) {
						pImagem.setImage(urlImagem);
						imagens.add(pImagem);
					}
				}
			} else {
				ProdutoProvider provider = new ProdutoProvider(ctx);
				imagens = provider.getProdutosImagens(p.getId());
					
				ProdutoImagemMCommerceVO pImagem = new ProdutoImagemMCommerceVO();
				String urlImagem = null; 
				// The product's own image prefers image_id and falls back to the thumb; when both
				// are empty, only the provider images are shown.
				if(p.getImage_id() != null && p.getImage_id().length() > 0) {
					urlImagem = "http://i.imgur.com/"+p.getImage_id()+"l.jpg";
				} else if(p.getThumb() != null && p.getThumb().length() > 0) {
					urlImagem = p.getThumb();
				}
				
				if(urlImagem != null) {
					pImagem.setImage(urlImagem);
					// Inserted at index 0 so the product's main image is the first page.
					imagens.add(0, pImagem);
				}
			}
			return imagens;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Runs on the UI thread, where the adapter can be attached to the pager.
			if(result != null) {
				if(pager != null) {
					ProdutoImageAdapter pImage = new ProdutoImageAdapter(ctx, (List<ProdutoImagemMCommerceVO>) result);
					pager.setAdapter(pImage);
				}
			}
		}
	}
}
