/*
 * Stand-in for the payment library's account and vault services (sign-in and billing), which are
 * not rebuilt: a plain in-memory server for runs and tests, bound to 127.0.0.1 only. It answers the
 * paths of nordarex.com.pay_lib's Retrofit interfaces (NordaRex_UserAPI, NordaRex_TransactionAPI,
 * NordaRex_CreditCardAPI, familyProfileFlux.NordaRex_FamilyProfileAPI) under /customer/, and the
 * vault's prepareCard under /vault/customer/. Every call is a POST with a JSON body; an error is a
 * 4xx with {"error":{"code":"x.y","message":"..."}}. A payment is refused unless a test calls
 * setPaying(true). SMS codes are not sent anywhere: lastSmsCode() gives the last one.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;

public final class PaymentServer {

    private static volatile PaymentServer running;

    private final HttpServer http;
    private final Random random = new Random();
    private boolean paying;
    private String lastSms;
    private int nextId = 1001;

    private final List<Account> accounts = new ArrayList<>();          // active accounts
    private final Map<String, Session> sessions = new HashMap<>();     // sessionToken
    private final Map<String, Pending> pendings = new HashMap<>();     // loginToken / creationToken
    private final Map<String, Pending> phoneChanges = new HashMap<>(); // phoneChangeToken
    private final Map<String, Account> vaultKeys = new HashMap<>();    // accessKey -> owner
    private final Map<String, Card> nonces = new HashMap<>();          // cardNonce -> prepared card
    private final List<Card> cards = new ArrayList<>();
    private final List<Share> shares = new ArrayList<>();
    private final List<Txn> txns = new ArrayList<>();
    private final List<Subscription> subscriptions = new ArrayList<>();

    // ---------------------------------------------------------------- start, stop, test hooks

    private PaymentServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts a fresh server (empty, refusing payments) on 127.0.0.1:port; port 0 picks one. */
    public static PaymentServer start(int port) throws IOException {
        PaymentServer s = new PaymentServer(port);
        running = s;
        return s;
    }

    public void stop() {
        http.stop(0);
        if (running == this) running = null;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    private static PaymentServer current() {
        PaymentServer s = running;
        if (s == null) throw new IllegalStateException("PaymentServer is not running");
        return s;
    }

    /** Whether payTransaction / offlinePayTransaction are approved (default false: refused). */
    public static void setPaying(boolean pay) {
        PaymentServer s = current();
        synchronized (s) { s.paying = pay; }
    }

    /** The last SMS code the server "sent" (startLogin/startCustomerCreation with sendSms, sendLoginSms, setPhoneNumber). */
    public static String lastSmsCode() {
        PaymentServer s = current();
        synchronized (s) { return s.lastSms; }
    }

    /** Adds an active account (any of fullName, cpf, birthdate, password may be null); gives its customerId. */
    public static String addAccount(String email, String phone, String password, String fullName, String cpf, String birthdate) {
        PaymentServer s = current();
        if (!isEmail(email) || phone(phone) == null) throw new IllegalArgumentException("e-mail or phone: " + email + ", " + phone);
        synchronized (s) {
            Account a = s.newAccount(email, phone);
            a.password = password;
            s.putData(a, map("fullName", fullName, "cpf", cpf, "birthdate", birthdate));
            s.accounts.add(a);
            return a.id();
        }
    }

    /** Adds a subscription of an account (found by e-mail, phone or CPF); gives its subscriptionId. */
    public static String addSubscription(String identifier, String merchantName, int recurringAmount) {
        PaymentServer s = current();
        synchronized (s) {
            Account a = s.find(identifier);
            if (a == null) throw new IllegalArgumentException("no account " + identifier);
            Subscription sub = new Subscription();
            sub.id = String.valueOf(s.nextId++);
            sub.owner = a;
            sub.merchant = merchantName;
            sub.amount = recurringAmount;
            sub.next = LocalDate.now().plusMonths(1);
            s.subscriptions.add(sub);
            return sub.id;
        }
    }

    public static void main(String[] args) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/server/standin.properties")) {
            p.load(in);
        }
        PaymentServer s = start(Integer.parseInt(p.getProperty("pay.port", "8090").trim()));
        System.out.println("PaymentServer on http://127.0.0.1:" + s.port() + "/ (vault: /vault/)");
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    @SuppressWarnings("unchecked")
    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        Object out;
        try {
            if (!"POST".equals(ex.getRequestMethod())) throw new Fail(405, "0.1", "Use POST");
            Object body = parse(readAll(ex.getRequestBody()));
            if (!(body instanceof Map)) throw new Fail(400, "0.2", "O corpo deve ser um objeto JSON");
            synchronized (this) {
                out = route(ex.getRequestURI().getPath(), (Map<String, Object>) body);
            }
        } catch (Fail f) {
            status = f.status;
            out = map("error", map("code", f.code, "message", f.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = map("error", map("code", "0.0", "message", "Erro interno: " + e));
        }
        byte[] bytes = Json.write(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Object parse(String text) {
        if (text.trim().isEmpty()) return new LinkedHashMap<String, Object>();
        try {
            return Json.parse(text);
        } catch (RuntimeException e) {
            throw new Fail(400, "0.2", "JSON inválido");
        }
    }

    private Map<String, Object> route(String path, Map<String, Object> b) {
        if (path.equals("/vault/customer/prepareCard")) return prepareCard(b);
        String name = path.startsWith("/customer/") ? path.substring("/customer/".length()) : "";
        switch (name) {
            case "startLogin": return startLogin(b);
            case "sendLoginSms": sendSms(pending(b, b.containsKey("loginToken") ? "loginToken" : "creationToken")); return map();
            case "sendLoginEmail": return sendLoginEmail(b);
            case "completeLogin": return completeLogin(b);
            case "startPasswordRecovery": return startPasswordRecovery(b);
            case "startCustomerCreation": return startCustomerCreation(b);
            case "completeCustomerCreation": return completeCustomerCreation(b);
            case "logout": sessions.remove(need(b, "sessionToken")); return map();
            case "getAccountData": return getAccountData(b);
            case "setAccountData": putData(session(b).account, asMap(b.get("data"))); return map();
            case "changeEmailAddress": return changeEmailAddress(b);
            case "setPhoneNumber": return setPhoneNumber(b);
            case "confirmPhoneNumber": return confirmPhoneNumber(b);
            case "setAccountPreferences": return setAccountPreferences(b);
            case "setGeolocation": return setGeolocation(b);
            case "listTransactions": return listTransactions(b);
            case "listSubscriptions": return listSubscriptions(b);
            case "getSubscriptionDetails": return subscription(b).json();
            case "payTransaction": return payTransaction(b);
            case "offlinePayTransaction": return offlinePayTransaction(b);
            case "requestVaultKey": return map("accessKey", vaultKey(owner(b)));
            case "addCreditCard": return addCreditCard(b);
            case "getCardDetails": return item(session(b).account, visibleCard(session(b).account, b));
            case "listCards": return listCards(b);
            case "setDefaultCreditCard": return setDefaultCreditCard(b);
            case "deleteCreditCard": return deleteCreditCard(b);
            case "deleteSharedCreditCard":
            case "deleteSharedCard": return deleteShare(b);
            case "addSharedCard": return addSharedCard(b);
            case "updateSharedCard": return updateSharedCard(b);
            case "acceptSharedCard": return acceptSharedCard(b);
            default: throw new Fail(404, "0.3", "Caminho desconhecido: " + path);
        }
    }

    // ---------------------------------------------------------------- model

    private static final class Account {
        final Map<String, String> data = new LinkedHashMap<>(); // customerId, emailAddress, phoneNumber, ...
        final Map<String, Object> prefs = new LinkedHashMap<>();
        Map<String, Object> geolocation;
        String password;
        int wrongPasswords;
        boolean blocked;
        String defaultCardId;

        String id() { return data.get("customerId"); }
    }

    private static final class Session {
        Account account;
        String sessionId;
    }

    /** A login (creation == false), a sign-up or a phone change (phone, the new number) waiting for its SMS code. */
    private static final class Pending {
        Account account;
        boolean creation;
        String code;
        String phone;
    }

    private static final class Card {
        String id;
        Account owner;
        int brandId;
        int type;
        String lastDigits;
        String expirationDate; // MMYY
    }

    private static final class Share {
        Card card;
        Account receiver;
        String identifier; // the phone the provider typed
        int status;        // 0 pending, 1 accepted
        int recurringBalance;
        int spent;         // in the current interval
        int intervalType;  // 0 days, 1 weeks, 2 months
        int intervalValue;
        LocalDate last;
        LocalDate next;
        List<Object> weekdays = new ArrayList<>();  // 0 Sunday .. 6 Saturday
        List<Object> schedules = new ArrayList<>(); // {start, end} "H:mm:ss"
        Integer priceLimit;
        Integer countLimit;
        int made;
        String expirationDate; // dd/MM/yyyy as the app sends it

        void roll(LocalDate today) {
            while (!today.isBefore(next)) {
                last = next;
                long v = Math.max(1, intervalValue);
                next = intervalType == 0 ? next.plusDays(v) : intervalType == 1 ? next.plusWeeks(v) : next.plusMonths(v);
                spent = 0;
            }
        }

        /** Why a purchase of amount is not allowed now, or null. */
        String refusal(int amount) {
            LocalDateTime now = LocalDateTime.now();
            roll(now.toLocalDate());
            if (status != 1) return "O compartilhamento deste cartão ainda não foi aceito";
            LocalDate until = date(expirationDate);
            if (until != null && now.toLocalDate().isAfter(until)) return "O compartilhamento deste cartão expirou";
            if (!weekdays.isEmpty() && !weekdays.contains(now.getDayOfWeek().getValue() % 7)) return "Compra fora dos dias permitidos";
            if (!schedules.isEmpty() && !inSchedule(now.toLocalTime())) return "Compra fora do horário permitido";
            if (priceLimit != null && amount > priceLimit) return "Valor acima do limite por compra";
            if (countLimit != null && made >= countLimit) return "Limite de compras atingido";
            if (recurringBalance > 0 && spent + amount > recurringBalance) return "Saldo do cartão compartilhado insuficiente";
            return null;
        }

        boolean inSchedule(LocalTime t) {
            for (Object o : schedules) {
                Map<String, Object> s = asMap(o);
                try {
                    // the app writes the hour without a leading zero ("7:00:01")
                    DateTimeFormatter hms = DateTimeFormatter.ofPattern("H:mm:ss");
                    if (!t.isBefore(LocalTime.parse(str(s, "start"), hms)) && !t.isAfter(LocalTime.parse(str(s, "end"), hms))) return true;
                } catch (RuntimeException ignored) {
                    // an unreadable period allows nothing
                }
            }
            return false;
        }

        Map<String, Object> json(Account viewer) {
            roll(LocalDate.now());
            boolean provider = card.owner == viewer;
            return map("provider", provider, "customerId", receiver.id(),
                    "identifier", provider ? identifier : card.owner.data.get("phoneNumber"),
                    "status", status, "balance", Math.max(0, recurringBalance - spent),
                    "intervalType", intervalType, "intervalValue", intervalValue, "recurringBalance", recurringBalance,
                    "lastRecurringDate", last.toString(), "nextRecurringDate", next.toString(),
                    "weekdays", weekdays, "schedules", schedules, "transactionPriceLimit", priceLimit,
                    "totalTransactionsLimit", countLimit, "madeTransactions", made, "expirationDate", expirationDate);
        }
    }

    private static final class Txn {
        String id;
        Account owner;
        String cardId;
        int amount;
        int installments;
        int status; // 2 refused, 3 paid (the statuses the app's statement screens name)
        Instant paidAt;
        String merchant;

        Map<String, Object> json() {
            return map("transactionId", id, "amount", amount,
                    "paidAt", DateTimeFormatter.ISO_INSTANT.format(paidAt.truncatedTo(ChronoUnit.SECONDS)),
                    "status", status, "installments", installments, "cardId", cardId, "subscriptionId", null,
                    "merchantInfo", map("name", merchant, "streetAddress", "", "city", ""));
        }
    }

    private static final class Subscription {
        String id;
        Account owner;
        String merchant;
        int amount;
        LocalDate next;

        Map<String, Object> json() {
            return map("subscriptionId", id, "status", 3, "recurringAmount", amount, "nextPaymentDate", next.toString(),
                    "merchantInfo", map("name", merchant, "streetAddress", "", "city", "", "state", ""));
        }
    }

    // ---------------------------------------------------------------- sign-in and sign-up

    private Map<String, Object> startLogin(Map<String, Object> b) {
        checkApplicationId(b);
        String identifier = need(b, "identifier");
        Account a = find(identifier);
        if (a == null) {
            if (!isEmail(identifier) && phone(identifier) == null && digits(identifier).length() != 11) {
                boolean mail = identifier.contains("@") || identifier.matches(".*[A-Za-z].*");
                throw new Fail(400, "3.25", mail ? "Formato de email inválido" : "Formato de telefone inválido");
            }
            return map(); // no account: the app goes on to sign-up
        }
        Pending p = new Pending();
        p.account = a;
        String token = token();
        pendings.put(token, p);
        if (bool(b, "sendSms")) sendSms(p);
        List<Object> lacking = new ArrayList<>();
        for (Object field : asList(b.get("requiredAccountData"))) {
            if (a.data.get(String.valueOf(field)) == null) lacking.add(field);
        }
        return map("loginToken", token, "maskedPhone", maskPhone(a.data.get("phoneNumber")),
                "maskedEmailAddress", maskEmail(a.data.get("emailAddress")), "hasPassword", a.password != null,
                "isPasswordBlocked", a.blocked, "lackingAccountData", lacking);
    }

    private void sendSms(Pending p) {
        if (p.code == null) p.code = String.format("%06d", random.nextInt(1000000));
        lastSms = p.code;
        System.out.println("PaymentServer: SMS to " + (p.phone != null ? p.phone : p.account.data.get("phoneNumber")) + ": " + p.code);
    }

    private Map<String, Object> sendLoginEmail(Map<String, Object> b) {
        Pending p = pending(b, "loginToken");
        System.out.println("PaymentServer: login e-mail to " + p.account.data.get("emailAddress"));
        return map();
    }

    private Map<String, Object> completeLogin(Map<String, Object> b) {
        Pending p = pending(b, "loginToken");
        Account a = p.account;
        String password = str(b, "password");
        if (password != null) {
            if (a.blocked) throw new Fail(403, "4.33", "Senha bloqueada por tentativas incorretas. Recupere sua senha.");
            if (!password.equals(a.password)) {
                if (++a.wrongPasswords >= 3) {
                    a.blocked = true;
                    throw new Fail(403, "4.33", "Senha bloqueada por tentativas incorretas. Recupere sua senha.");
                }
                throw new Fail(400, "4.29", "Senha incorreta");
            }
            a.wrongPasswords = 0;
        } else if (p.code == null || !p.code.equals(str(b, "challenge"))) {
            throw new Fail(400, "4.17", "Código inválido");
        }
        if (b.get("accountData") != null) putData(a, asMap(b.get("accountData")));
        pendings.remove(str(b, "loginToken"));
        return newSession(a);
    }

    private Map<String, Object> startPasswordRecovery(Map<String, Object> b) {
        String identifier = str(b, "identifier");
        if (identifier == null) throw new Fail(400, "3.25", "Informe seu email ou telefone");
        Account a = find(identifier);
        if (a == null) throw new Fail(404, "3.3", "Nenhuma conta com este email ou telefone");
        System.out.println("PaymentServer: password recovery e-mail to " + a.data.get("emailAddress"));
        return map();
    }

    private Map<String, Object> startCustomerCreation(Map<String, Object> b) {
        checkApplicationId(b);
        String email = str(b, "emailAddress");
        String phone = phone(str(b, "phoneNumber"));
        if (!isEmail(email)) throw new Fail(400, "1.2", "Email inválido");
        if (phone == null) throw new Fail(400, "1.1", "Telefone inválido");
        checkFree(null, email, phone);
        Pending p = new Pending();
        p.account = newAccount(email, phone);
        p.creation = true;
        String token = token();
        pendings.put(token, p);
        if (bool(b, "sendSms")) sendSms(p);
        Map<String, Object> out = map("creationToken", token);
        if (bool(b, "requestVaultKey")) out.put("accessKey", vaultKey(p.account));
        return out;
    }

    private Map<String, Object> completeCustomerCreation(Map<String, Object> b) {
        Pending p = pending(b, "creationToken");
        if (!p.creation) throw new Fail(400, "2.22", "Token de criação inválido ou expirado");
        if (p.code == null || !p.code.equals(str(b, "challenge"))) throw new Fail(400, "4.17", "Código inválido");
        Account a = p.account;
        checkFree(null, a.data.get("emailAddress"), a.data.get("phoneNumber"));
        if (b.get("accountData") != null) putData(a, asMap(b.get("accountData")));
        a.password = str(b, "password");
        accounts.add(a);
        pendings.remove(str(b, "creationToken"));
        return newSession(a);
    }

    /** Refuses an e-mail or phone another account (any but self) holds; null checks nothing. */
    private void checkFree(Account self, String email, String phone) {
        boolean mailUsed = false;
        boolean phoneUsed = false;
        for (Account a : accounts) {
            if (a == self) continue;
            mailUsed |= a.data.get("emailAddress").equalsIgnoreCase(email);
            phoneUsed |= a.data.get("phoneNumber").equals(phone);
        }
        if (mailUsed && phoneUsed) throw new Fail(409, "1.9", "Email e telefone já cadastrados");
        if (mailUsed) throw new Fail(409, "1.10", "Email já cadastrado");
        if (phoneUsed) throw new Fail(409, "1.7", "Telefone já cadastrado");
    }

    private void checkApplicationId(Map<String, Object> b) {
        String id = str(b, "applicationId");
        if (id == null) return;
        String[] parts = id.split("_");
        if (parts.length != 3 || !parts[0].equalsIgnoreCase("android")) throw new Fail(403, "0.5", "ApplicationId inválido");
    }

    private Map<String, Object> newSession(Account a) {
        Session s = new Session();
        s.account = a;
        s.sessionId = token();
        String token = token();
        sessions.put(token, s);
        return map("sessionToken", token, "sessionId", s.sessionId);
    }

    // ---------------------------------------------------------------- account data

    private Account newAccount(String email, String phone) {
        Account a = new Account();
        a.data.put("customerId", String.valueOf(nextId++));
        a.data.put("emailAddress", email);
        a.data.put("phoneNumber", phone(phone));
        for (String k : new String[]{"fullName", "cpf", "birthdate", "jobPosition", "employer"}) a.data.put(k, null);
        return a;
    }

    private Map<String, Object> getAccountData(Map<String, Object> b) {
        Session s = session(b);
        Map<String, Object> out = map("sessionId", s.sessionId);
        for (Object key : asList(b.get("data"))) {
            if (s.account.data.containsKey(String.valueOf(key))) out.put(String.valueOf(key), s.account.data.get(String.valueOf(key)));
        }
        return out;
    }

    /** Stores fullName, cpf, birthdate, jobPosition and employer after checking their form; null values are skipped. */
    private void putData(Account a, Map<String, Object> data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            String k = e.getKey();
            String v = e.getValue() == null ? null : String.valueOf(e.getValue()).trim();
            if (v == null) continue;
            if (!k.equals("fullName") && !k.equals("cpf") && !k.equals("birthdate") && !k.equals("jobPosition") && !k.equals("employer")) {
                throw new Fail(400, "3.10", "Este dado não pode ser alterado aqui: " + k);
            }
            if (k.equals("cpf") && !(v = digits(v)).matches("\\d{11}")) throw new Fail(400, "3.11", "CPF inválido");
            if (k.equals("birthdate") && date(v) == null) throw new Fail(400, "3.12", "Data de nascimento inválida");
            if (k.equals("fullName") && v.isEmpty()) throw new Fail(400, "3.13", "Nome inválido");
            a.data.put(k, v);
        }
    }

    private Map<String, Object> changeEmailAddress(Map<String, Object> b) {
        Account a = session(b).account;
        String email = need(b, "emailAddress").trim();
        if (!isEmail(email)) throw new Fail(400, "1.2", "Email inválido");
        checkFree(a, email, null);
        a.data.put("emailAddress", email);
        return map();
    }

    /** Sends an SMS code to the new number; confirmPhoneNumber with that code and the phoneChangeToken sets it. */
    private Map<String, Object> setPhoneNumber(Map<String, Object> b) {
        Account a = session(b).account;
        String phone = phone(need(b, "phoneNumber"));
        if (phone == null) throw new Fail(400, "1.1", "Telefone inválido");
        checkFree(a, null, phone);
        Pending p = new Pending();
        p.account = a;
        p.phone = phone;
        String token = token();
        phoneChanges.put(token, p);
        sendSms(p);
        return map("phoneChangeToken", token);
    }

    private Map<String, Object> confirmPhoneNumber(Map<String, Object> b) {
        Account a = session(b).account;
        Pending p = phoneChanges.get(need(b, "phoneChangeToken"));
        if (p == null || p.account != a) throw new Fail(400, "2.22", "Token inválido ou expirado");
        if (!p.code.equals(str(b, "challenge"))) throw new Fail(400, "4.17", "Código inválido");
        a.data.put("phoneNumber", p.phone);
        phoneChanges.remove(str(b, "phoneChangeToken"));
        return map();
    }

    private Map<String, Object> setAccountPreferences(Map<String, Object> b) {
        Account a = session(b).account;
        if (b.get("preferences") != null) a.prefs.putAll(asMap(b.get("preferences")));
        return map();
    }

    private Map<String, Object> setGeolocation(Map<String, Object> b) {
        Session s = session(b);
        if (!(b.get("geolocation") instanceof Map)) throw new Fail(400, "0.4", "Campo obrigatório ausente: geolocation");
        s.account.geolocation = asMap(b.get("geolocation"));
        return map();
    }

    // ---------------------------------------------------------------- statements and payments

    private Map<String, Object> listTransactions(Map<String, Object> b) {
        Account a = session(b).account;
        List<Object> list = new ArrayList<>();
        if (str(b, "subscriptionId") == null) {  // no charge of a subscription is ever made here
            for (int i = txns.size() - 1; i >= 0; i--) if (txns.get(i).owner == a) list.add(txns.get(i).json());
        }
        return map("transactionList", page(list, b));
    }

    private Map<String, Object> listSubscriptions(Map<String, Object> b) {
        Account a = session(b).account;
        List<Object> list = new ArrayList<>();
        for (Subscription s : subscriptions) if (s.owner == a) list.add(s.json());
        return map("subscriptionList", page(list, b));
    }

    private Subscription subscription(Map<String, Object> b) {
        Account a = session(b).account;
        String id = need(b, "subscriptionId");
        for (Subscription s : subscriptions) if (s.owner == a && s.id.equals(id)) return s;
        throw new Fail(404, "8.4", "Assinatura não encontrada");
    }

    private Map<String, Object> payTransaction(Map<String, Object> b) {
        String id = need(b, "transactionId");
        for (Txn t : txns) if (t.id.equals(id) && t.status == 3) throw new Fail(409, "8.2", "Esta transação já foi paga");
        return charge(b, id, "Transação " + id);
    }

    private Map<String, Object> offlinePayTransaction(Map<String, Object> b) {
        String merchantKey = need(b, "merchantKeyId");
        need(b, "transactionData");
        Map<String, Object> out = charge(b, String.valueOf(nextId++), merchantKey);
        out.put("transactionConfirmation", map("transactionId", out.get("transactionId"), "merchantKeyId", merchantKey,
                "amount", out.get("amount"), "paidAt", out.get("paidAt"), "status", 3));
        return out;
    }

    /** Checks the card and a shared card's limits, then pays or refuses (setPaying); both are recorded. */
    private Map<String, Object> charge(Map<String, Object> b, String id, String merchant) {
        Account a = session(b).account;
        Card c = visibleCard(a, b);
        Integer amount = num(b, "amount");
        if (amount == null || amount <= 0) throw new Fail(400, "8.1", "Valor inválido");
        Share share = c.owner == a ? null : shareOf(c, a);
        if (share != null) {
            String why = share.refusal(amount);
            if (why != null) throw new Fail(403, "19.5", why);
        }
        Txn t = null;
        for (Txn old : txns) if (old.id.equals(id)) t = old;
        if (t == null) {
            t = new Txn();
            t.id = id;
            txns.add(t);
        }
        t.owner = a;
        t.cardId = c.id;
        t.amount = amount;
        t.installments = num(b, "installments") == null ? 1 : num(b, "installments");
        t.merchant = merchant;
        t.paidAt = Instant.now();
        t.status = paying ? 3 : 2;
        if (!paying) throw new Fail(402, "9.1", "Pagamento não aprovado");
        if (share != null) {
            share.spent += amount;
            share.made++;
        }
        return t.json();
    }

    // ---------------------------------------------------------------- vault and cards

    private String vaultKey(Account owner) {
        String key = token();
        vaultKeys.put(key, owner);
        return key;
    }

    /** Vault: takes the card data (the key is used up on success), keeps brand, last digits, expiry and type, gives a nonce. */
    private Map<String, Object> prepareCard(Map<String, Object> b) {
        Account owner = vaultKeys.get(need(b, "accessKey"));
        if (owner == null) throw new Fail(401, "16.6", "Chave do cofre inválida ou já usada");
        Map<String, Object> d = asMap(b.get("cardData"));
        String number = digits(str(d, "cardNumber"));
        String exp = digits(str(d, "expirationDate"));
        String cvv = str(d, "securityCode");
        int brand = brand(number);
        if (number.length() < 12 || number.length() > 19 || !luhn(number)) throw new Fail(400, "16.1", "Número do cartão inválido");
        if (brand == 0) throw new Fail(400, "16.3", "Bandeira não aceita");
        if (!exp.matches("(0[1-9]|1[0-2])\\d\\d")) throw new Fail(400, "16.4", "Validade inválida");
        LocalDate end = LocalDate.of(2000 + Integer.parseInt(exp.substring(2)), Integer.parseInt(exp.substring(0, 2)), 1).plusMonths(1);
        if (!LocalDate.now().isBefore(end)) throw new Fail(400, "16.4", "Cartão vencido");
        if (cvv == null || !cvv.matches("\\d{3,4}")) throw new Fail(400, "16.5", "Código de segurança inválido");
        Card c = new Card();
        c.owner = owner;
        c.brandId = brand;
        c.type = num(d, "type") == null ? 1 : num(d, "type");
        c.lastDigits = number.substring(number.length() - 4);
        c.expirationDate = exp;
        vaultKeys.remove(str(b, "accessKey"));
        String nonce = token();
        nonces.put(nonce, c);
        return map("cardNonce", nonce);
    }

    private Map<String, Object> addCreditCard(Map<String, Object> b) {
        Account a = owner(b);
        Card c = nonces.get(need(b, "cardNonce"));
        if (c == null || c.owner != a) throw new Fail(400, "16.2", "Cartão não preparado para esta conta");
        nonces.remove(str(b, "cardNonce"));
        for (Card old : cards) {
            if (old.owner == a && old.brandId == c.brandId && old.lastDigits.equals(c.lastDigits) && old.expirationDate.equals(c.expirationDate)) {
                return map("status", 2, "message", "Este cartão já está cadastrado");
            }
        }
        c.id = String.valueOf(nextId++);
        cards.add(c);
        if (a.defaultCardId == null) a.defaultCardId = c.id;
        Pending p = pendings.get(str(b, "creationToken"));
        if (bool(b, "sendLoginSms") && p != null) sendSms(p);
        return map("status", 1, "cardId", c.id);
    }

    /** A card item as the app's card parsers read it, seen by viewer (owner or receiver of a share). */
    private Map<String, Object> item(Account viewer, Card c) {
        List<Object> details = new ArrayList<>();
        int status = 1;
        for (Share s : shares) {
            if (s.card == c && (c.owner == viewer || s.receiver == viewer)) details.add(s.json(viewer));
            if (s.card == c && s.receiver == viewer && s.status == 0) status = 0;
        }
        Map<String, Object> m = map("cardId", c.id, "brandId", c.brandId, "lastDigits", c.lastDigits,
                "expirationDate", c.expirationDate, "status", status, "type", c.type, "shared", !details.isEmpty());
        if (c.id.equals(viewer.defaultCardId)) m.put("default", true);
        if (!details.isEmpty()) m.put("sharedDetails", details);
        return m;
    }

    private Map<String, Object> listCards(Map<String, Object> b) {
        Account a = session(b).account;
        List<Object> list = new ArrayList<>();
        for (Card c : cards) {
            Share s = shareOf(c, a);
            if (c.owner == a || (s != null && (s.status == 1 || bool(b, "pendingSharedCards")))) list.add(item(a, c));
        }
        return map("cardList", page(list, b));
    }

    private Map<String, Object> setDefaultCreditCard(Map<String, Object> b) {
        Account a = session(b).account;
        Card c = visibleCard(a, b);
        Share s = shareOf(c, a);
        if (c.owner != a && s.status != 1) throw new Fail(403, "19.4", "O compartilhamento deste cartão ainda não foi aceito");
        a.defaultCardId = c.id;
        return map();
    }

    private Map<String, Object> deleteCreditCard(Map<String, Object> b) {
        Account a = session(b).account;
        Card c = visibleCard(a, b);
        if (c.owner == a) {
            cards.remove(c);
            for (Iterator<Share> it = shares.iterator(); it.hasNext(); ) {
                Share s = it.next();
                if (s.card == c) {
                    it.remove();
                    if (c.id.equals(s.receiver.defaultCardId)) s.receiver.defaultCardId = null;
                }
            }
        } else {
            shares.remove(shareOf(c, a));
        }
        if (c.id.equals(a.defaultCardId)) {
            a.defaultCardId = null;
            for (Card o : cards) if (o.owner == a && a.defaultCardId == null) a.defaultCardId = o.id;
        }
        return map();
    }

    // ---------------------------------------------------------------- family (shared cards)

    private Map<String, Object> addSharedCard(Map<String, Object> b) {
        Account a = session(b).account;
        Card c = visibleCard(a, b);
        if (c.owner != a) throw new Fail(403, "19.1", "Não é possível compartilhar um cartão que não é seu");
        String phone = phone(need(b, "phoneNumber"));
        Account receiver = null;
        for (Account o : accounts) if (o.data.get("phoneNumber").equals(phone)) receiver = o;
        if (receiver == null) throw new Fail(404, "19.2", "Nenhuma conta com este telefone");
        if (receiver == a) throw new Fail(400, "19.7", "Não é possível compartilhar um cartão consigo mesmo");
        if (shareOf(c, receiver) != null) throw new Fail(409, "19.3", "Este cartão já está compartilhado com esta conta");
        Share s = new Share();
        s.card = c;
        s.receiver = receiver;
        s.identifier = str(b, "phoneNumber");
        s.intervalType = num(b, "intervalType") == null ? 2 : num(b, "intervalType");
        s.intervalValue = num(b, "intervalValue") == null ? 1 : num(b, "intervalValue");
        s.next = LocalDate.now();
        s.roll(s.next);
        setLimits(s, b);
        shares.add(s);
        return map();
    }

    private Map<String, Object> updateSharedCard(Map<String, Object> b) {
        Account a = session(b).account;
        Share s = null;
        for (Share o : shares) {
            if (o.card.owner == a && o.card.id.equals(str(b, "cardId")) && o.receiver.id().equals(str(b, "customerId"))) s = o;
        }
        if (s == null) throw new Fail(404, "19.6", "Compartilhamento não encontrado");
        if (str(b, "newCardId") != null) {
            Card c = visibleCard(a, map("cardId", str(b, "newCardId")));
            if (c.owner != a) throw new Fail(403, "19.1", "Não é possível compartilhar um cartão que não é seu");
            if (shareOf(c, s.receiver) != null && c != s.card) throw new Fail(409, "19.3", "Este cartão já está compartilhado com esta conta");
            s.card = c;
        }
        setLimits(s, b);
        return map();
    }

    /** Takes the limits present in the request; a limit of 0 means none. */
    private static void setLimits(Share s, Map<String, Object> b) {
        if (num(b, "recurringBalance") != null) s.recurringBalance = num(b, "recurringBalance");
        if (num(b, "transactionPriceLimit") != null) s.priceLimit = positive(num(b, "transactionPriceLimit"));
        if (num(b, "totalTransactionsLimit") != null) s.countLimit = positive(num(b, "totalTransactionsLimit"));
        if (num(b, "madeTransactions") != null) s.made = num(b, "madeTransactions");
        if (b.get("weekdays") != null) s.weekdays = asList(b.get("weekdays"));
        if (b.get("schedules") != null) s.schedules = asList(b.get("schedules"));
        String until = str(b, "expirationDate");
        if (until != null) s.expirationDate = until.isEmpty() ? null : until;
    }

    private Map<String, Object> acceptSharedCard(Map<String, Object> b) {
        Account a = session(b).account;
        Share s = shareOf(visibleCard(a, b), a);
        if (s == null) throw new Fail(404, "19.6", "Compartilhamento não encontrado");
        s.status = 1;
        return map();
    }

    /** deleteSharedCard and deleteSharedCreditCard: the provider or the receiver ends a share. */
    private Map<String, Object> deleteShare(Map<String, Object> b) {
        Account a = session(b).account;
        for (Share s : shares) {
            if (s.card.id.equals(str(b, "cardId")) && s.receiver.id().equals(str(b, "customerId")) && (s.card.owner == a || s.receiver == a)) {
                shares.remove(s);
                if (s.card.id.equals(s.receiver.defaultCardId)) s.receiver.defaultCardId = null;
                return map();
            }
        }
        throw new Fail(404, "19.6", "Compartilhamento não encontrado");
    }

    // ---------------------------------------------------------------- lookups

    private Session session(Map<String, Object> b) {
        Session s = sessions.get(str(b, "sessionToken"));
        if (s == null) throw new Fail(401, "2.1", "Sessão inválida ou expirada. Entre novamente.");
        return s;
    }

    private Pending pending(Map<String, Object> b, String key) {
        Pending p = pendings.get(str(b, key));
        if (p == null) throw new Fail(400, "2.22", "Token inválido ou expirado");
        return p;
    }

    /** The account of a sessionToken, or of a creationToken / loginToken still waiting for its code. */
    private Account owner(Map<String, Object> b) {
        if (b.get("sessionToken") != null) return session(b).account;
        Pending p = pendings.get(str(b, "creationToken"));
        if (p == null) throw new Fail(401, "2.1", "Sessão inválida ou expirada. Entre novamente.");
        return p.account;
    }

    /** The card of b's cardId that a owns or that is shared with a. */
    private Card visibleCard(Account a, Map<String, Object> b) {
        String id = need(b, "cardId");
        for (Card c : cards) if (c.id.equals(id) && (c.owner == a || shareOf(c, a) != null)) return c;
        throw new Fail(404, "18.1", "Cartão não encontrado");
    }

    private Share shareOf(Card c, Account receiver) {
        for (Share s : shares) if (s.card == c && s.receiver == receiver) return s;
        return null;
    }

    /** An active account by e-mail, phone or CPF. */
    private Account find(String identifier) {
        String phone = phone(identifier);
        String digits = digits(identifier);
        for (Account a : accounts) {
            if (identifier.equalsIgnoreCase(a.data.get("emailAddress")) || a.data.get("phoneNumber").equals(phone)
                    || digits.equals(a.data.get("cpf"))) return a;
        }
        return null;
    }

    // ---------------------------------------------------------------- small helpers

    private static String token() {
        return UUID.randomUUID().toString();
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        if (o instanceof Map) return (Map<String, Object>) o;
        throw new Fail(400, "0.4", "Era esperado um objeto JSON");
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object o) {
        return o instanceof List ? new ArrayList<>((List<Object>) o) : new ArrayList<>();
    }

    private static List<Object> page(List<Object> list, Map<String, Object> b) {
        int from = Math.max(0, num(b, "itemIndex") == null ? 0 : num(b, "itemIndex"));
        int count = num(b, "itemCount") == null ? list.size() : Math.max(0, num(b, "itemCount"));
        return from >= list.size() ? new ArrayList<>() : new ArrayList<>(list.subList(from, Math.min(list.size(), from + count)));
    }

    private static String str(Map<String, Object> b, String k) {
        Object v = b.get(k);
        return v == null ? null : String.valueOf(v);
    }

    private static String need(Map<String, Object> b, String k) {
        String v = str(b, k);
        if (v == null || v.isEmpty()) throw new Fail(400, "0.4", "Campo obrigatório ausente: " + k);
        return v;
    }

    private static Integer num(Map<String, Object> b, String k) {
        Object v = b.get(k);
        if (v instanceof Number) return ((Number) v).intValue();
        try {
            return v == null ? null : Integer.valueOf(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "0.4", "Número inválido: " + k);
        }
    }

    private static Integer positive(int v) {
        return v > 0 ? v : null;
    }

    private static boolean bool(Map<String, Object> b, String k) {
        return Boolean.TRUE.equals(b.get(k)) || "true".equals(b.get(k));
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private static boolean isEmail(String s) {
        return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** A Brazilian phone as 55 + area code + number, or null when it is not one. */
    private static String phone(String s) {
        if (s == null || s.matches(".*[A-Za-z@].*")) return null;
        String d = digits(s);
        if (d.length() == 10 || d.length() == 11) d = "55" + d;
        return d.matches("55\\d{10,11}") ? d : null;
    }

    private static String maskPhone(String p) {
        return "(" + p.substring(2, 4) + ") *****-" + p.substring(p.length() - 4);
    }

    private static String maskEmail(String e) {
        int at = e.indexOf('@');
        return e.charAt(0) + "***" + e.substring(at);
    }

    /** yyyy-MM-dd or dd/MM/yyyy, else null. */
    private static LocalDate date(String s) {
        if (s == null) return null;
        try {
            return s.contains("/") ? LocalDate.parse(s, DateTimeFormatter.ofPattern("dd/MM/yyyy")) : LocalDate.parse(s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean luhn(String n) {
        int sum = 0;
        for (int i = 0; i < n.length(); i++) {
            int d = n.charAt(n.length() - 1 - i) - '0';
            if (i % 2 == 1 && (d *= 2) > 9) d -= 9;
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** Brand ids as the app numbers them (1 Visa, 2 Master, 3 Diners, 4 Elo, 5 Amex, 6 Discover, 7 Aura, 8 JCB, 9 Hiper), by prefix. */
    private static int brand(String n) {
        String[][] prefixes = {
                {"9", "384100", "384140", "384160", "606282"},
                {"4", "636368", "636369", "438935", "504175", "451416", "636297", "5067", "4576", "4011", "506699"},
                {"8", "3528", "3529", "353", "354", "355", "356", "357", "358"},
                {"6", "6011", "644", "645", "646", "647", "648", "649", "65"},
                {"3", "300", "301", "302", "303", "304", "305", "3095", "36", "38", "39"},
                {"5", "34", "37"}, {"7", "50"}, {"1", "4"}, {"2", "5"}};
        for (String[] p : prefixes) {
            for (int i = 1; i < p.length; i++) if (n.startsWith(p[i]) && n.length() > p[i].length()) return Integer.parseInt(p[0]);
        }
        return 0;
    }
}
