/*
 * Hosts the product purchase flow as a chain of fragments in one container: the product step, then
 * an optionals step, then a delivery address step. The fragments call back through
 * ComprarListener. next adds the product to the cart on the first step and then advances according
 * to ConfigUtil flags, tracking the visible step in tagFragmentAtual. Each step is pushed on the
 * back stack under its class name, used both as tag and entry name, so getCurrentFragment and
 * onBackPressed can recover the visible step. Both purchase paths refuse to add items while a
 * pedido is in progress unless multiplos_pedidos is true.
 */
package com.cyrerio.mcommerce.produto;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.endereco.EnderecoEntregaFOLFragment;
import com.cyrerio.mcommerce.provider.PedidoNovoProvider;
import com.cyrerio.mcommerce.provider.PedidoProvider;
import com.cyrerio.mcommerce.util.ConfigUtil;
import com.cyrerio.mcommerce.vo.PedidoItemMCommerceVO;
import com.cyrerio.mcommerce.vo.PedidoMCommerceVO;
import com.cyrerio.mcommerce.vo.ProdutoMCommerceVO;

import java.util.List;
import java.util.Map;

public class ProdutoActitvity extends Activity implements ComprarListener {

	
	private static final String TAG = "ProdutoDetalheActitvity";
	
	private ProdutoFragment prodFragment;
	private Map<String, Object> infos;
	private ProdutoMCommerceVO p;
	/**
	 * Class name of the visible step. next branches on it, so it must change whenever a step is
	 * pushed or popped.
	 */
	private String tagFragmentAtual;
	private boolean comprou;
	/**
	 * Keeps next from adding the product again after compraProduto or an earlier next already
	 * added it.
	 */
	private boolean produtoJaAdicionadoAoCarrinho;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.produto_activity);
		
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		
		// The launching Intent must carry the product under "produto". If it has no extras,
		// getExtras() returns null and this line throws.
		p = (ProdutoMCommerceVO) getIntent().getExtras().get("produto");
		
		Bundle b = new Bundle();
		b.putSerializable("produto", p);
		
		// A new ProdutoFragment is built on every create but only added when there is no saved
		// state. After recreation the manager restores its own instances instead.
		prodFragment = new ProdutoFragment();
		prodFragment.setArguments(b);
		prodFragment.setListener(this);

		if(savedInstanceState == null){
			// Putting the first step on the back stack means a single back press empties the
			// stack, which onBackPressed turns into finish.
			getFragmentManager().beginTransaction().replace(R.id.ln_content, prodFragment, ProdutoFragment.class.getName()).addToBackStack(ProdutoFragment.class.getName()).commit();
		}else{
			// Restored steps lose the listener that setListener gave them.
			Fragment restaurado = getFragmentManager().findFragmentByTag(ProdutoFragment.class.getName());
			if(restaurado != null) ((ProdutoFragment) restaurado).setListener(this);
			restaurado = getFragmentManager().findFragmentByTag(EnderecoEntregaFOLFragment.class.getName());
			if(restaurado != null) ((EnderecoEntregaFOLFragment) restaurado).setListener(this);
		}
		// Defaults to the first step. On recreation it is replaced by the fragment named by the
		// top of the restored back stack.
		tagFragmentAtual = prodFragment.getClass().getName();
		if(savedInstanceState != null && getFragmentManager().getBackStackEntryCount() > 0){
			Fragment fragmentRestaurado = getCurrentFragment();
			if(fragmentRestaurado != null){
				tagFragmentAtual = fragmentRestaurado.getClass().getName();
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handle = true;
		if(item.getItemId() == android.R.id.home){
			comprou  = false;
			// The home button behaves exactly like the back key.
			onBackPressed();
		}else{
			handle = super.onOptionsItemSelected(item);
		}
		return handle;
	}
	
	@Override
	public void compraProduto(PedidoItemMCommerceVO pedidoItem) {
		Log.d(TAG, "ProdutoActitvity.compraProduto()");
		
		PedidoMCommerceVO pedidoAtual = new PedidoProvider(this).getUltimoPedidoEmAndamento();
		
		Log.d(TAG, "pedido atual: " + pedidoAtual);
		
		// Boolean.parseBoolean yields true only for "true" in any case. Any other value allows a
		// single pedido at a time.
		boolean multiplosPedidos = Boolean.parseBoolean(getString(R.string.multiplos_pedidos));
		
		if(!multiplosPedidos && pedidoAtual != null){
			Toast.makeText(this, "Você já possui um pedido em andamento. Verifique seu status no ícone de acompanhamento na parte superior da tela inicial", Toast.LENGTH_LONG).show();
		}else{
			PedidoNovoProvider.addItemCarrinho(this, pedidoItem);
	        Toast.makeText(getBaseContext(), "Produto adicionado ao carrinho!", Toast.LENGTH_SHORT).show();
	        produtoJaAdicionadoAoCarrinho = true;
	        // Without the optionals step, the purchase ends here.
	        if(!ConfigUtil.isCompraComOpcionais(this)) finish();
		}
			
	}

	@Override
	public void setOpcionais(List<PedidoItemMCommerceVO> itens) {
		
	}

	@Override
	public void setExtras(List<PedidoItemMCommerceVO> itens) {
		
	}

	@Override
	public void next(View v) {
		Log.d(TAG, "ProdutoActitvity.callExtras() TAG ATUAL: " + tagFragmentAtual);
		
		comprou = true;
		
		PedidoMCommerceVO pedidoAtual = new PedidoProvider(this).getUltimoPedidoEmAndamento();
		
		Log.d(TAG, "pedido atual: " + pedidoAtual);
		
		boolean multiplosPedidos = Boolean.parseBoolean(getString(R.string.multiplos_pedidos));
		
		if(!multiplosPedidos && pedidoAtual != null){
			Toast.makeText(this, "Você já possui um pedido em andamento. Verifique seu progresso no ícone de acompanhamento na parte superior da tela inicial", Toast.LENGTH_LONG).show();
		}else{
			Log.d(TAG, "VAI ADCIONAR!!!!");
			Bundle b = new Bundle();
			b.putSerializable("produto", p);
			
			// First step: add the product once with quantity 1, then open optionals or finish.
			if(tagFragmentAtual.equalsIgnoreCase(ProdutoFragment.class.getName())){
				if(!produtoJaAdicionadoAoCarrinho){
					ProdutoFragment fragment = (ProdutoFragment) getFragmentManager().findFragmentByTag(ProdutoFragment.class.getName());
					
					PedidoItemMCommerceVO pedidoItem = new PedidoItemMCommerceVO();
					pedidoItem.setProduto(p);
					pedidoItem.setQuantidade(1F);
					
					PedidoNovoProvider.addItemCarrinho(this, pedidoItem);
			        Toast.makeText(getBaseContext(), "Produto adicionado ao carrinho!", Toast.LENGTH_SHORT).show();
					produtoJaAdicionadoAoCarrinho = true;
				}
				
				if(ConfigUtil.isCompraComOpcionais(this)){
					ProdutoOpcionaisFragment prodOps = new ProdutoOpcionaisFragment();
					prodOps.setListener(this);
					prodOps.setArguments(b);
					// Set before the commit so that the next call to next takes the optionals
					// branch.
					tagFragmentAtual = ProdutoOpcionaisFragment.class.getName();
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					// The last two animators play when this step is popped, so going back slides
					// the other way.
					transaction.setCustomAnimations(R.animator.frag_slide_left_in, R.animator.frag_slide_left_out, R.animator.frag_slide_right_in, R.animator.frag_slide_right_out);
					transaction.replace(R.id.ln_content, prodOps, ProdutoOpcionaisFragment.class.getName()).addToBackStack(ProdutoOpcionaisFragment.class.getName()).commit();
				}else{
					finish();
				}
				
			}else if(tagFragmentAtual.equalsIgnoreCase(ProdutoOpcionaisFragment.class.getName())){
				
				// Second step: the address step is shown only when buying requires a CEP;
				// otherwise the flow ends.
				if(ConfigUtil.isComprarSomenteComCEP(this)){
					EnderecoEntregaFOLFragment endFOL = new EnderecoEntregaFOLFragment();
					endFOL.setListener(this);
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					tagFragmentAtual = EnderecoEntregaFOLFragment.class.getName();
					endFOL.setArguments(b);
					transaction.setCustomAnimations(R.animator.frag_slide_left_in, R.animator.frag_slide_left_out, R.animator.frag_slide_right_in, R.animator.frag_slide_right_out);
					transaction.replace(R.id.ln_content, endFOL, EnderecoEntregaFOLFragment.class.getName()).addToBackStack(EnderecoEntregaFOLFragment.class.getName()).commit();
				}else{
					finish();
				}
			}else if(tagFragmentAtual.equalsIgnoreCase(EnderecoEntregaFOLFragment.class.getName())){
				// Third step: leaving the address step completes the flow.
				finish();
			}
		}
		
		
		
	}
	
	@Override
	public void onBackPressed() {
		// Activity.onBackPressed pops the top back stack entry immediately, so the count below
		// already reflects the pop. For example, popping the only entry leaves 0, and the activity
		// finishes instead of showing an empty container.
		super.onBackPressed();
		
		comprou = false;
		Log.d(TAG, "onBack: " + getFragmentManager().getBackStackEntryCount());
		if(getFragmentManager().getBackStackEntryCount() == 0){
			Log.d(TAG, "vai finish...");
			finish();
		}else{
			Log.d(TAG, "aqui.........");
			Fragment fragmentAfterBackPress = getCurrentFragment();
			Log.d(TAG, "ProdutoActitvity.onBackPressed() CURRETNT: " + fragmentAfterBackPress);
			if(fragmentAfterBackPress != null){
				tagFragmentAtual = fragmentAfterBackPress.getClass().getName();
			}
		}
		
	}
	
	
	/**
	 * Returns the fragment whose tag equals the name of the top back stack entry. For example, the
	 * entries [Produto, Opcionais] give index 1 and the optionals fragment. With one entry the
	 * index stays 0. With none, getBackStackEntryAt(0) would throw, so both callers check that the
	 * count is above zero first.
	 */
	private Fragment getCurrentFragment() {
	    FragmentManager fragmentManager = getFragmentManager();
	    int index = 0;
	    if(fragmentManager.getBackStackEntryCount() > 1){
	        index = fragmentManager.getBackStackEntryCount() - 1;
	    }
	    
	    Log.d(TAG, "ProdutoActitvity.getCurrentFragment() INDEX: " + index + " count: " + fragmentManager.getBackStackEntryCount());
	    
	    String fragmentTag = fragmentManager.getBackStackEntryAt(index).getName();
	    
	    Log.d(TAG, "ProdutoActitvity.getCurrentFragment() TAG: " + fragmentTag);
	    
	    Fragment currentFragment = getFragmentManager().findFragmentByTag(fragmentTag);
	    
	    Log.d(TAG, "ProdutoActitvity.getCurrentFragment() current: " + currentFragment);
	    
	    return currentFragment;
	}
	
	
	

}
