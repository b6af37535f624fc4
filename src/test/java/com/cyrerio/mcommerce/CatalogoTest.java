package com.cyrerio.mcommerce;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrerio.mcommerce.produto.ProdutoActitvity;
import com.cyrerio.mcommerce.provider.DBHandler;
import com.cyrerio.mcommerce.provider.ProdutoProvider;
import com.cyrerio.mcommerce.server.ServerDelegate;
import com.cyrerio.mcommerce.util.FilesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = MCommerceApplication.class)
public class CatalogoTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        TestServers.start();
        app = RuntimeEnvironment.getApplication();
        DBHandler.finaliza();
    }

    static String texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return sb.toString();
        if (v instanceof TextView) sb.append('[').append(((TextView) v).getText()).append("] ");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        return sb.toString();
    }

    static String pane(Activity a) {
        android.support.v4.widget.SlidingPaneLayout p = (android.support.v4.widget.SlidingPaneLayout) a.findViewById(R.id.slidepanel);
        return p == null ? "null" : p.isOpen() + " " + p.isSlideable() + " " + p.getWidth() + " " + a.findViewById(R.id.leftpane).getVisibility() + " " + a.findViewById(R.id.rightpane).getLeft();
    }

    static void lay(Activity a) {
        View d = a.getWindow().getDecorView();
        d.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        d.layout(0, 0, 1080, 6000);
    }

    static View porTexto(View v, String texto) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && texto.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = porTexto(((ViewGroup) v).getChildAt(i), texto);
                if (r != null) return r;
            }
        }
        return null;
    }

    static void clicaLinha(ListView lv, String texto) {
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (porTexto(lv.getChildAt(i), texto) != null) {
                int pos = lv.getFirstVisiblePosition() + i;
                lv.performItemClick(lv.getChildAt(i), pos, lv.getItemIdAtPosition(pos));
                return;
            }
        }
        fail("sem linha " + texto);
    }

    @Test
    public void home() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        c.create(); System.out.println("== created"); c.start(); System.out.println("== started " + pane(c.get())); c.postCreate(null).resume(); System.out.println("== resumed " + pane(c.get()));
        c.visible(); System.out.println("== visible " + pane(c.get())); shadowOf(android.os.Looper.getMainLooper()).idle(); System.out.println("== idle " + pane(c.get()));
        final MainActivity m = c.get();
        System.out.println(System.currentTimeMillis() % 1000000 + "== start");
        TestServers.waitFor(() -> new ProdutoProvider(m).getProdutoByID(101) != null);
        TestServers.waitFor(() -> true);
        lay(m);
        System.out.println(System.currentTimeMillis() % 1000000 + "== home " + texts(m.getWindow().getDecorView(), new StringBuilder()) + ShadowToast.shownToastCount());
        android.widget.ExpandableListView el = (android.widget.ExpandableListView) m.findViewById(R.id.ls_destaque);
        System.out.println("== el " + el + " " + (el == null ? "" : el.getExpandableListAdapter() + " " + el.getCount() + " " + el.getChildCount() + " " + el.getWidth() + "x" + el.getHeight()));
        System.out.println("== toast " + ShadowToast.getTextOfLatestToast());
        for (View v = el; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) System.out.println("== up " + v);
        for (int k = 0; k < el.getChildCount(); k++) System.out.println("== ch " + el.getChildAt(k) + " " + texts(el.getChildAt(k), new StringBuilder()));
        m.getActionBar().selectTab(m.getActionBar().getTabAt(1));
        TestServers.waitFor(() -> true);
        lay(m);
        System.out.println(System.currentTimeMillis() % 1000000 + "== cats " + texts(m.getWindow().getDecorView(), new StringBuilder()));
        ListView lc = (ListView) m.findViewById(R.id.listView1);
        clicaLinha(lc, "Lanches");
        TestServers.waitFor(() -> true);
        lay(m);
        System.out.println(System.currentTimeMillis() % 1000000 + "== lanches " + texts(m.getWindow().getDecorView(), new StringBuilder()));
    }

    @Test
    public void produto() throws Exception {
        String s = FilesUtil.readTextFile(new File("stubs/server/standin/data/products.json"), app);
        new ProdutoProvider(app).atualizaBase(s);
        Intent i = new Intent(app, ProdutoActitvity.class).putExtra("produto", new ProdutoProvider(app).getProdutoByID(102));
        final Activity a = Robolectric.buildActivity(ProdutoActitvity.class, i).setup().get();
        final ListView lv = (ListView) a.findViewById(R.id.list_produto);
        System.out.println(System.currentTimeMillis() % 1000000 + "== start");
        TestServers.waitFor(() -> lv.getAdapter().getCount() > 8);
        System.out.println(System.currentTimeMillis() % 1000000 + "== opts");
        Thread.sleep(1000);
        TestServers.waitFor(() -> true);
        lay(a);
        System.out.println(System.currentTimeMillis() % 1000000 + "== " + lv.getAdapter().getCount() + " " + texts(a.getWindow().getDecorView(), new StringBuilder()));
        a.findViewById(R.id.bt_produto_comprar).performClick();
        System.out.println(System.currentTimeMillis() % 1000000 + "== toast " + ShadowToast.getTextOfLatestToast());
        clicaLinha(lv, "Ao ponto"); clicaLinha(lv, "Bacon");
        lay(a);
        porTexto(a.getWindow().getDecorView(), "Trocar").performClick();
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println(System.currentTimeMillis() % 1000000 + "== dialog " + d + " " + texts(d.getWindow().getDecorView(), new StringBuilder()));
        ListView dl = d.getListView();
        dl.performItemClick(null, 2, 0);
        a.findViewById(R.id.bt_qtd_mais).performClick();
        lay(a);
        System.out.println(System.currentTimeMillis() % 1000000 + "== " + texts(a.getWindow().getDecorView(), new StringBuilder()));
        a.findViewById(R.id.bt_produto_comprar).performClick();
        System.out.println(System.currentTimeMillis() % 1000000 + "== toast " + ShadowToast.getTextOfLatestToast() + " " + a.isFinishing());
        System.out.println(System.currentTimeMillis() % 1000000 + "== cart " + com.cyrerio.mcommerce.provider.PedidoNovoProvider.getCarrinhoItens(app) + " " + com.cyrerio.mcommerce.provider.PedidoNovoProvider.getCarrinhoItens(app).get(0).getPreco());
    }
}
