/*
 * Helpers for JSON files kept in the app's private files directory. downloadIfModified saves each
 * download to a name.temp file. validaTempJson then parses that temp file and copies it over the
 * real name only when it parses as a JSON object or array, so a corrupt download does not replace
 * the last good file. toList extracts one named array from a JSON object as text.
 */
package com.cyrerio.mcommerce.util;

import android.content.Context;

import com.cyrerio.mbasico.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonUtil {
	
	/**
	 * Returns true only when the temp file is valid JSON and the copy succeeds; otherwise the temp
	 * content is logged and the existing file is left unchanged.
	 */
	public static boolean validaTempJson(Context ctx, String fileName) {
		boolean sucesso = false;
		File file = new File(ctx.getFilesDir(), fileName + ".temp");
		String conteudo = FilesUtil.readTextFile(file, ctx);
		if (JsonUtil.isJSONValid(conteudo)) {
			// COPIA ITENS
			try {
				FilesUtil.copyFile(ctx.openFileInput(fileName + ".temp"), ctx.openFileOutput(fileName, Context.MODE_PRIVATE));
				sucesso = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Log.d("JSONUTIL","----------- ARQUIVO BAIXADO DESTAQUES CCCOOOOORRRRRROOOMMMMPPPIIIDDDDOOOOOO  -------------");
			Log.d("JSONUTIL",conteudo);
		}
		return sucesso;
	}
	
	/**
	 * Expects json to hold an object at the top level; returns the named array as text, or an
	 * empty string when parsing fails or the key is absent or not an array.
	 */
	public static String toList(String nameObjectJson, String json) {
		String result = "";
		JSONObject jo = null;
		try {
			jo = (JSONObject) new JSONTokener(json).nextValue();
			result = jo.getJSONArray(nameObjectJson).toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private boolean downloadIfModified(Context ctx, String url, String fileName){
		
		try {
			File f = new File(ctx.getFilesDir(), fileName);		
			long date = f.lastModified();
			Log.d("DOWNLOAD", url);
			Log.d("DOWNLOAD", "--------  file: " + fileName + " ULTIMA MOD: " + new Date(date).toString());
			HttpClient httpClient = new DefaultHttpClient();
			// The file name is appended directly to url, so url must already end with the path
			// separator.
			HttpGet get = new HttpGet(url + fileName);						
			String lastModified = DateUtils.formatDate(new Date(date), "EEE, d MMM yyyy HH:mm:ss 'GMT'");  
			get.addHeader("If-Modified-Since", lastModified);  	
			HttpResponse response = httpClient.execute(get);
			int status = response.getStatusLine().getStatusCode();
			Log.d("DOWNLOAD", "status = " + status);			

			if (status == HttpStatus.SC_NOT_MODIFIED) {
				// Nao modificado
				Log.d("DOWNLOAD", fileName + "NOT MODIFIED !!!");
				return false;

			} else if (status == HttpStatus.SC_OK) {
				// Modificado
				Log.d("DOWNLOAD", "vai baixar..." + fileName);
				InputStream is = response.getEntity().getContent();
				
				// Writes to the .temp name rather than the final file, leaving validation and
				// promotion to validaTempJson.
				FileOutputStream fos = ctx.openFileOutput(fileName + ".temp", Context.MODE_PRIVATE);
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

	 /**
	  * Accepts text that parses as either a JSON object or a JSON array; anything else, such as a
	  * bare number, returns false.
	  */
	 public static boolean isJSONValid(String test) {
	  try {
	   new JSONObject(test);
	  } catch (JSONException ex) {
	      try {
	       new JSONArray(test);
	      } catch (JSONException ex1) {
	       return false;
	      }
	  }
	  return true;
	 }
}
