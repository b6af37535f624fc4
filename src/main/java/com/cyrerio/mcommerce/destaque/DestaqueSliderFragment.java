/*
 * Hosts a two-pane sliding layout, with a DestaqueFragment in the left pane and a ProdutosFragment
 * in the right pane, both registered with the activity's fragment manager when the view is built.
 * After the view exists, the left fragment receives this object as its listener and the pane is
 * opened so the left side shows first. When onCLickItem receives a category, the pane slides
 * closed and the category goes to the products fragment. openPane brings the left side back and
 * reports whether it had been closed.
 */
package com.cyrerio.mcommerce.destaque;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.produto.ProdutosFragment;
import com.cyrerio.mcommerce.util.SlidingPaneLayout;
import com.cyrerio.mcommerce.vo.CategoriaMCommerceVO;

public class DestaqueSliderFragment extends Fragment{
	
	private static final String TAG = "CategoriaSliderFragment";
	
	/**
	 * Created once per instance, so the same child fragments are reused each time the view is
	 * recreated; isAdded in onCreateView tells whether they are already registered.
	 */
	private DestaqueFragment destaqueFragment = new DestaqueFragment();
	
	private ProdutosFragment produtosFrag = new ProdutosFragment();
	
	private CategoriaMCommerceVO categoriaSelecionada;
	
	private SlidingPaneLayout mPane;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
	   
	    View v = inflater.inflate(R.layout.slide_container, container, false);
	    mPane = (SlidingPaneLayout) v.findViewById(R.id.slidepanel);
	    mPane.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {

			public void onPanelSlide(View arg0, float arg1) {
				
			}

			public void onPanelOpened(View arg0) {
				
			}

			public void onPanelClosed(View arg0) {

			}
		  });
    	// A new fragment is added into leftpane under the tag pane1; one already added is detached
    	// and re-attached in two commits, which rebuilds its view inside the freshly inflated
    	// layout.
    	if (!destaqueFragment.isAdded()) {
            getActivity().getFragmentManager().beginTransaction().add(R.id.leftpane, destaqueFragment, "pane1").commit();            
    	}else {
			getActivity().getFragmentManager().beginTransaction().detach(destaqueFragment).commit();
			getActivity().getFragmentManager().beginTransaction().attach(destaqueFragment).commit();
		}
    	
    	// Same add-or-reattach step for the products fragment, placed in rightpane under the tag
    	// pane2.
    	if (!produtosFrag.isAdded()) {
			getActivity().getFragmentManager().beginTransaction().add(R.id.rightpane, produtosFrag, "pane2").commit();
		}else {
			getActivity().getFragmentManager().beginTransaction().detach(produtosFrag).commit();
			getActivity().getFragmentManager().beginTransaction().attach(produtosFrag).commit();
		}
    	
	    return v;		
	}
	
	
	/**
	 * Habilita o auto-hide das tabs
	 * 
	 * @param mActionBarHeight
	 */
	public void habilitaAutohideTabs(float mActionBarHeight) {
		destaqueFragment.habilitaAutohideTabs(mActionBarHeight);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		destaqueFragment.setListener(this);
		// Runs after onCreateView has assigned mPane, so the fragment always starts with the left
		// pane shown.
		mPane.openPane();
	}
	
	/**
	 * Keeps the chosen category, closes the pane to reveal the products side, then hands the
	 * category to the products fragment.
	 */
	public void onCLickItem(CategoriaMCommerceVO categoria) {
		categoriaSelecionada = categoria;
		Log.d(TAG, ">>>>>> CAT: " + categoria);
		mPane.closePane();
		produtosFrag.setCategoria(categoria);
	}
	
	
	public void atualizaDestaques() {
		destaqueFragment.popularTela();
	}
	
	
	/**
	 * Returns true only when the pane was closed before the call; if it was already open, res is
	 * false. Before the view exists (mPane null), it does nothing and returns false.
	 */
	public boolean openPane() {
		if (mPane != null) {
			Log.d(TAG, "Destaque.closePane() is Aberto: " + !mPane.isOpen());
			boolean res = !mPane.isOpen(); 
			mPane.openPane();
			return res;
		}else {
			return false;
		}
	}
}
