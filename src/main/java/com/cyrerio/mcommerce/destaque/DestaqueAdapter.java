/*
 * Backs an expandable list that has one group, drawn as an empty Space, and one child per featured
 * session. Sessions of tipo 1 become auto-advancing banner pagers, and sessions of tipo 2 become
 * titled product rows built from the session items or from a category query. A Handler runnable
 * fires every 8000 ms and steps each registered banner pager forward, wrapping to the first page.
 * The constructor starts this timer, and the hosting fragment calls stop in onPause and start in
 * onResume.
 */
package com.cyrerio.mcommerce.destaque;

import android.app.Activity;
import android.graphics.Point;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Space;
import android.widget.TextView;

import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.R;
import com.cyrerio.mcommerce.provider.ProdutoProvider;
import com.cyrerio.mcommerce.vo.DestaqueItemMCommerceVO;
import com.cyrerio.mcommerce.vo.DestaqueSessionMCommerceVO;
import com.cyrerio.mcommerce.vo.PedidoItemMCommerceVO;
import com.cyrerio.mcommerce.vo.ProdutoMCommerceVO;

import java.util.ArrayList;
import java.util.List;

public class DestaqueAdapter extends BaseExpandableListAdapter {

    /**
     * Indexed directly by child position; the group position is ignored because there is only one
     * group.
     */
    private List<DestaqueSessionMCommerceVO> destaques;
    public Activity activity;
    public LayoutInflater inflater;

    private View.OnClickListener onCLickProdutos;
    private View.OnClickListener onClickMais;

    private List<PedidoItemMCommerceVO> itensCarrinho;

    /**
     * Pagers advanced by the timer. A pager is added each time a banner child view is built,
     * replacing the one previously built for the same child position.
     */
    ArrayList<ViewPager> list = new ArrayList<ViewPager>();
    /**
     * Created on the first start, which the constructor triggers, so it posts to the looper of the
     * thread that builds the adapter.
     */
    Handler handler;

    public DestaqueAdapter(Activity act, List<DestaqueSessionMCommerceVO> destaques,
                           View.OnClickListener onClickMais, View.OnClickListener onCLickProdutos) {
        this.activity = act;
        this.destaques = destaques;
        this.onClickMais = onClickMais;
        this.onCLickProdutos = onCLickProdutos;
        inflater = act.getLayoutInflater();

        start();
    }

    /**
     * Removing the pending task before posting keeps a single chain. After the constructor posts
     * and onResume calls start again, only one task is waiting.
     */
    public void start() {
        if (handler == null) {
            handler = new Handler();
        } else {
            handler.removeCallbacks(task);
        }
        handler.postDelayed(task, 8000);
    }

    /**
     * The task reposts itself only when it runs, so after this nothing fires until start is called
     * again.
     */
    public void stop() {
        if (handler != null) {
            handler.removeCallbacks(task);
        }
    }

