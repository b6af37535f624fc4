/*
 * Drives the checkout through the app's real activities under Robolectric: each test fills the
 * cart through PedidoNovoProvider, opens each screen from the Intent the previous screen started,
 * clicks views found by their text, and checks totals, dialogs and what the providers hold
 * afterwards. setUp starts the test servers and closes the database handler so each test works on
 * its own application's data. tearDown puts back ShopServer's static status step and clock, which
 * some tests change. The helpers build on each other in a fixed order: abreMain waits for the
 * startup fetch, abreCarrinho opens the cart from the menu badge, and fazPedido places a whole
 * cash delivery order on top of both.
 */
package com.cyrerio.mcommerce;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrerio.mcommerce.checkout.CartActivity;
import com.cyrerio.mcommerce.checkout.PagamentoActivity;
import com.cyrerio.mcommerce.endereco.EnderecoEntregaFOLActivity;
import com.cyrerio.mcommerce.pedido.PedidoDetalheActivity;
import com.cyrerio.mcommerce.perfil.UsuarioLoginActivity;
import com.cyrerio.mcommerce.provider.CartaoProvider;
import com.cyrerio.mcommerce.provider.DBHandler;
import com.cyrerio.mcommerce.provider.PedidoNovoProvider;
import com.cyrerio.mcommerce.provider.PedidoProvider;
import com.cyrerio.mcommerce.provider.PerfilProvider;
import com.cyrerio.mcommerce.provider.ProdutoProvider;
import com.cyrerio.mcommerce.server.ServerDelegate;
import com.cyrerio.mcommerce.vo.PedidoItemMCommerceVO;
import com.cyrerio.mcommerce.vo.PedidoMCommerceVO;
import com.cyrerio.mcommerce.vo.ProdutoMCommerceVO;
import com.cyrerio.mcommerce.vo.UsuarioMCommerceVO;
import com.cyrerio.vo.EnderecoVO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Clock;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;

import standin.ShopServer;

