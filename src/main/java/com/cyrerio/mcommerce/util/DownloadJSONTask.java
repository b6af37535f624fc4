/*
 * Downloads one URL into a file in the app's private files directory on a background thread, then
 * notifies a listener on the UI thread. doInBackground calls download, which replaces the local
 * file only when the server answers 200. It then reads the saved file through
 * FilesUtil.readTextFile without keeping the result. onPostExecute passes null to the listener
 * whether or not the download succeeded, so the argument does not tell success from failure.
 */
package com.cyrerio.mcommerce.util;

import android.content.Context;
import android.os.AsyncTask;

import com.cyrerio.mbasico.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateUtils;

public class DownloadJSONTask extends AsyncTask<Void, Void, Void>{

	Context ctx;
	String urlConfig = "http://store.vendor.example/index.php?route=feed/web_api/config";
	private DownloadJsonTaskListener listener;
	private String url;
	private String arquivo;
	
	/**
	 * arquivo is a file name inside getFilesDir(); url is fetched exactly as given, with nothing
	 * appended.
	 */
	public DownloadJSONTask(Context ctx, DownloadJsonTaskListener listener, String url, String arquivo) {
		this.ctx = ctx;
		this.listener = listener;
		this.url = url;
		this.arquivo = arquivo;
	}

	@Override
	protected Void doInBackground(Void... params) {
		
		Log.d("DOWNLOAD", "@@@@@@@@@@@@@@@@@@@@@@@@ download.........");
		// Runs on the AsyncTask worker thread, so the blocking HTTP call stays off the UI thread.
		boolean sucesso = download(ctx, url, arquivo);
		
		if (sucesso) {
			Log.d("DOWNLOAD", "ARQUIVO BAIXADO");
			File file = new File(ctx.getFilesDir(), arquivo);
			FilesUtil.readTextFile(file, ctx);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (listener != null) {
			listener.terminou(null);
		}
	}


	/**
	 * Conditional variant: 304 returns false and leaves the local file untouched, 200 overwrites
	 * it, and any other status or I/O error returns false.
	 */
	private boolean downloadIfModified(Context ctx, String url, String fileName){
		
		try {
			File f = new File(ctx.getFilesDir(), fileName);		
			// lastModified is 0 for a missing file, so the header then carries the epoch date and
			// asks for anything newer than that.
			long date = f.lastModified();
			
			Log.d("DOWNLOAD IF MODIFIED", "--------  file: " + fileName + " - " + new Date(date).toString());
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			
			// Formats the date as an HTTP date in GMT, the form the If-Modified-Since header uses.
			String lastModified = DateUtils.formatDate(new Date(date), "EEE, d MMM yyyy HH:mm:ss 'GMT'");  
			get.addHeader("If-Modified-Since", lastModified);  						
			HttpResponse response = httpClient.execute(get);
			int status = response.getStatusLine().getStatusCode();
			Log.d("DOWNLOAD", "status = " + status);

			if (status == HttpStatus.SC_NOT_MODIFIED) {
				// Nao modificado
				Log.d("DOWNLOAD", "NOT MODIFIED !!!");
				return false;

			} else if (status == HttpStatus.SC_OK) {
				// Modificado
				Log.d("DOWNLOAD", "vai baixar...");
				InputStream is = response.getEntity().getContent();
				
				FileOutputStream fos = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
				byte buffer[] = new byte[1024];
				while (true) {
					int len = is.read(buffer);
					if (len == -1) {
						break;
					}
					fos.write(buffer, 0, len);
				}
				fos.close();
				is.close();
				return true;
			} else {
				Log.d("DOWNLOAD", "OUTRO STATUS: " + status);
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}	

	private boolean download(Context ctx, String url, String fileName){
		
		try {
			File f = new File(ctx.getFilesDir(), fileName);		
			long date = f.lastModified();
			Log.d("DOWNLOAD ANYWAY", "--------  file: " + fileName + " - " + new Date(date).toString());
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			// The header is sent here too, but any status other than 200, including 304, counts as
			// no download and returns false.
			String lastModified = DateUtils.formatDate(new Date(date), "EEE, d MMM yyyy HH:mm:ss 'GMT'");  
			get.addHeader("If-Modified-Since", lastModified);  						
			HttpResponse response = httpClient.execute(get);
			int status = response.getStatusLine().getStatusCode();
			Log.d("DOWNLOAD", "status = " + status);

			// Baixa somente com status 200
			if (status != HttpStatus.SC_OK) {
				Log.d("DOWNLOAD", "OUTRO STATUS: " + status);
				return false;
			}
			Log.d("DOWNLOAD", "vai baixar...");
			// Writes the body of a 200 response and returns true, replacing the local file.
			InputStream is = response.getEntity().getContent();
			
			FileOutputStream fos = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
			// Copies the body in 1024-byte chunks until read returns -1; openFileOutput in private
			// mode truncates the existing file first.
			byte buffer[] = new byte[1024];
			while (true) {
				int len = is.read(buffer);
				if (len == -1) {
					break;
				}
				fos.write(buffer, 0, len);
			}
			fos.close();
			is.close();
			return true;			

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}		
}
