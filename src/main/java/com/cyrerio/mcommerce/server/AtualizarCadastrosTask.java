/*
 * Refreshes the catalog data in the background. It first records the time of this check, then asks
 * the server for three JSON resources with a conditional GET keyed on each local file's
 * modification time, saving a changed body beside the local file with a .temp suffix. Each
 * resource that downloads and passes JsonUtil.validaTempJson gets its flag set to true in the
 * result map. Categories then refresh the category cache, and products feed the stored
 * products.json text into ProdutoProvider.atualizaBase, which also happens whenever a forced
 * update was requested. The map of three Boolean flags reaches the listener on the UI thread.
 */
package com.cyrerio.mcommerce.server;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.provider.CategoriaProvider;
import com.cyrerio.mcommerce.provider.DBHandler;
import com.cyrerio.mcommerce.provider.ProdutoProvider;
import com.cyrerio.mcommerce.util.ConfigUtil;
import com.cyrerio.mcommerce.util.DownloadJsonTaskListener;
import com.cyrerio.mcommerce.util.FilesUtil;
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

public class AtualizarCadastrosTask extends AsyncTask<Void, Void, Map<String, Object>>{

	/**
	 * When true, products are reloaded from the local products.json even if the server reports no
	 * change or validation fails.
	 */
	private boolean atualizacaoForcada = false;

	
	private static final String TAG = "AtualizarArquivosTask";
	Context ctx;
	private String url;
	private SQLiteDatabase db;
	private DownloadJsonTaskListener listener;

	public AtualizarCadastrosTask(Context ctx, String url, DownloadJsonTaskListener listener, boolean atualizacaoForcada){
		this.listener = listener;
		this.atualizacaoForcada = atualizacaoForcada;
	Log.d("DOWNLOAD", "@@@@@@@@@@@@@@@@@@@@@@@@ ATUALIZAR BASE........." + url);
		this.ctx = ctx;
		this.url = url;
		
		
		this.db = DBHandler.inicializa(ctx).getDb();
		
	}
	
	@Override
	protected Map<String, Object> doInBackground(Void... params) {
		// DATA ATUALIZACAO
		ConfigUtil.setUltimaVerificacaoCadastro(ctx, new Date().getTime());

		// Every key starts false so the listener always receives all three flags; each flips to
		// true only when its file was both downloaded and validated.
		Map<String, Object> mapAtualizacao =  new HashMap<String, Object>();
		mapAtualizacao.put("categories", false);
		mapAtualizacao.put("meios_pagamento", false);
		mapAtualizacao.put("products", false);
		
		// ATUALIZAR CADASTROS
		
		
		//DOWNLOAD CATEGORIAS
		Log.d("DOWNLOAD", "@@@@@@@@@@@@@@@@@@@@@@@@ download.........");
		// Validation runs only after downloadIfModified returned true for a 200 response, because
		// && stops at the first false.
		if (downloadIfModified(ctx, url, "categories.json") 
				&& JsonUtil.validaTempJson(ctx, "categories.json") ){
			CategoriaProvider.atualizaCacheCadastroCategorias(ctx);
			Log.d("DOWNLOAD", "----------- ARQUIVO BAIXADO  CATEGORIAS -------------");
			mapAtualizacao.put("categories", true);
		}
		//DOWNLOAD MEIOS PAGAMENTO
		if(downloadIfModified(ctx, url, "meios_pagamento_server.json") 
				&& JsonUtil.validaTempJson(ctx, "meios_pagamento_server.json") ){
			mapAtualizacao.put("meios_pagamento", true);
			Log.d("DOWNLOAD", "----------- ARQUIVO BAIXADO  MEIOS PAGAMENTO -------------");
		}

		
		
		
		//DOWNLOAD PRODUTOS
		if ((downloadIfModified(ctx, url, "products.json") 
				&& JsonUtil.validaTempJson(ctx, "products.json")) || atualizacaoForcada) {
			Log.d("DOWNLOAD", "----------- ARQUIVO BAIXADO PRODUTOS -------------");
			// Reads products.json, not the .temp file, so a forced run with no new download
			// reloads the existing local copy.
			File file = new File(ctx.getFilesDir(), "products.json");
			String s = FilesUtil.readTextFile(file, ctx);
			// A null or empty read skips the database update, leaving the current product base as
			// it is.
			if (s != null && s.length() > 0) {
				new ProdutoProvider(ctx).atualizaBase(s);
			}		
		}
		return mapAtualizacao;
	}

	@Override
	protected void onPostExecute(Map<String, Object> result) {
		super.onPostExecute(result);
		Log.d(TAG, "LISTENER>>>>>>>>> " +listener);
		// chamar activity arquivos atualizados
		if (listener!=null)
			listener.terminou(result);
	}

	/**
	 * Baixa o arquivo para "file.temp" se foi modificado no servidor desde a ultima alteracao local.
	 * @param ctx
	 * @param url
	 * @param file
	 * @return true se o arquivo foi baixado
	 */
	private boolean downloadIfModified(Context ctx, String url, String file){
		try {
			
			File f = new File(ctx.getFilesDir(), file);
			// lastModified returns 0 when the file is missing, so the header carries the 1970
			// epoch and any server copy counts as newer.
			long date = f.lastModified();
			Log.d("DOWNLOAD", url);
			Log.d("DOWNLOAD", "--------  file: " + file  +" ULTIMA MOD: "+ new Date(date).toString());
			
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url + file);
			String formatDate = DateUtils.formatDate(new Date(date), "EEE, d MMM yyyy HH:mm:ss 'GMT'");
			httpGet.addHeader("If-Modified-Since",formatDate);
			HttpResponse response = httpClient.execute(httpGet);
			int status = response.getStatusLine().getStatusCode(); 
			Log.d("DOWNLOAD", "status = " + status);
		// A 304 means the local copy is current, so nothing is written.
		if (status == HttpStatus.SC_NOT_MODIFIED){
			Log.d("DOWNLOAD", file + " NOT MODIFIED !!!");
			return false;
		} else if (status == HttpStatus.SC_OK){
			Log.d("DOWNLOAD", "vai baixar..." + file);
				//DOWNLOAD ARQUIVO MODIFICADO
		        InputStream is = response.getEntity().getContent();
		        // The body goes to file + ".temp", so the file whose date was compared keeps its
		        // old content and timestamp.
		        FileOutputStream fos = ctx.openFileOutput(file + ".temp", Context.MODE_PRIVATE);
		      
	            // Read the incoming stream and write it to the file
	            byte[] buffer = new byte[1024];
	            for (int len = 0; (len = is.read(buffer)) != -1; ) { //len == -1 : Final do arquivo
	                fos.write(buffer, 0, len);
	            }       
	            fos.close();
	            is.close();
	            return true;
		} else {
			// Any other status, such as 404 or 500, counts as not downloaded.
			Log.d("DOWNLOAD", "OUTRO STATUS: " + status);
			return false;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