    /**
     * With 3 pages, current 2 wraps to 0 and current 1 moves to 2. The trailing postDelayed keeps
     * the 8000 ms cycle alive.
     */
    final Runnable task = new Runnable() {
        @Override
        public void run() {
            com.cyrerio.mbasico.util.Log.d("TIMER", "timer -----------------------------------");
            for (ViewPager pager : list) {
                if (pager != null) {
                    int max = pager.getAdapter().getCount();
                    if (pager.getCurrentItem() == max - 1) {
                        pager.setCurrentItem(0);
                    } else {
                        pager.setCurrentItem(pager.getCurrentItem() + 1);
                    }
                }
            }
            handler.postDelayed(task, 8000);
        }
    };

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Ignores groupPosition because every child belongs to the single group.
        return destaques.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every child returns the same id, which agrees with hasStableIds returning false.
        return 1;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        DestaqueSessionMCommerceVO destaqueSession = destaques.get(childPosition);
        if (destaqueSession.getTipo() == 1) {
            convertView = inflater.inflate(R.layout.destaque_banner, null);
            ViewPager pagerBanner = (ViewPager) convertView.findViewById(R.id.pager_slides);

            // Banner clicks go to onClickMais, which receives the item set as each page's tag.
            BannerImageAdapter bannerAdapter = new BannerImageAdapter(activity, destaqueSession.getItens(), 1.0f, onClickMais);
            pagerBanner.setAdapter(bannerAdapter);
            ViewGroup.LayoutParams params = pagerBanner.getLayoutParams();
            // Without layout params the pager fills the width at 1200 px high. Otherwise the
            // height scales the screen width by altura over a 320 base: width 1080 with altura 160
            // gives 540.
            if (null == params) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1200);
            } else {
                Display display = activity.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                params.height = (int) (width * (destaqueSession.getAltura() / (double) 320));
            }
            pagerBanner.setLayoutParams(params);

            // Walks backwards so removals don't shift unvisited entries. It drops the pager
            // previously built for this child, matched by the boxed Integer tag set just below.
            for (int i = list.size() - 1; i >= 0; i--) {
                if (Integer.valueOf(childPosition).equals(list.get(i).getTag())) {
                    list.remove(i);
                }
            }
            pagerBanner.setTag(childPosition);
            list.add(pagerBanner);
        }
        if (destaqueSession.getTipo() == 2) {
            Log.d("PROD DESTAQUE ADAPTER", "--------------- ");
            convertView = inflater.inflate(R.layout.destaque_linha, null);
            TextView tv = (TextView) convertView.findViewById(R.id.tv_categoria_nome);
            tv.setText(destaqueSession.getNome());

            // Uses the session's own items when there are any. Otherwise it queries featured
            // products for the session's category, passing 3 to the provider, and converts each
            // product into a DestaqueItemMCommerceVO.
            if ((destaqueSession.getItens() != null) && destaqueSession.getItens().size() > 0) {
                ViewPager pagerProdutos = (ViewPager) convertView.findViewById(R.id.pager);
                pagerProdutos.setAdapter(new MyPagerAdapter(activity, destaqueSession.getItens(), onCLickProdutos));
            } else {

                ProdutoProvider provider = new ProdutoProvider(activity);

                List<ProdutoMCommerceVO> produtos = provider.getProdutosDestaquesByIdCategoria(destaqueSession.getCategory_id(), 3);
                // When the provider returns null the row keeps its title but its pager gets no
                // adapter.
                if (produtos != null) {
                    List<DestaqueItemMCommerceVO> destaquesItens = new ArrayList<DestaqueItemMCommerceVO>();
                    for (ProdutoMCommerceVO prod : produtos) {
                        DestaqueItemMCommerceVO dest = new DestaqueItemMCommerceVO();
                        dest.setId_produto(prod.getId());
                        dest.setNome(prod.getName());
                        dest.setPreco(prod.getPrice());
                        dest.setDetalhe(prod.getDetails());
                        dest.setSpecial(prod.getSpecial());

                        String urlImagem = null;
                        // The image id, when non-empty, is turned into a hosted-image URL with an
                        // "m.jpg" suffix. Otherwise the thumb is used, and with neither the thumb
                        // stays null.
                        if (prod.getImage_id() != null && prod.getImage_id().length() > 0) {
                            urlImagem = "http://i.imgur.com/" + prod.getImage_id() + "m.jpg";
                        } else if (prod.getThumb() != null && prod.getThumb().length() > 0) {
                            urlImagem = prod.getThumb();
                        }
                        Log.d("PROD DESTAQUE ADAPTER", ">> urlImgaem: " + urlImagem);
                        dest.setThumb(urlImagem);
                        destaquesItens.add(dest);
                    }

                    ViewPager pagerProdutos = (ViewPager) convertView.findViewById(R.id.pager);
                    pagerProdutos.setAdapter(new MyPagerAdapter(activity, destaquesItens, onCLickProdutos));
                }
            }


            TextView tv1 = (TextView) convertView.findViewById(R.id.tv_ver_todos);
            // Tagging with the session makes onClickMais receive a DestaqueSessionMCommerceVO,
            // which carries a category or product id.
            tv1.setTag(destaqueSession);
            tv1.setOnClickListener(this.onClickMais);
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every session is a child of the one group, so the count equals the list size.
        return destaques.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return "";
    }

    @Override
    public int getGroupCount() {
        return 1;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The group header is an empty Space, so only the children are visible; the fragment
        // expands the group and consumes group clicks.
        return new Space(activity);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
