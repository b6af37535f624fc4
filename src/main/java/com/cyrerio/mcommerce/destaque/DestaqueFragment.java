/*
 * Shows the featured-content screen as an expandable list driven by DestaqueAdapter. onCreateView
 * inflates the layout, hides the group indicator and swallows group clicks, and onViewCreated then
 * loads the sessions and expands the single group. onResume and onPause start and stop the
 * adapter's banner rotation timer. onClickMais routes a tapped session or item by its tag, to
 * PizzaActivity, to the slider listener or to product details. onClickProdutos passes an Integer
 * tag to product details.
 */
package com.cyrerio.mcommerce.destaque;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.MainActivity;
import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.pizza.PizzaActivity;
import com.cyrerio.mcommerce.provider.CategoriaProvider;
import com.cyrerio.mcommerce.provider.DestaqueProvider;
import com.cyrerio.mcommerce.vo.CategoriaMCommerceVO;
import com.cyrerio.mcommerce.vo.DestaqueItemMCommerceVO;
import com.cyrerio.mcommerce.vo.DestaqueSessionMCommerceVO;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DestaqueFragment extends Fragment {
    /**
     * =====================================================================================
     * = Constantes
     * = =================================================================================
     */
    public static final String TAG = DestaqueFragment.class.getSimpleName();

    private LayoutInflater inflater;

    private ExpandableListView lsDestaques;
    private LinearLayout lnLinhas;
    private ScrollView scView;

    private ViewPager pagerBanner;
    private ViewPager pagerCats;

    private DestaqueSliderFragment destaqueSliderFragment;

    private ActionBar mActionBar;

    private Handler handlerBanner;
    private Runnable runPageSlide;
    private int current = 0;

    public static DestaqueFragment newInstance() {
        return new DestaqueFragment();
    }

    public DestaqueFragment() {
        this.handlerBanner = new Handler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View v = inflater.inflate(R.layout.destaque_fragment2, container, false);
        this.lsDestaques = (ExpandableListView) v.findViewById(R.id.ls_destaque);
        this.lsDestaques.setGroupIndicator(null);
        // Returning true consumes the click, so the always-expanded single group cannot be
        // collapsed by the user.
        this.lsDestaques.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        return v;
    }

    public void next(View v) {
        pagerBanner.setCurrentItem(0);
    }

    public void back(View v) {
        pagerBanner.setCurrentItem(1);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        popularTela();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts the 8000 ms banner rotation. start removes any pending task first, so resuming
        // never doubles the timer.
        DestaqueAdapter adapter = (DestaqueAdapter) lsDestaques.getExpandableListAdapter();
        if (adapter != null) {
            adapter.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        DestaqueAdapter adapter = (DestaqueAdapter) lsDestaques.getExpandableListAdapter();
        // Stops the rotation so the banner pagers do not advance while the fragment is paused.
        adapter.stop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // detach page slide
        if (this.handlerBanner != null) {
            handlerBanner.removeCallbacks(runPageSlide);
        }
    }

    /**
     * =====================================================================================
     * = Listener dos items da tela
     * = =================================================================================
     */
    private View.OnClickListener onClickMais = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Serializable valor = (Serializable) v.getTag();
            int idCategoria = 0;
            int idProduto = 0;

            if (valor instanceof DestaqueSessionMCommerceVO) {
                DestaqueSessionMCommerceVO destaqueSession = (DestaqueSessionMCommerceVO) v.getTag();
                idCategoria = destaqueSession.getCategory_id();
                idProduto = destaqueSession.getProduct_id();
                Log.d(TAG, "Destaque Session ID categoria: " + destaqueSession.getCategory_id());
                Log.d(TAG, "Destaque Session ID produto: " + destaqueSession.getProduct_id());

            } else if (valor instanceof DestaqueItemMCommerceVO) {
                DestaqueItemMCommerceVO destaqueItem = (DestaqueItemMCommerceVO) v.getTag();
                Log.d(TAG, "Destaque Item ID categoria: " + destaqueItem.getCategory_id());
                Log.d(TAG, "Destaque Item ID produto: " + destaqueItem.getId_produto());

                idCategoria = destaqueItem.getCategory_id();
                idProduto = destaqueItem.getId_produto();
            }

            // Category wins over product: with category 5 and product 9 the category route is
            // taken and the product id is ignored.
            if (idCategoria > 0) {
                CategoriaMCommerceVO cat = CategoriaProvider.getCategoriaByID(getActivity(), idCategoria);
                if (cat == null) {
                    Toast.makeText(getActivity(), "Categoria de Id: " + idCategoria + " nao encontrada... ", Toast.LENGTH_LONG).show();
                } else {
                    // type 100 is the pizza category
                    if (cat.getType() == 100) {
                        Intent i = new Intent(getActivity(), PizzaActivity.class);
                        i.putExtra("category_id", cat.getCategory_id());
                        getActivity().startActivityForResult(i, 2000);
                    } else {
                        destaqueSliderFragment.onCLickItem(cat);
                    }
                }
            } else if (idProduto > 0) {
                ((MainActivity) getActivity()).showProdutoDetalhe(idProduto);
            }
        }
    };

    private View.OnClickListener onClickProdutos = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Expects the clicked view's tag to be an Integer product id.
            Integer idProduto = (Integer) v.getTag();
            ((MainActivity) getActivity()).showProdutoDetalhe(idProduto);
        }
    };

    public void popularTela() {
        // Loads on the calling thread, so the sessions are fetched before the adapter is built and
        // the list is filled.
        List<DestaqueSessionMCommerceVO> destaques = DestaqueProvider.getDestaques(getActivity());

        final DestaqueAdapter adapter = new DestaqueAdapter(getActivity(), destaques, onClickMais, onClickProdutos);
        this.lsDestaques.setAdapter(adapter);

        // DestaqueAdapter reports one group, so this loop expands exactly that group.
        for (int position = 0; position < adapter.getGroupCount(); position++) {
            lsDestaques.expandGroup(position);
        }
    }

    /**
     * Fetches the sessions in doInBackground and builds and attaches the adapter in onPostExecute
     * on the UI thread, mirroring popularTela.
     */
    class PopularTela extends AsyncTask<Void, Void, Map<String, Object>> {

        Context ctx;

        public PopularTela(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        protected Map<String, Object> doInBackground(Void... params) {
            List<DestaqueSessionMCommerceVO> destaques = DestaqueProvider.getDestaques(getActivity());
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("destaques", destaques);

            return map;
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            super.onPostExecute(result);
            if (result != null) {

                // Skips the update when the list view has not been created.
                if (lsDestaques != null) {
                    List<DestaqueSessionMCommerceVO> destaques = (List<DestaqueSessionMCommerceVO>) result.get("destaques");

                    Log.d(TAG, "DESTAQUES: " + destaques);
                    final DestaqueAdapter adapter = new DestaqueAdapter(getActivity(), destaques, onClickMais, onClickProdutos);
                    lsDestaques.setAdapter(adapter);

                    for (int position = 0; position < adapter.getGroupCount(); position++) {
                        lsDestaques.expandGroup(position);
                    }

                }
            }
        }
    }

    /**
     * The listener receives category clicks from onClickMais whose type is not 100.
     */
    public void setListener(DestaqueSliderFragment destaqueSliderFragment) {
        this.destaqueSliderFragment = destaqueSliderFragment;
    }

    private float mActionBarHeight;

    public void habilitaAutohideTabs(float mActionBarHeight) {
        this.mActionBarHeight = mActionBarHeight;
    }
}
