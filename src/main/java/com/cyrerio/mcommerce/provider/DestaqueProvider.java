package com.cyrerio.mcommerce.provider;

import android.content.Context;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.util.FilesUtil;
import com.cyrerio.mcommerce.vo.DestaqueSessionMCommerceVO;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Highlight sections read from destaques_novo.json and cached statically, together with their
 * image base URL.
 */
public class DestaqueProvider {

	private static ArrayList<DestaqueSessionMCommerceVO> destaques;
	public static String URL_BASE_IMAGENS ;
	public static void atualizaCacheCadastroDestaques(Context c){
		Log.d("DestaquesProvider","atualizaCadastroDestaques");
		// Both are cleared together so URL_BASE_IMAGENS is reread along with the list.
		destaques = null;
		URL_BASE_IMAGENS= null;
		getDestaques(c);
	}
	public static List<DestaqueSessionMCommerceVO> getDestaques(Context c){
		
		// An empty list does not count as cached, so a missing or empty file is read again on each
		// call.
		// Read once: the refresh task clears the cache in the background.
		ArrayList<DestaqueSessionMCommerceVO> cached = destaques;
		if(cached !=null && cached.size()>0){
			Log.d("DestaquesProvider","destaques ja existe...retornando...");
			return cached;
		}
		
		Log.d("DestaquesProvider","destaques NULL...vai recriar..");
		String s = FilesUtil.readTextFile(new File(c.getFilesDir(), "destaques_novo.json"), c);
		// Filled before it is cached: the screen and the refresh task (in the background) both
		// reload it.
		ArrayList<DestaqueSessionMCommerceVO> destaques = new ArrayList<DestaqueSessionMCommerceVO>();
		if(s !=null){
			try {
				Gson g = new Gson();
				JSONObject obj = new JSONObject(s);
				// url_base is read before itens. If it is absent, the JSONException leaves the
				// list empty.
				URL_BASE_IMAGENS = obj.getString("url_base");
				JSONArray array = obj.getJSONArray("itens");
				

				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					DestaqueSessionMCommerceVO destaque = g.fromJson(object.toString(), DestaqueSessionMCommerceVO.class);
					destaques.add(destaque);
				
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		DestaqueProvider.destaques = destaques;
		return destaques;
	}
	
}
