/*
 * Checks the cart and order rules in PedidoNovoProvider and PedidoProvider against a local shop
 * server. The tests cover sub-item pricing, merging and matching cart lines by their sub-items,
 * delivery fees and freight, the map sent to close an order, which stored orders count as in
 * progress, and the status time the server reports. setUp starts the servers and calls
 * DBHandler.finaliza() before each test. Tests that change the static ShopServer clock or the
 * ServerDelegate facade rely on tearDown to put both back for later tests.
 * pedidoProntoParaFechar() builds the complete logged-in cart that three tests close.
 */
package com.cyrerio.mcommerce;

import static org.junit.Assert.*;

import android.app.Application;

import com.cyrerio.mcommerce.provider.DBHandler;
import com.cyrerio.mcommerce.provider.PedidoNovoProvider;
import com.cyrerio.mcommerce.provider.PedidoProvider;
import com.cyrerio.mcommerce.provider.PerfilProvider;
import com.cyrerio.mcommerce.server.ServerDelegate;
import com.cyrerio.mcommerce.server.VerificaPedidoStatus;
import com.cyrerio.mcommerce.vo.PedidoItemMCommerceVO;
import com.cyrerio.mcommerce.vo.PedidoMCommerceVO;
import com.cyrerio.mcommerce.vo.ProdutoMCommerceVO;
import com.cyrerio.mcommerce.vo.UsuarioMCommerceVO;
import com.cyrerio.vo.EnderecoVO;
import com.cyrerio.vo.PagamentoVO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.ShopServer;

