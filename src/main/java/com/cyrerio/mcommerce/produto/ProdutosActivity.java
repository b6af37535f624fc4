/*
 * Hosts ProdutosFragment for one category, which arrives in the intent extra "categoria" and is
 * forwarded in the fragment's arguments under the same key. The action bar home button closes the
 * screen.
 */
package com.cyrerio.mcommerce.produto;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.vo.CategoriaMCommerceVO;

public class ProdutosActivity extends Activity {
	private CategoriaMCommerceVO cat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.produto_activity);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		
		cat = (CategoriaMCommerceVO) getIntent().getSerializableExtra("categoria");
		
		ProdutosFragment produtosFragment = (ProdutosFragment) Fragment.instantiate(this, ProdutosFragment.class.getName());
		
		Bundle b = new Bundle();
		b.putSerializable("categoria", cat);
		produtosFragment.setArguments(b);		
		
		// Only on first creation; after recreation the fragment manager restores the earlier
		// fragment, so adding again would stack a second copy. In that case the instance built
		// above is simply dropped.
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().add(R.id.ln_content, produtosFragment, "").commit();
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // app icon in action bar clicked; close this screen
	        	finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
}
