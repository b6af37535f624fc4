/*
 * Binds a list of products to list rows, where each row shows the product name and a 50x50
 * center-cropped thumbnail loaded with Picasso from a resize URL built from the product's image
 * id.
 */
package com.cyrerio.mcommerce.pizza;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.vo.ProdutoMCommerceVO;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SaboresPizzaAdapter extends BaseAdapter{
	
	Context ctx;
	List<ProdutoMCommerceVO> listSabores;
	LayoutInflater inflater;
	
	public SaboresPizzaAdapter(Context c, List<ProdutoMCommerceVO> listSabores){
		this.ctx = c;
		this.listSabores =  listSabores;
		inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// The list given to the constructor must not be null, because the list's size is read
		// directly.
		return listSabores.size();
	}

	@Override
	public ProdutoMCommerceVO getItem(int position) {
		return listSabores.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so clicks must identify products by position or by getItem
		// rather than by id.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ProdutoMCommerceVO prod = getItem(position);
		
		View v = inflater.inflate(R.layout.item_sabor_pizza, null);
		ImageView im = (ImageView) v.findViewById(R.id.im_sabor);
		TextView tv = (TextView) v.findViewById(R.id.tv_sabor);
		
		tv.setText(prod.getName());
		
		// The server is asked for an image 300 pixels wide, and Picasso then scales and crops it
		// to 50x50 on the device.
		Picasso.with(ctx).load("http://image.loja.example/resize/resize.php?image=" +prod.getImage_id()+ "&new_width=300") 
		  .resize(50, 50).centerCrop().into(im);
		
		return v;
	}

}
