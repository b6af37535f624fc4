/*
 * Hosts the delivery-address fragment declared in the layout and reports its outcome to the
 * caller. The Up button and the back key both end in finish. finish returns RESULT_OK with the
 * fragment's address once the fragment reports it was confirmed, and RESULT_CANCELED otherwise.
 */
package com.cyrerio.mcommerce.endereco;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.R;

public class EnderecoEntregaFOLActivity extends Activity {
    private EnderecoEntregaFOLFragment frag = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.endereco_fol_activity);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // The fragment comes from the layout, so it exists before finish can run.
        frag = (EnderecoEntregaFOLFragment) getFragmentManager().findFragmentById(R.id.frag_endereco);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            ok = true;
        } else {
            ok = super.onOptionsItemSelected(item);
        }
        return ok;
    }

    @Override
    public void finish() {
        // frag is taken from the layout in onCreate. RESULT_OK carries the saved address as
        // "endereco", which the cart reads.
        if(frag.isConfirmou()){
            Intent data = new Intent();
            data.putExtra("endereco", frag.getEndereco());
            setResult(RESULT_OK, data);            
        }else{
            setResult(RESULT_CANCELED);
        }
        super.finish();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from activities started here are only logged.
        Log.d("TAB", ">>> " + data);
    }
}
