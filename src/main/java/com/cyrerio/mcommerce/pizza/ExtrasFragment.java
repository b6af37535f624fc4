/*
 * Runs the extras step of a pizza order. It lists the products of an extras category and lets the
 * user toggle them within min/max limits read from the options of the chosen size product. It
 * shows a running total and hands the selection to the host through PizzaInterface. Popula loads
 * the extras and the limits in the background, then installs an ExtrasPizzaAdapter; each click
 * toggles the adapter's state and calls refresh. refresh starts from listener.getPreco(), so the
 * host must implement PizzaInterface and still be attached.
 */
package com.cyrerio.mcommerce.pizza;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.provider.ProdutoProvider;
import com.cyrerio.mcommerce.vo.ProdutoMCommerceVO;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExtrasFragment extends Fragment {

	private ListView lv;
	private PizzaInterface listener;
	private TextView tvTotal;
	private List<ProdutoMCommerceVO> listExtrasSelecionados;
	
	private int productId;
	private int maxExtras;
	private int minExtras;
	/**
	 * Formats totals with two decimals, e.g. 45.5 becomes "R$ 45.50".
	 */
	DecimalFormat df = new DecimalFormat("R$ 0.00");
	 
	/**
	 * Creates the fragment for the given product, listing the extras of the given category.
	 *
	 * @param productId id of the selected size product.
	 * @param categoriaExtras id of the extras category.
	 * @return A new instance of fragment ExtrasFragment.
	 */
	public static ExtrasFragment newInstance(int productId, int categoriaExtras) {
		ExtrasFragment fragment = new ExtrasFragment();
	     // Stored both in the field and in the arguments; only the arguments survive a recreation
	     // of the fragment.
	     fragment.productId =  productId;
		Bundle args = new Bundle();
		args.putInt("category_id", categoriaExtras);
		args.putInt("product_id", productId);
		fragment.setArguments(args);
		return fragment;
	}

	public ExtrasFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		
		View v = inflater.inflate(R.layout.fragment_extras, container, false);
		lv = (ListView) v.findViewById(R.id.lv_extras);
		tvTotal = (TextView) v.findViewById(R.id.tv_preco);
		
		
		// The argument value is used when present; the field is only a fallback.
		productId = getArguments().getInt("product_id", productId);
		// Loads asynchronously; the list and the limits exist only after Popula's onPostExecute
		// has run.
		new Popula().execute(getArguments().getInt("category_id"));
		
		listExtrasSelecionados = new ArrayList<>();
		
		TextView btNext = (TextView) v.findViewById(R.id.bt_next);
		btNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The minimum is checked here; the maximum is enforced on each click.
				if(listExtrasSelecionados.size() < minExtras){
					Toast.makeText(getActivity(), "Selecione no mínimo " + minExtras + " extras.", Toast.LENGTH_LONG).show();
				
				}else if(listener != null && lv.getAdapter() != null){
					listener.addExtras(((ExtrasPizzaAdapter)lv.getAdapter()).getExtrasSelecionados());
				}
			
			}
		});
		
		
		
		return v;
	}

	
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
        Log.d("PIZZA FRAGMENT", "ON ATTACH " + context);
        onAttachToContext(context);
	}
	
	/*
	 * Deprecated on API 23
	 * Use onAttachToContext instead
	 */
    @SuppressWarnings("deprecation")
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // From API 23 on, the framework also calls onAttach(Context), so this guard keeps
        // onAttachToContext from running twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    /*
     * Called when the fragment attaches to the context
     */
    protected void onAttachToContext(Context context) {
        // A host that does not implement PizzaInterface leaves listener null; the next button then
        // does nothing.
        if (context instanceof PizzaInterface) {
            listener = (PizzaInterface) context;
            
        }
    }
    
	class Popula extends AsyncTask<Integer, String, List<ProdutoMCommerceVO>>
	{
		@Override
		protected List<ProdutoMCommerceVO> doInBackground(Integer... params) {
			List<ProdutoMCommerceVO> extras =  new ProdutoProvider(getActivity()).getProdutosVOByIdCategoria(params[0]);

            List<Map<String , Object>> listOpcionais = new ProdutoProvider(getActivity()).getProdutoOpcionais(productId);

            // Only options of type 10 set the limits, and the last such entry wins. If there is
            // none, both stay 0: the minimum always passes and every selection exceeds the maximum
            // and is undone.
            for(Map<String , Object> opcional : listOpcionais){

                if(((Integer) opcional.get("type")) == 10){

                    maxExtras = (Integer) opcional.get("max");
                    minExtras = (Integer) opcional.get("min");

                }
            }

            return extras;
		}
		
		@Override
		protected void onPostExecute(List<ProdutoMCommerceVO> listExtras) {
			super.onPostExecute(listExtras);
			// Skips building the list if the fragment was detached before loading finished.
			if (getActivity() == null) {
				return;
			}
			final ExtrasPizzaAdapter adapter = new ExtrasPizzaAdapter(getActivity(), listExtras);
			lv.setAdapter(adapter);	
			// Implement On Item click listener
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					adapter.setSelected(position);
					listExtrasSelecionados = ((ExtrasPizzaAdapter)lv.getAdapter()).getExtrasSelecionados();
                    // Undoes a click that goes over the limit. Example: with max 2 and two extras
                    // chosen, a third tap gives 3 > 2, so the second setSelected toggles it off
                    // again and a toast shows the limit.
                    if(listExtrasSelecionados.size() > maxExtras)
                    {
                    	adapter.setSelected(position);
                    	
                    	listExtrasSelecionados = ((ExtrasPizzaAdapter)lv.getAdapter()).getExtrasSelecionados();
                    	refresh();
                    	Toast.makeText(getActivity(), "Número máximo de extras ("+maxExtras+").", Toast.LENGTH_LONG).show();
                    }
                    refresh();
				}
			});
            // The first total, with no extras chosen, is just the host's base price.
            refresh();
		}
	 }
	
	 public void refresh()
	    {
	        // Total = host price plus the price of each selected extra, e.g. a base of 45.00 with
	        // extras of 3.50 and 2.00 shows "R$ 50.50".
	        double total = listener.getPreco();
	    	
	        if(listExtrasSelecionados!=null)
	        {
		        for(ProdutoMCommerceVO prodExtra: listExtrasSelecionados)
		    	{
		            total += prodExtra.getPrice();
		    	}
	        }
	    	tvTotal.setText(df.format(total));
	    }
	 
	    @Override
		public void onDetach() {
			super.onDetach();
			// Cleared so the fragment holds no reference to the host after detaching.
			listener = null;
		}

	
}
