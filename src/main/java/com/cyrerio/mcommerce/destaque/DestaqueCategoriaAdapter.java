/*
 * Supplies ViewPager pages for featured category images at half the pager's width each, so two
 * show at a time. Each page loads its image from the item's thumb and carries the item as its tag
 * with a shared click listener.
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

public class DestaqueCategoriaAdapter extends PagerAdapter {

    private List<DestaqueItemMCommerceVO> categorias;
    private LayoutInflater inflater;
    private View.OnClickListener onclick;

    public DestaqueCategoriaAdapter(Context ctx, List<DestaqueItemMCommerceVO> categorias,
                                    View.OnClickListener onclick) {
        this.categorias = categorias;
        this.onclick = onclick;
        this.inflater = LayoutInflater.from(ctx);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        View v = inflater.inflate(R.layout.destaque_categoria_item, null);

        // Guards get(position) when the list is empty; the blank inflated page is still added.
        if (categorias.size() > 0) {
            DestaqueItemMCommerceVO p = categorias.get(position);

            ImageView im = (ImageView) v.findViewById(R.id.im_categoria_destaque);
            // The thumb is used directly as the full URL, unlike BannerImageAdapter, which
            // prefixes a base address.
            ImageDownloader.loadBitmap(im, p.getThumb());

            v.setTag(p);
            v.setOnClickListener(this.onclick);
        }

        container.addView(v);
        return v;
    }

    @Override
    public float getPageWidth(int position) {
        // Half the pager's width per page, so two categories are visible side by side.
        return .5F;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return categorias.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
