/*
 * Stand-in for the shop's backend "RastreamentoServer" (facade "fol"), which can't be had. It is not a
 * rebuild, only a small replacement that answers what the app's ServerDelegate calls, from the data in
 * stubs/server/standin/data (system property standin.data overrides the folder):
 *   POST /RastreamentoServer/fol/{metodo}  body and reply: one JSON object
 *   GET  /RastreamentoServer/resources/arquivos/{file}  catalogue files, honouring If-Modified-Since
 *   GET  /RastreamentoServer/resources/imagens/...  a generated one-colour PNG
 *   GET  /CentralServer/publica  health check
 * Users, addresses, card tokens (never the card number), devices and orders live in memory only.
 * Online payments are not charged here: such orders are refused (status 24) unless a test sets
 * onlinePaymentApproved.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Loads shop.json and products.json from the data folder at construction, indexing products by id
 * and by category and seeding the users listed in shop.json, then serves HTTP on the loopback
 * address. Every request passes through atende, which routes by method and path; POST calls go to
 * the synchronized rpc, which dispatches by method name, turns an Erro into a status ERRO reply
 * and an unknown name into 404, while any other exception becomes a 500. Users, cards, devices and
 * orders live in maps touched only under that lock. An order gets its whole list of status codes
 * when placed, and getStatusPedido picks one from the time elapsed on clock divided by
 * statusStepMillis, so tests set both before calling.
 */
public final class ShopServer {
    /** An order moves to its next status code every this many milliseconds after it was placed. */
    public static volatile long statusStepMillis = 60000;
    /** Time of store hours, delivery dates, card expiry and orders. */
    public static volatile Clock clock = Clock.systemDefaultZone();
    /** Whether orders paid online (online card, 4ALL) count as paid; this server charges nothing. */
    public static volatile boolean onlinePaymentApproved = false;

    private static final List<String> ARQUIVOS = Arrays.asList("destaques_novo.json", "categories.json",
            "meios_pagamento_server.json", "products.json", "cartao_bandeiras.json");
    private static final DateTimeFormatter HTTP_DATA = DateTimeFormatter.RFC_1123_DATE_TIME;
    private static final Locale BR = new Locale("pt", "BR");
    private static final DateTimeFormatter DTHR = DateTimeFormatter.ofPattern("ddMMyyyyHHmmss");

    private final HttpServer http;
    private final File dataDir;
    private final Map<String, Object> shop;
    private final Map<Integer, Map<String, Object>> produtos = new HashMap<>();
    private final Map<Integer, List<Integer>> categorias = new HashMap<>();
    private final Map<String, Usuario> usuarios = new HashMap<>();
    private final Map<String, Map<String, Object>> devices = new HashMap<>();
    private final Map<Integer, Pedido> pedidos = new HashMap<>();
    private int proximoPedido = 1001;

    private static final class Usuario {
        String login, hash, nome, ddd, telefone, cpf, dataNasc, sexo, fbid;
        List<Object> enderecos = new ArrayList<>();
        List<Map<String, Object>> cartoes = new ArrayList<>();
    }

    private static final class Pedido {
        int id;
        long criado;
        boolean entrega;
        List<Integer> codigos;
    }

    /** A refusal whose message goes to the user. */
    private static final class Erro extends RuntimeException {
        Erro(String msg) { super(msg); }
    }

