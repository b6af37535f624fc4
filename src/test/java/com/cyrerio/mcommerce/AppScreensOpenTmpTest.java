package com.cyrerio.mcommerce;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.*;

// throwaway (appscreens helper): checks that the screens open
@RunWith(RobolectricTestRunner.class)
public class AppScreensOpenTmpTest {

    static String texts(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append('[').append(((TextView) v).getText()).append("] ");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        return sb.toString();
    }

    Activity open(String action) throws Exception {
        Intent i = new Intent(action);
        i.addCategory(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> r = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(i, 0);
        assertEquals(action, 1, r.size());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(r.get(0).activityInfo.name);
        Activity a = Robolectric.buildActivity(c, i).setup().get();
        System.out.println("== " + c.getSimpleName() + " / " + a.getTitle() + ": " + texts(a.getWindow().getDecorView(), new StringBuilder()));
        return a;
    }

    @Test
    public void sobre() throws Exception {
        Activity a = open("action_sobre");
        assertTrue(texts(a.getWindow().getDecorView(), new StringBuilder()).contains("Versão"));
    }

    @Test
    public void buscaEndereco() throws Exception {
        Activity a = open("action_busca_endereco");
        a.findViewById(R.id.bt_busca_endereco_rua).performClick();
        ShadowLooper.idleMainLooper();
        System.out.println("== rua: " + a.getFragmentManager().findFragmentById(R.id.ln_busca_endereco) + " " + texts(a.getWindow().getDecorView(), new StringBuilder()));
    }

    @Test
    public void busca() throws Exception {
        new com.cyrerio.mcommerce.provider.ProdutoProvider(RuntimeEnvironment.getApplication()).atualizaBase("{\"products\":[{\"id\":101,\"name\":\"X-Burger\",\"price\":18.5,\"type\":0,\"categories\":[{\"product_id\":101,\"category_id\":1}]},{\"id\":102,\"name\":\"Suco\",\"price\":5,\"type\":0,\"categories\":[{\"product_id\":102,\"category_id\":1}]}]}");
        Activity a = Robolectric.buildActivity(Class.forName("com.cyrerio.mcommerce.busca.BuscaActivity").asSubclass(Activity.class)).setup().get();
        ((android.widget.EditText) a.findViewById(R.id.ed_busca)).setText("bur");
        android.widget.ListView ls = (android.widget.ListView) a.findViewById(R.id.ls_busca);
        ls.measure(1000, 1000); ls.layout(0, 0, 1000, 1000);
        assertEquals(1, ls.getAdapter().getCount());
        ls.performItemClick(ls.getChildAt(0), 0, 0);
        Intent next = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
        System.out.println("== started " + next.getComponent() + " " + next.getSerializableExtra("produto"));
        System.out.println("== Busca: " + ((android.widget.ListView) a.findViewById(R.id.ls_busca)).getAdapter().getCount() + " " + texts(a.getWindow().getDecorView(), new StringBuilder()));
    }

    static final String PRODUTOS = "{\"products\":[{\"id\":101,\"name\":\"X-Burger\",\"price\":18.5,\"type\":0,\"categories\":[{\"product_id\":101,\"category_id\":1}]},{\"id\":102,\"name\":\"Suco\",\"price\":5,\"type\":0,\"categories\":[{\"product_id\":102,\"category_id\":2}]}]}";

    @Test
    public void produtos() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        new com.cyrerio.mcommerce.provider.ProdutoProvider(app).atualizaBase(PRODUTOS);
        com.cyrerio.mcommerce.vo.CategoriaMCommerceVO cat = new com.google.gson.Gson().fromJson("{\"category_id\":1,\"parent_id\":0,\"type\":0,\"name\":\"Lanches\"}", com.cyrerio.mcommerce.vo.CategoriaMCommerceVO.class);
        Intent i = new Intent(app, Class.forName("com.cyrerio.mcommerce.produto.ProdutosActivity"));
        i.putExtra("categoria", cat);
        Activity a = Robolectric.buildActivity(Class.forName("com.cyrerio.mcommerce.produto.ProdutosActivity").asSubclass(Activity.class), i).setup().get();
        ShadowLooper.idleMainLooper();
        android.widget.ListView ls = (android.widget.ListView) a.findViewById(R.id.ls_produtos);
        ls.measure(1000, 1000); ls.layout(0, 0, 1000, 1000);
        System.out.println("== Produtos: " + ls.getAdapter().getCount() + " " + texts(a.getWindow().getDecorView(), new StringBuilder()));
        ls.performItemClick(ls.getChildAt(0), 0, 0);
        Intent next = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
        System.out.println("== started " + next.getComponent() + " " + next.getSerializableExtra("produto"));
    }

    @Test
    public void pagamento() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        new com.cyrerio.mcommerce.provider.ProdutoProvider(app).atualizaBase(PRODUTOS);
        com.cyrerio.mcommerce.vo.ProdutoMCommerceVO p = new com.cyrerio.mcommerce.provider.ProdutoProvider(app).getProdutoByID(101);
        com.cyrerio.mcommerce.provider.PedidoNovoProvider.addItemCarrinho(app, new com.cyrerio.mcommerce.vo.PedidoItemMCommerceVO(p, 0, 2, 18.5, 0));
        java.nio.file.Files.write(new java.io.File(app.getFilesDir(), "meios_pagamento_server.json").toPath(), ("{\"success\":true,\"meios_pagamento\":[" +
            "{\"nome\":\"Pagamento na entrega\",\"descricao\":\"x\",\"tipo\":0,\"formas\":[{\"nome\":\"dinheiro\",\"descricao\":\"Dinheiro\"},{\"nome\":\"maquina\",\"descricao\":\"Cartão na máquina\",\"formas\":[{\"id\":1,\"nome\":\"visa\",\"descricao\":\"Visa\"}]}]}," +
            "{\"nome\":\"Online\",\"descricao\":\"x\",\"tipo\":1,\"formas\":[{\"nome\":\"online\",\"descricao\":\"Cartão online\"},{\"nome\":\"4all\",\"descricao\":\"4all\"}]}]}").getBytes("UTF-8"));
        new com.cyrerio.mcommerce.provider.CartaoProvider(app).insert("xxxx 1234", "tok", "visa", 1);
        Activity a = Robolectric.buildActivity(Class.forName("com.cyrerio.mcommerce.checkout.PagamentoActivity").asSubclass(Activity.class)).setup().get();
        android.widget.ExpandableListView ls = (android.widget.ExpandableListView) a.findViewById(R.id.ls_pagamento);
        ls.measure(1000, 3000); ls.layout(0, 0, 1000, 3000);
        System.out.println("== Pagamento: " + texts(a.getWindow().getDecorView(), new StringBuilder()));
        a.findViewById(R.id.bt_pagamento_finalizar).performClick();
        System.out.println("== toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lojas() throws Exception {
        Activity a = Robolectric.buildActivity(Class.forName("com.cyrerio.mcommerce.lojas.LojasActivity").asSubclass(Activity.class)).setup().get();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        System.out.println("== Lojas: " + a.getFragmentManager().findFragmentById(R.id.ln_lojas_mapa) + " " + texts(a.getWindow().getDecorView(), new StringBuilder()));
    }
}
