/*
 * Pager adapter that inflates one highlight card per list entry and fills in its name, detail,
 * price, discount badge and thumbnail. Each card is tagged with its product id and given the
 * shared click listener, so the listener gets the id of the card that was tapped. instantiateItem
 * adds each card view to the container and returns that same view as the page key. destroyItem
 * removes the view, and isViewFromObject compares by identity. Every page is 0.43 of the pager
 * width.
 */
package com.cyrerio.mcommerce.destaque;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.util.StringUtil;
import com.cyrerio.mcommerce.vo.DestaqueItemMCommerceVO;
import com.cyrerio.util.ImageDownloader;

import java.util.List;

public class MyPagerAdapter extends PagerAdapter {
	
	private List<DestaqueItemMCommerceVO> produtos;
	
	private View.OnClickListener onClick;
	
	private LayoutInflater inflater;
	
	public MyPagerAdapter (Context ctx, List<DestaqueItemMCommerceVO> produtos, View.OnClickListener onClick){
		this.produtos = produtos;
		this.onClick = onClick;
		inflater = LayoutInflater.from(ctx);
     }

     @Override
     public Object instantiateItem(ViewGroup container, int position) {
    	 
    	 // Inflated with no parent because the view is added to the container explicitly before
    	 // returning.
    	 View v = inflater.inflate(R.layout.destaque_linha_item, null);
    	 if (produtos.size() > 0){
    		 DestaqueItemMCommerceVO p = produtos.get(position);
    		 
    		 TextView tv = (TextView) v.findViewById(R.id.tv_produto_nome);
    		 tv.setText(p.getNome());
    		 
    		 tv = (TextView) v.findViewById(R.id.tv_produto_detalhe);
    		 tv.setText(p.getDetalhe());
    		 
    		 tv = (TextView) v.findViewById(R.id.tv_produto_preco);
    		 // A price of exactly 0 hides the label with INVISIBLE, so it keeps its space in the
    		 // card layout.
    		 if (p.getPreco() == 0) {
    			 tv.setVisibility(View.INVISIBLE);
			 }else {
				 tv.setText(StringUtil.DF_CURRENCY.format(p.getPreco()));
			 }
    		 
    		 tv = (TextView) v.findViewById(R.id.tv_promocao);
    		 double precoDe = p.getSpecial();
    		 if (precoDe > 0) {
    			 // special is used as the former price: (special - price) * 100 / special,
    			 // truncated toward zero. For example, special 100 and price 66.5 give 33.5, which
    			 // is shown as 33%.
    			 int percent = Double.valueOf((precoDe - p.getPreco()) * 100 / precoDe).intValue();
    			 tv.setText(percent + "%");
    			 tv.setVisibility(View.VISIBLE);
			 }else {
				 // With no special price, the badge is removed from the layout entirely.
				 tv.setVisibility(View.GONE);
			 }
    		 
    		 ImageView imageView = (ImageView) v.findViewById(R.id.im_produto);
    		            
    		 // With no thumbnail URL, the image is set to null instead of being downloaded.
    		 if (p.getThumb() != null){            	
            	ImageDownloader.loadBitmap(imageView, p.getThumb());
             }else {
            	 imageView.setImageBitmap(null);
			 }
    		 
    		 // The tag carries only the product id, which is what the click listener can read from
    		 // the tapped view.
    		 v.setTag(p.getId_produto());
    		 v.setOnClickListener(onClick);
    	 }
    	 (container).addView(v);
        return v;
     }

     @Override
     public void destroyItem(ViewGroup container, int position, Object object) {
        (container).removeView((View) object);
     }

     @Override
     public int getCount() {
        return produtos.size();
     }

     @Override
     public boolean isViewFromObject(View view, Object object) {
        return view == object;
     }

     @Override
     public float getPageWidth(int position) {
     	// A fixed fraction of 0.43 fits about 2.3 cards across the pager.
     	return 0.43f;
     }
}
