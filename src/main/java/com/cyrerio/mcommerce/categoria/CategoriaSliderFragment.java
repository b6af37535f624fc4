/*
 * Hosts a two-pane SlidingPaneLayout with the category list on the left and the product list on
 * the right. On each view creation it adds or re-attaches both child fragments, registers itself
 * as the category fragment's listener and opens the pane. A category tap arrives at onCLickItem,
 * which remembers the choice, closes the pane and hands the category to ProdutosFragment. openPane
 * lets callers reopen the pane and learn whether it was closed.
 */
package com.cyrerio.mcommerce.categoria;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.produto.ProdutosFragment;
import com.cyrerio.mcommerce.util.SlidingPaneLayout;
import com.cyrerio.mcommerce.vo.CategoriaMCommerceVO;

public class CategoriaSliderFragment extends Fragment {
	private static final String TAG = "CategoriaSliderFragment";
	/**
	 * Both child fragments are created once with this fragment and reused when the view is
	 * recreated, which is why onCreateView checks isAdded.
	 */
	private CategoriaFragment categoriaFrag = new CategoriaFragment();
	private ProdutosFragment produtosFrag = new ProdutosFragment();
	private SlidingPaneLayout mPane;
	private CategoriaMCommerceVO categoriaSelecionada;

	CategoriaExpandableListAdapter categoriaExpandableAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.slide_container, container, false);
		mPane = (SlidingPaneLayout) v.findViewById(R.id.slidepanel);
		mPane.openPane();
		mPane.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {

			@Override
			public void onPanelSlide(View panel, float slideOffset) {
			}

			@Override
			public void onPanelOpened(View panel) {
			}

			@Override
			public void onPanelClosed(View panel) {
			}
		});

		if (!categoriaFrag.isAdded()) {
			getActivity().getFragmentManager().beginTransaction()
					.add(R.id.leftpane, categoriaFrag, "pane1").commit();
		} else {
			// When the fragment is already added, detaching and then attaching it makes it rebuild
			// its view.
			getActivity().getFragmentManager().beginTransaction()
					.detach(categoriaFrag).commit();
			getActivity().getFragmentManager().beginTransaction()
					.attach(categoriaFrag).commit();
		}

		if (!produtosFrag.isAdded()) {
			getActivity().getFragmentManager().beginTransaction()
					.add(R.id.rightpane, produtosFrag, "pane2").commit();
		} else {
			getActivity().getFragmentManager().beginTransaction()
					.detach(produtosFrag).commit();
			getActivity().getFragmentManager().beginTransaction()
					.attach(produtosFrag).commit();

			// After the re-attach, the remembered category is passed to the product list again so
			// it shows the earlier choice.
			Handler handler = new Handler();
			handler.postAtTime(new Runnable() {
				@Override
				public void run() {
					if (categoriaSelecionada != null) {
						produtosFrag.setCategoria(categoriaSelecionada);
					}
				}
			}, 1000);

		}
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		categoriaFrag.setListener(this);
		mPane.openPane();

	}

	public void onCLickItem(CategoriaMCommerceVO categoria) {
		categoriaSelecionada = categoria;
		Log.d(TAG, ">>>>>> CAT: " + categoria);
		mPane.closePane();
		produtosFrag.setCategoria(categoria);
	}

	/**
	 * Returns true only when the pane was closed before this call. Before the view exists it does
	 * nothing and returns false.
	 */
	public boolean openPane() {
		boolean estavaFechado = false;
		if (mPane != null) {
			Log.d(TAG, "CategoriaSliderFragment.closePane() is Aberto: "
					+ !mPane.isOpen());
			estavaFechado = !mPane.isOpen();
			mPane.openPane();
		}
		return estavaFechado;
	}

}
