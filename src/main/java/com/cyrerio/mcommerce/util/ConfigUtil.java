/*
 * Reads and writes app settings, all kept in one private SharedPreferences file named by CONFIG,
 * and also holds static server URLs and version helpers. Each getter opens that file and falls
 * back to false, an empty string or 0 when a key was never stored. Each setter writes one key and
 * calls commit, which saves synchronously before returning. Getters and setters pair up only
 * through literal key strings, so a key renamed in one must be renamed in its partner.
 */
package com.cyrerio.mcommerce.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

public class ConfigUtil {
	
	/**
	 * Not final: reassigning it makes every method below read and write a different preferences
	 * file, and values stored under the old name are no longer seen.
	 */
	public static String CONFIG = "a4m";  
	public static final long TEMPO_ATUALIZACAO_PEDIDO = 30000;
	
	public static String URL_CARTAO_IMAGENS = "http://vendor.example/delivery/cartao_bandeiras/";
	public static String URL_ARQUIVOS = "http://homolog.vendor.example/RastreamentoServer/resources/arquivos/";
	
	/**
	 * Para alterar a URL dos arquivos do servidor
	 */
	public static void setURLArquivos(String url) {
		URL_ARQUIVOS = url;
	}
	
	public static boolean isSomenteCompraOnline(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        return prefs.getBoolean("somente_compra_online", false);
	}
	
	public static boolean isMostrarCarrinhoAutomatico(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        return prefs.getBoolean("mostrar_carrinho_automatico", false);
	}	
	
	public static boolean isMostrarMapaAcompanhamento(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        return prefs.getBoolean("mostrar_mapa_acompanhamento", false);
	}	
	

	public static boolean isComprarSomenteComCEP(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        return prefs.getBoolean("comprar_somente_com_cep", false);
	}	
	
	public static boolean isCompraComOpcionais(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        return prefs.getBoolean("comprar_com_opcionais", false);
	}
	
	public static void setSomenteCompraOnline(Context ctx, boolean mostrar) {
		SharedPreferences prefs = ctx.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("somente_compra_online", mostrar);
		editor.commit();
	}
	
	public static void setComprarSomenteComCEP(Context ctx, boolean mostrar) {
		SharedPreferences prefs = ctx.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("comprar_somente_com_cep", mostrar);
		editor.commit();
	}
	
	public static void setCompraComOpcionais(Context ctx, boolean mostrar) {
		SharedPreferences prefs = ctx.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("comprar_com_opcionais", mostrar);
		editor.commit();
	}
	
	public static void setMostrarCarrinhoAutomatico(Context ctx, boolean mostrar) {
		SharedPreferences prefs = ctx.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("mostrar_carrinho_automatico", mostrar);
		editor.commit();
	}	
	
	public static void setMostrarMapaAcompanhamento(Context ctx, boolean mostrar) {
		SharedPreferences prefs = ctx.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("mostrar_mapa_acompanhamento", mostrar);
		editor.commit();
	}	
	
	/**
	 * Returns the stored string typed as Object, or an empty string when setUUID has not been
	 * called yet.
	 */
	public static Object getUUID(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        return prefs.getString("uuid", "");
	}	

	public static String getDeviceToken(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        return prefs.getString("registration_id", "");
	}	

	public static void setDeviceToken(Context ctx, String deviceToken) {
		setInfo(ctx, "registration_id", deviceToken);
	}
	
	/**
	 * Stores the given value under the uuid key, whatever the parameter is named; this is the
	 * value getUUID later returns.
	 */
	public static void setUUID(Context ctx, String deviceToken) {
		setInfo(ctx, "uuid", deviceToken);
	}

	/**
	 * Generic string writer under any key; getInfo reads it back and returns an empty string for
	 * keys never written.
	 */
	public static void setInfo(Context ctx, String key, String value) {
		SharedPreferences prefs = ctx.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static String getInfo(Context ctx, String key) {
		SharedPreferences prefs = ctx.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        return prefs.getString(key, "");
	}	
	
	/**
	 * Returns the versionCode from the package manager, or 1 if the lookup throws, so callers
	 * always get a number.
	 */
	public static int getAppVersao(Context ctx) {
		int versionCode = 1;
		PackageInfo pinfo;
		try {
			pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			versionCode = pinfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * Appends the name and .png to URL_CARTAO_IMAGENS, e.g. the name visa gives that base followed
	 * by visa.png; a null name yields null, and the context is not used.
	 */
	public static String getCartaoURLImagem(Context ctx, String nomecartao) {
		String imagem = null;
		if (nomecartao != null) {		
			imagem = ConfigUtil.URL_CARTAO_IMAGENS + nomecartao + ".png";
		}
		return imagem;
	}
	
	/**
	 * Stored as a long that defaults to 0 when no check has been recorded yet.
	 */
	public static long getUltimaVerificacaoCadastro(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        return prefs.getLong("data_ultima_verificacao_cadastro", 0);
	}	
	
	public static void setUltimaVerificacaoCadastro(Context ctx, long data) {
		SharedPreferences prefs = ctx.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("data_ultima_verificacao_cadastro", data);
		editor.commit();
	}	
}
