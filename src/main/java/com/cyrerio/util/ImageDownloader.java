/*
 * Loads a bitmap for an ImageView from a URL on a background thread. It looks first in a shared
 * in-memory LRU cache, then in a file of the app's cache directory, then makes an HTTP GET; both
 * caches are keyed by the URL's last path segment. A static map of in-flight URLs lets a second
 * task for the same URL poll for about two seconds instead of starting another download. A
 * downloaded bitmap is put in the memory cache and written as PNG to the cache directory.
 * onPostExecute then shows it on the view with a fade-in, passing it first through the overridable
 * resampleBitmap.
 */
package com.cyrerio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.cyrerio.mbasico.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageDownloader extends AsyncTask<String, Void, Bitmap>{

	private final static String TAG = "ImageDownloader";

	/**
	 * Held weakly so a pending task does not keep the view alive; onPostExecute does nothing if
	 * the view has been collected.
	 */
	private final WeakReference<ImageView> imageViewRef; 
	
	/**
	 * Shared by every instance and created by the first constructor call; because sizeOf is
	 * overridden, its limit counts bytes, not entries.
	 */
	static LruCache<String, Bitmap> cache;
	/**
	 * Used only to reach getCacheDir() from the background thread.
	 */
	private Context ctx;
	
	/**
	 * Set in doInBackground to the text after the URL's last '/', including any query string. Two
	 * URLs ending in the same name therefore share one memory entry and one disk file.
	 */
	String fileName;
	
	// mantem o mapa de downloads iniciados
	static Map<String, String> mapDownloads = new ConcurrentHashMap<String, String>(); 
	
	// metodo criado para facilitar a chamada dentro da activity
	public static void loadBitmap(ImageView imageView, String url) {
		// The thread-pool executor lets several images load in parallel instead of one after
		// another.
		new ImageDownloader(imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}

	public ImageDownloader(ImageView imageView, int cacheSizeMB) {
		
		imageViewRef = new WeakReference<ImageView>(imageView); 
		
		ctx = imageView.getContext();
		
		// o cache e compartilhado e sempre criado com 4 MB
		if (cache==null){
			// 4 * 1024 * 1024 = 4,194,304 bytes in all, whatever cacheSizeMB holds.
			cache = new LruCache<String, Bitmap>(4 * 1024 * 1024){
				  @Override
				  protected int sizeOf(String key, Bitmap value) {
					  // For example, a 500x500 ARGB_8888 bitmap counts 1,000,000 bytes, so about
					  // four of them fit before the least recently used one is evicted.
					  return value.getByteCount();
				  }
			};			
		}
	}
	
	public ImageDownloader(ImageView imageView){
		this(imageView, 4);
	}
	
	@Override
	protected Bitmap doInBackground(String... url) {
		
		Log.d("IMAGE","url: " + url);
		// A missing or empty URL yields null, and onPostExecute then leaves the view unchanged.
		if (url==null || url.length==0 || url[0]==null || url[0].length()==0){
			return null;
		}
		
		// ignora URLs sem nome de arquivo apos a ultima barra
		int lastBarra = url[0].lastIndexOf('/');
		if (url[0].length() - lastBarra < 3){
			return null;
		}		
		fileName = url[0].substring(lastBarra+1, url[0].length());
		Log.d(TAG, "pedindo.................... " + fileName);
		
		Bitmap b = null;
		
		b = cache.get(fileName);
		if (b != null) {
			Log.d(TAG, "CACHE... " + fileName);
			return b;
		}

		File f = new File(ctx.getCacheDir(), fileName);					
		// A file that exists but does not decode gives null without trying a download.
		if (f.exists()){
			Log.d(TAG, "ARQUIVO... " + fileName);
			b = BitmapFactory.decodeFile(f.getAbsolutePath());
			if (fileName != null && b!=null) {
				cache.put(fileName, b);
			}
			return b;
		}

		// se nao estava no cache, baixa... 
		try {
			
			// se o mesmo arquivo ja esta sendo baixado não duplica download, espera ate 2 seg verificando a cada 100 ms
			if (mapDownloads.get(url[0])!=null){
				// 20 polls of 100 ms each come to about 2 s. If the other download is still
				// running after that, this task falls through and downloads the file itself.
				for (int i=0; i<20; i++){
					
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}
					
					// se terminou de baixar vai verificar o cache novamente
					if (mapDownloads.get(url[0])==null){
						Log.d(TAG, "XXXXX não está mais fazendo DOWNLOAD..." + url[0]);
						
						b = cache.get(fileName);
						if (b != null) {
							Log.d(TAG, "estava no CACHE " + fileName);
							return b;
						}
						
						if (f.exists()){
							Log.d(TAG, "estava no ARQUIVO " + fileName);
							b = BitmapFactory.decodeFile(f.getAbsolutePath());
							return b;
						}

						Log.d(TAG, "NÃO ESTAVA EM LUGAR ALGUM... " + fileName);
						return null;
					
					} 
					
					Log.d(TAG, i + "  -  XXXXX ainda está fazendo DOWNLOAD..." + url[0]);
				}
			}
			
			// coloca no mapa, pra nao duplicar outros downloads
			mapDownloads.put(url[0], "");			
			
			// A new client is created for each request.
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet getRequest = new HttpGet(url[0]);

			Log.d(TAG, "DOWNLOAD... " + url[0]);			
			HttpResponse response = client.execute(getRequest);
			
			Log.d(TAG, "donwload terminado..." + url[0]);
			
			final int statusCode = response.getStatusLine().getStatusCode();
			// Any status other than 200 gives null; the finally block still clears the in-flight
			// entry.
			if (statusCode != HttpStatus.SC_OK) {
				Log.d(TAG, "ERRO DE DOWNLOAD " + url[0]);
				return null;
			}

			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream inputStream = null;
				try {
					inputStream = entity.getContent();
					// decodeStream returns null for data that is not an image; in that case
					// nothing is cached or saved.
					b = BitmapFactory.decodeStream(inputStream);
					if (fileName != null && b!=null) {
						cache.put(fileName, b);
					}
					
					// The file is written before the finally block removes the in-flight entry, so
					// a waiting task that sees the entry gone finds the image on disk. PNG is
					// lossless, so the quality value 90 has no effect.
					if (b!=null){
						FileOutputStream fos = new FileOutputStream(f);
						b.compress(Bitmap.CompressFormat.PNG, 90, fos);
						fos.close();
						Log.d(TAG, "SSSSSSSALVO em arquivo..." + fileName);
					}
					
					return b;					

				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on every exit from the try, including the early returns, so waiting tasks stop
			// polling.
			mapDownloads.remove(url[0]);
		}
		return null;
	}


	@Override
	protected void onPostExecute(Bitmap bitmap) {
		
		// A null result keeps whatever the view already shows.
		if (bitmap==null || imageViewRef==null){
			return;
		}
	        	
		final ImageView imageView = imageViewRef.get();
		if (imageView!=null){
		   		
			// Fades from transparent to opaque over 500 ms, quickly at first and then slowing.
			Animation fadeIn = new AlphaAnimation(0, 1);
	        fadeIn.setInterpolator(new DecelerateInterpolator());
	        fadeIn.setDuration(500);
	        
	        // The view stays hidden here and is made visible again only by the listener's
	        // onAnimationEnd.
	        imageView.setVisibility(View.INVISIBLE);
	        imageView.setImageBitmap(resampleBitmap(bitmap));	        
	        imageView.setAnimation(fadeIn);
	        
	        fadeIn.setAnimationListener(new Animation.AnimationListener() {	
			    @Override
			    public void onAnimationStart(Animation animation) {}	
			    @Override
			    public void onAnimationRepeat(Animation animation) {}	
			    @Override
			    public void onAnimationEnd(Animation animation) {
			        imageView.setVisibility(View.VISIBLE);
			    }
			});
	       
		}
	}
	
	/**
	 * Returns its input unchanged. It is called on the UI thread just before display, so a
	 * subclass can override it to scale the bitmap.
	 */
	protected Bitmap resampleBitmap(Bitmap bitmap){
		return bitmap;
	}
	
	/**
	 * Writes a bitmap to a file as PNG on its own background task and returns true on success. It
	 * logs the enclosing task's fileName, not f.
	 */
	class SalvaArquivo extends AsyncTask<Void, Void, Boolean>{

		Bitmap bitmap;
		File f;
		public SalvaArquivo(Bitmap bitmap, File f){
			this.bitmap=bitmap;
			this.f=f;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			
			try {
				FileOutputStream fos = new FileOutputStream(f);
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
				fos.close();
				Log.d(TAG, "SSSSSSSALVO em arquivo..." + fileName);			
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached when opening or closing the file fails.
			return false;
			
		}
	}	

}
