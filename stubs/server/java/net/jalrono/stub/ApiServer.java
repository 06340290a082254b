// Stand-in for the app's API server (net.jalrono.api.Api): serves the EXTERNAL commands over HTTP on 127.0.0.1 under
// <endpointUri() without "/call">/v2/<command>, the INTERNAL ones over HTTPS (the host stat.vpn-provider.example,
// mapped to 127.0.0.1 by the JVM's hosts file) and the endpoint check <endpointUri()>/alive/<uuid>. Everything is
// answered from state kept in memory and from the data files (settings.properties, countries.json, faq.json,
// subscriptions.json, updates.json). Replies are {"response":{...}}; refusals are bare status codes.
package net.jalrono.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {
    // Status codes the app reads; FAILED is any other refusal, which the app
    // hands to the command's failure callback.
    static final int FAILED = 500, BAD_TOKEN = 528, BAD_EMAIL = 530, EMAIL_DENIED = 531, USER_EXISTS = 532,
            NO_USER = 533, BANNED = 534, WRONG_PASSWORD = 535, ALREADY_REGISTERED = 538, PASSWORD_REQUIRED = 543,
            TICKET_BAD_EMAIL = 547;
    private static final String API_PATH = "/api/v2/";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A command's work; throws Refusal for a status code answer. */
    private interface Command {
        JsonObject run(Account account, Map<String, String> params) throws Refusal;
    }

    private static class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Refusal(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    private static class Session {
        final Account account;
        long expiresAt;

        Session(Account account, long expiresAt) {
            this.account = account;
            this.expiresAt = expiresAt;
        }
    }

    private final Properties settings = new Properties();
    private final JsonArray countries, faq;
    private final JsonObject subscriptions, updates;
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, List<Map<String, String>>> records = new HashMap<>();
    private final Map<String, List<Integer>> refusals = new HashMap<>();
    private HttpServer http;
    private HttpsServer https;

    // The VPN session the internal commands belong to: the account and server of the last connection-start.
    private boolean vpn;
    private Account vpnAccount;
    private JsonObject vpnServer;
    private String vpnIp;
    private String callerIp;
    private boolean ads, supportOnline, updatesRefused;

    private ApiServer(Path dataDir) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataDir.resolve("settings.properties"))) {
            settings.load(reader);
        }
        countries = read(dataDir, "countries.json").getAsJsonArray();
        faq = read(dataDir, "faq.json").getAsJsonArray();
        subscriptions = read(dataDir, "subscriptions.json").getAsJsonObject();
        updates = read(dataDir, "updates.json").getAsJsonObject();
        ads = Boolean.parseBoolean(settings.getProperty("ads"));
        supportOnline = Boolean.parseBoolean(settings.getProperty("supportOnline"));

        external("POST register", false, this::register);
        external("GET register", false, this::registerManually);
        external("POST token", false, this::login);
        external("POST token-renew", false, this::tokenRenew);
        external("POST alias", true, this::alias);
        external("GET connections", true, this::connections);
        external("GET openvpn-cert", true, (a, p) -> obj("cert", Base64.getEncoder().encodeToString(cert(a))));
        external("GET ip", true, this::ip);
        external("GET limits", true, (a, p) -> obj("plan", a.plan, "secondsAvailable", a.secondsAvailable(), "hours", a.hours));
        external("POST get-hour", true, this::getHour);
        external("GET preshared-config", true, this::presharedConfig);
        external("GET connection-start", true, this::connectionStart);
        external("GET connection-error", true, (a, p) -> record("connection-error", a, p, "serverId", "isAutoSelectedCountry", "proto", "type", "port"));
        external("GET support-status", true, (a, p) -> obj("isOnline", supportOnline));
        external("GET chat-read", true, this::chatRead);
        external("POST chat-write", true, (a, p) -> record("chat-write", a, decoded(p, "message"), "message"));
        external("POST ticket", true, this::ticket);
        external("GET faq", false, (a, p) -> obj("questions", faq));
        external("GET subscriptions", true, (a, p) -> subscriptions.deepCopy());
        external("POST android-purchase", true, this::purchase);
        external("GET forwardings", true, this::forwardings);
        external("POST forwardings-add", true, this::forwardingsAdd);
        external("POST forwardings-edit", true, this::forwardingsEdit);
        external("POST forwardings-remove", true, this::forwardingsRemove);
        external("GET updates", false, this::updates);
        external("POST log", true, (a, p) -> record("log", a, decoded(p, "data"), "type", "data"));
        // INTERNAL commands: public, and about the VPN session they come through.
        commands.put("internal GET ips", this::dynamicIps);
        commands.put("internal GET ip/", this::setDynamicIp);
        commands.put("internal GET forwardings", this::forwardedPorts);
        commands.put("internal GET disable-dns-filter", (a, p) -> record("disable-dns-filter", vpnSession(), p));
    }

    /** Starts the HTTP side on an ephemeral port of 127.0.0.1 and, where it can, the HTTPS side. */
    public static ApiServer start(Path dataDir) throws IOException {
        ApiServer server = new ApiServer(dataDir);
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.http.createContext("/", exchange -> server.handle(exchange, false));
        server.http.start();
        server.https = server.startHttps();
        return server;
    }

    /** The value for the app's private endpoint setting. */
    public String endpointUri() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/call";
    }

    public void stop() {
        http.stop(0);
        if (https != null) {
            https.stop(0);
        }
    }

    // region Operator hooks

    public synchronized List<String> usernames() {
        return new ArrayList<>(accounts.keySet());
    }

    public synchronized Account account(String username) {
        return accounts.get(username);
    }

    public synchronized void ban(String username) {
        accounts.get(username).banned = true;
    }

    public synchronized void setSeconds(String username, int seconds) {
        accounts.get(username).paidUntil = System.currentTimeMillis() + seconds * 1000L;
    }

    public synchronized void setHours(String username, int hours) {
        accounts.get(username).hours = hours;
    }

    /** The account's tokens stop working: its next private command answers 528. */
    public synchronized void expireTokens(String username) {
        sessions.values().removeIf(session -> session.account.username.equals(username));
    }

    /** token-renew answers 543 for the account until it logs in again. */
    public synchronized void requirePassword(String username) {
        accounts.get(username).passwordRequired = true;
    }

    public synchronized void addSupportReply(String username, String text) {
        accounts.get(username).supportReplies.add(text);
    }

    /** Queues a command (e.g. "log", "device-info") for the account's next chat-read. */
    public synchronized void addChatCommand(String username, String command) {
        accounts.get(username).chatCommands.add(command);
    }

    /** Whether the last account that sent connection-start is on the VPN (ip's isVpn, the internal commands). */
    public synchronized void setVpn(boolean on) {
        vpn = on;
    }

    public synchronized void setAds(boolean on) {
        ads = on;
    }

    public synchronized void setSupportOnline(boolean on) {
        supportOnline = on;
    }

    /** The versionCode updates answers with (the data file's at the start). */
    public synchronized void setUpdatesVersionCode(int versionCode) {
        updates.addProperty("versionCode", versionCode);
    }

    /** While on, updates answers a failure. */
    public synchronized void setUpdatesRefused(boolean on) {
        updatesRefused = on;
    }

    /**
     * The command's next calls are refused with these status codes, one call each (e.g. 529, 542); with none, the
     * next call is refused with a server failure, as an overloaded server does.
     */
    public synchronized void refuseNext(String command, Integer... codes) {
        refusals.computeIfAbsent(command, c -> new ArrayList<>()).addAll(Arrays.asList(codes.length > 0 ? codes : new Integer[]{FAILED}));
    }

    /**
     * What was sent with the recording commands (connection-start, connection-error, chat-write, ticket, log,
     * android-purchase, disable-dns-filter): one map per call with "username" and the fields, Base64 decoded.
     */
    public synchronized List<Map<String, String>> recorded(String command) {
        return new ArrayList<>(records.getOrDefault(command, List.of()));
    }

    // endregion

    // region Accounts

    private JsonObject register(Account unused, Map<String, String> p) throws Refusal {
        String deviceId = param(p, "deviceId");
        long onDevice = accounts.values().stream().filter(a -> a.deviceId.equals(deviceId)).count();
        if (onDevice >= setting("accountsPerDevice")) {
            throw new Refusal(FAILED);
        }
        return newSession(newAccount(deviceId, "user" + (1001 + accounts.size()), null), true);
    }

    private JsonObject registerManually(Account unused, Map<String, String> p) throws Refusal {
        String username = checkEmail(param(p, "username"), BAD_EMAIL);
        String password = decode(param(p, "password"));
        if (accounts.containsKey(username)) {
            throw new Refusal(USER_EXISTS);
        }
        return newSession(newAccount(param(p, "deviceId"), username, password), true);
    }

    private JsonObject login(Account unused, Map<String, String> p) throws Refusal {
        Account account = accounts.get(param(p, "username"));
        if (account == null) {
            throw new Refusal(NO_USER);
        }
        if (account.banned) {
            throw new Refusal(BANNED);
        }
        if (account.password == null || !account.password.equals(decode(param(p, "password")))) {
            throw new Refusal(WRONG_PASSWORD);
        }
        account.passwordRequired = false;
        return newSession(account, false);
    }

    private JsonObject tokenRenew(Account unused, Map<String, String> p) throws Refusal {
        String permanentToken = param(p, "permanentToken");
        Account account = accounts.values().stream()
                .filter(a -> a.permanentToken.equals(permanentToken)).findFirst().orElse(null);
        if (account == null) {
            throw new Refusal(NO_USER);
        }
        if (account.banned) {
            throw new Refusal(BANNED);
        }
        if (account.passwordRequired) {
            throw new Refusal(PASSWORD_REQUIRED);
        }
        JsonObject session = newSession(account, false);
        return obj("token", session.get("token"), "expire", session.get("expire"));
    }

    private JsonObject alias(Account account, Map<String, String> p) throws Refusal {
        if (!account.isAutoGenerated) {
            throw new Refusal(ALREADY_REGISTERED);
        }
        String username = checkEmail(param(p, "username"), BAD_EMAIL);
        if (accounts.containsKey(username)) {
            throw new Refusal(USER_EXISTS);
        }
        accounts.remove(account.username);
        account.username = username;
        account.isAutoGenerated = false;
        account.password = hex(6);
        accounts.put(username, account);
        // What the server would mail to the new address.
        System.out.println("ApiServer: alias " + username + ", password " + account.password);
        return obj("username", username);
    }

    private Account newAccount(String deviceId, String username, String password) {
        Account account = new Account(accounts.size() + 1, deviceId, username, password, password == null,
                "vpn" + hex(6), hex(8));
        account.paidUntil = System.currentTimeMillis() + setting("newAccountSeconds") * 1000L;
        account.hours = setting("newAccountHours");
        account.permanentToken = hex(20);
        accounts.put(username, account);
        return account;
    }

    private JsonObject newSession(Account account, boolean withUsername) {
        String token = hex(16);
        int lifetime = setting("tokenLifetime");
        sessions.put(token, new Session(account, System.currentTimeMillis() + lifetime * 1000L));
        JsonObject reply = obj("token", token, "expire", lifetime, "permanentToken", account.permanentToken,
                "isAutoGenerated", account.isAutoGenerated);
        if (withUsername) {
            reply.addProperty("username", account.username);
        }
        return reply;
    }

    private String checkEmail(String email, int badCode) throws Refusal {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Refusal(badCode);
        }
        String domain = email.substring(email.indexOf('@') + 1).toLowerCase();
        if (Arrays.asList(settings.getProperty("deniedEmailDomains", "").split(",")).contains(domain)) {
            throw new Refusal(badCode == BAD_EMAIL ? EMAIL_DENIED : badCode);
        }
        return email;
    }

    // endregion

    // region Connection

    private JsonObject connections(Account account, Map<String, String> p) {
        JsonArray available = new JsonArray(), unavailable = new JsonArray();
        for (JsonElement element : countries) {
            JsonObject country = element.getAsJsonObject();
            String code = country.get("code").getAsString();
            boolean premium = country.has("premium") && country.get("premium").getAsBoolean();
            if (account.secondsAvailable() == 0 || (premium && account.plan.equals("free"))) {
                unavailable.add(code);
                continue;
            }
            JsonArray servers = new JsonArray();
            for (JsonElement s : country.getAsJsonArray("servers")) {
                JsonObject server = s.getAsJsonObject(), out = new JsonObject();
                for (String field : new String[] {"id", "name", "ip", "ip2", "port", "priority", "dpi"}) {
                    if (server.has(field)) {
                        out.add(field, server.get(field));
                    }
                }
                servers.add(out);
            }
            available.add(obj("code", code, "p2p", country.get("p2p"), "priority", country.get("priority"),
                    "servers", servers));
        }
        return obj("connectionUsername", account.connectionUsername, "connectionPassword", account.connectionPassword,
                "countriesAvailable", available, "countriesUnavailable", unavailable);
    }

    /**
     * A PKCS#12 file with a key pair for the account, made once by the JDK's keytool and stored again with an
     * empty password: the app's openvpn config gives no passphrase.
     */
    private byte[] cert(Account account) throws Refusal {
        if (account.cert == null) {
            try {
                Path dir = Files.createTempDirectory("stub-cert");
                Path file = dir.resolve("client.p12");
                Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                        "-genkeypair", "-keystore", file.toString(), "-storetype", "PKCS12",
                        "-storepass", account.connectionPassword, "-alias", "client", "-keyalg", "RSA",
                        "-keysize", "2048", "-validity", "30", "-dname", "CN=" + account.connectionUsername)
                        .redirectErrorStream(true).start();
                keytool.getInputStream().readAllBytes();
                if (keytool.waitFor() == 0) {
                    KeyStore made = KeyStore.getInstance("PKCS12"), bare = KeyStore.getInstance("PKCS12");
                    try (InputStream in = Files.newInputStream(file)) {
                        made.load(in, account.connectionPassword.toCharArray());
                    }
                    bare.load(null, null);
                    bare.setKeyEntry("client", made.getKey("client", account.connectionPassword.toCharArray()),
                            new char[0], made.getCertificateChain("client"));
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    bare.store(out, new char[0]);
                    account.cert = out.toByteArray();
                }
                Files.deleteIfExists(file);
                Files.delete(dir);
            } catch (IOException | InterruptedException | GeneralSecurityException e) {
                System.err.println("ApiServer: keytool failed: " + e);
            }
        }
        if (account.cert == null) {
            throw new Refusal(FAILED);
        }
        return account.cert;
    }

    private JsonObject ip(Account account, Map<String, String> p) {
        if (vpn && vpnAccount == account) {
            return obj("countryCode", countryOf(vpnServer).get("code"), "city", vpnServer.get("city"),
                    "isVpn", true, "ip", vpnIp);
        }
        return obj("countryCode", settings.getProperty("homeCountryCode"), "city", settings.getProperty("homeCity"),
                "isVpn", false, "ip", callerIp);
    }

    private JsonObject getHour(Account account, Map<String, String> p) throws Refusal {
        if (account.hours <= 0) {
            throw new Refusal(FAILED);
        }
        account.hours--;
        account.paidUntil = Math.max(account.paidUntil, System.currentTimeMillis()) + 3600 * 1000L;
        return new JsonObject();
    }

    private JsonObject presharedConfig(Account account, Map<String, String> p) throws Refusal {
        JsonObject server = server(param(p, "serverId"));
        StringBuilder key = new StringBuilder("#\n# 2048 bit OpenVPN static key\n#\n-----BEGIN OpenVPN Static key V1-----\n");
        for (int line = 0; line < 16; line++) {
            key.append(hex(16)).append('\n');
        }
        key.append("-----END OpenVPN Static key V1-----\n");
        int net = account.number % 250;
        return obj("key", Base64.getEncoder().encodeToString(key.toString().getBytes(StandardCharsets.UTF_8)),
                "ifconfig", "10.8." + net + ".2 10.8." + net + ".1", "remote", server.get("ip"), "port", server.get("port"));
    }

    private JsonObject connectionStart(Account account, Map<String, String> p) throws Refusal {
        vpnServer = server(param(p, "serverId"));
        vpnAccount = account;
        vpnIp = vpnServer.get("ip").getAsString();
        record("connection-start", account, p, "serverId", "isAutoSelectedCountry", "autoServerId");
        return obj("ads", ads && account.plan.equals("free"));
    }

    /** The account on the VPN; internal commands are refused for anyone else. */
    private Account vpnSession() throws Refusal {
        if (!vpn || vpnAccount == null) {
            throw new Refusal(FAILED);
        }
        return vpnAccount;
    }

    /** The server's country's addresses are the ones its clients can switch to. */
    private JsonObject dynamicIps(Account unused, Map<String, String> p) throws Refusal {
        vpnSession();
        JsonArray ips = new JsonArray();
        for (JsonElement server : countryOf(vpnServer).getAsJsonArray("servers")) {
            ips.add(server.getAsJsonObject().get("ip"));
        }
        return obj("currentIp", vpnIp, "ips", ips);
    }

    private JsonObject setDynamicIp(Account unused, Map<String, String> p) throws Refusal {
        JsonObject ips = dynamicIps(null, p);
        if (!ips.getAsJsonArray("ips").contains(GSON.toJsonTree(p.get("ip")))) {
            throw new Refusal(FAILED);
        }
        vpnIp = p.get("ip");
        return new JsonObject();
    }

    private JsonObject forwardedPorts(Account unused, Map<String, String> p) throws Refusal {
        JsonArray list = new JsonArray();
        for (Map.Entry<Integer, Integer> forwarding : vpnSession().forwardings.entrySet()) {
            list.add(obj("ip", vpnIp, "inPort", String.valueOf(forwarding.getKey()),
                    "outPort", String.valueOf(forwarding.getValue())));
        }
        return obj("forwardings", list);
    }

    private JsonObject server(String id) throws Refusal {
        for (JsonElement country : countries) {
            for (JsonElement server : country.getAsJsonObject().getAsJsonArray("servers")) {
                if (server.getAsJsonObject().get("id").getAsString().equals(id)) {
                    return server.getAsJsonObject();
                }
            }
        }
        throw new Refusal(FAILED);
    }

    private JsonObject countryOf(JsonObject server) {
        for (JsonElement country : countries) {
            if (country.getAsJsonObject().getAsJsonArray("servers").contains(server)) {
                return country.getAsJsonObject();
            }
        }
        throw new IllegalStateException("no country for " + server);
    }

    // endregion

    // region Help, purchase, forwardings

    private JsonObject chatRead(Account account, Map<String, String> p) {
        JsonArray messages = new JsonArray();
        for (String text : account.supportReplies) {
            messages.add(obj("nick", settings.getProperty("supportNick"),
                    "text", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8))));
        }
        JsonObject reply = obj("messages", messages, "commands", GSON.toJsonTree(account.chatCommands));
        account.supportReplies.clear();
        account.chatCommands.clear();
        return reply;
    }

    private JsonObject ticket(Account account, Map<String, String> p) throws Refusal {
        checkEmail(param(p, "email"), TICKET_BAD_EMAIL);
        return record("ticket", account, decoded(p, "fingerprint", "message"), "email", "fingerprint", "message");
    }

    /** Without the store's public key the purchase's signature can't be checked, so it is refused. */
    private JsonObject purchase(Account account, Map<String, String> p) throws Refusal {
        record("android-purchase", account, p, "data", "signature");
        throw new Refusal(FAILED);
    }

    private JsonObject forwardings(Account account, Map<String, String> p) {
        JsonArray list = new JsonArray();
        account.forwardings.forEach((in, out) -> list.add(obj("in", String.valueOf(in), "out", String.valueOf(out))));
        return obj("forwardings", list);
    }

    private JsonObject forwardingsAdd(Account account, Map<String, String> p) throws Refusal {
        int out = port(p, "out");
        int in = setting("forwardingsFirstPort");
        while (isForwarded(in)) {
            in++;
        }
        account.forwardings.put(in, out);
        return new JsonObject();
    }

    private JsonObject forwardingsEdit(Account account, Map<String, String> p) throws Refusal {
        int in = port(p, "in"), out = port(p, "out");
        if (!account.forwardings.containsKey(in)) {
            throw new Refusal(FAILED);
        }
        account.forwardings.put(in, out);
        return new JsonObject();
    }

    private JsonObject forwardingsRemove(Account account, Map<String, String> p) throws Refusal {
        if (account.forwardings.remove(port(p, "in")) == null) {
            throw new Refusal(FAILED);
        }
        return new JsonObject();
    }

    private JsonObject updates(Account unused, Map<String, String> p) throws Refusal {
        if (updatesRefused) {
            throw new Refusal(FAILED);
        }
        return updates.deepCopy();
    }

    private boolean isForwarded(int in) {
        return accounts.values().stream().anyMatch(a -> a.forwardings.containsKey(in));
    }

    private static int port(Map<String, String> p, String name) throws Refusal {
        try {
            int port = Integer.parseInt(param(p, name));
            if (port > 0 && port < 65536) {
                return port;
            }
        } catch (NumberFormatException ignored) {
        }
        throw new Refusal(FAILED);
    }

    // endregion

    // region HTTP

    private void external(String key, boolean isPrivate, Command command) {
        commands.put(key, isPrivate ? (unused, p) -> {
            Session session = sessions.get(p.get("token"));
            if (session == null || session.expiresAt < System.currentTimeMillis()) {
                throw new Refusal(BAD_TOKEN);
            }
            if (session.account.banned) {
                throw new Refusal(BANNED);
            }
            return command.run(session.account, p);
        } : command);
    }

    private void handle(HttpExchange exchange, boolean internal) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try (InputStream in = exchange.getRequestBody()) {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            if (method.equals("POST")) {
                params.putAll(form(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
            int alive = path.indexOf("/alive/");
            if (!internal && alive >= 0) {
                body = md5("JALRONO" + path.substring(alive + "/alive/".length())).getBytes(StandardCharsets.UTF_8);
                type = "text/plain; charset=utf-8";
            } else {
                String name = internal ? path.substring(1) : path.startsWith(API_PATH) ? path.substring(API_PATH.length()) : "";
                if (internal && name.startsWith("ip/")) {
                    params.put("ip", name.substring(3));
                    name = "ip/";
                }
                Command command = commands.get((internal ? "internal " : "") + method + " " + name);
                if (command == null) {
                    throw new Refusal(404);
                }
                JsonObject response;
                synchronized (this) {
                    List<Integer> refused = refusals.getOrDefault(name, new ArrayList<>());
                    if (!refused.isEmpty()) {
                        throw new Refusal(refused.remove(0));
                    }
                    callerIp = exchange.getRemoteAddress().getAddress().getHostAddress();
                    response = command.run(null, params);
                }
                body = GSON.toJson(obj("response", response)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Refusal refusal) {
            status = refusal.code;
            body = new byte[0];
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = FAILED;
            body = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private HttpsServer startHttps() {
        int port = Integer.getInteger("stub.https.port", 443);
        char[] password = "changeit".toCharArray();
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("stub.keystore", "target/stub-server.p12")))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.host", "127.0.0.1"), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", exchange -> handle(exchange, true));
            server.start();
            return server;
        } catch (Exception e) {
            System.err.println("ApiServer: internal commands are not served on port " + port + ": " + e);
            return null;
        }
    }

    // endregion

    // region Helpers

    private JsonObject record(String command, Account account, Map<String, String> p, String... fields) {
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("username", account.username);
        for (String field : fields) {
            entry.put(field, p.get(field));
        }
        records.computeIfAbsent(command, c -> new ArrayList<>()).add(entry);
        return new JsonObject();
    }

    /** A copy of the parameters with the named Base64 ones decoded. */
    private static Map<String, String> decoded(Map<String, String> p, String... names) throws Refusal {
        Map<String, String> copy = new HashMap<>(p);
        for (String name : names) {
            copy.put(name, decode(param(p, name)));
        }
        return copy;
    }

    private static String decode(String base64) throws Refusal {
        try {
            return new String(Base64.getDecoder().decode(base64.replaceAll("[\r\n]", "")), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Refusal(FAILED);
        }
    }

    private static String param(Map<String, String> p, String name) throws Refusal {
        String value = p.get(name);
        if (value == null) {
            throw new Refusal(FAILED);
        }
        return value;
    }

    private int setting(String name) {
        return Integer.parseInt(settings.getProperty(name));
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static JsonObject obj(Object... namesAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            object.add((String) namesAndValues[i], GSON.toJsonTree(namesAndValues[i + 1]));
        }
        return object;
    }

    private static JsonElement read(Path dataDir, String name) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataDir.resolve(name))) {
            return JsonParser.parseReader(reader);
        }
    }

    private static String hex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return hex(random);
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // endregion
}
