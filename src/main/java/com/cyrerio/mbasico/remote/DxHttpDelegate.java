/*
 * Sends the app's server calls over HTTP and hands back the reply body as a string. inicializa
 * must run before executaJSon, because the URL is built from the stored host and port. setTimeOut
 * changes the limits for later calls; both limits default to 30000 ms. executaJSon logs its
 * failures and turns them into null, while getWebData lets connection errors out as IOException.
 * Both read the reply body through leTexto.
 */
package com.cyrerio.mbasico.remote;

import com.cyrerio.mbasico.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

/**
 * HTTP client of the server calls. A call is POST http://ip:porta/context/facade/metodo with the
 * parameters as one JSON object in the body; the reply's text is handed back.
 */
public class DxHttpDelegate {
	private static final String TAG = "DxHttpDelegate";

	private String ipServidor;
	private String porta;
	/**
	 * Milliseconds. executaJSon and getWebData both apply these limits to every connection they
	 * open.
	 */
	private int connectTimeout = 30000;
	private int readTimeout = 30000;

	public void inicializa(String ip, String porta) {
		this.ipServidor = ip;
		this.porta = porta;
	}

	public void setTimeOut(int connectTimeout, int readTimeout) {
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	public String getIpServidor() {
		return ipServidor;
	}

	public String getPorta() {
		return porta;
	}

	/**
	 * Returns the text of a 200 reply; any other status, or no connection, gives null.
	 */
	public String executaJSon(String context, String facade, String metodo, Map<String, Object> params) {
		String url = "http://" + ipServidor + ":" + porta + "/" + context + "/" + facade + "/" + metodo;
		HttpURLConnection con = null;
		try {
			// params becomes a single JSON object. Its bytes are built before connecting so that
			// their exact length can be declared below.
			byte[] body = new JSONObject(params).toString().getBytes("UTF-8");
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(connectTimeout);
			con.setReadTimeout(readTimeout);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			// Fixed-length mode declares body.length as the length and streams the body without
			// buffering it, so exactly that many bytes must be written.
			con.setFixedLengthStreamingMode(body.length);
			OutputStream os = con.getOutputStream();
			os.write(body);
			os.close();
			// Reading the status completes the request and waits for the reply, for at most
			// readTimeout.
			int status = con.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, metodo + ": HTTP " + status);
				return null;
			}
			return leTexto(con.getInputStream());
		} catch (IOException e) {
			Log.e(TAG, metodo + ": " + e);
			return null;
		} finally {
			// Runs on every path, including the early returns and the catch, so the connection is
			// always released.
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * GET of url: the text of a 200 reply, null for any other status. A server that cannot be
	 * reached throws, which is how callers tell it apart.
	 */
	public String getWebData(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setConnectTimeout(connectTimeout);
			con.setReadTimeout(readTimeout);
			// No method is set because GET is HttpURLConnection's default. getResponseCode is what
			// opens the connection and sends the request.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return leTexto(con.getInputStream());
		} finally {
			con.disconnect();
		}
	}

	/**
	 * Reads to end of stream in 4096-byte chunks and closes the stream even if a read throws. It
	 * decodes all the collected bytes as UTF-8 in one step, so a multi-byte character split across
	 * two chunks comes out whole.
	 */
	private static String leTexto(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		try {
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			is.close();
		}
		return out.toString("UTF-8");
	}
}
