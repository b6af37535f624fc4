/*
 * Refreshes the highlights list in the background. It sends a conditional GET for
 * destaques_novo.json, using the local file's modification time as If-Modified-Since, and writes a
 * changed body to destaques_novo.json.temp. If JsonUtil.validaTempJson accepts that body, it calls
 * DestaqueProvider.atualizaCacheCadastroDestaques. The result map always holds one Boolean key,
 * destaques, which is true only after that path, and onPostExecute passes it to the optional
 * listener on the UI thread.
 */
package com.cyrerio.mcommerce.server;

import android.content.Context;
import android.os.AsyncTask;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.provider.DestaqueProvider;
import com.cyrerio.mcommerce.util.DownloadJsonTaskListener;
import com.cyrerio.mcommerce.util.JsonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateUtils;

public class AtualizarDestaquesTask extends AsyncTask<Void, Void, Map<String, Object>>{

	private static final String TAG = "AtualizarDestaquesTask";
	Context ctx;
	private String url;
	private DownloadJsonTaskListener listener;

	public AtualizarDestaquesTask(Context ctx, String url, DownloadJsonTaskListener listener){
		this.listener = listener;
	Log.d(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@ ATUALIZAR BASE.........");
		this.ctx = ctx;
		this.url = url;
	}
	
	@Override
	protected Map<String, Object> doInBackground(Void... params) {
		Map<String, Object> mapAtualizacao =  new HashMap<String, Object>();
		// Starts false so the listener gets the key even when the server reports no change or the
		// request fails.
		mapAtualizacao.put("destaques", false);
		
		
		//DOWNLOAD DESTAQUES
		Log.d(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@ download.........");
		// Validation and the cache refresh run only when the download returned true; a 304,
		// another status or an I/O error skips both.
		if (downloadIfModified(ctx, url, "destaques_novo.json") 
				&& JsonUtil.validaTempJson(ctx, "destaques_novo.json") ){
			DestaqueProvider.atualizaCacheCadastroDestaques(ctx);
			mapAtualizacao.put("destaques", true);
			Log.d(TAG, "----------- ARQUIVO BAIXADO  DESTAQUES -------------");
		}
		return mapAtualizacao;
	}

	@Override
	protected void onPostExecute(Map<String, Object> result) {
		super.onPostExecute(result);
		if (listener!=null)
			listener.terminou(result);
	}

	private boolean downloadIfModified(Context ctx, String url, String file){
		try {
			
			File f = new File(ctx.getFilesDir(), file);
			// A missing file gives 0, so the header carries the epoch date and the server copy
			// counts as newer.
			long date = f.lastModified();
			Log.d("DOWNLOAD", "--------  file: " + file  +" ULTIMA MOD: "+ new Date(date).toString());
			
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url + file);
			String formatDate = DateUtils.formatDate(new Date(date), "EEE, d MMM yyyy HH:mm:ss 'GMT'");
			httpGet.addHeader("If-Modified-Since",formatDate);
			HttpResponse response = httpClient.execute(httpGet);
			int status = response.getStatusLine().getStatusCode(); 
			Log.d("DOWNLOAD", "status = " + status);
		if (status == HttpStatus.SC_NOT_MODIFIED){
			Log.d("DOWNLOAD", file + " NOT MODIFIED !!!");
			return false;
		} else if (status == HttpStatus.SC_OK){
			Log.d("DOWNLOAD", file + " vai baixar...");
				//DOWNLOAD ARQUIVO MODIFICADO
		        InputStream is = response.getEntity().getContent();
		        // The body goes to a .temp sibling, so the compared file keeps its old content and
		        // timestamp here.
		        FileOutputStream fos = ctx.openFileOutput(file + ".temp", Context.MODE_PRIVATE);
		      
	            // Read the incoming stream and write it to the file
	            byte[] buffer = new byte[1024];
	            // read returns the number of bytes filled, up to 1024, and -1 at end of stream;
	            // only len bytes are written, so a short final read adds no stale bytes.
	            for (int len = 0; (len = is.read(buffer)) != -1; ) { //len == -1 : Final do arquivo
	                fos.write(buffer, 0, len);
	            }       
	            fos.close();
	            is.close();
	            return true;
		} else {
			Log.d("DOWNLOAD", "OUTRO STATUS: " + status);
			return false;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after a caught exception.
		return false;
	}
}
