package com.cyrerio.mcommerce;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrerio.mcommerce.cartoes.CartoesActivity;
import com.cyrerio.mcommerce.endereco.BuscaEnderecoGPSFragment;
import com.cyrerio.mcommerce.lojas.LojasActivity;
import com.cyrerio.mcommerce.lojas.LojasMapFragment;
import com.cyrerio.mcommerce.perfil.UsuarioLoginActivity;
import com.cyrerio.mcommerce.provider.CartaoProvider;
import com.cyrerio.mcommerce.provider.DBHandler;
import com.cyrerio.mcommerce.provider.PerfilProvider;
import com.cyrerio.mcommerce.server.ServerDelegate;
import com.cyrerio.mcommerce.vo.UsuarioMCommerceVO;
import com.cyrerio.vo.EnderecoVO;
import com.cyrerio.vo.PagamentoVO;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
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

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Issue 8: login, profile, logout, About, addresses, cards and stores, against the shop stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PerfilTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestServers.start();
        app = RuntimeEnvironment.getApplication();
        ServerDelegate.inicializa(app, "127.0.0.1", "8089");
        DBHandler.finaliza(); // the database of an earlier test lived in its own files dir
        FacebookSdk.sdkInitialize(app);
    }

    // ------------------------------------------------------------------ helpers

    static View porTexto(View v, String texto) {
        if (v instanceof TextView && texto.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = porTexto(((ViewGroup) v).getChildAt(i), texto);
                if (r != null) return r;
            }
        }
        return null;
    }

    static void clica(Activity a, String texto) {
        View v = porTexto(a.getWindow().getDecorView(), texto);
        assertNotNull(texto, v);
        v.performClick();
    }

    static void escreve(Activity a, int id, String texto) {
        ((TextView) a.findViewById(id)).setText(texto);
    }

    /** Builds the activity an Intent the program started leads to (resolving implicit ones as Android does). */
    @SuppressWarnings("unchecked")
    <T extends Activity> T abre(Intent i) throws Exception {
        String nome = i.getComponent() != null ? i.getComponent().getClassName()
                : app.getPackageManager().resolveActivity(i, 0).activityInfo.name;
        return Robolectric.buildActivity((Class<T>) Class.forName(nome), new Intent(i)).setup().get();
    }

    Intent proxima(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull(i);
        return i;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static ListView lista(Activity a, int id) {
        ListView ls = (ListView) a.findViewById(id);
        ls.measure(1000, 2000);
        ls.layout(0, 0, 1000, 2000);
        return ls;
    }

    static void confirma() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long press on a row, then "delete" on the action bar the screen opens, then "Sim". */
    static void excluiLinha(Activity a, ListView ls, int pos) throws Exception {
        assertTrue(ls.getOnItemLongClickListener().onItemLongClick(ls, ls.getChildAt(pos), pos, 0));
        Field f = a.getClass().getDeclaredField("mActionMode");
        f.setAccessible(true);
        ActionMode mode = (ActionMode) f.get(a);
        assertTrue(mode.getMenu().performIdentifierAction(R.id.m_delete, 0));
        confirma();
    }

    static String novoLogin() {
        return "perfil" + System.nanoTime() + "@exemplo.com";
    }

    static UsuarioMCommerceVO usuario(String login, String senha) {
        UsuarioMCommerceVO u = new UsuarioMCommerceVO();
        u.setLogin(login);
        u.setSenha(senha);
        u.setNome("Ana Souza");
        u.setTelefoneDDD("51");
        u.setTelefone("999991234");
        u.setSexo("F");
        u.setCpf("");
        return u;
    }

    static EnderecoVO endereco(String cep, String rua, int numero) {
        Map<String, Object> m = new HashMap<>();
        m.put("ENDERECO_CEP", cep);
        m.put("ENDERECO_RUA", rua);
        m.put("ENDERECO_NUMERO", numero);
        m.put("ENDERECO_CIDADE", "Porto Alegre");
        m.put("ENDERECO_ESTADO", "RS");
        return new EnderecoVO(m);
    }

    static Map<String, Object> cartao(String numero) {
        Map<String, Object> c = new HashMap<>();
        c.put("bandeira", "visa");
        c.put("numero_cartao", numero);
        c.put("validade", "209912");
        c.put("cvv", "123");
        c.put("nome", "Ana Souza");
        c.put("cpf", "11144477735");
        return c;
    }

    /**
     * The card screens show the brand's picture from a fixed outside address (i.imgur.com); the
     * downloader takes a file already in the cache instead, so none is fetched here.
     */
    void semImagensDeFora() throws Exception {
        for (String nome : new String[] {"6TljZjw.jpg", "wSyKLmM.jpg"}) {
            assertTrue(new java.io.File(app.getCacheDir(), nome).createNewFile());
        }
    }

    /** A user registered on the server and logged in here, as after a login. */
    UsuarioMCommerceVO logado() {
        UsuarioMCommerceVO u = usuario(novoLogin(), "segredo1");
        assertEquals("OK", ServerDelegate.getInstance(app).cadastrar(u).get("status"));
        new PerfilProvider(app).setUsuarioLogado(u);
        return u;
    }

    /** What the server holds for the user, as a new login would bring it. */
    Map<String, Object> noServidor(UsuarioMCommerceVO u) {
        return ServerDelegate.getInstance(app).login(u.getLogin(), "segredo1");
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void loginComEmailESenhaTrazEnderecosECartoes() throws Exception {
        UsuarioMCommerceVO u = logado();
        ServerDelegate.getInstance(app).setEnderecosUsuario(Arrays.asList(endereco("90010000", "Rua dos Andradas", 100)));
        Map<String, Object> c = ServerDelegate.getInstance(app).adicionarCartao(cartao("4111111111111111"));
        new PerfilProvider(app).logout();

        final Activity a = Robolectric.buildActivity(UsuarioLoginActivity.class).setup().get();
        escreve(a, R.id.ed_perfil_email, u.getLogin());
        escreve(a, R.id.ed_perfil_senha, "errada");
        clica(a, "Entrar");
        TestServers.waitFor(() -> "E-mail ou senha inválidos.".equals(toast()));
        assertNull(new PerfilProvider(app).getUsuarioLogado());

        escreve(a, R.id.ed_perfil_senha, "segredo1");
        clica(a, "Entrar");
        TestServers.waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Ana Souza", new PerfilProvider(app).getUsuarioLogado().getNome());
        assertEquals("Rua dos Andradas", new PerfilProvider(app).getEnderecoDefault().getRua());
        List<PagamentoVO> cartoes = new CartaoProvider(app).getCartoes();
        assertEquals(1, cartoes.size());
        assertEquals(c.get("token_cartao"), cartoes.get(0).getOnLineToken());
    }

    @Test
    public void loginPeloFacebook() throws Exception {
        final UsuarioLoginActivity a = Robolectric.buildActivity(UsuarioLoginActivity.class).setup().get();
        // The SDK would hand the button's callback a LoginResult, then answer the Graph "me" request;
        // here both come from the test, and the Graph request is kept from the network.
        final List<Runnable> enviados = new ArrayList<>();
        FacebookSdk.setExecutor(enviados::add);
        AccessToken token = new AccessToken("tokenfb", FacebookSdk.getApplicationId(), "fb123", Collections.singletonList("email"),
                null, null, null, null, null);
        callbackDoBotao(a).onSuccess(new LoginResult(token, Collections.singleton("email"), Collections.<String>emptySet()));
        assertEquals(1, enviados.size());
        GraphRequest me = pedidoGraph(enviados.get(0));
        assertEquals("id,name,email,gender", me.getParameters().getString("fields"));
        String email = "fb" + System.nanoTime() + "@exemplo.com";
        JSONObject perfil = new JSONObject().put("id", "fb" + email.hashCode()).put("name", "Bia Face").put("email", email);
        Constructor<GraphResponse> resp = GraphResponse.class.getDeclaredConstructor(GraphRequest.class,
                java.net.HttpURLConnection.class, String.class, JSONObject.class);
        resp.setAccessible(true);
        me.getCallback().onCompleted(resp.newInstance(me, null, perfil.toString(), perfil));

        // No phone on the new account: the profile form opens to complete it.
        TestServers.waitFor(() -> new PerfilProvider(app).getUsuarioLogado() != null);
        UsuarioMCommerceVO u = new PerfilProvider(app).getUsuarioLogado();
        assertEquals(email, u.getLogin());
        assertEquals("fb" + email.hashCode(), u.getFacebookID());
        Intent cadastro = proxima(a);
        assertEquals("action_usuario_cadastro", cadastro.getAction());
        assertEquals(email, ((UsuarioMCommerceVO) cadastro.getSerializableExtra("usuario")).getLogin());
    }

    private static Object campo(Object o, String nome) throws Exception {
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
        return (FacebookCallback<LoginResult>) campo(callbacks.values().iterator().next(), "val$callback");
    }

    /** The Graph request inside the task the SDK gave its executor. */
    private static GraphRequest pedidoGraph(Runnable tarefa) throws Exception {
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) campo(tarefa, "this$0");
        return ((com.facebook.GraphRequestBatch) campo(task, "requests")).get(0);
    }

    @Test
    public void cadastroNovoEEdicaoDoPerfil() throws Exception {
        Activity login = Robolectric.buildActivity(UsuarioLoginActivity.class).setup().get();
        clica(login, "Criar conta");
        final Activity a = abre(proxima(login));
        String email = novoLogin();
        escreve(a, R.id.ed_perfil_nome, "Carla Dias");
        escreve(a, R.id.ed_perfil_email, email);
        escreve(a, R.id.ed_perfil_telefone_ddd, "51");
        escreve(a, R.id.ed_perfil_telefone, "33334444");
        escreve(a, R.id.ed_perfil_senha, "segredo1");
        escreve(a, R.id.ed_perfil_resenha, "segredo1");
        shadowOf(a).clickMenuItem(R.id.action_save);
        TestServers.waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(email, new PerfilProvider(app).getUsuarioLogado().getLogin());

        // Edit, as the drawer's "Dados Pessoais" asks for it.
        Intent editar = new Intent("action_usuario_cadastro");
        editar.putExtra("usuario", new PerfilProvider(app).getUsuarioLogado());
        editar.addCategory(app.getPackageName());
        final Activity b = abre(editar);
        assertEquals(email, ((TextView) b.findViewById(R.id.ed_perfil_email)).getText().toString());
        escreve(b, R.id.ed_perfil_nome, "Carla Dias Lima");
        shadowOf(b).clickMenuItem(R.id.action_save);
        TestServers.waitFor(b::isFinishing);
        assertEquals("Carla Dias Lima", ServerDelegate.getInstance(app).login(email, "segredo1").get("nome"));
    }

    @Test
    public void sobreMostraNomeEVersao() throws Exception {
        Intent i = new Intent("action_sobre");
        i.addCategory(app.getPackageName());
        Activity a = abre(i);
        assertNotNull(porTexto(a.getWindow().getDecorView(), "mCommerce"));
        assertNotNull(porTexto(a.getWindow().getDecorView(), "Versão 1.0 (1)"));
    }

    @Test
    public void enderecosEscolhePadraoEExclui() throws Exception {
        UsuarioMCommerceVO u = logado();
        PerfilProvider pp = new PerfilProvider(app);
        pp.setEndereco(endereco("90010000", "Rua dos Andradas", 100));
        pp.setEndereco(endereco("90035001", "Avenida Osvaldo Aranha", 20));
        // The drawer leaves this entry out when delivery and takeaway are both offered; its intent:
        Intent i = new Intent("action_enderecos");
        i.addCategory(app.getPackageName());
        Activity a = abre(i);
        ListView ls = lista(a, R.id.ls_enderecos);
        assertEquals(2, ls.getCount());
        ls.performItemClick(ls.getChildAt(0), 0, 0);
        assertTrue(a.isFinishing());
        assertEquals("Rua dos Andradas", ((EnderecoVO) shadowOf(a).getResultIntent().getSerializableExtra("endereco")).getRua());

        final Activity b = abre(i);
        ls = lista(b, R.id.ls_enderecos);
        excluiLinha(b, ls, 1);
        TestServers.waitFor(() -> "Endereço removido com sucesso.".equals(toast()));
        assertEquals(1, lista(b, R.id.ls_enderecos).getCount());
        List<?> servidor = (List<?>) noServidor(u).get("enderecos");
        assertEquals(1, servidor.size());
        assertEquals("Rua dos Andradas", ((Map<?, ?>) servidor.get(0)).get("ENDERECO_RUA"));
    }

    @Test
    public void novoEnderecoPeloCep() throws Exception {
        UsuarioMCommerceVO u = logado();
        Intent i = new Intent("action_enderecos");
        i.addCategory(app.getPackageName());
        Activity lista = abre(i);
        shadowOf(lista).clickMenuItem(R.id.action_novo_endereco);
        final Activity a = abre(proxima(lista));
        escreve(a, R.id.ed_endereco_cep, "01310100");
        final TextView resumo = (TextView) a.findViewById(R.id.tv_endereco_resumo);
        TestServers.waitFor(() -> resumo.getText().toString().contains("Avenida Paulista"));
        escreve(a, R.id.ed_endereco_numero, "900");
        shadowOf(a).clickMenuItem(R.id.action_save);
        assertTrue(a.isFinishing());
        EnderecoVO salvo = (EnderecoVO) shadowOf(a).getResultIntent().getSerializableExtra("endereco");
        assertEquals("Avenida Paulista", salvo.getRua());
        assertEquals(900, new PerfilProvider(app).getEnderecoDefault().getNumero());
        TestServers.waitFor(() -> ((List<?>) noServidor(u).get("enderecos")).size() == 1);
    }

    @Test
    public void cepDesconhecidoNaoDaEndereco() throws Exception {
        final Activity a = Robolectric.buildActivity(com.cyrerio.mcommerce.endereco.EnderecoActivity.class).setup().get();
        escreve(a, R.id.ed_endereco_cep, "99999999");
        TestServers.waitFor(() -> "CEP não localizado.".equals(toast()));
        assertEquals("", ((TextView) a.findViewById(R.id.tv_endereco_resumo)).getText().toString());
        escreve(a, R.id.ed_endereco_numero, "10");
        shadowOf(a).clickMenuItem(R.id.action_save);
        assertFalse(a.isFinishing());
        assertEquals("Por favor, informe um CEP para buscar um endereço.", toast());
    }

    @Test
    public void buscaEnderecoPelaRuaVoltaAoFormulario() throws Exception {
        Activity form = Robolectric.buildActivity(com.cyrerio.mcommerce.endereco.EnderecoActivity.class).setup().get();
        clica(form, "Não sei meu CEP");
        Intent pedido = proxima(form);
        final Activity busca = abre(pedido);
        busca.findViewById(R.id.bt_busca_endereco_rua).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final TextView cidade = (TextView) busca.findViewById(R.id.busca_auto_cidade);
        TestServers.waitFor(() -> "São Paulo".equals(cidade.getText().toString()));
        escreve(busca, R.id.busca_txRua, "paulista");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        TestServers.waitFor(() -> lista(busca, R.id.busca_endereco_lista).getCount() == 1);
        ListView ls = lista(busca, R.id.busca_endereco_lista);
        ls.performItemClick(ls.getChildAt(0), 0, 0);
        assertTrue(busca.isFinishing());

        shadowOf(form).receiveResult(pedido, shadowOf(busca).getResultCode(), shadowOf(busca).getResultIntent());
        assertEquals("01310100", ((TextView) form.findViewById(R.id.ed_endereco_cep)).getText().toString());
        assertTrue(((TextView) form.findViewById(R.id.tv_endereco_resumo)).getText().toString().contains("Avenida Paulista"));
    }

    @Test
    public void buscaEnderecoPeloGpsSemEnderecoPerto() throws Exception {
        Intent i = new Intent("action_busca_endereco");
        i.addCategory(app.getPackageName());
        final Activity busca = abre(i);
        BuscaEnderecoGPSFragment gps = (BuscaEnderecoGPSFragment) busca.getFragmentManager().findFragmentById(R.id.ln_busca_endereco);
        // No Play services here, so no fused location: the task gets the device's place as the
        // location client would give it; the platform geocoder here knows no address there.
        Constructor<?> c = Class.forName(BuscaEnderecoGPSFragment.class.getName() + "$GetAddressTask")
                .getDeclaredConstructor(BuscaEnderecoGPSFragment.class, android.content.Context.class);
        c.setAccessible(true);
        Location loc = new Location("fused");
        loc.setLatitude(-30.0277);
        loc.setLongitude(-51.2287);
        ((AsyncTask<Location, ?, ?>) c.newInstance(gps, busca)).execute(loc);
        final TextView status = (TextView) busca.findViewById(R.id.busca_endereco_tvStatus);
        TestServers.waitFor(() -> "Endereço não encontrado. Volte e informe o seu CEP.".equals(status.getText().toString()));
    }

    @Test
    public void cartoesAdicionaERemove() throws Exception {
        UsuarioMCommerceVO u = logado();
        semImagensDeFora();
        ActivityController<CartoesActivity> tela = Robolectric.buildActivity(CartoesActivity.class).setup();
        final Activity lista = tela.get();
        shadowOf(lista).clickMenuItem(R.id.action_novo_cartao);
        final Activity a = abre(proxima(lista));
        escreve(a, R.id.ed_cartao_numero, "5555555555554444");
        // the number opens the expiry picker (MonthYearPicker): this month and year
        confirma();
        escreve(a, R.id.ed_cartao_cvv, "123");
        escreve(a, R.id.ed_cartao_nome, "Ana Souza");
        escreve(a, R.id.ed_cartao_cpf, "11144477735");
        shadowOf(a).clickMenuItem(R.id.action_save);
        TestServers.waitFor(a::isFinishing);
        assertEquals(1, ((List<?>) noServidor(u).get("cartoes")).size());

        tela.pause().resume();
        ListView ls = lista(lista, R.id.ls_cartoes);
        assertEquals(1, ls.getCount());
        assertEquals("****4444", ((TextView) ls.getChildAt(0).findViewById(R.id.tv_cartao_numero)).getText().toString());
        excluiLinha(lista, ls, 0);
        TestServers.waitFor(() -> "Cartão removido com sucesso.".equals(toast()));
        assertEquals(0, lista(lista, R.id.ls_cartoes).getCount());
        assertEquals(0, ((List<?>) noServidor(u).get("cartoes")).size());
    }

    @Test
    public void lojasChegamAoMapaEViramMarcadores() throws Exception {
        final LojasActivity a = Robolectric.buildActivity(LojasActivity.class).setup().get();
        TestServers.waitFor(() -> a.getFragmentManager().findFragmentById(R.id.ln_lojas_mapa) != null);
        assertEquals(2, a.getLojas().size());
        assertEquals("Loja Centro (24 h)", a.getLojas().get(0).get("nome"));
        assertEquals(-30.0306, (Double) a.getLojas().get(0).get("latitude"), 1e-6);
        LojasMapFragment frag = (LojasMapFragment) a.getFragmentManager().findFragmentById(R.id.ln_lojas_mapa);

        // No Play services here, so getMapAsync never answers; the map is handed in as it would be,
        // over a delegate that keeps the markers instead of drawing them.
        final List<MarkerOptions> marcadores = new ArrayList<>();
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (m, args) -> ObjectWrapper.wrap(args[0])));
        GoogleMap mapa = new GoogleMap(proxy(IGoogleMapDelegate.class, (m, args) -> {
            if (!m.equals("addMarker")) return null;
            marcadores.add((MarkerOptions) args[0]);
            final String id = "m" + marcadores.size();
            return proxy(zzt.class, (n, x) -> n.equals("getId") ? id : null);
        }));
        frag.onMapReady(mapa);
        TestServers.waitFor(() -> marcadores.size() == 2);
        assertEquals("Loja Centro (24 h)", marcadores.get(0).getTitle());
        assertEquals("m1", a.getLojas().get(0).get("marker_id"));
        frag.onInfoWindowClick(new Marker(proxy(zzt.class, (n, x) -> n.equals("getId") ? "m1" : null)));
        assertTrue(a.isFinishing());
    }

    interface Metodo {
        Object chama(String nome, Object[] args);
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> tipo, Metodo m) {
        return (T) Proxy.newProxyInstance(tipo.getClassLoader(), new Class<?>[] {tipo}, (p, metodo, args) -> {
            Object r = m.chama(metodo.getName(), args);
            Class<?> t = metodo.getReturnType();
            if (r != null || !t.isPrimitive() || t == void.class) return r;
            return t == boolean.class ? (Object) false : t == float.class ? (Object) 0f : t == double.class ? (Object) 0d
                    : t == long.class ? (Object) 0L : (Object) 0;
        });
    }
}
