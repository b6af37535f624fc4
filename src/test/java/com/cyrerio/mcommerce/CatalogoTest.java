/*
 * Drives the app's catalogue screens end to end under Robolectric. Each test starts from home(),
 * which builds MainActivity and waits until the catalogue refresh has saved its files and filled
 * the database. The tests then walk tabs, lists, dialogs and started activities by the texts shown
 * on screen. Views are measured and laid out by hand through lay() before any row is searched,
 * because list rows exist only after layout; texts() and porTexto() read or find views by visible
 * text, and clicaLinha() turns a found row into an item click. Cart contents are read back through
 * PedidoNovoProvider, and the last two tests check variant and sub-item pricing directly.
 */
package com.cyrerio.mcommerce;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.cyrerio.mcommerce.busca.BuscaActivity;
import com.cyrerio.mcommerce.endereco.EnderecoEntregaFOLFragment;
import com.cyrerio.mcommerce.pizza.ExtrasFragment;
import com.cyrerio.mcommerce.pizza.PizzaActivity;
import com.cyrerio.mcommerce.produto.ProdutoActitvity;
import com.cyrerio.mcommerce.produto.ProdutoOpcionaisFragment;
import com.cyrerio.mcommerce.provider.DBHandler;
import com.cyrerio.mcommerce.provider.PedidoNovoProvider;
import com.cyrerio.mcommerce.provider.ProdutoProvider;
import com.cyrerio.mcommerce.server.AtualizarDestaquesTask;
import com.cyrerio.mcommerce.util.ConfigUtil;
import com.cyrerio.mcommerce.util.DownloadJsonTaskListener;
import com.cyrerio.mcommerce.util.StringUtil;
import com.cyrerio.mcommerce.vo.PedidoItemMCommerceVO;
import com.cyrerio.mcommerce.vo.ProdutoMCommerceVO;
import com.google.zxing.client.android.CaptureActivity;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Catalogue jobs (issue 6) from the home screen, against the shop stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CatalogoTest {

    @Before
    public void setUp() throws Exception {
        TestServers.start();
        DBHandler.finaliza();
        // a device is in touch mode; out of it SlidingPaneLayout closes its pane on the first focus
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Picasso keeps one process-wide singleton, and setSingletonInstance throws
        // IllegalStateException once one exists. Only the first test of the JVM installs this
        // builder; later tests keep using it.
        try {
            // pizza slices and flavours name fixed image hosts (imgur, image.loja.example): no network for them
            Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication()).downloader(new Downloader() {
                // Every load fails at once with an IOException, so image requests end as errors
                // without any network access.
                public Response load(Uri uri, int networkPolicy) throws IOException {
                    throw new IOException("no network in tests: " + uri);
                }

                public void shutdown() {
                }
            }).build());
        } catch (IllegalStateException jaExiste) {
            // set by an earlier test of this JVM
        }
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Home after the catalogue refresh. On a first start onCreate and onResume (no last check yet)
     * both queue it: wait for the whole queue, so none of it runs on into the next test.
     */
    static MainActivity home() throws Exception {
        // setup() takes the activity through create, start, resume and visible, which is what
        // queues the refresh.
        final MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        final boolean[] feito = new boolean[1];
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this marker flips only after
        // every AsyncTask queued before it has finished. Waiting on it covers both queued
        // refreshes, not just the first.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> feito[0] = true);
        TestServers.waitFor(() -> feito[0]);
        // The toast shows the refresh reported success; product 102 being in the database then
        // shows the downloaded product list was stored.
        TestServers.waitFor(() -> ShadowToast.showedToast("Atualizou destaques"));
        assertNotNull(new ProdutoProvider(m).getProdutoByID(102));
        lay(m);
        return m;
    }

    static void lay(Activity a) {
        lay(a.getWindow().getDecorView());
    }

    static void lay(View d) {
        // Exact specs of 1080 by 6000 give a tall, fixed window, so lists lay out as many rows as
        // fit. ListView creates row views only during layout, so getChildAt and the helpers below
        // see nothing until this runs, and it must be repeated after anything that changes the
        // rows.
        d.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        d.layout(0, 0, 1080, 6000);
    }

    /** The visible texts under v. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        // A GONE or INVISIBLE view contributes nothing, and its children are skipped with it.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) sb.append('[').append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /**
     * Depth-first search that returns the first visible TextView whose text equals texto exactly.
     * contentEquals compares characters, so styled (Spanned) text matches as well. It returns null
     * on no match, and a caller that clicks the result then fails with a NullPointerException.
     */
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

    /**
     * Only rows that are currently laid out are searched. The child index becomes an adapter
     * position by adding getFirstVisiblePosition(): with first visible position 3 and a match at
     * child 1, position 4 is clicked. A miss fails the test and reports the list's visible texts.
     */
    static void clicaLinha(ListView lv, String texto) {
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (porTexto(lv.getChildAt(i), texto) != null) {
                int pos = lv.getFirstVisiblePosition() + i;
                lv.performItemClick(lv.getChildAt(i), pos, lv.getItemIdAtPosition(pos));
                return;
            }
        }
        fail("no row " + texto + " in " + texts(lv));
    }

    /** Categories tab, a category, then the started activity (request code checked by the caller). */
    static ShadowActivity.IntentForResult categoria(MainActivity m, String categoria, String produto) throws Exception {
        // Tab index 1 is the categories tab. The screen is laid out again after each click,
        // because clicking a category refills the product list.
        m.getActionBar().selectTab(m.getActionBar().getTabAt(1));
        TestServers.waitFor(() -> true);
        lay(m);
        clicaLinha((ListView) m.findViewById(R.id.listView1), categoria);
        lay(m);
        if (produto != null) clicaLinha((ListView) m.findViewById(R.id.ls_produtos), produto);
        // When produto is null, the category click itself is expected to start the activity, as
        // the pizza category does.
        return shadowOf(m).getNextStartedActivityForResult();
    }

    static <T extends Activity> T abre(Class<T> c, Intent i) throws Exception {
        // Same full setup as home(), started with the given intent so extras such as "produto"
        // reach onCreate.
        T a = Robolectric.buildActivity(c, i).setup().get();
        TestServers.waitFor(() -> true);
        lay(a);
        return a;
    }

    /** Product detail with its option rows and the server's extra description loaded. */
    static ProdutoActitvity detalhe(Intent i, String ultimaLinha) throws Exception {
        final ProdutoActitvity a = abre(ProdutoActitvity.class, i);
        // Layout is redone inside the condition on every check, because option rows and the
        // server's detail rows appear only after their data arrives and the list is laid out
        // again. The wait ends once the row expected last is visible.
        TestServers.waitFor(() -> {
            lay(a);
            return texts(a.findViewById(R.id.list_produto)).contains(ultimaLinha);
        });
        return a;
    }

    static List<String> nomes(List<PedidoItemMCommerceVO> itens) {
        List<String> r = new ArrayList<>();
        // Quantity is a float, so entries read like "Hambúrguer artesanal x2.0".
        for (PedidoItemMCommerceVO i : itens) r.add(i.getProduto().getName() + " x" + i.getQuantidade());
        return r;
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void atualizaCatalogoEMostraDestaques() throws Exception {
        final MainActivity m = home();
        // All four files must be on disk after the first refresh.
        for (String f : new String[] {"destaques_novo.json", "categories.json", "meios_pagamento_server.json", "products.json"}) {
            assertTrue(f, new File(m.getFilesDir(), f).exists());
        }
        String destaques = texts(m.findViewById(R.id.ls_destaque));
        // a row of the file's own items, and a row filled from the rebuilt database (category 1)
        assertTrue(destaques, destaques.contains("[Ofertas][Ver todos][X-Burger]"));
        assertTrue(destaques, destaques.contains("[Lanches][Ver todos][X-Burger]") && destaques.contains("[Hambúrguer artesanal]"));

        // unchanged on the server: If-Modified-Since gives 304, nothing to reload
        final Map<?, ?>[] r = new Map<?, ?>[1];
        // A second run against the same server. The listener stores its map in a one-slot array,
        // because the anonymous class can only capture effectively final locals.
        new AtualizarDestaquesTask(m, ConfigUtil.URL_ARQUIVOS, new DownloadJsonTaskListener() {
            public void terminou(Map<String, Object> retorno) {
                r[0] = retorno;
            }
        }).execute();
        TestServers.waitFor(() -> r[0] != null);
        // false under "destaques" means the highlights were not reloaded.
        assertEquals(false, r[0].get("destaques"));
    }

    @Test
    public void destaqueECategoriaAbremListaDeProdutos() throws Exception {
        MainActivity m = home();
        porTexto(m.findViewById(R.id.ls_destaque), "Ver todos").performClick(); // row "Lanches"
        lay(m);
        // The right pane lists the clicked row's category, with the category name first and then
        // its products.
        String lista = texts(m.findViewById(R.id.rightpane));
        assertTrue(lista, lista.startsWith("[Lanches][X-Burger]") && lista.contains("[Hambúrguer artesanal]"));

        ShadowActivity.IntentForResult i = categoria(m, "Bebidas", "Água mineral");
        // A product detail is started for request code 1000, and the product travels as the
        // serialized "produto" extra.
        assertEquals(1000, i.requestCode);
        assertEquals(ProdutoActitvity.class.getName(), i.intent.getComponent().getClassName());
        assertEquals(302, ((ProdutoMCommerceVO) i.intent.getSerializableExtra("produto")).getId());
    }

    /**
     * Buying with a required option unchosen shows a toast and leaves the cart empty. Once the
     * option is chosen, the cart holds one line with the options as sub-items.
     */
    @Test
    public void produtoRecusaSemObrigatorioEComprado() throws Exception {
        MainActivity m = home();
        ProdutoActitvity a = detalhe(categoria(m, "Lanches", "Hambúrguer artesanal").intent, "Pão australiano");
        ListView lv = (ListView) a.findViewById(R.id.list_produto);

        a.findViewById(R.id.bt_produto_comprar).performClick();
        assertEquals("Selecione os itens obrigatórios...", ShadowToast.getTextOfLatestToast());
        assertTrue(PedidoNovoProvider.getCarrinhoItens(a).isEmpty());

        // Clicking a second choice in a single-choice group replaces the first, so only "Ao ponto"
        // reaches the sub-items checked below.
        clicaLinha(lv, "Mal passado");
        clicaLinha(lv, "Ao ponto"); // one choice only
        clicaLinha(lv, "Bacon");
        lay(a);
        porTexto(lv, "Trocar").performClick(); // the swap group "Acompanhamento"
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 0); // Anéis de cebola
        // Raises the quantity from 1 to 2.
        a.findViewById(R.id.bt_qtd_mais).performClick();
        lay(a);
        assertTrue(texts(lv).contains("[Acompanhamento][Trocar][Anéis de cebola]"));
        assertTrue(texts(lv).contains("[Características Técnicas][Pão australiano]")); // from getProdutoDetalhe
        // The price shown stays the one-unit sum, 29.9 + 4 + 5 = 38.9, even at quantity 2. The
        // order total below doubles it to 77.8.
        assertEquals(StringUtil.DF_CURRENCY.format(29.9 + 4 + 5), ((TextView) a.findViewById(R.id.tv_produto_preco)).getText());

        a.findViewById(R.id.bt_produto_comprar).performClick();
        // Buying leaves the detail screen open, because the next purchase steps are shown inside
        // it.
        assertFalse(a.isFinishing()); // the purchase steps follow
        PedidoItemMCommerceVO item = PedidoNovoProvider.getCarrinhoItens(a).get(0);
        assertEquals(Arrays.asList("Hambúrguer artesanal x2.0"), nomes(PedidoNovoProvider.getCarrinhoItens(a)));
        assertEquals(Arrays.asList("Ao ponto x1.0", "Bacon x1.0", "Anéis de cebola x1.0"), nomes(item.getSubItens()));
        assertEquals(38.9 * 2, PedidoNovoProvider.getPedido(a).getTotal(), 0.001);
    }

    /**
     * A product from the Ofertas row is opened and a variant is bought. The purchase then goes
     * through the optional-products step, where a dessert is added, and on to the delivery address
     * step.
     */
    @Test
    public void etapasDeCompraOpcionaisECep() throws Exception {
        MainActivity m = home(); // the shipped settings turn both steps on
        ((View) porTexto(m.findViewById(R.id.ls_destaque), "Refrigerante lata").getParent()).performClick(); // row "Ofertas"
        ProdutoActitvity a = detalhe(shadowOf(m).getNextStartedActivity(), "Guaraná 350 ml");
        // Choosing this variant makes "Guaraná lata" the product bought, as the cart check below
        // shows.
        clicaLinha((ListView) a.findViewById(R.id.list_produto), "Guaraná 350 ml");
        a.findViewById(R.id.bt_produto_comprar).performClick();

        // "Continuar" is searched from the root view, because the step shown after buying is not
        // inside the product list.
        porTexto(a.findViewById(R.id.list_produto).getRootView(), "Continuar").performClick(); // adds nothing more
        TestServers.waitFor(() -> true);
        assertTrue(a.getFragmentManager().findFragmentById(R.id.ln_content) instanceof ProdutoOpcionaisFragment);
        lay(a);
        ExpandableListView ls = (ExpandableListView) a.findViewById(R.id.ls_produtos);
        // Clicking group position 0 expands it, so its children exist after the next layout.
        ls.performItemClick(ls.getChildAt(0), 0, 0); // opens "Sobremesas"
        lay(a);
        ((View) porTexto(ls, "Brownie").getParent().getParent()).findViewById(R.id.bt_produto_comprar).performClick();
        // The dessert's own buy button adds it as a separate cart line, next to the drink.
        assertEquals(Arrays.asList("Guaraná lata x1.0", "Brownie x1.0"), nomes(PedidoNovoProvider.getCarrinhoItens(a)));

        porTexto(ls.getRootView(), "Continuar").performClick();
        TestServers.waitFor(() -> true);
        assertTrue(a.getFragmentManager().findFragmentById(R.id.ln_content) instanceof EnderecoEntregaFOLFragment);
        // Both steps ran inside the same activity, which is still open.
        assertFalse(a.isFinishing());
    }

    /**
     * The pizza category opens PizzaActivity for request code 2000, with the size button of id 201
     * already checked. Two flavours are added and a third is refused, an extra is picked after a
     * rotation, and the finished pizza goes to the cart.
     */
    @Test
    public void pizzaComSaboresEExtrasVaiAoCarrinho() throws Exception {
        MainActivity m = home();
        ShadowActivity.IntentForResult i = categoria(m, "Pizzas", null);
        assertEquals(2000, i.requestCode);
        // Kept as a controller, not just the activity, so the test can recreate it later.
        org.robolectric.android.controller.ActivityController<PizzaActivity> tela = Robolectric.buildActivity(PizzaActivity.class, i.intent).setup();
        final PizzaActivity a = tela.get();
        TestServers.waitFor(() -> true);
        lay(a);
        assertTrue(texts(a.findViewById(R.id.view_tamanho)), ((android.widget.ToggleButton) a.findViewById(R.id.view_tamanho).findViewById(201)).isChecked());

        for (String sabor : new String[] {"Mussarela", "Calabresa"}) {
            a.findViewById(R.id.bt_add).performClick();
            TestServers.waitFor(() -> true);
            // The flavour picker is a DialogFragment tagged "sabores". Its list adapter may be set
            // later, so the test waits for it. The dialog has its own window, not under the
            // activity's decor view, so that window is laid out before a row is clicked.
            final DialogFragment sabores = (DialogFragment) a.getFragmentManager().findFragmentByTag("sabores");
            final ListView ls = (ListView) sabores.getDialog().findViewById(R.id.lv_sabores);
            TestServers.waitFor(() -> ls.getAdapter() != null);
            lay(sabores.getDialog().getWindow().getDecorView());
            clicaLinha(ls, sabor);
        }
        a.findViewById(R.id.bt_add).performClick();
        assertEquals("Você atingiu o número máximo de sabores (2).", ShadowToast.getTextOfLatestToast());
        // 21 = 10 + 11, half of each flavour's price, the same halves the cart line carries at the
        // end.
        assertEquals(StringUtil.DF_CURRENCY.format(21), ((TextView) a.findViewById(R.id.tv_preco)).getText());

        a.findViewById(R.id.bt_next).performClick();
        TestServers.waitFor(() -> a.getFragmentManager().findFragmentById(R.id.container) instanceof ExtrasFragment);
        // recreate() destroys a and builds a new activity, so everything after this is read from
        // b. The extras fragment and its list must come back filled.
        tela.recreate(); // a rotation on the extras screen
        final PizzaActivity b = tela.get();
        final View extras = b.getFragmentManager().findFragmentById(R.id.container).getView();
        TestServers.waitFor(() -> ((ListView) extras.findViewById(R.id.lv_extras)).getAdapter() != null);
        lay(b);
        clicaLinha((ListView) extras.findViewById(R.id.lv_extras), "Borda de catupiry");
        // Adding the extra raises the shown price by 6, from 21 to 27.
        assertEquals(StringUtil.DF_CURRENCY.format(27), ((TextView) extras.findViewById(R.id.tv_preco)).getText());
        extras.findViewById(R.id.bt_next).performClick();

        // Finishing the extras step closes the pizza activity. It leaves one cart line for product
        // 201, with each flavour at quantity 0.5.
        assertTrue(b.isFinishing());
        PedidoItemMCommerceVO item = PedidoNovoProvider.getCarrinhoItens(b).get(0);
        assertEquals(201, item.getProduto().getId());
        assertEquals(Arrays.asList("Mussarela x0.5", "Calabresa x0.5", "Borda de catupiry x1.0"), nomes(item.getSubItens()));
        // half of each flavour and the extra: the price the builder showed
        assertEquals(10 + 11 + 6, item.getPreco(), 0.001);
    }

    @Test
    public void codigoEscaneadoAbreProduto() throws Exception {
        MainActivity m = home();
        // The menu item at index 3 starts the scanner for request code 2000.
        m.onOptionsItemSelected(shadowOf(m).getOptionsMenu().getItem(3)); // "SCAN"
        ShadowActivity.IntentForResult scan = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(2000, scan.requestCode);
        // Cleared so the next getNextStartedActivity returns what the scan result starts, not the
        // scanner intent.
        shadowOf(m).clearNextStartedActivities();
        Activity leitor = abre(CaptureActivity.class, scan.intent); // the scanner's stand-in: the code is typed
        // The capture screen's first content child holds an EditText at index 0 and the confirming
        // button at index 1.
        ViewGroup ln = (ViewGroup) ((ViewGroup) leitor.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) ln.getChildAt(0)).setText("301");
        ln.getChildAt(1).performClick();
        // Passes the capture screen's result code and intent to MainActivity's onActivityResult,
        // which opens the product whose id was typed.
        shadowOf(m).receiveResult(scan.intent, shadowOf(leitor).getResultCode(), shadowOf(leitor).getResultIntent());
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals("Refrigerante lata", ((ProdutoMCommerceVO) i.getSerializableExtra("produto")).getName());

        // A numeric code with no matching product gives a toast naming the id. A non-numeric code
        // gives a plain not-found toast. Neither one starts an activity.
        shadowOf(m).callOnActivityResult(2000, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "7891000"));
        assertEquals("Produto de Id: 7891000 nao encontrado... ", ShadowToast.getTextOfLatestToast());
        shadowOf(m).callOnActivityResult(2000, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "abc"));
        assertEquals("Produto não encontrado.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(m).getNextStartedActivity());
    }

    @Test
    public void buscaEncontraEAbreProduto() throws Exception {
        MainActivity m = home();
        shadowOf(m).clickMenuItem(R.id.action_busca);
        BuscaActivity b = abre(BuscaActivity.class, shadowOf(m).getNextStartedActivity());
        ((EditText) b.findViewById(R.id.ed_busca)).setText("Lata");
        lay(b);
        ListView ls = (ListView) b.findViewById(R.id.ls_busca);
        String achados = texts(ls);
        assertTrue(achados, achados.contains("[Coca-Cola lata]") && achados.contains("[Refrigerante lata]") && !achados.contains("Água"));
        Spanned nome = (Spanned) ((TextView) porTexto(ls, "Refrigerante lata")).getText();
        ForegroundColorSpan[] marcas = nome.getSpans(0, nome.length(), ForegroundColorSpan.class);
        // Exactly one span marks the match, and it covers only the matched word.
        assertEquals(1, marcas.length);
        assertEquals("lata", nome.subSequence(nome.getSpanStart(marcas[0]), nome.getSpanEnd(marcas[0])).toString());
        clicaLinha(ls, "Refrigerante lata");
        assertEquals(301, ((ProdutoMCommerceVO) shadowOf(b).getNextStartedActivity().getSerializableExtra("produto")).getId());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void varianteObrigatoriaSubstituiOProduto() throws Exception {
        // Product 301 demands a choice before buying, and only the last choice clicked is kept.
        // Buying then puts product 312 itself in the cart with no sub-items, in place of 301 with
        // an option.
        MainActivity m = home();
        m.showProdutoDetalhe(301);
        ProdutoActitvity a = detalhe(shadowOf(m).getNextStartedActivity(), "Guaraná 350 ml");
        a.findViewById(R.id.bt_produto_comprar).performClick();
        assertEquals("Selecione os itens obrigatórios...", ShadowToast.getTextOfLatestToast());

        ListView lv = (ListView) a.findViewById(R.id.list_produto);
        clicaLinha(lv, "Coca-Cola 350 ml");
        clicaLinha(lv, "Guaraná 350 ml");
        a.findViewById(R.id.bt_produto_comprar).performClick();
        // a type-1000 choice is the product bought, alone
        PedidoItemMCommerceVO item = PedidoNovoProvider.getCarrinhoItens(a).get(0);
        assertEquals(312, item.getProduto().getId());
        assertTrue(item.getSubItens().isEmpty());
    }

    @Test
    public void precoDoItemComSubitens() {
        // 10 + 20 × 0.5 + 30 × 0.5 + 4 × 1 = 39: each sub-item adds its price times its quantity
        // to the base price.
        PedidoItemMCommerceVO pizza = item(10, 1, 0, item(20, 0.5f, 0), item(30, 0.5f, 0), item(4, 1, 0));
        assertEquals(10 + 25 + 4, pizza.getPreco(), 0.001);
        // price_type 2 of the first sub-item: the sum is averaged over the sub-items
        PedidoItemMCommerceVO media = item(0, 1, 0, item(20, 1, 2), item(30, 1, 2));
        // (20 + 30) / 2 = 25, on a base price of 0.
        assertEquals(25, media.getPreco(), 0.001);
    }

    /**
     * Sets the price on both the product and the item. The sub-item list is replaced only when
     * sub-items are given.
     */
    static PedidoItemMCommerceVO item(double preco, float qtd, int priceType, PedidoItemMCommerceVO... subs) {
        ProdutoMCommerceVO p = new ProdutoMCommerceVO();
        p.setPrice(preco);
        PedidoItemMCommerceVO i = new PedidoItemMCommerceVO(p, 0, qtd, preco, 0);
        i.setPriceType(priceType);
        if (subs.length > 0) i.setSubItens(Arrays.asList(subs));
        return i;
    }
}