/** The rules under the cart and the orders: totals and freight, the setPedido map, orders in progress, status times. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutRegrasTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        TestServers.start();
        app = RuntimeEnvironment.getApplication();
        DBHandler.finaliza();
    }

    @After
    public void tearDown() {
        ShopServer.clock = Clock.systemDefaultZone();
        ServerDelegate.setFacade("fol");
    }

    /**
     * Sets the price on both the product and the item; the product id is what tells cart lines
     * apart.
     */
    static PedidoItemMCommerceVO item(int id, double preco, float qtd) {
        ProdutoMCommerceVO p = new ProdutoMCommerceVO();
        p.setId(id);
        p.setPrice(preco);
        return new PedidoItemMCommerceVO(p, 0, qtd, preco, 0);
    }

    /**
     * Product 201 at 10.0 with two half sub-items: 951 at 20.0 and the given flavour. A flavour of
     * 22.0 gives 10 + 10 + 11 = 31, and one of 26.0 gives 10 + 10 + 13 = 33.
     */
    static PedidoItemMCommerceVO pizza(int sabor, double precoSabor) {
        PedidoItemMCommerceVO pizza = item(201, 10.0, 1);
        pizza.getSubItens().add(item(951, 20.0, 0.5f));
        pizza.getSubItens().add(item(sabor, precoSabor, 0.5f));
        return pizza;
    }

    @Test
    public void totaisDoCarrinhoComSubItensEFrete() {
        // Adding an equal pizza again raises the existing line's quantity to 2 instead of adding a
        // line. The different flavour gets a line of its own, so the total is 2 × 31 + 33 = 95.
        PedidoNovoProvider.addItemCarrinho(app, pizza(952, 22.0));
        PedidoNovoProvider.addItemCarrinho(app, pizza(952, 22.0));
        PedidoNovoProvider.addItemCarrinho(app, pizza(953, 26.0));
        List<PedidoItemMCommerceVO> itens = PedidoNovoProvider.getCarrinhoItens(app);
        assertEquals(2, itens.size());
        assertEquals(2f, itens.get(0).getQuantidade(), 0);
        assertEquals(31.0, itens.get(0).getPreco(), 1e-9);
        assertEquals(2 * 31.0 + 33.0, PedidoNovoProvider.getPedido(app).getTotal(), 1e-9);

        // With price_type 2 on the sub-items, their prices are averaged and added to the base: 10
        // + (20 + 30) / 2 = 30.
        PedidoItemMCommerceVO media = item(1, 10.0, 1);
        for (double preco : new double[] {20.0, 30.0}) {
            PedidoItemMCommerceVO sub = item(2, preco, 1);
            sub.setPriceType(2);
            media.getSubItens().add(sub);
        }
        assertEquals(30.0, media.getPreco(), 1e-9);

        Map<String, Object> periodo = new HashMap<>();
        // The period's delivery fee of 7 is added to the total: 95 + 7 = 102.
        periodo.put("taxa_entrega", 7);
        periodo.put("data", "14/12/2026");
        PedidoNovoProvider.setInformacoesEntrega(app, periodo);
        assertEquals(102.0, PedidoNovoProvider.getPedido(app).getTotal(), 1e-9);
        assertNull(PedidoNovoProvider.getInformacoesEntrega(app));

        // Freight of 5 for store 1 takes the fee's place, 95 + 5 = 100, and the store id is
        // recorded on the order.
        PedidoNovoProvider.atualizaValorFrete(app, 5.0, 1);
        assertEquals(100.0, PedidoNovoProvider.getPedido(app).getTotal(), 1e-9);
        assertEquals(1, PedidoNovoProvider.getPedido(app).getIdLoja());
    }

    @Test
    public void atualizaERemoveAVarianteCertaDoMesmoProduto() {
        // Both lines are product 201, so updating and removing must find the line by its
        // sub-items. A new object with flavour 953 and quantity 3 changes only the second line,
        // giving 31 + 3 × 33 = 130, and the first line keeps quantity 1.
        PedidoNovoProvider.addItemCarrinho(app, pizza(952, 22.0));
        PedidoNovoProvider.addItemCarrinho(app, pizza(953, 26.0));
        PedidoItemMCommerceVO segunda = pizza(953, 26.0);
        segunda.setQuantidade(3);
        PedidoNovoProvider.atualizaItemCarrinho(app, segunda);
        List<PedidoItemMCommerceVO> itens = PedidoNovoProvider.getCarrinhoItens(app);
        assertEquals(2, itens.size());
        assertEquals(952, itens.get(0).getSubItens().get(1).getProduto().getId());
        assertEquals(1f, itens.get(0).getQuantidade(), 0);
        assertEquals(31.0 + 3 * 33.0, PedidoNovoProvider.getPedido(app).getTotal(), 1e-9);

        segunda.setQuantidade(0); // as ProdutoOpcionaisAdapter passes it to removeItemCarrinho
        // Removing with that object drops the 953 line and keeps the 952 one, bringing the total
        // back to 31.
        PedidoNovoProvider.removeItemCarrinho(app, segunda);
        itens = PedidoNovoProvider.getCarrinhoItens(app);
        assertEquals(1, itens.size());
        assertEquals(952, itens.get(0).getSubItens().get(1).getProduto().getId());
        assertEquals(31.0, PedidoNovoProvider.getPedido(app).getTotal(), 1e-9);
    }

    /** A logged-in user's cart of one X-Burger with bacon, delivered to store 1's area, paid in cash. */
    void pedidoProntoParaFechar() {
        // The password is put into the logged-in user map; the closing map's "usuario" entry
        // carries it, as asserted later.
        Map<String, Object> u = ServerDelegate.getInstance(app).login("cliente@exemplo.com", "segredo1");
        u.put("senha", "segredo1");
        new PerfilProvider(app).setUsuarioLogado(new UsuarioMCommerceVO(u));
        // The burger at 18.5 plus a 4.0 sub-item is 22.5; with freight of 5 the order totals 27.5.
        PedidoItemMCommerceVO burger = item(101, 18.5, 1);
        burger.getSubItens().add(item(911, 4.0, 1));
        PedidoNovoProvider.addItemCarrinho(app, burger);
        // The address comes from a CEP lookup on the server. Number 100 is set before the address
        // is stored, and it appears in the closing map as the string "100".
        EnderecoVO end = new EnderecoVO(ServerDelegate.getInstance(app).getEnderecoByCEP("90010000"));
        end.setNumero(100);
        PedidoNovoProvider.setInformacoesEndereco(app, end.toMapObject());
        PedidoNovoProvider.atualizaValorFrete(app, 5.0, 1);
        PagamentoVO dinheiro = new PagamentoVO();
        dinheiro.setNome("dinheiro");
        PedidoNovoProvider.setInformacoesPagamento(app, dinheiro);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void mapaDeFechamentoAceitoPeloServidor() {
        pedidoProntoParaFechar();
        PedidoNovoProvider.setObservacaoPedido(app, "sem cebola");
        Map<String, Object> m = PedidoNovoProvider.getPedidoFechamentoMap(app);
        assertEquals(27.5, (Double) m.get("total"), 1e-9);
        assertEquals(1, m.get("idLoja"));
        assertEquals("sem cebola", m.get("obs"));
        assertEquals("100", ((Map<String, Object>) m.get("entrega")).get("ENDERECO_NUMERO"));
        Map<String, Object> item = ((List<Map<String, Object>>) m.get("itemsCarrinho")).get(0);
        assertEquals(22.5, (Double) item.get("preco"), 1e-9);
        assertEquals(18.5, (Double) item.get("precoProduto"), 1e-9);
        assertEquals(911, ((List<Map<String, Object>>) item.get("subItens")).get(0).get("idProduto"));
        assertEquals("segredo1", ((Map<String, Object>) m.get("usuario")).get("senha"));
        assertEquals("PAGAMENTO_DINHEIRO_TIPO_SEM_TROCO", ((Map<String, String>) m.get("pagamento")).get("PAGAMENTO_DINHEIRO_TIPO"));

        // The server accepts the map and answers with its own total, which matches the one
        // computed on the device.
        Map<String, Object> r = ServerDelegate.getInstance(app).fecharPedido(m);
        assertEquals("OK", r.get("status"));
        assertEquals(27.5, (Double) r.get("total"), 1e-9);

        // Pickup at the counter removes the delivery entry from the closing map.
        PedidoNovoProvider.atualizaRetirarBalcao(app, true);
        assertFalse(PedidoNovoProvider.getPedidoFechamentoMap(app).containsKey("entrega"));
    }

    @Test
    public void servidorQueNaoAceitaDevolveNuloSemQuebrar() {
        pedidoProntoParaFechar();
        ServerDelegate sd = ServerDelegate.getInstance(app);
        // The address is looked up before the facade is switched, because every server call after
        // the switch goes to an unknown facade. Both calls below return null instead of throwing.
        EnderecoVO end = new EnderecoVO(sd.getEnderecoByCEP("90010000"));
        ServerDelegate.setFacade("inexistente"); // the stand-in answers 404, executaJSon returns null
        assertNull(sd.fecharPedido(PedidoNovoProvider.getPedidoFechamentoMap(app)));
        assertNull(sd.setEnderecosUsuario(Collections.singletonList(end)));
    }

    /**
     * Creation and status times are the same instant.
     */
    static PedidoMCommerceVO pedido(int id, int status, long criacao) {
        PedidoMCommerceVO p = new PedidoMCommerceVO();
        p.setId(id);
        p.setStatus(status);
        p.setDtCriacao(new Date(criacao));
        p.setDtStatus(new Date(criacao));
        return p;
    }

    static List<Integer> ids(List<PedidoMCommerceVO> pedidos) {
        List<Integer> ids = new ArrayList<>();
        for (PedidoMCommerceVO p : pedidos) ids.add(p.getId());
        return ids;
    }

    @Test
    public void emAndamentoSaoOsPedidosAbaixoDe80QueNaoForamCancelados() {
        PedidoProvider pp = new PedidoProvider(app);
        pp.insert(pedido(1, 0, 1000));
        pp.insert(pedido(2, 24, 2000));
        pp.insert(pedido(3, 80, 3000));
        pp.insert(pedido(4, 200, 4000));
        pp.insert(pedido(5, 70, 500));
        // Statuses 0, 24 and 70 count as in progress; 80 and 200 do not. Order 5 comes last
        // although it was created first, so this list does not follow creation time.
        assertEquals(java.util.Arrays.asList(1, 2, 5), ids(pp.getPedidosEmAndamento()));
        // The latest order in progress is the one created last (order 2, at 2000), not order 5,
        // which has the highest id.
        assertEquals(2, pp.getUltimoPedidoEmAndamento().getId());
        // Asking for two returns ids 5 then 4, newest inserted first, whatever their creation
        // times.
        assertEquals(java.util.Arrays.asList(5, 4), ids(pp.getUltimosPedidos(2)));

        // Moving order 2 to status 90 takes it out of progress. The latest order in progress falls
        // back to order 1, created at 1000, ahead of order 5 at 500.
        pp.updateStatus(2, new Date(6000), 90);
        assertEquals(90, pp.getPedidoById(2).getStatus());
        assertEquals(1, pp.getUltimoPedidoEmAndamento().getId());
    }

    @Test
    public void statusGuardadoComAHoraQueOServidorInforma() throws Exception {
        // A fixed server clock makes the status time the server reports known in advance.
        ShopServer.clock = Clock.fixed(ZonedDateTime.of(2026, 12, 14, 12, 0, 30, 0, ZoneId.systemDefault()).toInstant(),
                ZoneId.systemDefault());
        pedidoProntoParaFechar();
        Map<String, Object> r = ServerDelegate.getInstance(app).fecharPedido(PedidoNovoProvider.getPedidoFechamentoMap(app));
        final int id = (Integer) r.get("idPedido");
        PedidoMCommerceVO p = PedidoNovoProvider.getPedido(app);
        p.setId(id);
        // Zero dates are stored so that the time written by the status check can be told apart.
        // The wait below assumes the inserted order's status stays 0 until that check writes one.
        p.setDtCriacao(new Date(0));
        p.setDtStatus(new Date(0));
        final PedidoProvider pp = new PedidoProvider(app);
        assertEquals(id, pp.insert(p).getId()); // the server's id, not the row's

        // VerificaPedidoStatus asks the server for the order's status. It stores status 20, the
        // status time matching the server clock to the second, and the server's status map.
        new VerificaPedidoStatus(app, null).execute();
        TestServers.waitFor(() -> pp.getPedidoById(id).getStatus() != 0);
        PedidoMCommerceVO atual = pp.getPedidoById(id);
        assertEquals(20, atual.getStatus());
        assertEquals("14122026120030", new SimpleDateFormat("ddMMyyyyHHmmss").format(atual.getDtStatus()));
        assertEquals("Pedido recebido", atual.getMapStatusServer().get("descricao_status"));
    }
}
