/*
 * Background task that uploads the addresses saved through PerfilProvider to the server via
 * ServerDelegate.setEnderecosUsuario. The execute arguments are ignored, and onPostExecute
 * discards the server reply.
 */
package com.cyrerio.mcommerce.server;

import android.content.Context;
import android.os.AsyncTask;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.provider.PerfilProvider;
import com.cyrerio.vo.EnderecoVO;

import java.util.List;
import java.util.Map;

public class SetEnderecosServer extends AsyncTask<String, String, Map<String, Object>>{

    private static final String TAG = "SetEnderecosServer";
    boolean cepEncontrado = false;
    private Context ctx;

    public SetEnderecosServer(Context ctx){
        this.ctx = ctx;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Map<String, Object> doInBackground(String...params) {
        Log.d(TAG, "doInBackground...");

        PerfilProvider perfilProvider = new PerfilProvider(ctx);
        List<EnderecoVO> enderecos = perfilProvider.getEnderecosObjects();

        Log.d(TAG, "enderecos: " + enderecos);

        // With no stored addresses, no request is made and null is returned.
        if( enderecos.size() == 0 ){
            return null;
        }else{
            return ServerDelegate.getInstance(ctx).setEnderecosUsuario(enderecos);
        }
    }

    @Override
    protected void onPostExecute(Map<String, Object> map) {}
}
