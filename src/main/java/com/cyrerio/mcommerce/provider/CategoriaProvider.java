/*
 * Loads the category list from categories.json in the app's files directory and parses it with
 * org.json and Gson into CategoriaMCommerceVO objects kept in a static cache shared by all
 * callers. Every lookup and filter goes through getCategoriasTodas, so the first call reads the
 * file and later calls reuse the list until atualizaCacheCadastroCategorias clears and reloads it.
 * getCategorias and getCategoriasAcessorios split the list by parent_id: below 2000 with type 0 or
 * 100, versus exactly 2000.
 */
package com.cyrerio.mcommerce.provider;

import android.content.Context;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.util.FilesUtil;
import com.cyrerio.mcommerce.vo.CategoriaMCommerceVO;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriaProvider {

	/**
	 * Static cache; null or empty makes the next getCategoriasTodas read the file again.
	 */
	private static ArrayList<CategoriaMCommerceVO> categorias;

	/**
	 * Linear search returning the first category with this id, or null; logs each id it passes.
	 */
	public static CategoriaMCommerceVO getCategoriaByID(Context c,int id_categoria) {
		Log.d("CategoriaProvider","getCategoriaByID " + id_categoria);
		List<CategoriaMCommerceVO> cts = getCategoriasTodas(c);
		for (CategoriaMCommerceVO vo : cts) {
			Log.d("CategoriaProvider", vo.getCategory_id() +"");
			if(vo.getCategory_id() == id_categoria){
				return vo;
			}
		}
		return null;
	}

	public static void atualizaCacheCadastroCategorias(Context c) {
		Log.d("CategoriaProvider", "atualizaCadastroCategorias");
		// Clearing first forces getCategoriasTodas past its cache check, so the file is read again
		// now.
		CategoriaProvider.categorias = null;
		getCategoriasTodas(c);
	}

	public static List<CategoriaMCommerceVO> getCategoriasTodas(Context c) {
		Log.d("CategoriaProvider", "getCategoriasTodas");
		// Only a non-empty list counts as cached, so an empty file or a failed parse is read again
		// on every call.
		// Read once: the refresh task clears the cache in the background.
		ArrayList<CategoriaMCommerceVO> cached = CategoriaProvider.categorias;
		if (cached != null && cached.size() > 0) {
			Log.d("DestaquesProvider", "categorias ja existe...retornando...");
			return cached;
		}

		String s = FilesUtil.readTextFile(new File(c.getFilesDir(), "categories.json"), c);
		// Filled before it is cached: the screen and the refresh task (in the background) both
		// reload it. A parse error partway through caches the items read so far.
		ArrayList<CategoriaMCommerceVO> categorias = new ArrayList<CategoriaMCommerceVO>();
		if (s != null) {
			try {
				Gson g = new Gson();
				JSONObject obj = new JSONObject(s);
				// Each element is turned back into text and mapped by Gson onto
				// CategoriaMCommerceVO fields.
				JSONArray array = obj.getJSONArray("categories");

				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					CategoriaMCommerceVO cat = g.fromJson(object.toString(), CategoriaMCommerceVO.class);
					categorias.add(cat);

				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Log.d("TAG", "categorias: " + categorias);
		// When the file could not be read, s is null and an empty list is stored, which the check
		// above treats as not cached.
		CategoriaProvider.categorias = categorias;

		return CategoriaProvider.categorias;
	}

	/**
	 * Categorias principais (type 0 ou 100, parent_id entre 0 e 1999), sem as
	 * categorias de acessorios.
	 */
	public static List<CategoriaMCommerceVO> getCategorias(Context c) {
		List<CategoriaMCommerceVO> categoriasFiltradas = new ArrayList<CategoriaMCommerceVO>();
		List<CategoriaMCommerceVO> categorias = getCategoriasTodas(c);
		for (CategoriaMCommerceVO categoriaMCommerceVO : categorias) {
			// Example: type 100 with parent_id 1500 is kept; parent_id 2000 is left out here and
			// returned by getCategoriasAcessorios; a negative parent_id fits neither method.
			if ((categoriaMCommerceVO.getType() == 0||categoriaMCommerceVO.getType() == 100)
					&& (categoriaMCommerceVO.getParent_id() >= 0 && categoriaMCommerceVO.getParent_id()<2000)) {
				categoriasFiltradas.add(categoriaMCommerceVO);
			}

		}
		return categoriasFiltradas;
	}

	/**
	 * Same linear search as getCategoriaByID, without the logging; null when no id matches.
	 */
	public static CategoriaMCommerceVO getCategoriaById(Context c, int idCategoria) {
		List<CategoriaMCommerceVO> categorias = getCategoriasTodas(c);
		for (CategoriaMCommerceVO categoriaMCommerceVO : categorias) {
			if (categoriaMCommerceVO.getCategory_id() == idCategoria) {
				return categoriaMCommerceVO;

			}
		}
		return null;
	}

	public static List<CategoriaMCommerceVO> getCategoriasAcessorios(Context c) {
		Log.d("CategoriaProvider", ">>>>>>>>>>>>>>>>>>> getCategoriasAcessorios <<<<<<<<<<<<<<<<<<<<<<<<<<<");
		List<CategoriaMCommerceVO> categoriasFiltradas = new ArrayList<CategoriaMCommerceVO>();
		List<CategoriaMCommerceVO> categorias = getCategoriasTodas(c);
		for (CategoriaMCommerceVO categoriaMCommerceVO : categorias) {
			// Only an exact parent_id of 2000 counts, whatever the type.
			if (categoriaMCommerceVO.getParent_id() == 2000) {
				categoriasFiltradas.add(categoriaMCommerceVO);
			}
		}
		Log.d("CategoriaProvider", "Retornou: " + categoriasFiltradas);
		return categoriasFiltradas;
	}
}
