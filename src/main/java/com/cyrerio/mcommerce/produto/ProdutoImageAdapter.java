/*
 * Pages product images in a ViewPager, one page per entry: each page inflates an image view,
 * starts an ImageDownloader load for that entry's address and is added to the container. The
 * returned page view is also the key, which isViewFromObject matches by identity.
 */
package com.cyrerio.mcommerce.produto;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.vo.ProdutoImagemMCommerceVO;
import com.cyrerio.util.ImageDownloader;

import java.util.List;

public class ProdutoImageAdapter extends PagerAdapter {
	private LayoutInflater inflater;
	private List<ProdutoImagemMCommerceVO> imagens;
	
	public ProdutoImageAdapter(Context ctx, List<ProdutoImagemMCommerceVO> imagens) {
		this.imagens = imagens;
		inflater = LayoutInflater.from(ctx);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = inflater.inflate(R.layout.produto_imagem_item, null);
		if(imagens.size() > 0) {
			ProdutoImagemMCommerceVO p = imagens.get(position);
			ImageView im = (ImageView) v.findViewById(R.id.im_produto);
			// Center crop fills the page and trims whatever overflows.
			im.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ImageDownloader.loadBitmap(im, p.getImage());
		}
		container.addView(v);
		return v;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the same view that instantiateItem returned as the key.
		container.removeView((View) object);
	}
	
	@Override
	public int getCount() {
		return imagens.size();
	}

	@Override
	public float getPageWidth(int position) {
		// Each page takes the full width of the pager.
		return 1f;
	}
	
}