/** Cart, delivery or takeaway, checkout, payment and order tracking, from the screens the app opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class CheckoutTest {
    /**
     * Set in setUp; every provider and ServerDelegate in the tests is built on it, and abreMain
     * looks in its files dir for the fetched payment methods.
     */
    Application app;
    /**
     * Set by abreMain; fazPedido pauses MainActivity through it while the checkout screens are in
     * front and resumes it afterwards, as Android would when the user comes back.
     */
    ActivityController<MainActivity> mainCtl;

    @Before
    public void setUp() throws Exception {
        // The servers must answer before any activity starts, because MainActivity fetches the
        // catalogue and payment methods as soon as it is set up.
        TestServers.start();
        app = RuntimeEnvironment.getApplication();
        // Drops the database handler left from an earlier test, so the providers of this test open
        // the database of this test's application.
        DBHandler.finaliza();
    }

    @After
    public void tearDown() {
        // ShopServer's fields are static and outlive the test. A one-millisecond status step or a
        // fixed clock left behind would change order statuses and store hours in every later test,
        // so both are put back even when the test fails.
        ShopServer.statusStepMillis = 60000;
        ShopServer.clock = Clock.systemDefaultZone();
    }

    // ---- helpers

    static View porTexto(View v, String texto) {
        // Matches on a prefix and only on views that are shown, so a payment row such as "Dinheiro
        // (troco para: R$ 50..." is found by its start and labels on hidden pager pages are
        // skipped. The search is depth-first and the first match in child order wins; no match
        // returns null.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(texto)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = porTexto(((ViewGroup) v).getChildAt(i), texto);
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * Depth-first search for the first view of the given class; used where the test does not name
     * a view's id, such as the CVV field inside a dialog.
     */
    static View primeiro(View v, Class<?> c) {
        if (c.isInstance(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = primeiro(((ViewGroup) v).getChildAt(i), c);
            if (r != null) return r;
        }
        return null;
    }

    /** The list row that shows v. */
    static View linha(View v) {
        while (!(v.getParent() instanceof android.widget.AdapterView)) v = (View) v.getParent();
        // The loop above climbs until the parent is an AdapterView, so v is now the list's direct
        // child, the row. A view that sits in no list would climb past the decor view, whose
        // parent is not a View, and fail on the cast.
        return v;
    }

    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks the row (the nearest clickable parent) that shows the text. */
    static void clicaLinha(View raiz, String texto) {
        // In payment rows the click listener sits on a parent of the label, so the climb goes up
        // until a view that has one. A text that is not on screen leaves v null and the climb
        // throws.
        View v = porTexto(raiz, texto);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Runs what the click posted, such as showing a dialog or redrawing the list, before the
        // caller reads the screen.
        idle();
    }

    static void idle() {
        // Runs every task that is due now on the paused main looper without moving its clock; work
        // delayed into the future needs idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialogo() {
        // The dialog created last, so each step that opens a dialog reads it right after the click
        // that opened it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    <T extends Activity> T abre(Class<T> c, Intent i) {
        // The Intent is copied so each activity owns its own, and a null one lets Robolectric
        // supply a default. setup() takes the activity through create, start, resume and visible,
        // so its views are laid out and its startup work has begun.
        return Robolectric.buildActivity(c, i == null ? null : new Intent(i)).setup().get();
    }

    /** MainActivity once it has fetched the catalogue and the payment methods. */
    MainActivity abreMain() throws Exception {
        // Kept in mainCtl so fazPedido can pause and resume the same instance.
        mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainCtl.get();
        // The payment methods file and product 101 in the local catalogue are the two results of
        // the startup fetch that later steps need: the payment screen lists the methods, and
        // poeNoCarrinho reads its products from the catalogue.
        TestServers.waitFor(() -> new File(app.getFilesDir(), "meios_pagamento_server.json").exists()
                && new ProdutoProvider(app).getProdutoByID(101) != null);
        return main;
    }

    void poeNoCarrinho(int id, int qtd) {
        // Reads the product from the local catalogue, so abreMain must have finished first; an
        // unknown id gives null and getType throws.
        ProdutoMCommerceVO p = new ProdutoProvider(app).getProdutoByID(id);
        // The cart line takes the product's own type and price with the requested quantity, so
        // totals follow the catalogue: 2 of product 101 at 18.50 make 37.00.
        PedidoNovoProvider.addItemCarrinho(app, new PedidoItemMCommerceVO(p, p.getType(), qtd, p.getPrice(), 0));
    }

    /** The delivery address the product's address step leaves on the order (CEP in the area of store 1, freight 5.00). */
    void enderecoDeEntrega() {
        // The address comes from the server's CEP lookup, as the app's own address step gets it,
        // then gets the number, complement and recipient the app asks for before it is stored as
        // the order's delivery information.
        Map<String, Object> e = ServerDelegate.getInstance(app).getEnderecoByCEP("90010000");
        EnderecoVO end = new EnderecoVO(e);
        end.setNumero(100);
        end.setComplemento("ap 2");
        end.setDestinatario("Cliente Exemplo");
        PedidoNovoProvider.setInformacoesEndereco(app, end.toMapObject());
    }

    /**
     * Types the e-mail and the password the shop's test user has, then clicks Entrar. The login
     * screen finishes only after the server accepted the pair, so waiting on isFinishing covers
     * the round trip and any stored profile data.
     */
    void login(Activity login, String email) throws Exception {
        ((EditText) login.findViewById(R.id.ed_perfil_email)).setText(email);
        ((EditText) login.findViewById(R.id.ed_perfil_senha)).setText("segredo1");
        porTexto(login.getWindow().getDecorView(), "Entrar").performClick();
        TestServers.waitFor(login::isFinishing);
    }

    /** The cart as the main menu's cart badge opens it, once its delivery check has answered. */
    CartActivity abreCarrinho(MainActivity main, ActivityController<CartActivity>[] ctl) throws Exception {
        // Rebuilding the options menu makes the badge show the cart as it is now; idle lets the
        // menu creation run before the badge is read.
        main.invalidateOptionsMenu();
        idle();
        // The click goes to the badge's action view, which carries the listener, and the Intent it
        // starts is then built into a real CartActivity with that Intent.
        shadowOf(main).getOptionsMenu().findItem(R.id.action_cart).getActionView().performClick();
        ActivityController<CartActivity> c = Robolectric.buildActivity(CartActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // ctl is an out-parameter: callers that later pause or resume the cart pass a one-element
        // array and get the controller back in it.
        if (ctl != null) ctl[0] = c;
        final CartActivity cart = c.get();
        // The cart asks the server whether it can serve the order, and the loading bar stays up
        // until the answer arrives; freight, totals and the finish button are only meaningful
        // after that.
        TestServers.waitFor(() -> cart.findViewById(R.id.ln_barra_loading).getVisibility() != View.VISIBLE);
        return cart;
    }

    /** A delivery order of one X-Burger that the shop's user pays in cash, through the cart and payment screens. */
    PedidoMCommerceVO fazPedido(MainActivity main) throws Exception {
        // Logged in first, so finishing the cart goes straight to payment instead of the login
        // screen that finalizarSemLoginPedeLoginDepoisPagaEmDinheiroComTroco walks through. One
        // X-Burger plus 5.00 freight gives an order of 23.50.
        login(abre(UsuarioLoginActivity.class, null), "cliente@exemplo.com");
        poeNoCarrinho(101, 1);
        enderecoDeEntrega();
        CartActivity cart = abreCarrinho(main, null);
        // MainActivity is paused while the cart and payment screens are in front, so that the
        // resume after the order makes it read the new order in progress.
        mainCtl.pause();
        cart.findViewById(R.id.bt_finalizar_compra).performClick();
        final PagamentoActivity pag = abre(PagamentoActivity.class, shadowOf(cart).getNextStartedActivity());
        clicaLinha(pag.getWindow().getDecorView(), "Dinheiro");
        // Cash opens the change dialog; its positive button accepts the dialog's default choice.
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        pag.findViewById(R.id.bt_pagamento_finalizar).performClick();
        // The payment screen finishes only once the server has taken the order.
        TestServers.waitFor(pag::isFinishing);
        mainCtl.resume();
        idle();
        // The order just placed, read back from local storage; callers compare its id with what
        // the order screens show.
        return new PedidoProvider(app).getUltimoPedidoEmAndamento();
    }

    // ---- jobs

    @SuppressWarnings("unchecked")
    @Test
    public void carrinhoQuantidadesRemocaoObservacaoTotais() throws Exception {
        MainActivity main = abreMain();
        poeNoCarrinho(101, 2);
        poeNoCarrinho(301, 1);
        // Two X-Burgers and one soft drink; the badge counts units, 2 + 1 = 3, not the two cart
        // lines.
        main.invalidateOptionsMenu();
        idle();
        View badge = shadowOf(main).getOptionsMenu().findItem(R.id.action_cart).getActionView();
        assertEquals("3", ((TextView) badge.findViewById(R.id.hotlist_hot)).getText().toString());
        // Java allows no generic array creation, hence the raw array and the unchecked warning
        // suppressed on the method.
        ActivityController<CartActivity>[] ctl = new ActivityController[1];
        CartActivity cart = abreCarrinho(main, ctl);
        // 2 × 18.50 + 1 × 6.00 = 43.00.
        assertEquals("R$ 43.00", texto(cart, R.id.tv_total_compra));
        ((EditText) cart.findViewById(R.id.ed_carrinho_mensagem)).setText("sem cebola");

        // Plus on the X-Burger row raises it to 3: 3 × 18.50 + 6.00 = 61.50.
        linha(porTexto(cart.findViewById(R.id.ls_content), "X-Burger")).findViewById(R.id.bt_qtd_mais).performClick();
        idle();
        assertEquals("R$ 61.50", texto(cart, R.id.tv_total_compra));

        // Minus at quantity 1 does not go to zero; it asks whether to remove the line.
        linha(porTexto(cart.findViewById(R.id.ls_content), "Refrigerante")).findViewById(R.id.bt_qtd_menos).performClick();
        idle();
        assertEquals("Deseja remover Refrigerante lata do carrinho? ", shadowOf(dialogo()).getMessage().toString());
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(porTexto(cart.findViewById(R.id.ls_content), "Refrigerante"));
        // With the drink gone only 3 × 18.50 = 55.50 is left.
        assertEquals("R$ 55.50", texto(cart, R.id.tv_total_compra));
        assertEquals("sem cebola", texto(cart, R.id.ed_carrinho_mensagem)); // kept through the redraws
        // Pausing the cart is when the note reaches PedidoNovoProvider; the assertions below read
        // it from there, not from the screen.
        ctl[0].pause();
        assertEquals("sem cebola", PedidoNovoProvider.getObservacaoPedido(app));
        assertEquals(1, PedidoNovoProvider.getCarrinhoItens(app).size());
        // The quantity is a float; a delta of 0 demands exactly 3.
        assertEquals(3f, PedidoNovoProvider.getCarrinhoItens(app).get(0).getQuantidade(), 0);
    }

    /**
     * Delivery address from the CEP back to the cart, where freight, total, chosen date and
     * period, and store are checked.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void enderecoDeEntregaPeloCepVoltaAoCarrinhoComFrete() throws Exception {
        MainActivity main = abreMain();
        poeNoCarrinho(101, 2);
        ActivityController<CartActivity>[] ctl = new ActivityController[1];
        final CartActivity cart = abreCarrinho(main, ctl);
        // With no delivery address the cart shows the prompt to complete the information in place
        // of the totals bar.
        assertTrue(texto(cart, R.id.tv_loja_fechada).startsWith("Complete suas informações"));

        porTexto(cart.getWindow().getDecorView(), "Informar endereço").performClick();
        Intent ie = shadowOf(cart).getNextStartedActivity();
        // The cart starts an implicit Intent; resolving it through the package manager checks that
        // the manifest sends it to EnderecoEntregaFOLActivity.
        assertEquals("action_endereco", ie.getAction());
        assertEquals(EnderecoEntregaFOLActivity.class.getName(),
                app.getPackageManager().resolveActivity(ie, 0).activityInfo.name);
        // The cart is paused as it would be behind the address screen, and resumed below only
        // after its result is delivered.
        ctl[0].pause();
        final EnderecoEntregaFOLActivity end = abre(EnderecoEntregaFOLActivity.class, ie);
        ((EditText) end.findViewById(R.id.ed_endereco_cep)).setText("90010000");
        // Typing the CEP starts the server lookup; the delivery estimate appearing marks that the
        // answer for the address's store arrived.
        TestServers.waitFor(() -> texto(end, R.id.ed_entrega_previsao).equals("40 min."));
        assertTrue(texto(end, R.id.tv_endereco_resumo).startsWith("Rua dos Andradas"));
        Spinner datas = end.findViewById(R.id.sp_entrega_data);
        Spinner turnos = end.findViewById(R.id.sp_entrega_turno);
        assertTrue(datas.isShown() && turnos.isShown());
        // Picking the last date reloads the period spinner for that date, so idle runs before the
        // period is chosen; otherwise the period could belong to the first date.
        datas.setSelection(datas.getAdapter().getCount() - 1); // the last date and its last period
        idle();
        turnos.setSelection(turnos.getAdapter().getCount() - 1);
        // The text the cart should show: the date label plus the start of the period, the part of
        // "start - end" before the separator.
        String escolha = datas.getSelectedItem() + " " + turnos.getSelectedItem().toString().split(" - ")[0];
        ((EditText) end.findViewById(R.id.ed_endereco_numero)).setText("100");
        ((EditText) end.findViewById(R.id.ed_entrega_remetente)).setText("Ana");
        end.findViewById(R.id.bt_endereco_confirmar).performClick();
        assertTrue(end.isFinishing());
        // Confirming finishes the screen with RESULT_OK and the address as a serializable
        // "endereco" extra.
        assertEquals(Activity.RESULT_OK, shadowOf(end).getResultCode());
        Intent resultado = shadowOf(end).getResultIntent();
        assertEquals("90010000", ((EnderecoVO) resultado.getSerializableExtra("endereco")).getCep());

        // The result is handed to the cart by hand, with the same request Intent, as Android would
        // deliver it on return.
        shadowOf(cart).receiveResult(ie, Activity.RESULT_OK, resultado);
        ctl[0].resume();
        // The totals bar shows once the cart has recomputed freight for the new address.
        TestServers.waitFor(() -> cart.findViewById(R.id.ln_barra).getVisibility() == View.VISIBLE);
        assertEquals("R$ 5.00", texto(cart, R.id.tv_total_frete));
        // 2 × 18.50 = 37.00 in items plus 5.00 freight gives 42.00, and the order is now on store
        // 1.
        assertEquals("R$ 42.00", texto(cart, R.id.tv_total));
        assertTrue(cart.findViewById(R.id.bt_finalizar_compra).isEnabled());
        assertTrue(texto(cart, R.id.tv_endereco_resumo).startsWith("Rua dos Andradas, 100"));
        assertEquals(escolha, texto(cart, R.id.tv_endereco_entrega));
        assertEquals(1, PedidoNovoProvider.getPedido(app).getIdLoja());
    }

    /**
     * Takeaway: the store list, a store closed at this time with no finish bar, then an open store
     * whose finish asks for confirmation.
     */
    @Test
    public void retiradaNaLojaEscolhidaFechadaNoDomingoOuAbertaComConfirmacao() throws Exception {
        // ShopServer decides store hours from this clock, fixed here at a Sunday morning instant;
        // tearDown restores the system clock.
        ShopServer.clock = Clock.fixed(ZonedDateTime.of(2026, 12, 13, 10, 0, 0, 0, ZoneId.systemDefault()).toInstant(),
                ZoneId.systemDefault());
        MainActivity main = abreMain();
        poeNoCarrinho(101, 2);
        final CartActivity cart = abreCarrinho(main, null);
        ((ViewPager) cart.findViewById(R.id.pager_entrega)).setCurrentItem(1);
        // Page 1 of the delivery pager is takeaway; idleFor moves the looper's clock so delayed
        // work posted by the page change runs, and the cart then asks the server again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        TestServers.waitFor(() -> cart.findViewById(R.id.ln_barra_loading).getVisibility() != View.VISIBLE);
        assertTrue(PedidoNovoProvider.getPedido(app).isRetirarBalcao());

        porTexto(cart.getWindow().getDecorView(), "Selecionar loja").performClick();
        ListView lojas = dialogo().findViewById(R.id.ls_endereco_retirada);
        // Two stores in the dialog; position 1 is closed at this hour and position 0 is the one
        // open around the clock.
        assertEquals(2, lojas.getAdapter().getCount());
        lojas.performItemClick(lojas.getChildAt(1), 1, 0);
        idle();
        TestServers.waitFor(() -> cart.findViewById(R.id.ln_barra_loading).getVisibility() != View.VISIBLE
                && cart.findViewById(R.id.ln_barra_loja_fechada).getVisibility() == View.VISIBLE);
        // A closed store stays on the order but shows the closed bar; takeaway has no freight, so
        // 0.00.
        assertTrue(texto(cart, R.id.tv_loja_fechada).startsWith("Loja Paulista está fechada agora"));
        assertEquals("Loja Paulista", texto(cart, R.id.tv_nome_loja));
        assertEquals("R$ 0.00", texto(cart, R.id.tv_total_frete));
        assertEquals(2, PedidoNovoProvider.getPedido(app).getIdLoja());

        porTexto(cart.getWindow().getDecorView(), "Alterar loja").performClick();
        lojas = dialogo().findViewById(R.id.ls_endereco_retirada);
        lojas.performItemClick(lojas.getChildAt(0), 0, 0);
        idle();
        TestServers.waitFor(() -> cart.findViewById(R.id.ln_barra).getVisibility() == View.VISIBLE);
        // Takeaway total is the items alone: 2 × 18.50 = 37.00.
        assertEquals("R$ 37.00", texto(cart, R.id.tv_total));
        cart.findViewById(R.id.bt_finalizar_compra).performClick();
        // Finishing a takeaway order asks for confirmation naming the chosen store.
        AlertDialog confirma = dialogo();
        assertTrue(shadowOf(confirma).getMessage().toString().contains("Loja Centro (24 h)"));
        confirma.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Nobody is logged in, so confirming leads to the login screen, not to payment.
        assertEquals(UsuarioLoginActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * An address outside every store's area: no store, no freight and no way to pay.
     */
    @Test
    public void foraDaAreaDeEntregaSemFreteNemPagamento() throws Exception {
        MainActivity main = abreMain();
        poeNoCarrinho(101, 1);
        // A CEP the server places outside the delivery area of both stores.
        EnderecoVO canoas = new EnderecoVO(ServerDelegate.getInstance(app).getEnderecoByCEP("92010000"));
        canoas.setNumero(10);
        PedidoNovoProvider.setInformacoesEndereco(app, canoas.toMapObject());
        CartActivity cart = abreCarrinho(main, null);
        assertEquals("Fora da área de entrega. Verifique o CEP informado.", texto(cart, R.id.tv_loja_fechada));
        // No store takes the order, so the totals bar with the finish button stays hidden, freight
        // is zero and the store id is 0.
        assertNotEquals(View.VISIBLE, cart.findViewById(R.id.ln_barra).getVisibility());
        assertEquals("R$ 0.00", texto(cart, R.id.tv_total_frete));
        assertEquals(0, PedidoNovoProvider.getPedido(app).getIdLoja());
    }

    /**
     * Finish without login, log in, pay cash with change, then the cart opens the order's detail.
     */
    @Test
    public void finalizarSemLoginPedeLoginDepoisPagaEmDinheiroComTroco() throws Exception {
        MainActivity main = abreMain();
        poeNoCarrinho(101, 2);
        enderecoDeEntrega();
        final CartActivity cart = abreCarrinho(main, null);
        cart.findViewById(R.id.bt_finalizar_compra).performClick();
        Intent il = shadowOf(cart).getNextStartedActivity();
        // Nobody is logged in, so finishing starts the login screen first.
        assertEquals(UsuarioLoginActivity.class.getName(), il.getComponent().getClassName());
        Activity login = abre(UsuarioLoginActivity.class, il);
        login(login, "cliente@exemplo.com");
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // The login result returned to the cart makes it go on to the payment screen.
        shadowOf(cart).receiveResult(il, Activity.RESULT_OK, null);
        Intent ip = shadowOf(cart).getNextStartedActivity();
        assertEquals(PagamentoActivity.class.getName(), ip.getComponent().getClassName());
        final PagamentoActivity pag = abre(PagamentoActivity.class, ip);
        // 2 × 18.50 + 5.00 freight = 42.00.
        assertEquals("R$ 42.00", texto(pag, R.id.tv_pagamento_total));
        clicaLinha(pag.getWindow().getDecorView(), "Dinheiro");
        AlertDialog troco = dialogo();
        // Choosing change needs the amount typed; the row label then shows the amount, matched by
        // its start since the formatting after it is not fixed.
        troco.findViewById(R.id.rb_dinheiro_com_troco).performClick();
        ((EditText) troco.findViewById(R.id.ed_dinheito_troco_valor)).setText("50");
        troco.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(porTexto(pag.getWindow().getDecorView(), "Dinheiro (troco para: R$ 50"));
        pag.findViewById(R.id.bt_pagamento_finalizar).performClick();
        TestServers.waitFor(pag::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pag).getResultCode());
        // A placed order clears the new-order storage; the placed order is read from
        // PedidoProvider instead.
        assertNull(PedidoNovoProvider.getPedido(app));

        PedidoMCommerceVO pedido = new PedidoProvider(app).getUltimoPedidoEmAndamento();
        assertEquals(42.0, pedido.getTotal(), 0.001);
        // The change choice is kept in the order's payment map.
        assertEquals("PAGAMENTO_DINHEIRO_TIPO_TROCO", pedido.getMapPagamento().get("PAGAMENTO_DINHEIRO_TIPO"));
        // Handing the payment result back makes the cart open the order's detail with the order as
        // extra, then finish itself.
        shadowOf(cart).receiveResult(ip, Activity.RESULT_OK, null);
        Intent id = shadowOf(cart).getNextStartedActivity();
        assertEquals(PedidoDetalheActivity.class.getName(), id.getComponent().getClassName());
        assertEquals(pedido.getId(), ((PedidoMCommerceVO) id.getSerializableExtra("pedido")).getId());
        assertTrue(cart.isFinishing());
    }

    @Test
    public void maquinaDeCartaoComBandeira() throws Exception {
        // Logged in before the cart, so finishing goes straight to payment; three soft drinks,
        // paid on the card machine at delivery.
        MainActivity main = abreMain();
        login(abre(UsuarioLoginActivity.class, null), "cliente@exemplo.com");
        poeNoCarrinho(301, 3);
        enderecoDeEntrega();
        CartActivity cart = abreCarrinho(main, null);
        cart.findViewById(R.id.bt_finalizar_compra).performClick();
        final PagamentoActivity pag = abre(PagamentoActivity.class, shadowOf(cart).getNextStartedActivity());
        clicaLinha(pag.getWindow().getDecorView(), "Cartão na máquina");
        ListView bandeiras = dialogo().getListView();
        // Three brands in the dialog; position 1 is the one the row then shows in capitals and the
        // order stores in lower case.
        assertEquals(3, bandeiras.getAdapter().getCount());
        bandeiras.performItemClick(bandeiras.getChildAt(1), 1, 0);
        idle();
        assertNotNull(porTexto(pag.getWindow().getDecorView(), "Cartão na máquina (MASTERCARD)"));
        pag.findViewById(R.id.bt_pagamento_finalizar).performClick();
        TestServers.waitFor(pag::isFinishing);
        PedidoMCommerceVO pedido = new PedidoProvider(app).getUltimoPedidoEmAndamento();
        assertEquals("mastercard", pedido.getMapPagamento().get("PAGAMENTO_MAQUINA_BANDEIRA"));
    }

    /**
     * A saved card picked with a typed CVV and split into two instalments.
     */
    @Test
    public void cartaoSalvoComCvvEmDuasParcelas() throws Exception {
        MainActivity main = abreMain();
        UsuarioMCommerceVO u = new UsuarioMCommerceVO();
        // nanoTime gives each run a new e-mail, so registration is not refused as a duplicate.
        u.setLogin("cartao" + System.nanoTime() + "@exemplo.com");
        u.setSenha("segredo1");
        u.setNome("Cliente Cartão");
        u.setTelefoneDDD("51");
        u.setTelefone("999990001");
        assertEquals("OK", ServerDelegate.getInstance(app).cadastrar(u).get("status"));
        new PerfilProvider(app).setUsuarioLogado(u);
        Map<String, Object> novo = new HashMap<>();
        novo.put("bandeira", "elo");
        novo.put("numero_cartao", "4111111111111111");
        novo.put("validade", "209912");
        novo.put("cvv", "123");
        // The server registers the full card and returns its token; the local row keeps the masked
        // number, that token, the brand and type 1.
        String token = (String) ServerDelegate.getInstance(app).adicionarCartaoCompleto(novo).get("token_cartao");
        new CartaoProvider(app).insert("xxxx 1111", token, "elo", 1);

        poeNoCarrinho(102, 4);
        enderecoDeEntrega();
        CartActivity cart = abreCarrinho(main, null);
        cart.findViewById(R.id.bt_finalizar_compra).performClick();
        final PagamentoActivity pag = abre(PagamentoActivity.class, shadowOf(cart).getNextStartedActivity());
        clicaLinha(pag.getWindow().getDecorView(), "xxxx 1111");
        // Picking a saved card opens a dialog asking for its CVV; the first EditText in it takes
        // the value.
        AlertDialog cvv = dialogo();
        ((EditText) primeiro(cvv.getWindow().getDecorView(), EditText.class)).setText("321");
        cvv.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The instalment spinner lives in the card's own row; it offers two choices and position 1
        // is the count 2 that the order records.
        Spinner parcelas = linha(porTexto(pag.getWindow().getDecorView(), "xxxx 1111")).findViewById(R.id.pagamento_spinner_parcela);
        assertEquals(2, parcelas.getAdapter().getCount());
        parcelas.setSelection(1);
        idle();
        ExpandableListView meios = pag.findViewById(R.id.ls_pagamento);
        ((BaseExpandableListAdapter) meios.getExpandableListAdapter()).notifyDataSetChanged();
        idle(); // the rows are bound again; the chosen instalments stay
        // The order is placed with the card token and the instalments kept through the rebind.
        pag.findViewById(R.id.bt_pagamento_finalizar).performClick();
        TestServers.waitFor(pag::isFinishing);
        Map<String, String> pg = new PedidoProvider(app).getUltimoPedidoEmAndamento().getMapPagamento();
        assertEquals(token, pg.get("4PAY_TOKEN_CARTAO"));
        // The CVV in the order is the one typed in the dialog, not the one given when the card was
        // registered.
        assertEquals("321", pg.get("4PAY_CVV_CARTAO"));
        assertEquals("2", pg.get("4PAY_NRO_PARCELAS"));
    }

    /**
     * Payment refused: no method chosen, then online credit card with no saved card.
     */
    @Test
    public void pagamentoOnlineSemCartaoRecusadoPeloServidor() throws Exception {
        MainActivity main = abreMain();
        login(abre(UsuarioLoginActivity.class, null), "cliente@exemplo.com");
        poeNoCarrinho(301, 1);
        enderecoDeEntrega();
        CartActivity cart = abreCarrinho(main, null);
        cart.findViewById(R.id.bt_finalizar_compra).performClick();
        final PagamentoActivity pag = abre(PagamentoActivity.class, shadowOf(cart).getNextStartedActivity());
        // Finishing with no method chosen shows only a toast and places nothing.
        pag.findViewById(R.id.bt_pagamento_finalizar).performClick();
        assertEquals(app.getString(R.string.pagamento_selecione), ShadowToast.getTextOfLatestToast());
        clicaLinha(pag.getWindow().getDecorView(), "Cartão de crédito");
        pag.findViewById(R.id.bt_pagamento_finalizar).performClick();
        // With no card registered the server refuses the online payment and its message becomes
        // the toast.
        TestServers.waitFor(() -> "Cartão não encontrado.".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the screen stays open, the cart keeps its one line and no order is
        // recorded.
        assertFalse(pag.isFinishing());
        assertEquals(1, PedidoNovoProvider.getCarrinhoItens(app).size());
        assertNull(new PedidoProvider(app).getUltimoPedidoEmAndamento());
    }

    @Test
    public void pedidoAtualNoMenuAcompanhaStatusDoServidor() throws Exception {
        // A one-hour status step keeps the order at its first status while the detail screen is
        // opened and checked.
        ShopServer.statusStepMillis = 3600000;
        MainActivity main = abreMain();
        PedidoMCommerceVO pedido = fazPedido(main);
        // After the order, MainActivity's resume shows the current-order menu item.
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_pedido_atual).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_pedido_atual);
        mainCtl.pause();
        Intent i = shadowOf(main).getNextStartedActivity();
        final PedidoDetalheActivity det = abre(PedidoDetalheActivity.class, i);
        assertEquals(String.valueOf(pedido.getId()), texto(det, R.id.tv_pedido_numero));
        // Moves the looper's clock one second so delayed work the detail screen posted runs and
        // its status request goes out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestServers.waitFor(() -> "Pedido recebido".equals(texto(det, R.id.tv_pedido_status)));

        // With a one-millisecond step the server moves the order through all its statuses; thirty
        // seconds of looper time lets the screen's repeated requests reach the last one.
        ShopServer.statusStepMillis = 1;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        TestServers.waitFor(() -> "Entregue".equals(texto(det, R.id.tv_pedido_status)));
        // The last status is stored locally as 80, and an order with it no longer counts as in
        // progress.
        assertEquals(80, new PedidoProvider(app).getPedidoById(pedido.getId()).getStatus());
        assertNull(new PedidoProvider(app).getUltimoPedidoEmAndamento());
    }

    @Test
    public void ultimosPedidosNoMenuLateralAbremDetalhe() throws Exception {
        MainActivity main = abreMain();
        PedidoMCommerceVO pedido = fazPedido(main);
        // The home button opens the side drawer, which lists the recent orders.
        shadowOf(main).clickMenuItem(android.R.id.home);
        idle();
        ExpandableListView drawer = main.findViewById(R.id.left_drawer);
        TextView numero = drawer.findViewById(R.id.tv_pedido_numero);
        assertEquals(String.valueOf(pedido.getId()), numero.getText().toString());
        assertEquals("Cliente Exemplo", ((TextView) drawer.findViewById(R.id.tv_pedido_destinatario)).getText().toString());
        View linha = linha(numero);
        // An ExpandableListView needs the flat position of the row, found from the row view, for
        // the click to reach its listener.
        drawer.performItemClick(linha, drawer.getPositionForView(linha), 0);
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals("action_pedido_detalhe", i.getAction());
        // The drawer sends an implicit Intent; the manifest must route it to
        // PedidoDetalheActivity.
        assertEquals(PedidoDetalheActivity.class.getName(), app.getPackageManager().resolveActivity(i, 0).activityInfo.name);
        Activity det = abre(PedidoDetalheActivity.class, i);
        assertEquals(String.valueOf(pedido.getId()), texto(det, R.id.tv_pedido_numero));
        assertNotNull(porTexto(det.getWindow().getDecorView(), "X-Burger"));
    }
}
