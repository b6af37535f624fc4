/*
 * Pager adapter that shows one banner image per highlight item, using a page width the caller
 * supplies and one click listener shared by all banners. Each banner view is tagged with its whole
 * item, so the listener can recover the item from the clicked view.
 */
package com.cyrerio.mcommerce.destaque;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.vo.DestaqueItemMCommerceVO;
import com.cyrerio.util.ImageDownloader;

import java.util.List;

public class ProdutoDestaqueImageAdapter extends PagerAdapter {
	
	private List<DestaqueItemMCommerceVO> produtos;
	
	private LayoutInflater inflater;
	
	private float pageWidth;
	
	private View.OnClickListener onCLick;
	
	public ProdutoDestaqueImageAdapter (Context ctx, List<DestaqueItemMCommerceVO> produtos, float pageWidth, View.OnClickListener onCLick){
		this.produtos = produtos;
		this.pageWidth = pageWidth;
		this.onCLick  = onCLick;
		inflater = LayoutInflater.from(ctx);
     }

     @Override
     public Object instantiateItem(ViewGroup container, int position) {
    	 
    	 // Inflated with no parent, then added to the container explicitly below, and returned as
    	 // the page key matched by isViewFromObject.
    	 View v = inflater.inflate(R.layout.destaque_banner_imagem, null);
    	 
    	 if (produtos.size() > 0){
    		 
    		 DestaqueItemMCommerceVO p = produtos.get(position);
    		
    		 ImageView im = (ImageView) v.findViewById(R.id.im_banner);
             
    		 ImageDownloader.loadBitmap(im, p.getThumb());
    		 
    		 v.setOnClickListener(onCLick);
    		 // Unlike MyPagerAdapter, which tags with the product id, this tags the full
    		 // DestaqueItemMCommerceVO.
    		 v.setTag(produtos.get(position));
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
     	// Every position gets the same width fraction fixed at construction; a value of 1.0 would
     	// make each banner fill the pager.
     	return pageWidth;
     }
}
