/*
 * Builds the accessory picking screen: it inflates the layout, reads the product passed in its
 * arguments, loads the accessory categories and fills each one with its products, then attaches a
 * ProdutoOpcionaisAdapter seeded with the items already in the cart. All loading happens inside
 * onCreateView before the view is returned.
 */
package com.cyrerio.mcommerce.produto;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.provider.CategoriaProvider;
import com.cyrerio.mcommerce.provider.PedidoNovoProvider;
import com.cyrerio.mcommerce.provider.ProdutoProvider;
import com.cyrerio.mcommerce.vo.CategoriaMCommerceVO;
import com.cyrerio.mcommerce.vo.PedidoItemMCommerceVO;
import com.cyrerio.mcommerce.vo.ProdutoMCommerceVO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProdutoOpcionaisFragment extends Fragment {
	public static final String TAG = ProdutoOpcionaisFragment.class.getSimpleName();
	
	private LayoutInflater inflater;	
	private LinearLayout lnLinhas;
	private ProdutoMCommerceVO p;
	private ComprarListener listener;
	private Handler handlerBanner = new Handler();
    private int current = 0;
    private ViewPager pagerBanner;
    private ProdutoOpcionaisAdapter produtoOpcionaisAdapter;

	private ExpandableListView expList;
	
	public static ProdutoOpcionaisFragment newInstance(){
		return new ProdutoOpcionaisFragment();
	}
	
	public void setListener(ComprarListener listener) {
		this.listener = listener;
	}
	
	Map<Integer, PedidoItemMCommerceVO> opcionais = new HashMap<Integer, PedidoItemMCommerceVO>();
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View v = inflater.inflate(R.layout.produtos_extras_fragment, container,	false);
		// The arguments bundle must be set with a "produto" entry before the view is created; with
		// no arguments getArguments returns null and this line throws.
		p  = (ProdutoMCommerceVO) getArguments().get("produto");
		
		expList = (ExpandableListView) v.findViewById(R.id.ls_produtos);
		
		List<CategoriaMCommerceVO> categorias = CategoriaProvider.getCategoriasAcessorios(getActivity());
		
		ProdutoProvider provider = new ProdutoProvider(getActivity());
		for (CategoriaMCommerceVO categoriaVO : categorias) {
			Log.d("TAG", "" + categoriaVO);
			// Each category object gets its product list here; the adapter later reads these lists
			// for its child counts and rows.
			categoriaVO.setProdutos( provider.getProdutosDestaquesByIdCategoria(categoriaVO.getCategory_id(), -1)); 
			Log.d("TAG", "" + categoriaVO.getProdutos());
		}
		
		// The cart items are read once, now, and given to the adapter so products already in the
		// cart start with their quantity controls shown.
		produtoOpcionaisAdapter = new ProdutoOpcionaisAdapter(getActivity(), categorias, new PedidoNovoProvider().getCarrinhoItens(getActivity()));
		
		expList.setAdapter(produtoOpcionaisAdapter);
		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

}
