/*
 * Runs login, registration, profile editing, logout, the About screen, addresses, saved cards and
 * the stores map through the app's activities against the test servers started in setUp. Tests
 * seed the server with a fresh user through ServerDelegate, open each screen from the Intent the
 * previous one started, with abre resolving implicit Intents through the manifest, and check
 * toasts, results and what the server returns on a new login. The Facebook SDK's executor is
 * replaced by a list that only collects work, so a test can pull a Graph request out and answer it
 * itself. The maps API gets proxy delegates in place of Play services.
 */
package com.cyrerio.mcommerce;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrerio.mcommerce.cartoes.CartaoActivity;
import com.cyrerio.mcommerce.cartoes.CartoesActivity;
import com.cyrerio.mcommerce.endereco.BuscaEnderecoGPSFragment;
import com.cyrerio.mcommerce.lojas.LojasActivity;
import com.cyrerio.mcommerce.lojas.LojasMapFragment;
import com.cyrerio.mcommerce.provider.CartaoProvider;
import com.cyrerio.mcommerce.provider.DBHandler;
import com.cyrerio.mcommerce.provider.PedidoNovoProvider;
import com.cyrerio.mcommerce.provider.PerfilProvider;
import com.cyrerio.mcommerce.server.ServerDelegate;
import com.cyrerio.mcommerce.vo.PedidoItemMCommerceVO;
import com.cyrerio.mcommerce.vo.ProdutoMCommerceVO;
import com.cyrerio.mcommerce.vo.UsuarioMCommerceVO;
import com.cyrerio.vo.EnderecoVO;
import com.cyrerio.vo.PagamentoVO;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_SessionToken;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

