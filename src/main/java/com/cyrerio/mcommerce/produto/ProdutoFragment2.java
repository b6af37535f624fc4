/*
 * Builds a product detail screen from the product in the "produto" argument and assembles an order
 * item with its chosen add-ons for a ComprarListener. Text, prices and the rating are filled in at
 * once, while two background tasks load the image gallery and the add-on groups. PopulaOpcionais
 * stores the groups in listModifiers and adds a spinner for each group of a spinner type. A
 * spinner selection writes the chosen product back into its group map under "selected". The buy
 * button reads those maps to build sub-items, add prices and block the purchase when a required
 * group has no selection.
 */
package com.cyrerio.mcommerce.produto;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.customview.ImageViewTint;
import com.cyrerio.mcommerce.provider.CategoriaProvider;
import com.cyrerio.mcommerce.provider.ProdutoProvider;
import com.cyrerio.mcommerce.util.StringUtil;
import com.cyrerio.mcommerce.vo.CategoriaMCommerceVO;
import com.cyrerio.mcommerce.vo.PedidoItemMCommerceVO;
import com.cyrerio.mcommerce.vo.ProdutoImagemMCommerceVO;
import com.cyrerio.mcommerce.vo.ProdutoMCommerceVO;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProdutoFragment2 extends Fragment {
	public static final String TAG = ProdutoFragment2.class.getSimpleName();
	private Handler handlerBanner = new Handler();
	private int current = 0;
	ComprarListener listener;
	private TextView tvQuantidade;
	private ViewPager pagerBanner;
	private ProdutoMCommerceVO p;
	private int quantidade = 1;
	private ViewPager pager;
	private ViewGroup viewModifiers;
	/**
	 * Add-on groups, each a map with keys such as "required", "price_type", "type", "category_id",
	 * "products", "category" and, once chosen, "selected". The field stays null until
	 * PopulaOpcionais finishes.
	 */
	private List<Map<String, Object>> listModifiers;
	private LayoutInflater inflater;
	private LinearLayout lnLinhas; 
	
	public static ProdutoFragment2 newInstance() {
		return new ProdutoFragment2();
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
		this.inflater = inflater;
		return inflater.inflate(R.layout.produto_fragment, container,
				false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		p = (ProdutoMCommerceVO) getArguments().get("produto");
		
		TextView tv = (TextView) view.findViewById(R.id.tv_produto_nome);
		tv.setText(p.getName());
		
		tv = (TextView) view.findViewById(R.id.tv_produto_descricao);
		tv.setText(p.getDescription());
		
		tv = (TextView) view.findViewById(R.id.tv_produto_detalhe);
		tv.setText(p.getDetails());
		
		tv = (TextView) view.findViewById(R.id.tv_produto_preco_condicoes);
		tv.setText("");
		// The flag is parsed from a string resource, so any value other than "true" (case ignored)
		// hides the instalment line.
		boolean mostrarParcelamento = Boolean.parseBoolean(getString(R.string.mostrar_preco_parcelado));
		if(mostrarParcelamento) {
			// Splits the price into three equal parts; for example, a price of 90 shows 30
			// formatted as currency.
			tv.setText("em até 3x de " + StringUtil.DF_CURRENCY.format(p.getPrice() / 3));
		} else {
			tv.setVisibility(View.GONE);
		}
		
		// preço
		tv = (TextView) view.findViewById(R.id.tv_produto_preco);
		// A zero price hides the price field rather than showing zero.
		if (p.getPrice() == 0) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setText(StringUtil.DF_CURRENCY.format(p.getPrice()));
		}
		
		tv = (TextView) view.findViewById(R.id.tv_produto_preco_de);
		if (p.getSpecial() > 0) {
			tv.setText(StringUtil.DF_CURRENCY.format(p.getSpecial()));
			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setText("");
			tv.setVisibility(View.GONE);
		}
		
		// AVALIACAO
		ImageView imAvaliacao = (ImageView) view.findViewById(R.id.produto_detalhe_imAvaliacao);
		// Scores 0 to 5 pick a matching drawable; any other score leaves the image as laid out.
		switch (p.getScore()) {

		case 0:
			imAvaliacao.setImageResource(R.drawable.avalia_0);
			break;
		case 1:
			imAvaliacao.setImageResource(R.drawable.avalia_1);
			break;
		case 2:
			imAvaliacao.setImageResource(R.drawable.avalia_2);
			break;
		case 3:
			imAvaliacao.setImageResource(R.drawable.avalia_3);
			break;
		case 4:
			imAvaliacao.setImageResource(R.drawable.avalia_4);
			break;
		case 5:
			imAvaliacao.setImageResource(R.drawable.avalia_5);
			break;
		}
		
		tv = (TextView) view.findViewById(R.id.produto_detalhe_quant_avaliacoes);
		tv.setText("|" + p.getScore_qt());
		
		boolean mostrarAvaliacoes = Boolean.parseBoolean(getString(R.string.mostrar_avaliacoes));
		// INVISIBLE hides the rating but keeps its space in the layout.
		if (!mostrarAvaliacoes) {
			imAvaliacao.setVisibility(View.INVISIBLE);
			tv.setVisibility(View.INVISIBLE);
		}
		
		tvQuantidade = (TextView) view.findViewById(R.id.tv_produto_quantidade);
		viewModifiers = (ViewGroup)view.findViewById(R.id.produto_view_opcional);
		// Until this task finishes, listModifiers is null and the buy button returns without doing
		// anything.
		new PopulaOpcionais().execute();
		
		pager = (ViewPager) view.findViewById(R.id.pager_produto_imagens);
		new PopularTela(getActivity()).execute();
		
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
				quantidade--;
				if (quantidade < 1) {
					quantidade = 1;
				}
				tvQuantidade.setText(String.valueOf(quantidade));
			}
		});
		
		Button btComprar = (Button) view.findViewById(R.id.bt_produto_comprar);
		btComprar.setText("Adicionar");
		btComprar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PedidoItemMCommerceVO pedidoItem;
				pedidoItem = new PedidoItemMCommerceVO();
				pedidoItem.setProduto(p);
				pedidoItem.setQuantidade(quantidade);
				pedidoItem.setPreco(p.getPrice());
				// se algum obrigatorio nao estiver preenchido, o produto nao sera adicionado
				boolean checkModifiers = true;
				String msgValidaModifier = "";
				// Add-on groups are not loaded yet, so the tap is ignored rather than buying
				// without add-ons.
				if (listModifiers == null) {
					return;
				}
				// A selected product becomes a sub-item with quantity 1. With price type 1 its
				// price is added to the parent, so a base of 20 plus an add-on at 5 gives 25,
				// while type 0 records the sub-item at 0. The message names the last unfilled
				// required group, using its category name when a category was loaded.
				for (Map<String, Object> map : listModifiers) {
					Log.d(TAG, "modifier: " + map);
					boolean obrigatorio = (Boolean) map.get("required");
					ProdutoMCommerceVO prod = (ProdutoMCommerceVO) map.get("selected");
					int tipoPreco = (Integer) map.get("price_type");
					if (prod != null) {
						PedidoItemMCommerceVO subItem = new PedidoItemMCommerceVO();
						subItem.setProduto(prod);
						subItem.setQuantidade(1);
						
						if (tipoPreco == 0) {
							subItem.setPreco(0);
						} else if (tipoPreco == 1) {
							subItem.setPreco(prod.getPrice());
							pedidoItem.setPreco(pedidoItem.getPreco() + subItem.getPreco());
						}
	
						pedidoItem.getSubItens().add(subItem);
					} else if (obrigatorio) {
						checkModifiers = false;
						CategoriaMCommerceVO cat = (CategoriaMCommerceVO) map.get("category");
						msgValidaModifier = "'" + (cat != null ? cat.getName() : map.get("name")) + "' deve ser selecionado.";
					}
				}
				
				// Only a selection that passes every required group reaches the listener;
				// otherwise the validation message is shown.
				if (checkModifiers) {
					if (listener != null) {
						listener.compraProduto(pedidoItem);			
					}
				} else {
					Toast.makeText(getActivity(), msgValidaModifier, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Loads the gallery list off the main thread and puts the product's main picture first when
	 * one is known.
	 */
	class PopularTela extends AsyncTask<Void, Void, Object> {

		Context ctx;
		
		public PopularTela(Context ctx) {
			this.ctx = ctx;
		}
		
		@Override
		protected Object doInBackground(Void... params) {
			
			List<ProdutoImagemMCommerceVO> imagens = new ProdutoProvider(
					getActivity()).getProdutosImagens(p.getId());
			ProdutoImagemMCommerceVO pImagem = new ProdutoImagemMCommerceVO();
			String urlImagem = null;
			// The image id takes precedence over the thumbnail: a URL is built from the id,
			// otherwise the thumbnail URL is used as is. With neither, only the provider's images
			// are shown.
			if (p.getImage_id() != null && p.getImage_id().length() > 0) {
				urlImagem = "http://i.imgur.com/"+p.getImage_id()+"l.jpg";
			} else if (p.getThumb() != null && p.getThumb().length() > 0) {
				urlImagem = p.getThumb();
			}
			
			if (urlImagem != null) {
				pImagem.setImage(urlImagem);
				imagens.add(0, pImagem);
			}
			
			return imagens;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (result != null) {
				pager.setAdapter(new ProdutoImageAdapter(getActivity(), 
						(List<ProdutoImagemMCommerceVO>) result));
			}
		}
	}
	
	/**
	 * Loads the add-on groups off the main thread and attaches to each one the products of its
	 * category and the category itself; onPostExecute then builds the spinners on the main thread.
	 */
	class PopulaOpcionais extends AsyncTask<Void, Void, List<Map<String, Object>>> {

		@Override
		protected List<Map<String, Object>> doInBackground(Void... arg0) {
			ProdutoProvider provider = new ProdutoProvider(getActivity());
			List<Map<String, Object>> opcionais = provider.getProdutoOpcionais(p.getId());
			Log.d(TAG, "OPCIONAIS: "+ opcionais);
			for (Map<String, Object> map : opcionais) {
				int idCategoria = (Integer) map.get("category_id");
				List<ProdutoMCommerceVO> produtos = provider.getProdutosVOByIdCategoria(idCategoria);
				Log.d(TAG, "produtos opcionais: "+ produtos);
				// Keys are set only when the provider returns a value, so a group can lack
				// "products" or "category".
				if (produtos != null) {					
					map.put("products", produtos);
				}
				
				CategoriaProvider categoriaProvider = new CategoriaProvider();
				final CategoriaMCommerceVO categoria = categoriaProvider.getCategoriaById(getActivity(), idCategoria);
				if (categoria != null) {				
					map.put("category", categoria);
				}
			}
			
			return opcionais;
		}
		
		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {
			super.onPostExecute(result);
			listModifiers = result;
			DecimalFormat df = new DecimalFormat("R$ 0.00");
			// Labels follow the products' order, so spinner position i maps to products.get(i),
			// and with price type 1 each label carries the formatted price.
			for (final Map<String, Object> map : result) {
				int tipo = (Integer) map.get("type");
				int tipoPreco = (Integer) map.get("price_type");
				
				ArrayList<String> st = new ArrayList<String>();
				final List<ProdutoMCommerceVO> produtos = (List<ProdutoMCommerceVO>) map.get("products");
				for (ProdutoMCommerceVO produtoMCommerceVO : produtos) {
					// 0 = não altera preço | 1 = soma o preço
					if (tipoPreco == 1) {
						st.add(produtoMCommerceVO.getName() + " - " + df.format(produtoMCommerceVO.getPrice()));
					} else {
						st.add(produtoMCommerceVO.getName());
					}
				}
				// apenas os tipos 10 e 1000 geram um spinner
				if (tipo == 10 || tipo == 1000) {
					CategoriaMCommerceVO vo = (CategoriaMCommerceVO) map.get("category");
					// The group's name is appended after the products to serve as the hint row;
					// with three products the list holds four entries and getCount reports three.
					st.add((String) map.get("name"));
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, st) {
					    @Override  
					    public View getView(int position, View convertView, ViewGroup parent) {
					        View v = super.getView(position, convertView, parent);
					        // Position getCount() is the hidden hint entry, so its text is cleared
					        // and the name is shown as a hint instead.
					        if (position == getCount()) {
					            ((TextView)v.findViewById(android.R.id.text1)).setText("");
					            ((TextView)v.findViewById(android.R.id.text1)).setHint(getItem(getCount()));
					        }
					        return v; 
					    }
					    @Override
					    public int getCount() {
					       return super.getCount()-1; // you don't display last item. It is used as hint.
					    }

					};
					Spinner spinner = new Spinner(getActivity(), Spinner.MODE_DIALOG);
					spinner.setAdapter(adapter);
					// Index getCount() is one past the visible entries, so the spinner starts on
					// the hint row with no product chosen.
					spinner.setSelection(adapter.getCount()); //display hint
					spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> adapter,
								View arg1, int position, long arg3) {
							
							// The hint position equals produtos.size(), so this check keeps the
							// initial hint selection from storing anything under "selected".
							if (position < produtos.size()) {							
								map.put("selected", produtos.get(position));
								Log.d(TAG, "SELECIONADO: "+ map.get("selected"));
							}
						}
						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}						
					});
					// Spinners are appended to the add-on container in the order of the groups.
					viewModifiers.addView(spinner);
				}
				
			}
			
		}
		
	}
	
}
