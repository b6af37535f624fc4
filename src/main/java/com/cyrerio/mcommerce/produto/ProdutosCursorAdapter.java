/*
 * Binds product rows from a cursor into grid cells, filling name, description, price, a discount
 * badge, a downloaded picture and a rating. Each cell's tag is set to the row's id column. Rating
 * views are hidden when the mostrar_avaliacoes string resource does not parse as true.
 */
package com.cyrerio.mcommerce.produto;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.util.StringUtil;
import com.cyrerio.util.ImageDownloader;

public class ProdutosCursorAdapter extends CursorAdapter {

	protected static final String TAG = "ProdutosCursorAdapter";
	private LayoutInflater inflater;
	private Context context;
	private boolean mostrarAvaliacoes;

	@SuppressWarnings("deprecation")
	public ProdutosCursorAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		this.context = context;
		inflater = LayoutInflater.from(context);
		// Boolean.parseBoolean is true only for "true" in any letter case; any other value hides
		// the ratings.
		mostrarAvaliacoes = Boolean.parseBoolean(context.getString(R.string.mostrar_avaliacoes));		
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		try {
			ImageView im = (ImageView) view.findViewById(R.id.im_produto);
			// Cleared first so a recycled cell does not show the old picture while the new
			// download runs.
			im.setImageDrawable(null);
			
			TextView tvNome = (TextView) view.findViewById(R.id.tv_produto_nome);
			tvNome.setText( cursor.getString(cursor.getColumnIndex("name")) );
		
			TextView tvDetalhe = (TextView) view.findViewById(R.id.tv_produto_detalhe);
			String descricao = cursor.getString(cursor.getColumnIndex("details"));
			if(descricao != null && descricao.length() > 0 ){
				tvDetalhe.setText(descricao);
			} else {
				tvDetalhe.setText("");
			}
			
			TextView tvPreco = (TextView) view.findViewById(R.id.tv_produto_preco);
			double preco = cursor.getDouble(cursor.getColumnIndex("price"));
			// A zero price hides the label but keeps its space, since INVISIBLE is used rather
			// than GONE.
			if( preco == 0 ){
				tvPreco.setVisibility(View.INVISIBLE);
			} else {
				tvPreco.setText( StringUtil.DF_CURRENCY.format( preco ));
				tvPreco.setVisibility(View.VISIBLE);
			}
			
			TextView tvPromocao = (TextView) view.findViewById(R.id.tv_promocao);
			double precoDe = cursor.getDouble(cursor.getColumnIndex("special"));
			if( precoDe > 0 ){
				// Percent off, with special as the earlier price: special 100 and price 75 give
				// (100 - 75) * 100 / 100 = 25, shown as "25%"; intValue truncates, so 33.3 shows
				// as 33.
				int percent = Double.valueOf( ( precoDe - preco ) * 100 / precoDe ).intValue();
				tvPromocao.setText(percent + "%");
				tvPromocao.setVisibility(View.VISIBLE);
			} else {
				tvPromocao.setVisibility(View.GONE);
			}
			
			String imageId = cursor.getString(cursor.getColumnIndex("image_id"));
			
			//usar thumb quando nenhuma imagem foi encontrada
			String thumb = cursor.getString(cursor.getColumnIndex("thumb"));
						
			Log.d("PROD CURSOR ADAPTER", String.format("IMAGE ID: %s, THUMB: %s", imageId, thumb));
			
			// image_id takes priority over thumb; with neither present the image is cleared.
			String urlImagem = null;
			if (imageId != null && imageId.length() > 0) {
				urlImagem = "http://i.imgur.com/" + imageId
						+ "m.jpg";
			}
			else if (thumb != null && thumb.length() > 0) {
				urlImagem = thumb;
			}
			
			if (urlImagem != null) {
				// Each bind starts its own download on the shared thread pool, so several cells
				// load at once, and the result is cropped and scaled to a 300 by 200 thumbnail.
				ImageDownloader downloader = new ImageDownloader(im, 1){
					@Override
					protected Bitmap resampleBitmap(Bitmap bitmap) {
						return ThumbnailUtils.extractThumbnail(bitmap, 300,
								200);
					}
				};

				downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlImagem);
				
			} else {
				im.setImageBitmap(null);
			}
			
			//avaliações de produto			
			ImageView imAvaliacao = (ImageView) view.findViewById(R.id.produto_item_imAvaliacao);			
			int avaliacao = cursor.getInt(cursor.getColumnIndex("score"));
			// Scores outside 0 to 5 match no case and leave whatever drawable the recycled cell
			// had.
			switch (avaliacao) {
			case 0:				
				imAvaliacao.setImageResource(R.drawable.avalia_0);
				break;
			case 1:
				imAvaliacao.setImageResource(R.drawable.avalia_1);
				break;
			case 2:
				imAvaliacao.setImageResource(R.drawable.avalia_2);
				break;
			case 3:
				imAvaliacao.setImageResource(R.drawable.avalia_3);
				break;
			case 4:
				imAvaliacao.setImageResource(R.drawable.avalia_4);
				break;
			case 5:
				imAvaliacao.setImageResource(R.drawable.avalia_5);
				break;
			}
			
			TextView tvQuantAvaliacoes = (TextView) view.findViewById(R.id.tv_produto_quant_avaliacoes);
			// The count is shown after a "|" prefix, for example "|12".
			tvQuantAvaliacoes.setText("|" + cursor.getInt(cursor.getColumnIndex("score_qt")));
			
			// The views are only ever hidden here, never made visible again, so the flag applies
			// to every cell for the adapter's life.
			if (!mostrarAvaliacoes) {
				imAvaliacao.setVisibility(View.INVISIBLE);
				tvQuantAvaliacoes.setVisibility(View.INVISIBLE);
			}
			
			// The tag is the boxed integer row id.
			view.setTag(cursor.getInt(cursor.getColumnIndex("id")));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated with no parent, so the root's layout params from the XML are not applied
		// against the grid.
		return inflater.inflate(R.layout.produto_item_grid, null);
	}

}