/** Issue 8: login, profile, logout, About, addresses, cards and stores, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class PerfilTest {
    private Application app;
    /** Work the Facebook SDK hands its executor (settings fetch, Graph calls): kept, never run. */
    private final List<Runnable> facebook = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestServers.start();
        app = RuntimeEnvironment.getApplication();
        DBHandler.finaliza(); // the database of an earlier test lived in that test's files dir
        // Set before any activity starts the SDK, so nothing it queues goes out, and pedidoGraph
        // can find the queued tasks in the list.
        FacebookSdk.setExecutor(facebook::add);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void loginPeloMenuTrazEnderecosECartoes() throws Exception {
        // The user, one address and one card are on the server, then the local session is cleared,
        // so everything present after the login came back from the server.
        UsuarioMCommerceVO u = logado();
        ServerDelegate.getInstance(app).setEnderecosUsuario(Arrays.asList(endereco("90010000", "Rua dos Andradas", 100)));
        Map<String, Object> c = ServerDelegate.getInstance(app).adicionarCartao(cartao("4111111111111111"));
        new PerfilProvider(app).logout();

        ActivityController<MainActivity> inicio = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity m = inicio.get();
        final Activity a = telaDeLogin(m);
        escreve(a, R.id.ed_perfil_email, u.getLogin());
        escreve(a, R.id.ed_perfil_senha, "errada");
        clica(a, "Entrar");
        // A wrong password shows the server's message as a toast and leaves nobody logged in.
        TestServers.waitFor(() -> "E-mail ou senha inválidos.".equals(toast()));
        assertNull(new PerfilProvider(app).getUsuarioLogado());

        escreve(a, R.id.ed_perfil_senha, "segredo1");
        clica(a, "Entrar");
        TestServers.waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // A good login stores the server's address as the default and its card, which carries the
        // token the server issued.
        assertEquals("Rua dos Andradas", new PerfilProvider(app).getEnderecoDefault().getRua());
        List<PagamentoVO> cartoes = new CartaoProvider(app).getCartoes();
        assertEquals(1, cartoes.size());
        assertEquals(c.get("token_cartao"), cartoes.get(0).getOnLineToken());
        inicio.pause();
        // MainActivity gets the login result as on returning to front; the drawer header then
        // shows the user's name.
        shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        inicio.resume();
        assertNotNull(porTexto(menu(m), "Ana Souza")); // the drawer now shows the user
    }

    @Test
    public void loginNoCheckoutGuardaOEnderecoDoCarrinho() throws Exception {
        UsuarioMCommerceVO u = logado();
        new PerfilProvider(app).logout();
        // A cart line built by hand, one unit at 18.50, with an address on the order that the
        // login must keep.
        ProdutoMCommerceVO p = new ProdutoMCommerceVO();
        p.setId(101);
        p.setName("X-Burger");
        p.setPrice(18.5);
        PedidoItemMCommerceVO item = new PedidoItemMCommerceVO();
        item.setProduto(p);
        item.setQuantidade(1F);
        PedidoNovoProvider.addItemCarrinho(app, item);
        PedidoNovoProvider.setInformacoesEndereco(app, endereco("01310100", "Avenida Paulista", 900).toMapObject());

        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(m).clickMenuItem(R.id.action_cart);
        Activity carrinho = abre(proxima(m));
        // The finish button enables only once the cart has a store and freight for the address, so
        // clicking before that would do nothing.
        TestServers.waitFor(() -> carrinho.findViewById(R.id.bt_finalizar_compra).isEnabled());
        carrinho.findViewById(R.id.bt_finalizar_compra).performClick();
        Intent pedido = proxima(carrinho);
        Activity a = abre(pedido);
        escreve(a, R.id.ed_perfil_email, u.getLogin());
        escreve(a, R.id.ed_perfil_senha, "segredo1");
        clica(a, "Entrar");
        TestServers.waitFor(a::isFinishing);
        assertEquals("Avenida Paulista", new PerfilProvider(app).getEnderecoDefault().getRua());
        // The address goes to the server in the background, so its count there is polled.
        TestServers.waitFor(() -> ((List<?>) noServidor(u).get("enderecos")).size() == 1); // sent by SetEnderecosServer
        // Takes the login Intent off the queue, since proxima only peeks, so the next read sees
        // what the cart starts after the result.
        shadowOf(carrinho).getNextStartedActivity();
        shadowOf(carrinho).receiveResult(pedido, Activity.RESULT_OK, null);
        // With the user logged in the cart goes on to payment.
        assertEquals("com.cyrerio.mcommerce.checkout.PagamentoActivity", proxima(carrinho).getComponent().getClassName());
    }

    /**
     * Facebook sign-in of a new account: the app authenticates on its server and then opens the
     * profile form.
     */
    @Test
    public void loginPeloFacebook() throws Exception {
        Activity a = telaDeLogin(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The SDK would hand the button's callback a LoginResult, then answer the Graph "me" request;
        // both are handed in here, and the request itself stays in the SDK's executor.
        AccessToken token = new AccessToken("tokenfb", FacebookSdk.getApplicationId(), "fb123",
                Collections.singletonList("email"), null, null, null, null, null);
        // The callback the login button registered, called as the SDK would on success, makes the
        // screen ask the Graph API for the profile.
        callbackDoBotao(a).onSuccess(new LoginResult(token, Collections.singleton("email"), Collections.<String>emptySet()));
        GraphRequest me = pedidoGraph();
        // The screen asks for exactly these profile fields.
        assertEquals("id,name,email,gender", me.getParameters().getString("fields"));
        String email = "fb" + System.nanoTime() + "@exemplo.com";
        JSONObject perfil = new JSONObject().put("id", "id" + email).put("name", "Bia Face").put("email", email);
        // GraphResponse has no public constructor; reflection builds the response the SDK would
        // make from the JSON body.
        Constructor<GraphResponse> resposta = GraphResponse.class.getDeclaredConstructor(GraphRequest.class,
                HttpURLConnection.class, String.class, JSONObject.class);
        resposta.setAccessible(true);
        me.getCallback().onCompleted(resposta.newInstance(me, null, perfil.toString(), perfil));
        // Answering the request starts the app's own authentication on its server, shown by this
        // progress dialog.
        assertEquals("Autenticando usuário...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());

        TestServers.waitFor(() -> new PerfilProvider(app).getUsuarioLogado() != null);
        // The Facebook id becomes the logged-in user's FacebookID; each run uses a new e-mail so
        // the account is new.
        assertEquals("id" + email, new PerfilProvider(app).getUsuarioLogado().getFacebookID());
        // A new account has no phone: the profile form opens to complete it.
        Intent cadastro = proxima(a);
        assertEquals("action_usuario_cadastro", cadastro.getAction());
        assertEquals(email, ((UsuarioMCommerceVO) cadastro.getSerializableExtra("usuario")).getLogin());
    }

    /**
     * Registering through Criar conta, then editing the name from the drawer's personal data
     * entry.
     */
    @Test
    public void cadastroNovoEEdicaoDoPerfil() throws Exception {
        Activity login = telaDeLogin(Robolectric.buildActivity(MainActivity.class).setup().get());
        clica(login, "Criar conta");
        final Activity a = abre(proxima(login));
        String email = novoLogin();
        preenchePerfil(a, "Carla Dias", "51", "33334444", "", email, "segredo1", "segredo1");
        shadowOf(a).clickMenuItem(R.id.action_save);
        TestServers.waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Saving the form registers the user on the server and logs them in locally.
        assertEquals(email, new PerfilProvider(app).getUsuarioLogado().getLogin());

        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        clicaNoMenu(m, 2, 0); // Dados Pessoais
        final Activity b = abre(proxima(m));
        assertEquals(email, texto(b, R.id.ed_perfil_email));
        escreve(b, R.id.ed_perfil_nome, "Carla Dias Lima");
        shadowOf(b).clickMenuItem(R.id.action_save);
        TestServers.waitFor(b::isFinishing);
        // The new name is checked on the server by logging in again, not in the local copy.
        assertEquals("Carla Dias Lima", ServerDelegate.getInstance(app).login(email, "segredo1").get("nome"));
    }

    @Test
    public void cadastroRecusadoPeloServidorSaiComOutroEmail() throws Exception {
        // The form opened by its action with no user extra acts as a new registration.
        Activity a = abre(new Intent("action_usuario_cadastro").setPackage(app.getPackageName()));
        preenchePerfil(a, "Carla Dias", "51", "33334444", "", "cliente@exemplo.com", "segredo1", "segredo1"); // already on the stand-in
        shadowOf(a).clickMenuItem(R.id.action_save);
        TestServers.waitFor(() -> "Já existe um cadastro com este e-mail.".equals(toast()));
        String email = novoLogin();
        escreve(a, R.id.ed_perfil_email, email);
        shadowOf(a).clickMenuItem(R.id.action_save); // sent again as a new registration, not as an update
        // The save ends when its progress dialog closes; the success toast and finishing follow.
        TestServers.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Cadastro realizado com sucesso.", toast());
        assertTrue(a.isFinishing());
        assertEquals("Carla Dias", ServerDelegate.getInstance(app).login(email, "segredo1").get("nome"));
    }

    /**
     * Logout clears the local profile, addresses, cards, delivery information and the payment
     * library's session.
     */
    @Test
    public void logoutLimpaPerfilCarrinhoESessaoDePagamento() throws Exception {
        UsuarioMCommerceVO u = logado();
        new PerfilProvider(app).setEndereco(endereco("90010000", "Rua dos Andradas", 100));
        new CartaoProvider(app).insert("xxxx 1111", "tk_1", "visa", 0);
        PedidoNovoProvider.setInformacoesEndereco(app, endereco("90010000", "Rua dos Andradas", 100).toMapObject());
        // A payment session set as after the library's login, so logout has something to end there
        // too.
        String sessao = sessaoDePagamento(u.getLogin());
        NordaRex_SessionToken.setSessionToken(sessao);

        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        clicaNoMenu(m, 2, 3); // Logout, after Cartões and Lojas (no "Endereços de Entrega" entry with deliver_e_takeout)
        // Logout asks for confirmation first.
        confirma();
        TestServers.waitFor(() -> !NordaRexPayment.isLogged());
        assertNull(new PerfilProvider(app).getUsuarioLogado());
        assertTrue(new PerfilProvider(app).getEnderecosObjects().isEmpty());
        assertTrue(new CartaoProvider(app).getCartoes().isEmpty());
        assertNull(PedidoNovoProvider.getInformacoesEntrega(app));
        // Logged out, the drawer keeps a single group.
        assertEquals(1, menu(m).getExpandableListAdapter().getGroupCount());
        // The old session token is refused with 401, so logout ended the session on the payment
        // server, not only locally.
        assertEquals(401, pagamento("getAccountData", "{\"sessionToken\":\"" + sessao + "\"}").getResponseCode());
    }

    @Test
    public void sobreMostraNomeEVersao() throws Exception {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        clicaNoMenu(m, 0, 0); // logged out, the drawer holds only "Sobre"
        Activity a = abre(proxima(m));
        assertNotNull(porTexto(a.getWindow().getDecorView(), "mCommerce"));
        assertNotNull(porTexto(a.getWindow().getDecorView(), "Versão 1.0 (1)"));
    }

    @Test
    public void enderecosEscolhePadraoEExclui() throws Exception {
        UsuarioMCommerceVO u = logado();
        new PerfilProvider(app).setEndereco(endereco("90010000", "Rua dos Andradas", 100));
        new PerfilProvider(app).setEndereco(endereco("90035001", "Avenida Osvaldo Aranha", 20));
        // The address list opened on its own, where tapping a row picks it.
        Activity a = abre(intencao("action_enderecos")); // as the drawer would send it
        ListView ls = lista(a, R.id.ls_enderecos);
        assertEquals(2, ls.getCount());
        // Row 0 is the first address saved; tapping it finishes the screen with that address as
        // the result.
        ls.performItemClick(ls.getChildAt(0), 0, 0);
        assertTrue(a.isFinishing());
        assertEquals("Rua dos Andradas", ((EnderecoVO) shadowOf(a).getResultIntent().getSerializableExtra("endereco")).getRua());

        Activity b = abre(intencao("action_enderecos"));
        // Deleting row 1 removes the second address locally and on the server, leaving only the
        // first.
        excluiLinha(b, lista(b, R.id.ls_enderecos), 1);
        TestServers.waitFor(() -> "Endereço removido com sucesso.".equals(toast()));
        assertEquals(1, lista(b, R.id.ls_enderecos).getCount());
        List<?> servidor = (List<?>) noServidor(u).get("enderecos");
        assertEquals(1, servidor.size());
        assertEquals("Rua dos Andradas", ((Map<?, ?>) servidor.get(0)).get("ENDERECO_RUA"));
    }

    @Test
    public void novoEnderecoPeloCep() throws Exception {
        UsuarioMCommerceVO u = logado();
        Activity a = formularioDeEndereco();
        escreve(a, R.id.ed_endereco_cep, "01310100");
        // The summary filling in marks the lookup answer; saving before it would have no street.
        TestServers.waitFor(() -> texto(a, R.id.tv_endereco_resumo).contains("Avenida Paulista"));
        escreve(a, R.id.ed_endereco_numero, "900");
        shadowOf(a).clickMenuItem(R.id.action_save);
        // Saving returns the address as result, makes it the default and sends it to the server in
        // the background.
        assertEquals("Avenida Paulista", ((EnderecoVO) shadowOf(a).getResultIntent().getSerializableExtra("endereco")).getRua());
        assertEquals(900, new PerfilProvider(app).getEnderecoDefault().getNumero());
        TestServers.waitFor(() -> ((List<?>) noServidor(u).get("enderecos")).size() == 1);
    }

    @Test
    public void buscaEnderecoPelaRuaVoltaAoFormulario() throws Exception {
        Activity form = formularioDeEndereco();
        // Opens the address search screen; its street button switches to the city and street
        // fields.
        clica(form, "Não sei meu CEP");
        Intent pedido = proxima(form);
        Activity busca = abre(pedido);
        busca.findViewById(R.id.bt_busca_endereco_rua).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestServers.waitFor(() -> "São Paulo".equals(texto(busca, R.id.busca_auto_cidade))); // the default UF's cities
        escreve(busca, R.id.busca_txRua, "paulista");
        // Typing starts a search after a short pause; 400 ms of looper time lets the delayed
        // search run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        TestServers.waitFor(() -> lista(busca, R.id.busca_endereco_lista).getCount() == 1);
        ListView ls = lista(busca, R.id.busca_endereco_lista);
        ls.performItemClick(ls.getChildAt(0), 0, 0);
        assertTrue(busca.isFinishing());

        // The chosen address handed back to the form fills its CEP and summary.
        shadowOf(form).receiveResult(pedido, shadowOf(busca).getResultCode(), shadowOf(busca).getResultIntent());
        assertEquals("01310100", texto(form, R.id.ed_endereco_cep));
        assertTrue(texto(form, R.id.tv_endereco_resumo).contains("Avenida Paulista"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void buscaEnderecoPeloGpsSemEnderecoPerto() throws Exception {
        Activity busca = abre(intencao("action_busca_endereco"));
        BuscaEnderecoGPSFragment gps = (BuscaEnderecoGPSFragment) busca.getFragmentManager().findFragmentById(R.id.ln_busca_endereco);
        // No Play services here, so no fused location: the task gets the place as the location
        // client would give it; Robolectric's geocoder knows no address anywhere.
        Constructor<?> c = Class.forName(BuscaEnderecoGPSFragment.class.getName() + "$GetAddressTask")
                .getDeclaredConstructor(BuscaEnderecoGPSFragment.class, android.content.Context.class);
        // GetAddressTask is a private inner class; reflection builds it with its fragment and
        // context, then runs it on the location below.
        c.setAccessible(true);
        Location loc = new Location("fused");
        loc.setLatitude(-30.0277);
        loc.setLongitude(-51.2287);
        ((AsyncTask<Location, ?, ?>) c.newInstance(gps, busca)).execute(loc);
        // With no address found the status text sends the user back to enter the CEP.
        TestServers.waitFor(() -> "Endereço não encontrado. Volte e informe o seu CEP.".equals(texto(busca, R.id.busca_endereco_tvStatus)));
    }

    @Test
    public void cartoesAdicionaERemove() throws Exception {
        UsuarioMCommerceVO u = logado();
        // Card screens load brand pictures; the files go into the cache before any screen opens.
        semImagensDeFora();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        clicaNoMenu(m, 2, 1); // "Cartões" in "Informações Pessoais"
        Intent i = proxima(m);
        assertEquals(CartoesActivity.class.getName(), app.getPackageManager().resolveActivity(i, 0).activityInfo.name);
        // A controller is kept so the list can be paused and resumed to reload after the new card
        // is saved.
        ActivityController<CartoesActivity> tela = Robolectric.buildActivity(CartoesActivity.class, i).setup();
        shadowOf(tela.get()).clickMenuItem(R.id.action_novo_cartao);
        Activity a = abre(proxima(tela.get()));
        escreve(a, R.id.ed_cartao_numero, "5555555555554444");
        confirma(); // the number opens the expiry picker: this month and year
        escreve(a, R.id.ed_cartao_cvv, "123");
        escreve(a, R.id.ed_cartao_nome, "Ana Souza");
        escreve(a, R.id.ed_cartao_cpf, "11144477735");
        shadowOf(a).clickMenuItem(R.id.action_save);
        TestServers.waitFor(a::isFinishing);
        // Saving sends the card to the server, which now holds one.
        assertEquals(1, ((List<?>) noServidor(u).get("cartoes")).size());

        // Pause and resume make the list read the cards again.
        tela.pause().resume();
        ListView ls = lista(tela.get(), R.id.ls_cartoes);
        // The list shows only the last four digits.
        assertEquals("****4444", ((TextView) ls.getChildAt(0).findViewById(R.id.tv_cartao_numero)).getText().toString());
        excluiLinha(tela.get(), ls, 0);
        TestServers.waitFor(() -> "Cartão removido com sucesso.".equals(toast()));
        assertEquals(0, lista(tela.get(), R.id.ls_cartoes).getCount());
        // Deleting the row removes the card locally and on the server.
        assertEquals(0, ((List<?>) noServidor(u).get("cartoes")).size());
    }

    @Test
    public void lojasChegamAoMapaEViramMarcadores() throws Exception {
        logado();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        clicaNoMenu(m, 2, 2); // "Lojas" in "Informações Pessoais"
        LojasActivity a = abre(proxima(m));
        // The map fragment is added once the stores have arrived from the server.
        TestServers.waitFor(() -> a.getFragmentManager().findFragmentById(R.id.ln_lojas_mapa) != null);
        assertEquals(2, a.getLojas().size());
        assertEquals(-30.0306, (Double) a.getLojas().get(0).get("latitude"), 1e-6);
        LojasMapFragment frag = (LojasMapFragment) a.getFragmentManager().findFragmentById(R.id.ln_lojas_mapa);

        // Without Play services getMapAsync never answers: the map is handed in as it would be, over
        // a delegate that keeps the markers instead of drawing them.
        final List<MarkerOptions> marcadores = new ArrayList<>();
        // Handed to CameraUpdateFactory.zza: a delegate proxy whose every call wraps and returns
        // its first argument.
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (n, args) -> ObjectWrapper.wrap(args[0])));
        // The map's delegate records each addMarker call and answers with a marker proxy whose id
        // is m1, m2 and so on in call order; every other call returns null or a zero default.
        frag.onMapReady(new GoogleMap(proxy(IGoogleMapDelegate.class, (n, args) -> {
            if (!n.equals("addMarker")) return null;
            marcadores.add((MarkerOptions) args[0]);
            return marcador("m" + marcadores.size());
        })));
        TestServers.waitFor(() -> marcadores.size() == 2);
        assertEquals("Loja Centro (24 h)", marcadores.get(0).getTitle());
        assertEquals(-23.5646, marcadores.get(1).getPosition().latitude, 1e-6);
        // The fragment writes each marker's id back onto its store, so a click on m1's info window
        // finds the first store and finishes the screen.
        assertEquals("m1", a.getLojas().get(0).get("marker_id"));
        frag.onInfoWindowClick(new Marker(marcador("m1")));
        assertTrue(a.isFinishing());
    }

    @Test
    public void lojasFicamNaTelaRecriada() throws Exception {
        logado();
        ActivityController<LojasActivity> tela = Robolectric.buildActivity(LojasActivity.class).setup();
        TestServers.waitFor(() -> tela.get().getFragmentManager().findFragmentById(R.id.ln_lojas_mapa) != null);
        // Recreating the activity must keep the stores available at once and put a single map
        // fragment in the container.
        tela.recreate(); // a rotation
        assertNotNull(tela.get().getLojas());
        assertEquals(2, tela.get().getLojas().size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewGroup) tela.get().findViewById(R.id.ln_lojas_mapa)).getChildCount()); // one map only
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void formularioDoPerfilRecusaCadaCampoInvalido() throws Exception {
        Activity a = abre(new Intent("action_usuario_cadastro").setPackage(app.getPackageName()));
        // Each case breaks one rule and keeps every other field valid, so the toast shows that
        // rule's message. The CPF case also uses a nine-digit phone, and the password case has
        // three characters where more are needed.
        String[][] casos = { // nome, ddd, telefone, cpf, e-mail, senha, repetida, mensagem
            {"Ana", "51", "33334444", "", "a@b.com", "segredo", "segredo", "Por favor, informe corretamente seu nome completo."},
            {"Ana Souza", "5", "33334444", "", "a@b.com", "segredo", "segredo", "Por favor, informe corretamente seu código de área (DDD) com dois dígitos."},
            {"Ana Souza", "51", "3333444", "", "a@b.com", "segredo", "segredo", "Por favor, informe corretamente seu telefone."},
            {"Ana Souza", "51", "933334444", "1114447773", "a@b.com", "segredo", "segredo", "Por favor, informe corretamente seu CPF."},
            {"Ana Souza", "51", "33334444", "11144477735", "a@b", "segredo", "segredo", "Por favor, informe um e-mail válido."},
            {"Ana Souza", "51", "33334444", "", "a@b.com", "abc", "abc", "Por favor, informe uma senha com mais de 3 caracteres."},
            {"Ana Souza", "51", "33334444", "", "a@b.com", "segredo", "segredo2", "Por favor, repita a senha corretamente."},
        };
        for (String[] c : casos) {
            preenchePerfil(a, c[0], c[1], c[2], c[3], c[4], c[5], c[6]);
            shadowOf(a).clickMenuItem(R.id.action_save);
            assertEquals(c[7], toast());
        }
        // No case reaches the server: the screen stays open and nobody is logged in.
        assertFalse(a.isFinishing());
        assertNull(new PerfilProvider(app).getUsuarioLogado());
    }

    @Test
    public void cepDesconhecidoNaoDaEndereco() throws Exception {
        Activity a = formularioDeEndereco();
        escreve(a, R.id.ed_endereco_cep, "99999999");
        TestServers.waitFor(() -> "CEP não localizado.".equals(toast()));
        // A CEP the server does not know leaves the summary empty.
        assertEquals("", texto(a, R.id.tv_endereco_resumo));
        escreve(a, R.id.ed_endereco_numero, "10");
        // Saving with no address found is refused with a toast.
        shadowOf(a).clickMenuItem(R.id.action_save);
        assertFalse(a.isFinishing());
        assertEquals("Por favor, informe um CEP para buscar um endereço.", toast());
    }

    @Test
    public void cepDesconhecidoDepoisDeUmValidoNaoSalvaARuaAntiga() throws Exception {
        logado();
        Activity a = formularioDeEndereco();
        escreve(a, R.id.ed_endereco_cep, "01310100");
        TestServers.waitFor(() -> texto(a, R.id.tv_endereco_resumo).contains("Avenida Paulista"));
        // A second, unknown CEP must drop the address found for the first, so the old street is
        // not saved under it.
        escreve(a, R.id.ed_endereco_cep, "99999999");
        TestServers.waitFor(() -> "CEP não localizado.".equals(toast()));
        escreve(a, R.id.ed_endereco_numero, "10");
        shadowOf(a).clickMenuItem(R.id.action_save);
        assertFalse(a.isFinishing());
        assertEquals("Por favor, informe um CEP para buscar um endereço.", toast());
        assertNull(new PerfilProvider(app).getEnderecoDefault()); // no Avenida Paulista under 99999999
    }

    /**
     * A card leaves only when the server confirms the delete, and only the row with that token
     * goes.
     */
    @Test
    public void cartaoSaiPeloTokenSoQuandoOServidorConfirma() throws Exception {
        UsuarioMCommerceVO u = logado();
        semImagensDeFora();
        Map<String, Object> c1 = ServerDelegate.getInstance(app).adicionarCartao(cartao("4111111111111111"));
        Map<String, Object> c2 = ServerDelegate.getInstance(app).adicionarCartao(cartao("4012888888881881"));
        // Cards have no row id (cartao_pagamento._id is not a key), so only the token tells them apart.
        for (Map<String, Object> c : Arrays.asList(c1, c2)) {
            new CartaoProvider(app).insert((String) c.get("string_cartao"), (String) c.get("token_cartao"), "visa", 0);
        }
        // A third row whose token the server never issued, so deleting it is refused.
        new CartaoProvider(app).insert("xxxx 0000", "tk_desconhecido", "visa", 0);
        Activity a = Robolectric.buildActivity(CartoesActivity.class).setup().get();
        excluiLinha(a, lista(a, R.id.ls_cartoes), linhaDoToken(a, "tk_desconhecido"));
        TestServers.waitFor(() -> "Seu cartão não pode ser removido. Tente novamente, por favor.".equals(toast()));
        // After the refusal all three rows are still stored.
        assertEquals(3, new CartaoProvider(app).getCartoes().size());

        excluiLinha(a, lista(a, R.id.ls_cartoes), linhaDoToken(a, (String) c2.get("token_cartao")));
        TestServers.waitFor(() -> "Cartão removido com sucesso.".equals(toast()));
        Set<Object> locais = new HashSet<>();
        for (PagamentoVO p : new CartaoProvider(app).getCartoes()) locais.add(p.getOnLineToken());
        // Only c2 left the device; c1 and the unknown token stay.
        assertEquals(new HashSet<>(Arrays.asList(c1.get("token_cartao"), "tk_desconhecido")), locais);
        List<?> servidor = (List<?>) noServidor(u).get("cartoes");
        assertEquals(1, servidor.size());
        // The server keeps c1 alone.
        assertEquals(c1.get("token_cartao"), ((Map<?, ?>) servidor.get(0)).get("token_cartao"));
    }

    @Test
    public void cartaoCompletoDispensaNomeECpf() throws Exception {
        UsuarioMCommerceVO u = logado();
        semImagensDeFora();
        CartaoActivity a = Robolectric.buildActivity(CartaoActivity.class).setup().get();
        Field completo = CartaoActivity.class.getDeclaredField("cartaoCompleto"); // the cartao_completo setting
        completo.setAccessible(true);
        // Set after creation and before anything is typed, so saving takes the complete-card path
        // that asks for no name or CPF.
        completo.setBoolean(a, true);
        escreve(a, R.id.ed_cartao_numero, "4111111111111111");
        // The number opens the expiry picker; confirming takes its preset month and year.
        confirma();
        escreve(a, R.id.ed_cartao_cvv, "321");
        shadowOf(a).clickMenuItem(R.id.action_save);
        TestServers.waitFor(a::isFinishing);
        // A complete card is saved as type 1 both locally and on the server.
        assertEquals(1, new CartaoProvider(app).getCartoes().get(0).getOnLineTipo());
        assertEquals(1, ((Map<?, ?>) ((List<?>) noServidor(u).get("cartoes")).get(0)).get("tipo"));
    }

    // ------------------------------------------------------------------ helpers

    private Activity telaDeLogin(MainActivity m) throws Exception {
        clica(m, "Entrar"); // the drawer's header when nobody is logged in calls fazerLogin
        return abre(proxima(m));
    }

    /** The address list's "new address" form. */
    private Activity formularioDeEndereco() throws Exception {
        // The new-address form is reached through the address list's menu, as in the app.
        Activity enderecos = abre(intencao("action_enderecos"));
        shadowOf(enderecos).clickMenuItem(R.id.action_novo_endereco);
        return abre(proxima(enderecos));
    }

    /**
     * Values go in the order of ids: name, area code, phone, CPF, e-mail, password, repeated
     * password; fewer than seven throws.
     */
    private static void preenchePerfil(Activity a, String... v) {
        int[] ids = {R.id.ed_perfil_nome, R.id.ed_perfil_telefone_ddd, R.id.ed_perfil_telefone, R.id.ed_perfil_cpf,
            R.id.ed_perfil_email, R.id.ed_perfil_senha, R.id.ed_perfil_resenha};
        for (int i = 0; i < ids.length; i++) escreve(a, ids[i], v[i]);
    }

    /**
     * Unlike porTexto in CheckoutTest, it matches the whole text and ignores whether the view is
     * shown.
     */
    private static View porTexto(View v, String texto) {
        if (v instanceof TextView && texto.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = porTexto(((ViewGroup) v).getChildAt(i), texto);
            if (r != null) return r;
        }
        return null;
    }

    private static void clica(Activity a, String texto) {
        View v = porTexto(a.getWindow().getDecorView(), texto);
        // Entries of MainActivity's drawer may not be found in the window, so the drawer list,
        // measured by menu, is searched next.
        if (v == null && a instanceof MainActivity) v = porTexto(menu(a), texto);
        // The missing text is the failure message.
        assertNotNull(texto, v);
        v.performClick();
    }

    private static void escreve(Activity a, int id, String texto) {
        ((TextView) a.findViewById(id)).setText(texto);
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private Intent intencao(String acao) {
        // An implicit Intent with the package name as category, as the tests open the address
        // screens.
        return new Intent(acao).addCategory(app.getPackageName());
    }

    /** Builds the activity an Intent leads to, resolving an implicit one by the manifest as Android does. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T abre(Intent i) throws Exception {
        String nome = i.getComponent() != null ? i.getComponent().getClassName()
                : app.getPackageManager().resolveActivity(i, 0).activityInfo.name;
        // A copy of the Intent goes to the activity, so the one kept for receiveResult is
        // untouched.
        return Robolectric.buildActivity((Class<T>) Class.forName(nome), new Intent(i)).setup().get();
    }

    private static Intent proxima(Activity a) {
        // Peeks, leaving the Intent in the queue, unlike getNextStartedActivity, which removes it.
        Intent i = shadowOf(a).peekNextStartedActivity();
        assertNotNull(i);
        return i;
    }

    private static ExpandableListView menu(Activity m) {
        return mede((ExpandableListView) m.findViewById(R.id.left_drawer));
    }

    private static <V extends View> V mede(V v) {
        // A list that is never laid out has no child views; 600 × 3000 px, exactly, gives every
        // row the tests use a child, so getChildAt works for them.
        v.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 600, 3000);
        return v;
    }

    private static void clicaNoMenu(Activity m, int grupo, int item) {
        ExpandableListView d = menu(m);
        // The packed group and child position becomes a flat list position, then a child index by
        // subtracting the first visible position.
        int pos = d.getFlatListPosition(ExpandableListView.getPackedPositionForChild(grupo, item));
        assertTrue(d.performItemClick(d.getChildAt(pos - d.getFirstVisiblePosition()), pos, 0));
    }

    private static ListView lista(Activity a, int id) {
        return mede((ListView) a.findViewById(id));
    }

    /**
     * Confirms the dialog created last and runs what its button posted.
     */
    private static void confirma() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long press on a row, "delete" on the action bar the screen opens, then "Sim". */
    private static void excluiLinha(Activity a, ListView ls, int pos) throws Exception {
        assertTrue(ls.getOnItemLongClickListener().onItemLongClick(ls, ls.getChildAt(pos), pos, 0));
        // The action mode is read from the activity's mActionMode field, as nothing in the view
        // tree reaches it; its delete item is run through its menu.
        assertTrue(((ActionMode) campo(a, "mActionMode")).getMenu().performIdentifierAction(R.id.m_delete, 0));
        confirma();
    }

    /**
     * Finds the card's row by token, as rows give no other key; no match fails the test with the
     * token as message.
     */
    private static int linhaDoToken(Activity a, String token) {
        ListView ls = lista(a, R.id.ls_cartoes);
        for (int i = 0; i < ls.getCount(); i++) {
            if (token.equals(((PagamentoVO) ls.getItemAtPosition(i)).getOnLineToken())) return i;
        }
        throw new AssertionError(token);
    }

    private static String novoLogin() {
        // nanoTime gives each call a new e-mail, so registering never meets an existing account.
        return "perfil" + System.nanoTime() + "@exemplo.com";
    }

    /** A user registered on the server and logged in here, as after a login. */
    private UsuarioMCommerceVO logado() {
        UsuarioMCommerceVO u = new UsuarioMCommerceVO();
        u.setLogin(novoLogin());
        u.setSenha("segredo1");
        u.setNome("Ana Souza");
        u.setTelefoneDDD("51");
        u.setTelefone("999991234");
        u.setSexo("F");
        // Registered on the server, then stored locally as logged in without going through the
        // login screen.
        assertEquals("OK", ServerDelegate.getInstance(app).cadastrar(u).get("status"));
        new PerfilProvider(app).setUsuarioLogado(u);
        return u;
    }

    /** What the server holds for the user, as a new login brings it. */
    private Map<String, Object> noServidor(UsuarioMCommerceVO u) {
        // Logs in again with the fixed password; the answer's enderecos and cartoes lists are what
        // the server holds for the user.
        return ServerDelegate.getInstance(app).login(u.getLogin(), "segredo1");
    }

    /**
     * Fills only the keys the tests read; other address fields stay unset.
     */
    private static EnderecoVO endereco(String cep, String rua, int numero) {
        Map<String, Object> m = new HashMap<>();
        m.put("ENDERECO_CEP", cep);
        m.put("ENDERECO_RUA", rua);
        m.put("ENDERECO_NUMERO", numero);
        m.put("ENDERECO_CIDADE", "Porto Alegre");
        m.put("ENDERECO_ESTADO", "RS");
        return new EnderecoVO(m);
    }

    private static Map<String, Object> cartao(String numero) {
        Map<String, Object> c = new HashMap<>();
        c.put("bandeira", "visa");
        c.put("numero_cartao", numero);
        c.put("validade", "209912");
        c.put("cvv", "123");
        return c;
    }

    /**
     * The card screens show the brand's picture from a fixed outside address (i.imgur.com); with the
     * file already in the cache the downloader fetches nothing.
     */
    private void semImagensDeFora() throws Exception {
        for (String nome : new String[] {"6TljZjw.jpg", "wSyKLmM.jpg"}) {
            // createNewFile returns false for a file already there, which fails the assertion.
            assertTrue(new File(app.getCacheDir(), nome).createNewFile());
        }
    }

    /** A payment account and a session of it on the payment stand-in, as the library's login leaves them. */
    private static String sessaoDePagamento(String email) throws Exception {
        standin.PaymentServer.addAccount(email, "51999991234", "Senha123", "Ana Souza", null, null);
        // startLogin returns a loginToken, and completeLogin exchanges it with the password for
        // the sessionToken.
        String inicio = ler(pagamento("startLogin", "{\"identifier\":\"" + email + "\"}"));
        String loginToken = new JSONObject(inicio).getString("loginToken");
        String fim = ler(pagamento("completeLogin", "{\"loginToken\":\"" + loginToken + "\",\"password\":\"Senha123\"}"));
        return new JSONObject(fim).getString("sessionToken");
    }

    private static HttpURLConnection pagamento(String metodo, String corpo) throws Exception {
        // POSTs a JSON body to the payment server's customer endpoint; the caller reads the
        // response code or body from the returned connection.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + TestServers.payment().port() + "/customer/" + metodo).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(corpo.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    private static String ler(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes next() return the whole body at once; an empty body throws
            // NoSuchElementException.
            return s.useDelimiter("\\A").next();
        }
    }

    // ---- the Facebook SDK's side, as its sign-in service would answer

    private static Object campo(Object o, String nome) throws Exception {
        // Searches the class and then each superclass for a declared field of that name, so
        // private fields of library classes can be read.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(nome)) {
                    f.setAccessible(true);
                    return f.get(o);
                }
            }
        }
        throw new NoSuchFieldException(nome);
    }

    /** The FacebookCallback the screen registered through its LoginButton. */
    @SuppressWarnings("unchecked")
    private static FacebookCallback<LoginResult> callbackDoBotao(Activity a) throws Exception {
        Map<Integer, Object> callbacks = (Map<Integer, Object>) campo(campo(a, "callbackManager"), "callbacks");
        // The login button leaves one entry in the callbacks map; its val$callback field holds the
        // screen's FacebookCallback.
        return (FacebookCallback<LoginResult>) campo(callbacks.values().iterator().next(), "val$callback");
    }

    /** The Graph request of the task the SDK gave its executor. */
    private GraphRequest pedidoGraph() throws Exception {
        // Walks the queued work in order; entries without a this$0 field are skipped, and the
        // first task that is a GraphRequestAsyncTask gives the first request of its batch.
        for (Runnable r : facebook) {
            try {
                Object task = campo(r, "this$0"); // AsyncTask's FutureTask
                if (task instanceof GraphRequestAsyncTask) return ((GraphRequestBatch) campo(task, "requests")).get(0);
            } catch (NoSuchFieldException otherWork) {
                // not a task
            }
        }
        throw new AssertionError("no Graph request");
    }

    // ---- a map without Play services

    interface Metodo {
        /**
         * Answers a proxied call from its method name and arguments.
         */
        Object chama(String nome, Object[] args);
    }

    private static zzt marcador(String id) {
        // A zzt proxy whose getId returns the given id; every other method returns null or a zero
        // default.
        return proxy(zzt.class, (n, x) -> n.equals("getId") ? id : null);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> tipo, Metodo m) {
        return (T) Proxy.newProxyInstance(tipo.getClassLoader(), new Class<?>[] {tipo}, (p, metodo, args) -> {
            Object r = m.chama(metodo.getName(), args);
            Class<?> t = metodo.getReturnType();
            // A null answer for a primitive return type would fail on unboxing, so the proxy
            // returns that type's zero, read from a new one-element array; void and object returns
            // pass null through.
            return r != null || !t.isPrimitive() || t == void.class ? r : Array.get(Array.newInstance(t, 1), 0);
        });
    }
}
