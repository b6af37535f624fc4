/*
 * Stacks one PizzaView per flavour image in a FrameLayout, so each later view, clipped to its
 * slice, paints over the earlier ones. Images arrive either as bitmaps through setImagens or as
 * URLs through setImagensURLs. The URL path loads each image with Picasso and adds a view when the
 * bitmap arrives. isQuatroSabores is fixed from the list size before any view is added, and
 * numeroMaximoSabores caps how many views are kept.
 */
package com.cyrerio.mcommerce.pizza;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.cyrerio.mbasico.util.Log;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

public class PizzaLayout extends FrameLayout {

    /**
     * Stays 4 until the fragment passes the limit of the selected size.
     */
    private int numeroMaximoSabores = 4;
    /**
     * True only when exactly four images are given; it changes the shape PizzaView uses for the
     * third flavour.
     */
    private boolean isQuatroSabores;

    private List<PizzaView> listPizzaView;

    public PizzaLayout(Context context) {
        super(context);
        initView();
    }

    public PizzaLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PizzaLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        listPizzaView = new ArrayList<>();
    }

    public void setImagens(List<Bitmap> listImagens) {

        isQuatroSabores = listImagens.size() == 4;

        clearAll();
        for (Bitmap bitmap : listImagens) {
            setImagem(bitmap);
        }


    }

    public void setImagensURLs(List<String> urls) {
        isQuatroSabores = urls.size() == 4;
        clearAll();
        // Cancelling earlier loads keeps bitmaps for a previous selection from arriving after
        // clearAll.
        for (CacheTarget target : cacheTargets) {
            Picasso.with(getContext()).cancelRequest(target);
        }
        cacheTargets.clear();

        for (String url : urls) {
            CacheTarget target = new CacheTarget();
            cacheTargets.add(target);
            // Each image is scaled to 400x400 here, and PizzaView scales it again to its own size
            // when drawing.
            Picasso.with(getContext()).load(url).resize(400, 400).into(target);
        }
    }

    private void setImagem(Bitmap bitmap) {
        // The slice index is the number of views already present, so with URLs it follows the
        // order in which downloads finish; images beyond the limit are dropped.
        if (listPizzaView.size() < numeroMaximoSabores) {
            PizzaView pizzaView = new PizzaView(getContext(), listPizzaView.size(), isQuatroSabores);
            pizzaView.setBitmap(bitmap);

            listPizzaView.add(pizzaView);
            addView(pizzaView);
            invalidate();
            requestLayout();
        }
    }

    public void setNumeroMaximoSabores(int numeroMaximoSabores) {
        this.numeroMaximoSabores = numeroMaximoSabores;
    }

    public void clearAll() {
        removeAllViews();
        listPizzaView.clear();
    }

    /**
     * One target per URL, kept in a list because Picasso holds targets only weakly.
     */
    private List<CacheTarget> cacheTargets = new ArrayList<>();

    private class CacheTarget implements Target {

        private Bitmap cacheBitmap;

        @Override
        public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
            cacheBitmap = bitmap;

            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
            public void run() {
                    Log.d("PIZZA", "ENVIANDO IMAGEOM" + from);
                    setImagem(bitmap);
            }
        });
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }

        public Bitmap getCacheBitmap() {
            return cacheBitmap;
        }
    }
}
