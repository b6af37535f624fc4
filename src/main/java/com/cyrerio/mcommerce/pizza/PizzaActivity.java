/*
 * Hosts the pizza ordering flow in a single container. The pizza fragment reports the chosen size
 * and flavors through callExtras, which keeps them in fields and stacks the extras fragment on
 * top. The extras fragment then hands its choices to addExtras, which builds one cart item from
 * all three selections, saves it and closes the activity. The size and flavors are kept across
 * recreation through the saved-instance bundle.
 */
package com.cyrerio.mcommerce.pizza;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.provider.PedidoNovoProvider;
import com.cyrerio.mcommerce.vo.PedidoItemMCommerceVO;
import com.cyrerio.mcommerce.vo.ProdutoMCommerceVO;

import java.util.ArrayList;
import java.util.List;

public class PizzaActivity extends Activity implements PizzaInterface {

	List<ProdutoMCommerceVO> listSaboresSelecionados;
	List<ProdutoMCommerceVO> listExtrasSelecionados;
	ProdutoMCommerceVO tamanhoSelecionado;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pizza);
		getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
		
		// Falls back to 0 when the starting intent carries no category.
		int categoryId = getIntent().getIntExtra("category_id", 0);
		
		// The fragment manager restores its own fragments on recreation, so the pizza fragment is
		// added only on first creation and otherwise just the selection is read back.
		if (savedInstanceState == null) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.container, PizzaFragment.newInstance(categoryId));
        transaction.commit();
		} else {
			tamanhoSelecionado = (ProdutoMCommerceVO) savedInstanceState.getSerializable("tamanho");
			listSaboresSelecionados = (List<ProdutoMCommerceVO>) savedInstanceState.getSerializable("sabores");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// the extras screen, restored with the activity, builds the item from these
		outState.putSerializable("tamanho", tamanhoSelecionado);
		outState.putSerializable("sabores", (ArrayList<ProdutoMCommerceVO>) listSaboresSelecionados);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch(item.getItemId()){
		// The action-bar home (up) button simply closes the activity.
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Keeps the selection for addExtras and getPreco, then adds the extras fragment with a
	 * back-stack entry so Back removes it and shows the pizza screen again.
	 */
	@Override
	public void callExtras(ProdutoMCommerceVO tamanhoSelecionado , List<ProdutoMCommerceVO> listSaboresSelecionados, int categoriaExtras) {
		Log.d("PIZZA", "callExtras... xxxxx");
		this.tamanhoSelecionado = tamanhoSelecionado;
		this.listSaboresSelecionados = listSaboresSelecionados;
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.container, ExtrasFragment.newInstance(tamanhoSelecionado.getId(),categoriaExtras));
        transaction.addToBackStack("pizza");
        transaction.commit();

	}

	@Override
	public void addExtras(List<ProdutoMCommerceVO> listExtrasSelecionados) {
		
		this.listExtrasSelecionados =listExtrasSelecionados;
		
		// The size product is the main item with quantity 1, and the flavors and extras become its
		// sub-items.
		PedidoItemMCommerceVO pedidoItem = new PedidoItemMCommerceVO();
		pedidoItem.setQuantidade(1);
		pedidoItem.setProduto(this.tamanhoSelecionado);
		
		List<PedidoItemMCommerceVO> subItens = new ArrayList<>();
		
		for(ProdutoMCommerceVO prod: listSaboresSelecionados){
		
			PedidoItemMCommerceVO subItem = new PedidoItemMCommerceVO();
			subItem.setProduto(prod);
			// Each flavor gets an equal share of one pizza. For example, 3 flavors give each a
			// quantity of 1/3 ≈ 0.333.
			subItem.setQuantidade(1.0F/listSaboresSelecionados.size());
			subItem.setPreco(prod.getPrice());
			subItens.add(subItem);
			
		}
		
		// Each extra counts as one whole unit at its own price.
		for(ProdutoMCommerceVO prod: listExtrasSelecionados){
			
			PedidoItemMCommerceVO subItem = new PedidoItemMCommerceVO();
			subItem.setProduto(prod);
			subItem.setQuantidade(1);
			subItem.setPreco(prod.getPrice());
			subItens.add(subItem);
			
		}
		pedidoItem.setSubItens(subItens);
		
		PedidoNovoProvider.addItemCarrinho(this, pedidoItem);
        Toast.makeText(getBaseContext(), "Pizza adicionada ao carrinho!", Toast.LENGTH_SHORT).show();
		finish();
		
	}

    /**
     * Returns the mean of the flavor prices. For example, flavors at 30 and 40 give 15 + 20 = 35.
     * The size and extras are not included, and an empty flavor list gives 0.
     */
    @Override
    public double getPreco()
    {
        double preco = 0;

        for(ProdutoMCommerceVO prod: listSaboresSelecionados){

            preco +=prod.getPrice()/listSaboresSelecionados.size();
        }
        return preco;
    }

}
