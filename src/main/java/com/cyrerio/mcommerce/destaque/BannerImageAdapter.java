/*
 * Supplies ViewPager pages for banner items. Each page inflates the banner layout, loads its image
 * from a URL built on the provider's base address, and carries its item as the view tag together
 * with a shared click listener. Every page reports the same width fraction.
 */
package com.cyrerio.mcommerce.destaque;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.provider.DestaqueProvider;
import com.cyrerio.mcommerce.vo.DestaqueItemMCommerceVO;
import com.cyrerio.util.ImageDownloader;

import java.util.List;

public class BannerImageAdapter extends PagerAdapter {

    /**
     * Fraction of the pager's width each page takes; DestaqueAdapter passes 1.0f, so one banner
     * fills the pager.
     */
    private float pageWidth;
    private List<DestaqueItemMCommerceVO> produtos;
    private LayoutInflater inflater;
    private View.OnClickListener onCLick;

    public BannerImageAdapter(Context ctx, List<DestaqueItemMCommerceVO> produtos, float pageWidth,
                              View.OnClickListener onCLick) {
        this.produtos = produtos;
        this.pageWidth = pageWidth;
        this.onCLick = onCLick;
        this.inflater = LayoutInflater.from(ctx);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        View v = inflater.inflate(R.layout.destaque_banner_imagem, null);

        // With an empty list getCount is 0, but should this still run it adds a blank page instead
        // of failing on get(position).
        if (produtos.size() > 0) {
            DestaqueItemMCommerceVO p = produtos.get(position);

            ImageView im = (ImageView) v.findViewById(R.id.im_banner);
            String url;
            // With thumb "abc" the URL is base + "/abc.jpg". Without a thumb, url_imagem is
            // appended as-is, with no extension added.
            if (p.getThumb() != null) {
                url = DestaqueProvider.URL_BASE_IMAGENS + "/" + p.getThumb() + ".jpg";
            } else {
                url = DestaqueProvider.URL_BASE_IMAGENS + "/" + p.getUrl_imagem();
            }
            ImageDownloader.loadBitmap(im, url);

            v.setOnClickListener(this.onCLick);
            // The tag is the item itself, which the click listener in DestaqueFragment reads as a
            // DestaqueItemMCommerceVO.
            v.setTag(produtos.get(position));
        }

        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return produtos.size();
    }

    @Override
    public float getPageWidth(int position) {
        return pageWidth;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The inflated page view is its own key object, so identity comparison is enough.
        return view == object;
    }

}
