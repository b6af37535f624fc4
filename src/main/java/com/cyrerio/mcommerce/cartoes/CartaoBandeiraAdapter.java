/*
 * Supplies list rows for a list of card brands, each row showing the brand's description and, when
 * one is configured, its image. Row views are reused through convertView, so each call resets both
 * the text and the image.
 */
package com.cyrerio.mcommerce.cartoes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.util.ConfigUtil;
import com.cyrerio.vo.CartaoBandeiraVO;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CartaoBandeiraAdapter extends BaseAdapter {
	private Context ctx;
	private LayoutInflater inflater;
	private List<CartaoBandeiraVO> bandeiras;
	
	public CartaoBandeiraAdapter(Context ctx, List<CartaoBandeiraVO> bandeiras) {
		super();
		this.ctx = ctx;
		this.bandeiras = bandeiras;
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return bandeiras.size();
	}

	@Override
	public Object getItem(int position) {
		return bandeiras.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the brand's own id rather than the row position.
		return bandeiras.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CartaoBandeiraVO bandeira = bandeiras.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.cartao_bandeira, null);
		}
		
		TextView tv = (TextView) convertView.findViewById(R.id.tv_cartao_nome_bandeira);
		tv.setText(bandeira.getDescricao());
		ImageView im = (ImageView) convertView.findViewById(R.id.im_cartao_bandeira);
		// ConfigUtil gives the image address for the brand name. When it returns null, the image
		// is cleared and hidden so a reused row does not keep another brand's picture.
		String thumb = ConfigUtil.getCartaoURLImagem(ctx, bandeira.getNome());
		if (thumb != null) {
	        Picasso.with(ctx)
	                .load(thumb)
	                .into(im);
	        im.setVisibility(View.VISIBLE);
		} else {
		    im.setImageBitmap(null);
		    im.setVisibility(View.GONE);
		}
		
		return convertView;
	}
}