    private ShopServer(int port) throws IOException {
        dataDir = new File(System.getProperty("standin.data", "stubs/server/standin/data"));
        shop = mapa(Json.parse(ler("shop.json")));
        for (Object o : lista(mapa(Json.parse(ler("products.json"))).get("products"))) {
            Map<String, Object> p = mapa(o);
            produtos.put(inteiro(p.get("id")), p);
            for (Object c : lista(p.get("categories"))) {
                categorias.computeIfAbsent(inteiro(mapa(c).get("category_id")), k -> new ArrayList<>()).add(inteiro(p.get("id")));
            }
        }
        for (Object o : lista(shop.get("usuarios"))) {
            Map<String, Object> u = mapa(o);
            Usuario us = novoUsuario(texto(u.get("login")), texto(u.get("senha")));
            perfil(us, u);
            us.enderecos.addAll(lista(u.get("enderecos")));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", ex -> {
            try {
                atende(ex);
            } catch (Exception e) {
                e.printStackTrace();
                envia(ex, 500, "application/json", Json.write(m("status", "ERRO", "msg", "" + e)).getBytes(StandardCharsets.UTF_8));
            }
        });
        http.start();
    }

    public static ShopServer start(int port) {
        try {
            return new ShopServer(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() { http.stop(0); }

    public int port() { return http.getAddress().getPort(); }

    public static void main(String[] args) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream("stubs/server/standin.properties")) {
            props.load(in);
        }
        ShopServer s = start(Integer.parseInt(props.getProperty("shop.port").trim()));
        System.out.println("ShopServer on http://127.0.0.1:" + s.port() + "/ data " + s.dataDir);
    }

    // ---------------------------------------------------------------- HTTP

    private void atende(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String metodo = ex.getRequestMethod();
        if ("GET".equals(metodo) && path.equals("/CentralServer/publica")) {
            envia(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        } else if ("GET".equals(metodo) && path.startsWith("/RastreamentoServer/resources/arquivos/")) {
            arquivo(ex, path.substring(path.lastIndexOf('/') + 1));
        } else if ("GET".equals(metodo) && path.startsWith("/RastreamentoServer/resources/imagens/")) {
            envia(ex, 200, "image/png", png(path.hashCode()));
        } else if ("POST".equals(metodo) && path.startsWith("/RastreamentoServer/fol/")) {
            byte[] corpo = lerTudo(ex.getRequestBody());
            String texto = new String(corpo, StandardCharsets.UTF_8).trim();
            Map<String, Object> params = texto.isEmpty() ? new HashMap<>() : mapa(Json.parse(texto));
            Map<String, Object> r = rpc(path.substring("/RastreamentoServer/fol/".length()), params);
            int status = r == null ? 404 : 200;
            if (r == null) r = m("status", "ERRO", "msg", "Não encontrado.");
            envia(ex, status, "application/json; charset=UTF-8", Json.write(r).getBytes(StandardCharsets.UTF_8));
        } else {
            envia(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void arquivo(HttpExchange ex, String nome) throws IOException {
        File f = new File(dataDir, nome);
        if (!ARQUIVOS.contains(nome) || !f.isFile()) {
            envia(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long modificado = f.lastModified() / 1000;
        String ims = ex.getRequestHeaders().getFirst("If-Modified-Since");
        if (ims != null) {
            try {
                if (modificado <= ZonedDateTime.parse(ims.trim(), HTTP_DATA).toEpochSecond()) {
                    ex.sendResponseHeaders(304, -1);
                    ex.close();
                    return;
                }
            } catch (RuntimeException e) {
                // an unreadable date asks for the file
            }
        }
        ex.getResponseHeaders().set("Last-Modified", HTTP_DATA.format(Instant.ofEpochSecond(modificado).atZone(ZoneOffset.UTC)));
        envia(ex, 200, "application/json; charset=UTF-8", Files.readAllBytes(f.toPath()));
    }

    private static void envia(HttpExchange ex, int status, String tipo, byte[] corpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(status, corpo.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(corpo);
        }
    }

    /** An 8x8 PNG of one colour taken from the seed. */
    static byte[] png(int seed) throws IOException {
        int w = 8, h = 8, rgb = (seed & 0x7f7f7f) + 0x404040;
        byte[] linhas = new byte[h * (1 + w * 3)];
        for (int i = 0; i < linhas.length; i++) {
            int x = i % (1 + w * 3);
            linhas[i] = x == 0 ? 0 : (byte) (rgb >> (16 - 8 * ((x - 1) % 3)));
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            z.write(linhas);
        }
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        d.write(new byte[] {8, 2, 0, 0, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        bloco(out, "IHDR", ihdr.toByteArray());
        bloco(out, "IDAT", idat.toByteArray());
        bloco(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void bloco(ByteArrayOutputStream out, String tipo, byte[] dados) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = tipo.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(dados);
        d.writeInt(dados.length);
        d.write(t);
        d.write(dados);
        d.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- RPC

    private synchronized Map<String, Object> rpc(String metodo, Map<String, Object> p) {
        try {
            switch (metodo) {
                case "registraDeviceiOS": return registraDevice(p);
                case "getEnderecoByCEP": return enderecoPorCep(p);
                case "getEnderecoCidadesByUF": return cidades(p);
                case "getEnderecosByLogradouro": return logradouros(p);
                case "getDatasEntrega": return datasEntrega(p);
                case "consultaLocalAtendido": return localAtendido(p);
                case "validaCarrinho": return validaCarrinho(p);
                case "getLojas": return lojas();
                case "cadastraUsuario": return cadastra(p);
                case "atualizaUsuario": return atualiza(p);
                case "validaUsuario": return login(p);
                case "validaUsuarioFB": return loginFB(p);
                case "setCartaoUsuario": return novoCartao(p, false);
                case "setCartaoUsuarioCompleto": return novoCartao(p, true);
                case "removeCartaoUsuario": return removeCartao(p);
                case "setEnderecosUsuario": return enderecos(p);
                case "setPedido": return novoPedido(p);
                case "getStatusPedido": return statusPedido(p);
                case "getProdutoDetalhe": return produtoDetalhe(p);
                default: return null;
            }
        } catch (Erro e) {
            return m("status", "ERRO", "msg", e.getMessage());
        }
    }

    private Map<String, Object> registraDevice(Map<String, Object> p) {
        devices.put(texto(p.get("uuid")), m("device_token", p.get("device_token"), "so", p.get("so"), "versao", p.get("versao"),
                "quando", clock.millis()));
        if (inteiro(p.get("versao")) < inteiro(shop.get("versao_minima"))) {
            return m("status", "OK", "msg", "Há uma nova versão do aplicativo. Atualize-o para continuar.", "codigo_acao", 1);
        }
        return m("status", "OK");
    }

    // ---- addresses and delivery

    private Map<String, Object> cep(Object cep) {
        String c = digitos(cep);
        for (Object o : lista(shop.get("ceps"))) {
            if (mapa(o).get("cep").equals(c)) return mapa(o);
        }
        return null;
    }

    private Map<String, Object> enderecoPorCep(Map<String, Object> p) {
        Map<String, Object> c = cep(p.get("cep"));
        if (c == null) return m("status", "ERRO", "erro", "CEP não localizado.");
        return m("status", "OK", "ENDERECO_RUA", c.get("logradouro"), "ENDERECO_BAIRRO", c.get("bairro"),
                "ENDERECO_CIDADE", c.get("cidade"), "ENDERECO_ESTADO", c.get("uf"), "ENDERECO_CEP", c.get("cep"),
                "ENDERECO_LATITUDE", decimal(c.get("lat")), "ENDERECO_LONGITUDE", decimal(c.get("lon")));
    }

    private Map<String, Object> cidades(Map<String, Object> p) {
        TreeSet<String> r = new TreeSet<>();
        for (Object o : lista(shop.get("ceps"))) {
            if (mapa(o).get("uf").equals(texto(p.get("uf")))) r.add(texto(mapa(o).get("cidade")));
        }
        return m("status", "OK", "cidades", new ArrayList<>(r));
    }

    private Map<String, Object> logradouros(Map<String, Object> p) {
        List<Object> r = new ArrayList<>();
        String busca = simples(p.get("logradouro"));
        for (Object o : lista(shop.get("ceps"))) {
            Map<String, Object> c = mapa(o);
            if (c.get("uf").equals(texto(p.get("uf"))) && simples(c.get("cidade")).equals(simples(p.get("cidade")))
                    && simples(c.get("logradouro")).contains(busca)) {
                r.add(m("logradouro", c.get("logradouro"), "bairro", c.get("bairro"), "cidade", c.get("cidade"), "uf", c.get("uf"), "cep", c.get("cep")));
            }
        }
        return m("status", "OK", "enderecos", r);
    }

    /** The delivery area whose CEP range holds the CEP, or null. */
    private Map<String, Object> area(Object cep) {
        String c = digitos(cep);
        for (Object o : lista(shop.get("areas"))) {
            Map<String, Object> a = mapa(o);
            if (c.length() == 8 && c.compareTo(texto(a.get("cep_de"))) >= 0 && c.compareTo(texto(a.get("cep_ate"))) <= 0) return a;
        }
        return null;
    }

    private Map<String, Object> loja(int id) {
        for (Object o : lista(shop.get("lojas"))) {
            if (inteiro(mapa(o).get("idLoja")) == id) return mapa(o);
        }
        return null;
    }

    private static int minutos(Object hhmm) {
        String[] s = texto(hhmm).split(":");
        return Integer.parseInt(s[0]) * 60 + Integer.parseInt(s[1]);
    }

    private static boolean aberta(Map<String, Object> loja) {
        ZonedDateTime agora = ZonedDateTime.now(clock);
        int min = agora.getHour() * 60 + agora.getMinute();
        return texto(loja.get("dias")).charAt(agora.getDayOfWeek().getValue() % 7) == '1'
                && min >= minutos(loja.get("abre")) && min < minutos(loja.get("fecha"));
    }

    private static String msgFechada(Map<String, Object> loja) {
        return loja.get("descricao") + " está fechada agora. Horário: das " + loja.get("abre") + " às " + loja.get("fecha") + ".";
    }

    private Map<String, Object> datasEntrega(Map<String, Object> p) {
        List<Object> datas = new ArrayList<>();
        Map<String, Object> a = area(p.get("cep"));
        if (a != null) {
            Map<String, Object> loja = loja(inteiro(a.get("idLoja")));
            ZonedDateTime agora = ZonedDateTime.now(clock);
            for (int d = 0; d < 3; d++) {
                LocalDate dia = agora.toLocalDate().plusDays(d);
                if (texto(loja.get("dias")).charAt(dia.getDayOfWeek().getValue() % 7) != '1') continue;
                List<Object> periodos = lista(loja.get("periodos"));
                for (int i = 0; i < periodos.size(); i++) {
                    Map<String, Object> per = mapa(periodos.get(i));
                    if (d == 0 && agora.getHour() * 60 + agora.getMinute() >= minutos(per.get("fim"))) continue;
                    datas.add(m("data", dia.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), "periodo", per.get("nome"),
                            "taxa_entrega", decimal(a.get("frete")), "cod_logistica", i + 1));
                }
            }
        }
        return m("datas_entrega", datas);
    }

    private Map<String, Object> localAtendido(Map<String, Object> p) {
        Map<String, Object> a = area(p.get("cep") != null ? p.get("cep") : p.get("ENDERECO_CEP"));
        if (a == null) return m("cobertura", false);
        return m("cobertura", true, "valor_frete", decimal(a.get("frete")), "previsao_entrega", inteiro(a.get("previsao")),
                "id_loja", inteiro(a.get("idLoja")));
    }

    private Map<String, Object> lojas() {
        List<Object> r = new ArrayList<>();
        for (Object o : lista(shop.get("lojas"))) {
            Map<String, Object> l = new LinkedHashMap<>(mapa(o));
            l.put("isAberta", aberta(l));
            r.add(l);
        }
        return m("lojas", r);
    }

    // ---- catalogue and prices

    private Map<String, Object> produto(Object id) {
        Map<String, Object> p = produtos.get(inteiro(id));
        if (p == null) throw new Erro("O produto " + id + " não está mais no catálogo.");
        String dias = texto(p.get("effective_days"));
        if (dias != null && dias.length() == 7 && dias.charAt(ZonedDateTime.now(clock).getDayOfWeek().getValue() % 7) != '1') {
            throw new Erro(p.get("name") + " não está disponível hoje.");
        }
        return p;
    }

    /**
     * Unit price as the app computes it: the product plus each sub-item's price times its quantity,
     * divided by the number of sub-items when the first one comes from an option of price_type 2.
     */
    private double precoItem(Map<String, Object> item) {
        Map<String, Object> p = produto(item.get("idProduto"));
        double preco = decimal(p.get("price"));
        List<Object> subs = lista(item.get("subItens"));
        for (Object s : subs) {
            preco += decimal(produto(mapa(s).get("idProduto")).get("price")) * decimal(mapa(s).get("quantidade"));
        }
        if (!subs.isEmpty() && tipoPreco(p, inteiro(mapa(subs.get(0)).get("idProduto"))) == 2) preco /= subs.size();
        return preco;
    }

    /** price_type of the extras/swap option (of the product, or of the product it is a variant of) offering idSub. */
    private int tipoPreco(Map<String, Object> p, int idSub) {
        for (Map<String, Object> dono : produtos.values()) {
            boolean variante = false;
            for (Object o : lista(dono.get("options"))) {
                variante |= inteiro(mapa(o).get("type")) == 1000 && p.get("option_id") != null
                        && inteiro(mapa(o).get("option_id")) == inteiro(p.get("option_id"));
            }
            if (dono != p && !variante) continue;
            for (Object o : lista(dono.get("options"))) {
                Map<String, Object> op = mapa(o);
                int tipo = inteiro(op.get("type"));
                if ((tipo == 10 || tipo == 20)
                        && categorias.getOrDefault(inteiro(op.get("category_id")), Collections.emptyList()).contains(idSub)) {
                    return inteiro(op.get("price_type"));
                }
            }
        }
        return 0;
    }

    /** Sum of the cart's items at catalogue prices; refuses unknown products and prices the app has wrong. */
    private double totalItens(Object itens) {
        if (lista(itens).isEmpty()) throw new Erro("O carrinho está vazio.");
        double total = 0;
        for (Object o : lista(itens)) {
            Map<String, Object> item = mapa(o);
            double preco = precoItem(item);
            if (item.get("preco") != null && Math.abs(preco - decimal(item.get("preco"))) > 0.01) {
                throw new Erro(String.format(BR, "O preço de %s mudou para R$ %.2f.", produtos.get(inteiro(item.get("idProduto"))).get("name"), preco));
            }
            total += preco * decimal(item.get("quantidade"));
        }
        return total;
    }

    private Map<String, Object> validaCarrinho(Map<String, Object> p) {
        try {
            totalItens(p.get("itemsCarrinho"));
        } catch (Erro e) {
            return m("erro", "itens", "erro_msg", e.getMessage());
        }
        Map<String, Object> r = new LinkedHashMap<>();
        Map<String, Object> loja;
        if ("ENTREGA_TIPO_TAKEOUT_IMEDIATO".equals(p.get("ENTREGA_TIPO"))) {
            loja = loja(inteiro(p.get("id_loja")));
            if (loja == null) return m("erro", "loja", "erro_msg", "Escolha a loja de retirada.");
            r.putAll(m("cobertura", true, "valor_frete", 0.0, "id_loja", inteiro(loja.get("idLoja")),
                    "previsao_entrega", inteiro(loja.get("previsaoEntrega")) / 2, "unidade_previsao_entrega", "min"));
        } else {
            Map<String, Object> a = area(p.get("cep") != null ? p.get("cep") : p.get("ENDERECO_CEP"));
            if (a == null) return m("cobertura", false, "loja_aberta", false, "msg_loja_fechada", "Fora da área de entrega.");
            loja = loja(inteiro(a.get("idLoja")));
            r.putAll(m("cobertura", true, "valor_frete", decimal(a.get("frete")), "id_loja", inteiro(a.get("idLoja")),
                    "previsao_entrega", inteiro(a.get("previsao")), "unidade_previsao_entrega", "min"));
        }
        boolean aberta = aberta(loja);
        r.put("loja_aberta", aberta);
        r.put("msg_loja_fechada", aberta ? "" : msgFechada(loja));
        return r;
    }

    private Map<String, Object> produtoDetalhe(Map<String, Object> p) {
        Map<String, Object> prod = produtos.get(inteiro(p.get("idProduto")));
        if (prod == null) return m("status", "ERRO", "msg", "Produto não encontrado.");
        List<Object> imagens = new ArrayList<>();
        if (prod.get("thumb") != null) imagens.add(m("url", prod.get("thumb")));
        for (Object o : lista(prod.get("images"))) imagens.add(m("url", mapa(o).get("image")));
        return m("status", "OK", "produto", m("id", prod.get("id"), "name", prod.get("name"), "other_details", prod.get("other_details"),
                "images", imagens));
    }

    // ---- users, addresses, cards

    private static String hash(String login, String senha) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest((login + ":" + senha).getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : h) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Usuario novoUsuario(String login, String senha) {
        Usuario u = new Usuario();
        u.login = login;
        u.hash = senha == null || senha.isEmpty() ? null : hash(login.toLowerCase(), senha);
        usuarios.put(login.toLowerCase(), u);
        return u;
    }

    private static void perfil(Usuario u, Map<String, Object> p) {
        u.nome = texto(p.get("nome"));
        u.ddd = texto(p.get("ddd"));
        u.telefone = texto(p.get("telefone"));
        u.cpf = texto(p.get("cpf"));
        u.dataNasc = texto(p.get("dataNasc"));
        u.sexo = texto(p.get("sexo"));
    }

    private static String nz(String s) { return s == null ? "" : s; }

    private static Map<String, Object> resposta(Usuario u) {
        return m("status", "OK", "msg", "Bem-vindo, " + nz(u.nome) + ".", "login", u.login, "nome", nz(u.nome), "USUARIO_NOME", nz(u.nome),
                "cpf", nz(u.cpf), "USUARIO_CPF", nz(u.cpf), "dataNasc", nz(u.dataNasc), "sexo", nz(u.sexo), "ddd", nz(u.ddd),
                "telefone", nz(u.telefone), "USUARIO_CELULAR_DDD", nz(u.ddd), "USUARIO_CELULAR", nz(u.telefone), "fbid", u.fbid,
                "enderecos", u.enderecos, "cartoes", u.cartoes);
    }

    /**
     * The user of a call carrying login and senha (and maybe fbid): the password or the Facebook id must
     * match. An empty senha is let through, because the app sends "" after a profile edit and for
     * Facebook users (app-inventory §2.3 item 9).
     */
    private Usuario autentica(Object login, Object senha, Object fbid) {
        Usuario u = login == null ? null : usuarios.get(texto(login).toLowerCase());
        String s = texto(senha);
        if (u == null || !(s == null || s.isEmpty() || hash(u.login.toLowerCase(), s).equals(u.hash)
                || (fbid != null && fbid.toString().equals(u.fbid)))) {
            throw new Erro("Usuário ou senha inválidos.");
        }
        return u;
    }

    private Usuario autentica(Map<String, Object> p) { return autentica(p.get("login"), p.get("senha"), p.get("fbid")); }

    private Map<String, Object> cadastra(Map<String, Object> p) {
        String login = texto(p.get("login"));
        if (login == null || !login.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Erro("Informe um e-mail válido.");
        if (texto(p.get("senha")) == null || texto(p.get("senha")).isEmpty()) throw new Erro("Informe uma senha.");
        if (usuarios.containsKey(login.toLowerCase())) throw new Erro("Já existe um cadastro com este e-mail.");
        perfil(novoUsuario(login, texto(p.get("senha"))), p);
        return m("status", "OK", "msg", "Cadastro realizado.");
    }

    private Map<String, Object> atualiza(Map<String, Object> p) {
        perfil(autentica(p), p);
        return m("status", "OK", "msg", "Cadastro atualizado.");
    }

    private Map<String, Object> login(Map<String, Object> p) {
        Usuario u = p.get("login") == null ? null : usuarios.get(texto(p.get("login")).toLowerCase());
        if (u == null || u.hash == null || !u.hash.equals(hash(u.login.toLowerCase(), nz(texto(p.get("senha")))))) {
            return m("status", "ERRO", "msg", "E-mail ou senha inválidos.");
        }
        return resposta(u);
    }

    /** Finds the user by Facebook id, else by e-mail (then links the id), else creates one without password. */
    private Map<String, Object> loginFB(Map<String, Object> p) {
        String fbid = texto(p.get("fbid"));
        if (fbid == null || fbid.isEmpty()) throw new Erro("Login do Facebook sem identificação.");
        Usuario u = null;
        for (Usuario x : usuarios.values()) if (fbid.equals(x.fbid)) u = x;
        String login = texto(p.get("login")) == null || texto(p.get("login")).isEmpty() ? fbid : texto(p.get("login"));
        if (u == null) u = usuarios.get(login.toLowerCase());
        if (u == null) {
            u = novoUsuario(login, null);
            u.nome = texto(p.get("nome"));
        }
        u.fbid = fbid;
        return resposta(u);
    }

    private Map<String, Object> enderecos(Map<String, Object> p) {
        Usuario u = autentica(p);
        u.enderecos = new ArrayList<>(lista(p.get("enderecos")));
        return m("status", "OK", "msg", "Endereços salvos.");
    }

    private static boolean luhn(String n) {
        int soma = 0;
        for (int i = 0; i < n.length(); i++) {
            int d = n.charAt(n.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            soma += d;
        }
        return soma % 10 == 0;
    }

    /** Keeps only brand, last digits and a new token; the number and CVV are checked and dropped. */
    private Map<String, Object> novoCartao(Map<String, Object> p, boolean completo) {
        Usuario u = autentica(p);
        String numero = digitos(p.get("numero_cartao"));
        if (numero.length() < 13 || numero.length() > 19 || !luhn(numero)) throw new Erro("Número de cartão inválido.");
        String validade = digitos(p.get("validade"));
        if (validade.length() != 6 || YearMonth.of(Integer.parseInt(validade.substring(0, 4)), Math.max(1, Math.min(12,
                Integer.parseInt(validade.substring(4))))).isBefore(YearMonth.now(clock))) {
            throw new Erro("Cartão vencido ou validade inválida.");
        }
        if (!digitos(p.get("cvv")).matches("\\d{3,4}")) throw new Erro("Código de segurança inválido.");
        String bandeira = texto(p.get("bandeira")) != null ? texto(p.get("bandeira")) : numero.startsWith("4") ? "visa" : "mastercard";
        Map<String, Object> c = m("string_cartao", "xxxx " + numero.substring(numero.length() - 4), "token_cartao",
                "tk_" + UUID.randomUUID().toString().replace("-", ""), "bandeira", bandeira, "tipo", completo ? 1 : 0);
        u.cartoes.add(c);
        Map<String, Object> r = new LinkedHashMap<>(c);
        r.put("status", "OK");
        r.put("msg", "Cartão registrado.");
        return r;
    }

    private Map<String, Object> removeCartao(Map<String, Object> p) {
        Usuario u = autentica(p);
        for (Iterator<Map<String, Object>> it = u.cartoes.iterator(); it.hasNext(); ) {
            if (it.next().get("token_cartao").equals(p.get("token_cartao"))) {
                it.remove();
                return m("status", "OK", "msg", "Cartão removido.");
            }
        }
        throw new Erro("Cartão não encontrado.");
    }

    // ---- orders

    private Map<String, Object> novoPedido(Map<String, Object> p) {
        Map<String, Object> us = mapa(p.get("usuario") != null ? p.get("usuario") : new HashMap<>());
        Usuario u = autentica(us.get("login"), us.get("senha"), null);
        double total = totalItens(p.get("itemsCarrinho"));
        Map<String, Object> entrega = p.get("entrega") == null ? null : mapa(p.get("entrega"));
        Map<String, Object> loja;
        if (entrega != null) {
            Map<String, Object> a = area(entrega.get("ENDERECO_CEP"));
            if (a == null) throw new Erro("O endereço de entrega está fora da área atendida.");
            loja = loja(inteiro(a.get("idLoja")));
            total += decimal(a.get("frete"));
        } else {
            loja = loja(inteiro(p.get("idLoja")));
            if (loja == null) throw new Erro("Escolha a loja de retirada.");
        }
        if (!aberta(loja)) throw new Erro(msgFechada(loja));
        if (Math.abs(total - decimal(p.get("total"))) > 0.01) {
            throw new Erro(String.format(BR, "O total do pedido é R$ %.2f. Revise o carrinho.", total));
        }
        Map<String, Object> pg = mapa(p.get("pagamento") != null ? p.get("pagamento") : new HashMap<>());
        String tipo = nz(texto(pg.get("PAGAMENTO_TIPO")));
        boolean online = tipo.equals("online") || tipo.equals("4ALL");
        if (tipo.equals("dinheiro") && "PAGAMENTO_DINHEIRO_TIPO_TROCO".equals(pg.get("PAGAMENTO_DINHEIRO_TIPO"))
                && decimal(pg.get("PAGAMENTO_DINHEIRO_TIPO_TROCO_VALOR")) < total) {
            throw new Erro("O valor para troco é menor que o total.");
        } else if (tipo.equals("maquina") && !bandeiraMaquina(texto(pg.get("PAGAMENTO_MAQUINA_BANDEIRA")))) {
            throw new Erro("Bandeira não aceita na máquina: " + pg.get("PAGAMENTO_MAQUINA_BANDEIRA"));
        } else if (tipo.equals("online") && u.cartoes.stream().noneMatch(c -> c.get("token_cartao").equals(pg.get("4PAY_TOKEN_CARTAO")))) {
            throw new Erro("Cartão não encontrado.");
        } else if (!online && !Arrays.asList("dinheiro", "cheque", "maquina").contains(tipo)) {
            throw new Erro("Escolha a forma de pagamento.");
        }
        Pedido ped = new Pedido();
        ped.id = proximoPedido++;
        ped.criado = clock.millis();
        ped.entrega = entrega != null;
        ped.codigos = new ArrayList<>();
        if (online && !onlinePaymentApproved) {
            ped.codigos.add(24);
        } else {
            ped.codigos.addAll(online ? Arrays.asList(27, 30, 50, 60) : Arrays.asList(20, 30, 50, 60));
            if (ped.entrega) ped.codigos.add(70);
            ped.codigos.add(80);
        }
        pedidos.put(ped.id, ped);
        return m("status", "OK", "msg", "Pedido " + ped.id + " recebido.", "idPedido", ped.id, "statusPedido", ped.codigos.get(0),
                "dthrStatus", DTHR.format(Instant.ofEpochMilli(ped.criado).atZone(clock.getZone())), "total", total);
    }

    private boolean bandeiraMaquina(String bandeira) {
        for (Object g : lista(mapa(Json.parse(ler("meios_pagamento_server.json"))).get("meios_pagamento"))) {
            for (Object f : lista(mapa(g).get("formas"))) {
                if (!"maquina".equals(mapa(f).get("nome"))) continue;
                for (Object b : lista(mapa(f).get("formas"))) {
                    if (texto(mapa(b).get("nome")).equalsIgnoreCase(bandeira) || texto(mapa(b).get("descricao")).equalsIgnoreCase(bandeira)) return true;
                }
            }
        }
        return false;
    }

    /** The code reached: one step of statusStepMillis per code since the order was placed. */
    private Map<String, Object> statusPedido(Map<String, Object> p) {
        Pedido ped = pedidos.get(inteiro(p.get("idPedido")));
        if (ped == null) return null;
        long passo = Math.max(1, statusStepMillis);
        int i = (int) Math.min((clock.millis() - ped.criado) / passo, ped.codigos.size() - 1);
        int codigo = ped.codigos.get(i);
        String[] descricao = {"20", "Pedido recebido", "24", "Pagamento não aprovado", "27", "Pagamento aprovado", "30", "Pedido aceito pela loja",
            "50", "Em preparo", "60", ped.entrega ? "Pronto para entrega" : "Pronto para retirada", "70", "Saiu para entrega", "80", "Entregue"};
        int icone = codigo == 24 ? 0 : codigo <= 30 ? 1 : codigo == 50 ? 2 : codigo == 60 ? 3 : codigo == 70 ? 4 : 5;
        return m("status", icone, "statusPedido", codigo, "descricao_status", descricao[Arrays.asList(descricao).indexOf("" + codigo) + 1],
                "dthrStatus", DTHR.format(Instant.ofEpochMilli(ped.criado + i * passo).atZone(clock.getZone())), "idPedido", ped.id);
    }

    // ---------------------------------------------------------------- helpers

    /** A map of the given keys and values, leaving out null values. */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) r.put((String) kv[i], kv[i + 1]);
        }
        return r;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> mapa(Object o) {
        if (!(o instanceof Map)) throw new Erro("Requisição inválida.");
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> lista(Object o) {
        return o instanceof List ? (List<Object>) o : Collections.emptyList();
    }

    private static String texto(Object o) { return o == null ? null : o.toString(); }

    private static int inteiro(Object o) {
        if (o instanceof Number) return ((Number) o).intValue();
        try {
            return o == null ? 0 : Integer.parseInt(o.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double decimal(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        try {
            return o == null ? 0 : Double.parseDouble(o.toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String digitos(Object o) { return o == null ? "" : o.toString().replaceAll("\\D", ""); }

    /** Lower case without accents, for searching. */
    private static String simples(Object o) {
        return Normalizer.normalize(o == null ? "" : o.toString(), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase().trim();
    }

    private String ler(String nome) {
        try {
            return new String(Files.readAllBytes(new File(dataDir, nome).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("standin data: " + e);
        }
    }

    private static byte[] lerTudo(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n);
        return out.toByteArray();
    }
}
