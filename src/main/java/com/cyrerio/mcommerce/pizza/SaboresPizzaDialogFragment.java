/*
 * Shows a dialog that lists the products of one category and hands the tapped product back to its
 * target fragment. newInstance stores the category id in the arguments. onCreateView reads that id
 * and starts Popula, which loads the products off the main thread and then attaches a
 * SaboresPizzaAdapter to the list. A tap wraps the product in an Intent under "prod_selecionado",
 * calls the target fragment's onActivityResult with request code 100 and RESULT_OK, and then
 * dismisses the dialog.
 */
package com.cyrerio.mcommerce.pizza;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.provider.ProdutoProvider;
import com.cyrerio.mcommerce.vo.ProdutoMCommerceVO;

import java.util.List;

public class SaboresPizzaDialogFragment extends DialogFragment{
	ListView lv;


    public static SaboresPizzaDialogFragment newInstance(int categoryId) {
    	SaboresPizzaDialogFragment frag = new SaboresPizzaDialogFragment();
        Bundle b = new Bundle();
        b.putInt("category_id", categoryId);
        frag.setArguments(b);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_sabores, container, false);
        
        getDialog().setTitle("Escolha um sabor");
        lv = (ListView) rootView.findViewById(R.id.lv_sabores);
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The cast holds because SaboresPizzaAdapter.getItem returns the product at that
				// position.
				ProdutoMCommerceVO prod = (ProdutoMCommerceVO) parent.getItemAtPosition(position);
				Intent i = new Intent();
				i.putExtra("prod_selecionado", prod);
				// A target fragment must have been set on this dialog before it is shown, or
				// getTargetFragment returns null and this call throws.
				getTargetFragment().onActivityResult(100, Activity.RESULT_OK, i);
				dismiss();
			}
		});
        
        // The load starts on every onCreateView, so a recreated view queries the products again.
        new Popula().execute(getArguments().getInt("category_id"));
        return rootView;
    }
    
    class Popula extends AsyncTask<Integer, String, List<ProdutoMCommerceVO>>{

		@Override
		protected List<ProdutoMCommerceVO> doInBackground(
				Integer... params) {
			// Runs on a background thread, with params[0] being the category id passed to execute.
			return new ProdutoProvider(getActivity()).getProdutosVOByIdCategoria(params[0]);
		}
		
		@Override
		protected void onPostExecute(List<ProdutoMCommerceVO> listSabores){
			super.onPostExecute(listSabores);
			// If the fragment was detached while the query ran, the result is dropped rather than
			// building an adapter without a context.
			if (getActivity() == null) {
				return;
			}
			SaboresPizzaAdapter adapter = new SaboresPizzaAdapter(getActivity(), listSabores);
			lv.setAdapter(adapter);
		}
    	
    }

}
