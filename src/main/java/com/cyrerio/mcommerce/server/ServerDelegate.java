/*
 * Wraps every call the app makes to the commerce server. Each public method builds a parameter map
 * that always includes the shared idCliente, sends it through executaJSon with the static context
 * and facade names plus an operation name, and turns the JSON reply into a Map or a list. One
 * instance is kept in a static field, and inicializa or getInstance must run first. getInstance
 * also stores the Android Context that the card, address and connectivity methods read from the
 * static ctx. The server address and port are persisted in the "config" preferences so a later
 * getInstance can rebuild the instance from them.
 */
package com.cyrerio.mcommerce.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyrerio.mbasico.remote.DxHttpDelegate;
import com.cyrerio.mbasico.util.JsonHelper;
import com.cyrerio.mbasico.util.Log;
import com.cyrerio.mcommerce.provider.PerfilProvider;
import com.cyrerio.mcommerce.util.JsonUtil;
import com.cyrerio.mcommerce.vo.UsuarioMCommerceVO;
import com.cyrerio.vo.EnderecoVO;
import com.cyrerio.vo.LojaVO;
import com.cyrerio.vo.PagamentoVO;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerDelegate extends DxHttpDelegate {
    private static final String TAG = "ServerDelegate";
    /**
     * Passed as the first argument of every executaJSon call; setContext changes it for all later
     * requests in the process.
     */
    private static String context = "RastreamentoServer";
    private static String facade = "fol";
    /**
     * Sent as "idCliente" in every request; because it is static, setIdCliente affects every
     * caller in the process.
     */
    private static int idCliente = 3;

    public static void setIdCliente(int id) {
        idCliente = id;
    }

    public static void setFacade(String f) {
        facade = f;
    }

    public static void setContext(String c) {
        context = c;
    }

    /**
     * Single shared delegate, created by whichever of inicializa or getInstance runs first.
     */
    private static ServerDelegate instance = null;
    /**
     * Set only by getInstance, on every call. removeCartaoUsuario, adicionarCartao,
     * setEnderecosUsuario and isConexaoOK read it, so they depend on getInstance having run with a
     * Context.
     */
    private static Context ctx = null;

    /**
     * Only the first call builds the instance and saves ip and porta. Later calls log the new
     * values but return the existing instance unchanged and leave the stored address as it was.
     * The ctx argument is used for preferences only and is not kept in the static ctx.
     */
    public static ServerDelegate inicializa(Context ctx, String ip, String porta) {
        Log.d("ReceptorDelegate", "ReceptorDelegate.inicializa() ip: " + ip + " porta: " + porta);
        if (instance == null) {
            instance = new ServerDelegate();
            instance.inicializa(ip, porta);

            // MODE_MULTI_PROCESS lets getInstance in another process read the saved address, and
            // commit writes the values synchronously before returning.
            SharedPreferences s = ctx.getSharedPreferences( "config", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor ed = s.edit();
            ed.putString("ip", ip);
            ed.putString("porta", porta);
            ed.commit();
        }
        return instance;
    }

    /**
     * When no instance exists yet, rebuilds it from the address saved by inicializa, falling back
     * to empty strings if none was saved, and sets both timeouts to 30000. Instances created by
     * inicializa do not get this setTimeOut call. The given Context replaces the static ctx on
     * every call, even when the instance already existed.
     */
    public static ServerDelegate getInstance(Context ctx) {
        if (instance == null) {
            instance = new ServerDelegate();
            SharedPreferences s = ctx.getSharedPreferences("config", Context.MODE_MULTI_PROCESS);
            instance.inicializa(s.getString("ip", ""), s.getString("porta", ""));
            instance.setTimeOut(30000, 30000);
        }
        ServerDelegate.ctx = ctx;
        return instance;
    }

    /**
     * Builds the removal request from the card's brand, card string and token, plus the login and
     * password of the user that PerfilProvider reports as logged in.
     */
    public Map<String,Object> removeCartaoUsuario(PagamentoVO cartao){
        PerfilProvider perfilProvider = new PerfilProvider(ctx);
        UsuarioMCommerceVO usuarioLogado = perfilProvider.getUsuarioLogado();
        HashMap<String, Object> p = new HashMap<String, Object>();

        p.put("idCliente", idCliente);
        p.put("bandeira", cartao.getMaquinaBandeira());
        p.put("string_cartao", cartao.getOnLineStringCartao());
        p.put("token_cartao", cartao.getOnLineToken());
        p.put("login", usuarioLogado.getLogin());
        p.put("senha", usuarioLogado.getSenha());

        // fbid is sent only for users that have a Facebook ID, so accounts without one omit the
        // key entirely.
        if( usuarioLogado.getFacebookID() != null ){
            p.put("fbid", usuarioLogado.getFacebookID());
        }

        // A null reply and a JSONException while parsing both lead to the null returned at the
        // end.
        String s = executaJSon(context, facade, "removeCartaoUsuario", p);
        if (s != null) {
            try {
                JSONObject j = new JSONObject(s);
                return JsonHelper.toMap(j);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Registers the push token for this device; so is always sent as 2 and versao is passed
     * through unchanged.
     */
    public Map<String,Object> registraDevice(String uuid,String deviceToken, int versao){
        HashMap<String, Object> p = new HashMap<String, Object>();
        p.put("idCliente", idCliente);
        p.put("device_token", deviceToken);
        p.put("uuid",uuid);
        p.put("so",2);
        p.put("versao", versao);

        String s = executaJSon(context, facade, "registraDeviceiOS", p);
        if (s != null) {
            try {
                JSONObject j = new JSONObject(s);
                return JsonHelper.toMap(j);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Looks up an address by CEP and returns the reply converted by JsonHelper.toMap, or null when
     * there is no reply or the JSON is invalid.
     */
    public Map<String,Object> getEnderecoByCEP(String cep) {
        HashMap<String, Object> p = new HashMap<String, Object>();

        p.put("idCliente", idCliente);
        p.put("cep", cep);

        String s = executaJSon(context, facade, "getEnderecoByCEP", p);
        if (s != null) {
            try {
                JSONObject j = new JSONObject(s);
                return JsonHelper.toMap(j);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * The operation name sent is getEnderecoCidadesByUF, which differs from the method name.
     */
    public Map<String,Object> getCidadesByUF(String uf){
        HashMap<String, Object> p = new HashMap<String, Object>();

        p.put("idCliente", idCliente);
        p.put("uf", uf);

        String s = executaJSon(context, facade, "getEnderecoCidadesByUF", p);
        if (s != null) {
            try {
                JSONObject j = new JSONObject(s);
                return JsonHelper.toMap(j);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * The endereco argument is sent under the key logradouro.
     */
    public Map<String,Object> getEnderecosByLogradouro(String uf, String cidade, String endereco) {
        HashMap<String, Object> p = new HashMap<String, Object>();

        p.put("idCliente", idCliente);
        p.put("uf", uf);
        p.put("cidade", cidade);
        p.put("logradouro", endereco);

        String s = executaJSon(context, facade, "getEnderecosByLogradouro", p);
        if (s != null) {
            try {
                JSONObject j = new JSONObject(s);
                return JsonHelper.toMap(j);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }
    /**
     * Requests delivery dates for a CEP and a product; the sku string is expected to parse as an
     * int.
     */
    public Map<String,Object> getDatasTurnosEntrega( String cep, String sku ){
        HashMap<String, Object> p = new HashMap<String, Object>();
        p.put("cep",cep);
        p.put("idCliente", idCliente);
        // If sku is not numeric, for example "12A", the exception is only printed, produto_sku is
        // left out of the map, and the request is still sent without it.
        try {
            p.put("produto_sku", Integer.parseInt(sku));
        } catch (NumberFormatException e1) {
            e1.printStackTrace();
        }

        String s = executaJSon(context, facade, "getDatasEntrega", p);
        if (s != null) {
            try {
                JSONObject j = new JSONObject(s);
                return JsonHelper.toMap(j);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;

    }

    /**
     * Unlike most methods here, it catches any Exception while parsing, and it still returns null
     * on failure. VerificaPedidoStatus reads statusPedido and dthrStatus from the returned map.
     */
    public Map<String,Object> getStatusPedido( final int idPedido) {

        HashMap<String, Object> p = new HashMap<String, Object>();
        p.put("idPedido",idPedido);
        p.put("idCliente", idCliente);

        String s = executaJSon(context, facade, "getStatusPedido", p);

        if (s != null) {
            try {
                JSONObject j = new JSONObject(s);
                return JsonHelper.toMap(j);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Starts with an empty list, so a null reply returns an empty list rather than null. Otherwise
     * JsonUtil.toList extracts the lojas entry and Gson maps it to LojaVO objects.
     */
    public List<LojaVO> getLojas(){
        List<LojaVO> lojas = new ArrayList<LojaVO>();
        Map<String,Object> param = new HashMap<String, Object>();
        param.put("idCliente", idCliente);

        String s = executaJSon(context, facade, "getLojas", param);
        if (s != null) {
            // The anonymous TypeToken subclass keeps the generic List<LojaVO> type available to
            // Gson at runtime.
            lojas = new Gson().fromJson(JsonUtil.toList("lojas", s), new TypeToken<List<LojaVO>>() {
            }.getType());
        }

        return lojas;
    }

    /**
     * Registers a new user; the nine fields are copied from the VO as they are, with no local
     * validation.
     */
    public Map<String,Object> cadastrar(UsuarioMCommerceVO usuario) {
        HashMap<String,Object> p =  new HashMap<String, Object>();
        p.put("login", usuario.getLogin());
        p.put("senha", usuario.getSenha());
        p.put("nome", usuario.getNome());
        p.put("ddd",usuario.getTelefoneDDD());
        p.put("cpf", usuario.getCpf());
        p.put("dataNasc", usuario.getDataNasc());
        p.put("telefone", usuario.getTelefone());
        p.put("sexo", usuario.getSexo());
        p.put("idCliente", idCliente);

        String s = executaJSon(context, facade, "cadastraUsuario", p);
        if (s != null) {
            try {
                JSONObject j = new JSONObject(s);
                return JsonHelper.toMap(j);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Sends the same nine keys as cadastrar; only the operation name, atualizaUsuario, differs.
     */
    public Map<String,Object> atualizaUsuario(UsuarioMCommerceVO usuario) {
        HashMap<String,Object> p =  new HashMap<String, Object>();
        p.put("login",usuario.getLogin());
        p.put("senha", usuario.getSenha());
        p.put("nome", usuario.getNome());
        p.put("ddd", usuario.getTelefoneDDD());
        p.put("telefone", usuario.getTelefone());
        p.put("cpf", usuario.getCpf());
        p.put("dataNasc", usuario.getDataNasc());
        p.put("sexo", usuario.getSexo());
        p.put("idCliente", idCliente);

        String s = executaJSon(context, facade, "atualizaUsuario", p);
        if (s != null) {
            try {
                JSONObject j = new JSONObject(s);
                return JsonHelper.toMap(j);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Validates email and password against the server. The caller gets the raw reply map, or null
     * when there is no reply or the JSON is invalid.
     */
    public Map<String,Object> login(String email, String senha) {
        HashMap<String,Object> p =  new HashMap<String, Object>();
        p.put("login",email);
        p.put("senha", senha);
        p.put("idCliente", idCliente);

        String s = executaJSon(context, facade, "validaUsuario", p);
        if (s != null) {
            try {
                JSONObject j = new JSONObject(s);
                return JsonHelper.toMap(j);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Facebook login: sends email, Facebook id, access token and name to validaUsuarioFB instead
     * of a password.
     */
    public Map<String,Object> loginFB(String email, String id, String token, String nome) {
        HashMap<String,Object> p =  new HashMap<String, Object>();

        p.put("login",email);
        p.put("fbid", id);
        p.put("access_token",token);
        p.put("nome", nome);
        p.put("idCliente", idCliente);

        String s = executaJSon(context, facade, "validaUsuarioFB", p);
        if (s != null) {
            try {
                JSONObject j = new JSONObject(s);
                return JsonHelper.toMap(j);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Adds login, password, the optional fbid and idCliente straight into the caller's map, so the
     * map passed in is changed.
     */
    public Map<String,Object> adicionarCartao(Map<String,Object> novoCartao){
        Log.d("ServerDelegate", "ServerDelegate.adicionarCartao()");
        PerfilProvider perfilProvider = new PerfilProvider(ctx);
        UsuarioMCommerceVO usuarioLogado = perfilProvider.getUsuarioLogado();

        novoCartao.put("login", usuarioLogado.getLogin());
        novoCartao.put("senha", usuarioLogado.getSenha());

        if( usuarioLogado.getFacebookID() != null ){
            novoCartao.put("fbid", usuarioLogado.getFacebookID());
        }

        novoCartao.put("idCliente", idCliente);

        String s = executaJSon(context, facade, "setCartaoUsuario", novoCartao);
        Log.d("ServerDelegate", "RETORNO: " + s);

        // There is no null check on the reply here. A null or unparseable reply throws inside the
        // try, the exception is caught, and map stays null.
        Map<String,Object> map = null;
        try {
            map = JsonHelper.toMap(new JSONObject(s));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Same flow as adicionarCartao but calls setCartaoUsuarioCompleto; its log line still names
     * adicionarCartao.
     */
    public Map<String,Object> adicionarCartaoCompleto(Map<String,Object> novoCartao){
        Log.d("ServerDelegate", "ServerDelegate.adicionarCartao()");
        PerfilProvider perfilProvider = new PerfilProvider(ctx);
        UsuarioMCommerceVO usuarioLogado = perfilProvider.getUsuarioLogado();

        novoCartao.put("login", usuarioLogado.getLogin());
        novoCartao.put("senha", usuarioLogado.getSenha());

        if( usuarioLogado.getFacebookID() != null ){
            novoCartao.put("fbid", usuarioLogado.getFacebookID());
        }

        novoCartao.put("idCliente", idCliente);

        String s = executaJSon(context, facade, "setCartaoUsuarioCompleto", novoCartao);
        Log.d("ServerDelegate", "RETORNO: " + s);

        Map<String,Object> map = null;
        try {
            map = JsonHelper.toMap(new JSONObject(s));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Converts each EnderecoVO with toMapObject and sends the whole list under enderecos in one
     * request.
     */
    public Map<String,Object> setEnderecosUsuario(List<EnderecoVO> enderecos){

        List<Map<String,Object>> lisEnderecos = new ArrayList<Map<String,Object>>();
        for( EnderecoVO endereco : enderecos ){
            lisEnderecos.add(endereco.toMapObject());
        }

        Map<String,Object> map = new HashMap<String, Object>();
        map.put("enderecos",lisEnderecos);
        map.put("idCliente",idCliente);
        PerfilProvider perfilProvider = new PerfilProvider(ctx);
        UsuarioMCommerceVO usuarioLogado = perfilProvider.getUsuarioLogado();
        // With no logged-in user, nothing is sent and the method returns null.
        if( usuarioLogado != null ){
            map.put("login", usuarioLogado.getLogin());
            map.put("senha", usuarioLogado.getSenha());

            if( usuarioLogado.getFacebookID() != null ){
                map.put("fbid", usuarioLogado.getFacebookID());
            }

            String s = executaJSon(context, facade, "setEnderecosUsuario", map);
            Log.d("ServerDelegate", "RETORNO: " + s);

            try {
                return JsonHelper.toMap(new JSONObject(s));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        return null;
    }

    /**
     * Submits an order by adding idCliente to the caller's map and sending it as setPedido. The
     * full order map is logged before sending, and a null or invalid reply yields null.
     */
    public Map<String,Object> fecharPedido(Map<String,Object> pedido){
        pedido.put("idCliente",idCliente);
        Log.e("SETPEDIDO",pedido.toString());
        String retorno = executaJSon(context, facade, "setPedido", pedido);
        Log.d("ServerDelegate", "RETORNO JSON: " + retorno);
        Map<String,Object> map = null;
        try {
            map = JsonHelper.toMap(new JSONObject(retorno));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Checks local connectivity first, using the static ctx, and only then contacts the server, so
     * no request is made while offline.
     */
    public boolean isConexaoOK(){
        if (!isInternetConnected(ctx))
            return false;
        else
            return isServerAccessible();
    }
    /**
     * True when either the Wi-Fi or the mobile network reports connected; other network types are
     * not checked.
     */
    public boolean isInternetConnected(Context ctx) {
        ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (wifiInfo != null && wifiInfo.isConnected()) || (mobileInfo != null && mobileInfo.isConnected());
    }

    /**
     * Any exception from getWebData counts as unreachable, and the response body is ignored. The
     * URL is built from the configured address and port with a fixed path.
     */
    public boolean isServerAccessible(){
        boolean isServerAccessible;

        Log.d("ConexaoUtil", "isServerAccessible: "+getIpServidor());
        try {
            getWebData("http://"+getIpServidor()+":"+getPorta()+"/CentralServer/publica");
            isServerAccessible = true;
        } catch (Exception e) {
            e.printStackTrace();
            isServerAccessible = false;
        }

        return isServerAccessible;
    }

    /**
     * Adds idCliente to the caller's map and returns the parsed consultaLocalAtendido reply, or
     * null.
     */
    public Map<String,Object> consultaLocalAtendido(Map<String, Object> informacoesEntrega) {
    	
    	informacoesEntrega.put("idCliente", idCliente);
    	String s = executaJSon(context, facade, "consultaLocalAtendido", informacoesEntrega);
    	
        if (s != null) {
            try {
                JSONObject j = new JSONObject(s);
                return JsonHelper.toMap(j);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        return null;
    }

    /**
     * Same pattern: adds idCliente to itens and returns null when there is no reply or the JSON is
     * invalid.
     */
    public Map<String,Object> validaCarrinho(Map<String, Object> itens){
        itens.put("idCliente", idCliente);
        String s = executaJSon(context, facade, "validaCarrinho", itens);
        if (s != null) {
            try {
                JSONObject j = new JSONObject(s);
                return JsonHelper.toMap(j);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    /**
     * Same pattern for getProdutoDetalhe; the caller's map gains idCliente.
     */
    public Map<String,Object> getProdutoDetalhe(Map<String, Object> map){
        map.put("idCliente", idCliente);
        String s = executaJSon(context, facade, "getProdutoDetalhe", map);
        if (s != null) {
            try {
                JSONObject j = new JSONObject(s);
                return JsonHelper.toMap(j);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
