/*
 * Runs once when the process starts, before any activity. It sets up ServerDelegate with the host
 * and port from string resources. From the same host and port it builds the base URL of the files
 * and the URL of the card-brand images. It then stores two boolean settings and starts the payment
 * library.
 */
package com.cyrerio.mcommerce;

import android.app.Application;

import com.cyrerio.mcommerce.server.ServerDelegate;
import com.cyrerio.mcommerce.util.ConfigUtil;

import nordarex.com.pay_lib.NordaRexPayment;

/**
 * Start of the program: points the server calls and the catalogue files at the shop server of the
 * settings (R.string.servidor_ip and servidor_porta), applies the purchase-step settings and starts
 * the payment library, before any screen makes its first server call.
 */
public class MCommerceApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		String ip = getString(R.string.servidor_ip);
		String porta = getString(R.string.servidor_porta);
		ServerDelegate.inicializa(this, ip, porta);
		String arquivos = "http://" + ip + ":" + porta + "/RastreamentoServer/resources/arquivos/";
		ConfigUtil.setURLArquivos(arquivos);
		ConfigUtil.URL_CARTAO_IMAGENS = arquivos + "cartao_bandeiras/";
		// Boolean.parseBoolean returns true only for the text true, in any letter case. Any other
		// resource text turns the setting off.
		ConfigUtil.setCompraComOpcionais(this, Boolean.parseBoolean(getString(R.string.compra_com_opcionais)));
		ConfigUtil.setComprarSomenteComCEP(this, Boolean.parseBoolean(getString(R.string.comprar_somente_com_cep)));
		NordaRexPayment.initLib(this);
	}
}
