// Exchange stand-in for the tests and the README example: serves EWS SOAP and Autodiscover on 127.0.0.1 (HTTP and HTTPS) from an in-memory mailbox.
package stubs.exchange;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Element;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * An in-process Exchange Web Services server for tests: {@code new ExchangeServer().start()}, then point the client
 * at {@link #url()} (HTTP) or {@link #httpsUrl()} (HTTPS, self-signed, asks for a client certificate) with the
 * login {@code user} / {@code password}. Seed and inspect state through {@link #mailbox()} and {@link #addUser}.
 */
public final class ExchangeServer {
    /** Password of the key stores ({@link #clientKeyStore()}). */
    public static final String STORE_PASSWORD = "changeit";
    static final String EWS_PATH = "/EWS/Exchange.asmx";

    final Store store = new Store();
    final Ews ews = new Ews(this, store);
    private final ServerMailbox primary;
    private final Map<String, String[]> logins = new ConcurrentHashMap<>();
    private final Map<String, Deque<Ews.Fail>> failures = new ConcurrentHashMap<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private volatile String[] build = {"15", "1", "2507", "6", "Exchange2013_SP1"};
    private volatile long streamingTimeout = -1;
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService pool;

    /** One SOAP request as received: operation, raw body, caller, and what came with it. */
    public static final class Request {
        public final String operation;
        public final String body;
        public final String user;
        /** Version of the RequestServerVersion header. */
        public final String requestedVersion;
        public final boolean clientCertificate;

        Request(String operation, String body, String user, String requestedVersion, boolean clientCertificate) {
            this.operation = operation;
            this.body = body;
            this.user = user;
            this.requestedVersion = requestedVersion;
            this.clientCertificate = clientCertificate;
        }
    }

    /** A server for user@example.com ("Test User"), login {@code user} / {@code password}. */
    public ExchangeServer() {
        this("user@example.com", "Test User", "user", "password");
    }

    public ExchangeServer(String email, String displayName, String login, String password) {
        store.ews = ews;
        primary = addMailbox(email, displayName);
        setCredentials(login, password);
    }

    // ---- lifecycle and addresses

    /** Starts on ephemeral ports. */
    public ExchangeServer start() throws IOException {
        return start(0, 0);
    }

    /** Starts HTTP and HTTPS on the given ports (0 = ephemeral). */
    public synchronized ExchangeServer start(int httpPort, int httpsPort) throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "exchange-stand-in");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(lo, httpPort), 50);
        https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 50);
        https.setHttpsConfigurator(configurator());
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", this::serve);
            s.setExecutor(pool);
            s.start();
        }
        return this;
    }

    public synchronized void stop() {
        synchronized (store) {
            for (Store.Sub s : store.subs.values()) s.closed = true;
        }
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    public String host() {
        return "127.0.0.1";
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    /** The EWS URL over HTTP. */
    public String url() {
        return "http://127.0.0.1:" + httpPort() + EWS_PATH;
    }

    /** The EWS URL over HTTPS. */
    public String httpsUrl() {
        return "https://127.0.0.1:" + httpsPort() + EWS_PATH;
    }

    // ---- credentials and server version

    /** Login (a user name, DOMAIN\\user also accepted) and password of the primary mailbox; Basic authentication. */
    public ExchangeServer setCredentials(String login, String password) {
        logins.values().removeIf(l -> l[1].equalsIgnoreCase(primary.email()));
        logins.put(login.toLowerCase(), new String[]{password, primary.email()});
        return this;
    }

    /** The build reported in every ServerVersionInfo header, e.g. (15, 1, 2507, 6, "Exchange2013_SP1"). */
    public ExchangeServer setServerBuild(int major, int minor, int build, int revision, String version) {
        this.build = new String[]{String.valueOf(major), String.valueOf(minor), String.valueOf(build), String.valueOf(revision), version};
        return this;
    }

    /** "15.1.2507.6" */
    public String serverBuild() {
        String[] b = build;
        return b[0] + "." + b[1] + "." + b[2] + "." + b[3];
    }

    // ---- state

    /** The mailbox the default login opens. */
    public ServerMailbox mailbox() {
        return primary;
    }

    /** A mailbox by address (primary or alias), or null. */
    public ServerMailbox mailbox(String email) {
        synchronized (store) {
            return store.box(email);
        }
    }

    /** A further mailbox (a shared or delegate mailbox, or a local recipient); also added to the directory. */
    public ServerMailbox addMailbox(String email, String displayName) {
        synchronized (store) {
            addUser(email, displayName);
            ServerMailbox b = new ServerMailbox(store, email, displayName, false);
            store.boxes.put(email.toLowerCase(), b);
            return b;
        }
    }

    /** The public folder store (its root is the distinguished folder publicfoldersroot). */
    public ServerMailbox publicFolders() {
        return store.pub;
    }

    /** A directory user (without a mailbox unless {@link #addMailbox} is called for the address). */
    public DirectoryUser addUser(String email, String displayName) {
        synchronized (store) {
            DirectoryUser u = new DirectoryUser(email, displayName, store.newId("persona"));
            store.users.put(email.toLowerCase(), u);
            return u;
        }
    }

    public DirectoryUser user(String email) {
        synchronized (store) {
            return store.users.get(email.toLowerCase());
        }
    }

    /** The SOAP requests received so far, oldest first. */
    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The last request of an operation (e.g. "CreateItem"), or null. */
    public Request lastRequest(String operation) {
        Request r = null;
        for (Request q : requests) if (q.operation.equals(operation)) r = q;
        return r;
    }

    public void clearRequests() {
        requests.clear();
    }

    /**
     * Makes the next response message of an operation fail with this ResponseCode and MessageText (operation as in
     * the response element: GetItem, CreateItem, ..., GetUserAvailability, GetUserOofSettings, FindPeople).
     */
    public void failNext(String operation, String responseCode, String messageText) {
        failures.computeIfAbsent(operation, k -> new ArrayDeque<>()).add(new Ews.Fail(responseCode, messageText));
    }

    Ews.Fail takeFailure(String operation) {
        Deque<Ews.Fail> q = failures.get(operation);
        synchronized (failures) {
            return q == null ? null : q.poll();
        }
    }

    /** Closes GetStreamingEvents connections after this long instead of the client's ConnectionTimeout. */
    public void setStreamingTimeout(long millis) {
        streamingTimeout = millis;
    }

    // ---- keys (made once per JVM with the JDK's keytool)

    private static File keyDir;

    private static synchronized File keys() throws IOException {
        if (keyDir != null) return keyDir;
        File dir = Files.createTempDirectory("exchange-stand-in").toFile();
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        String[][] pairs = {{"server", "CN=127.0.0.1", "SAN=ip:127.0.0.1,dns:localhost"}, {"client", "CN=Stand-in Client", null}};
        for (String[] p : pairs) {
            List<String> cmd = new ArrayList<>(List.of(keytool, "-genkeypair", "-alias", p[0], "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", p[1], "-storetype", "PKCS12", "-keystore", new File(dir, p[0] + ".p12").getPath(),
                    "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD));
            if (p[2] != null) cmd.addAll(List.of("-ext", p[2]));
            try {
                Process pr = new ProcessBuilder(cmd).redirectErrorStream(true).start();
                String out = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (pr.waitFor() != 0) throw new IOException("keytool failed: " + out);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        for (File f : new File[]{new File(dir, "server.p12"), new File(dir, "client.p12"), dir}) f.deleteOnExit();
        keyDir = dir;
        return dir;
    }

    private static KeyStore load(File dir, String name) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, name + ".p12"))) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        return ks;
    }

    /** A key store (PKCS12, {@link #STORE_PASSWORD}) holding a client key and certificate under the alias "client". */
    public static KeyStore clientKeyStore() throws Exception {
        return load(keys(), "client");
    }

    private HttpsConfigurator configurator() throws IOException {
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(load(keys(), "server"), STORE_PASSWORD.toCharArray());
            TrustManager any = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), new TrustManager[]{any}, null);
            return new HttpsConfigurator(ctx) {
                @Override
                public void configure(HttpsParameters params) {
                    SSLParameters p = ctx.getDefaultSSLParameters();
                    p.setWantClientAuth(true);
                    params.setSSLParameters(p);
                }
            };
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    // ---- transport

    private String authenticate(HttpExchange ex) {
        // Only HTTP Basic credentials are checked here, against the logins map. A real Exchange
        // server can also offer NTLM, Negotiate or OAuth, which this stub ignores, so such clients
        // get the 401 below and no other challenge.
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null) return null;
        if (!h.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        String[] up = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        String login = up[0].toLowerCase();
        String[] l = logins.get(login);
        if (l == null && login.contains("\\")) l = logins.get(login.substring(login.indexOf('\\') + 1));
        return l != null && up.length == 2 && l[0].equals(up[1]) ? l[1] : null;
    }

    private static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    String envelope(String body) {
        String[] b = build;
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + Xml.SOAP + "\" xmlns:m=\"" + Xml.M
                + "\" xmlns:t=\"" + Xml.T + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><s:Header>"
                + "<t:ServerVersionInfo MajorVersion=\"" + b[0] + "\" MinorVersion=\"" + b[1] + "\" MajorBuildNumber=\"" + b[2]
                + "\" MinorBuildNumber=\"" + b[3] + "\" Version=\"" + b[4] + "\"/></s:Header><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private void fault(HttpExchange ex, String code, String text) throws IOException {
        send(ex, 500, "text/xml; charset=utf-8", envelope("<s:Fault><faultcode xmlns:a=\"" + Xml.T + "\">a:" + code
                + "</faultcode><faultstring xml:lang=\"en-US\">" + Xml.esc(text) + "</faultstring><detail>"
                + "<e:ResponseCode xmlns:e=\"http://schemas.microsoft.com/exchange/services/2006/errors\">" + code
                + "</e:ResponseCode><e:Message xmlns:e=\"http://schemas.microsoft.com/exchange/services/2006/errors\">"
                + Xml.esc(text) + "</e:Message></detail></s:Fault>"));
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            boolean secure = ex instanceof HttpsExchange;
            boolean cert = false;
            if (secure) {
                try {
                    cert = ((HttpsExchange) ex).getSSLSession().getPeerCertificates().length > 0;
                } catch (SSLPeerUnverifiedException e) {
                    cert = false;
                }
            }
            String path = ex.getRequestURI().getPath().toLowerCase();
            if (path.startsWith("/autodiscover/autodiscover.xml") && body.length == 0) {
                // endpoint probe: which autodiscover endpoints this host offers
                ex.getResponseHeaders().set("X-SOAP-Enabled", "True");
                send(ex, 200, "text/html", "");
                return;
            }
            if (!path.equals(EWS_PATH.toLowerCase()) && !path.startsWith("/autodiscover/")) {
                send(ex, 404, "text/plain", "not found");
                return;
            }
            String user = authenticate(ex);
            if (user == null) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"127.0.0.1\"");
                send(ex, 401, "text/html", "");
                return;
            }
            if (!ex.getRequestMethod().equals("POST")) {
                send(ex, 200, "text/plain", "Exchange stand-in");
                return;
            }
            Element env = Xml.parse(body).getDocumentElement();
            if (path.startsWith("/autodiscover/")) {
                autodiscover(ex, env, secure, path.endsWith(".svc"));
                return;
            }
            Element header = Xml.kid(env, "Header");
            Element req = Ews.first(Xml.kid(env, "Body"));
            String op = req.getLocalName();
            Ews.Ctx c = new Ews.Ctx();
            c.user = user;
            c.me = mailbox(user);
            c.tz = Xml.attr(Xml.find(header, "TimeZoneDefinition"), "Id");
            requests.add(new Request(op.replaceFirst("Request$", ""), new String(body, StandardCharsets.UTF_8), user,
                    Xml.attr(Xml.find(header, "RequestServerVersion"), "Version"), cert));
            if (op.equals("GetStreamingEvents")) {
                stream(ex, req);
                return;
            }
            String out;
            synchronized (store) {
                out = ews.handle(op, req, c);
            }
            // An operation that ews.handle does not serve comes back as an ErrorInvalidRequest
            // SOAP fault with status 500. A real EWS endpoint implements the full operation set
            // and would answer these normally.
            if (out == null) {
                fault(ex, "ErrorInvalidRequest", "The request is invalid: " + op + " is not served by the stand-in.");
            } else {
                send(ex, 200, "text/xml; charset=utf-8", envelope(out));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            fault(ex, "ErrorInternalServerError", "An internal server error occurred: " + e);
        } finally {
            ex.close();
        }
    }

    // ---- streaming notifications

    private void stream(HttpExchange ex, Element req) throws IOException {
        List<Store.Sub> subs = new ArrayList<>();
        synchronized (store) {
            for (Element id : Xml.kids(Xml.kid(req, "SubscriptionIds"))) {
                Store.Sub s = store.subs.get(id.getTextContent().trim());
                if (s == null) {
                    send(ex, 200, "text/xml; charset=utf-8", envelope(Ews.wrap("GetStreamingEvents", Ews.err("GetStreamingEvents",
                            new Ews.Fail("ErrorSubscriptionNotFound", "The specified subscription was not found.")))));
                    return;
                }
                subs.add(s);
            }
        }
        String minutes = Xml.text(req, "ConnectionTimeout");
        // ConnectionTimeout is taken as minutes with no check of the 1 to 30 range that EWS
        // allows, so a value outside it is used as given rather than rejected. A missing value
        // falls back to 30 minutes, and a setStreamingTimeout value of zero or more replaces it,
        // in milliseconds.
        long deadline = System.currentTimeMillis()
                + (streamingTimeout >= 0 ? streamingTimeout : TimeUnit.MINUTES.toMillis(minutes == null ? 30 : Integer.parseInt(minutes)));
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        try {
            while (System.currentTimeMillis() < deadline && subs.stream().anyMatch(s -> !s.closed)) {
                StringBuilder notes = new StringBuilder();
                for (Store.Sub s : subs) {
                    List<String> events = new ArrayList<>();
                    s.events.drainTo(events);
                    if (!events.isEmpty()) {
                        notes.append("<m:Notification><t:SubscriptionId>").append(s.id).append("</t:SubscriptionId>")
                                .append(String.join("", events)).append("</m:Notification>");
                    }
                }
                if (notes.length() > 0) {
                    out.write(envelope(Ews.wrap("GetStreamingEvents", "<m:GetStreamingEventsResponseMessage ResponseClass=\"Success\">"
                            + "<m:ResponseCode>NoError</m:ResponseCode><m:Notifications>" + notes
                            + "</m:Notifications></m:GetStreamingEventsResponseMessage>")).getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
                Thread.sleep(100);
            }
            out.write(envelope(Ews.wrap("GetStreamingEvents", "<m:GetStreamingEventsResponseMessage ResponseClass=\"Success\">"
                    + "<m:ResponseCode>NoError</m:ResponseCode><m:ConnectionStatus>Closed</m:ConnectionStatus>"
                    + "</m:GetStreamingEventsResponseMessage>")).getBytes(StandardCharsets.UTF_8));
        } catch (IOException | InterruptedException e) {
            // the client went away, or the server stops
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                // already gone
            }
        }
    }

    // ---- autodiscover

    private void autodiscover(HttpExchange ex, Element env, boolean secure, boolean soap) throws IOException {
        String ews = secure ? httpsUrl() : url();
        if (!soap) {
            String email = Xml.find(env, "EMailAddress") == null ? "" : Xml.find(env, "EMailAddress").getTextContent().trim();
            ServerMailbox b = mailbox(email);
            if (b == null) {
                send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><Autodiscover xmlns=\""
                        + "http://schemas.microsoft.com/exchange/autodiscover/responseschema/2006\"><Response><Error><ErrorCode>500</ErrorCode>"
                        + "<Message>The e-mail address cannot be found.</Message></Error></Response></Autodiscover>");
                return;
            }
            // The POX answer carries only the user and two protocol blocks whose ASUrl and EwsUrl
            // are both the EWS URL of the scheme the request came in on. A real Autodiscover
            // service returns many more elements, such as OABUrl and server names, which clients
            // reading them will not find here.
            send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><Autodiscover xmlns=\""
                    + "http://schemas.microsoft.com/exchange/autodiscover/responseschema/2006\"><Response xmlns=\""
                    + "http://schemas.microsoft.com/exchange/autodiscover/outlook/responseschema/2006a\"><User><DisplayName>"
                    + Xml.esc(b.displayName()) + "</DisplayName><EMailAddress>" + Xml.esc(b.email()) + "</EMailAddress></User>"
                    + "<Account><AccountType>email</AccountType><Action>settings</Action>"
                    + "<Protocol><Type>EXCH</Type><Server>127.0.0.1</Server><ASUrl>" + ews + "</ASUrl><EwsUrl>" + ews
                    + "</EwsUrl></Protocol><Protocol><Type>EXPR</Type><Server>127.0.0.1</Server><ASUrl>" + ews + "</ASUrl><EwsUrl>" + ews
                    + "</EwsUrl></Protocol>"
                    + "</Account></Response></Autodiscover>");
            return;
        }
        StringBuilder users = new StringBuilder();
        Element request = Xml.find(env, "Request");
        for (Element u : Xml.kids(Xml.kid(request, "Users"))) {
            String email = Xml.text(u, "Mailbox");
            ServerMailbox b = mailbox(email);
            users.append("<UserResponse>");
            if (b == null) {
                users.append("<ErrorCode>InvalidUser</ErrorCode><ErrorMessage>Invalid user: '").append(Xml.esc(email))
                        .append("'</ErrorMessage><RedirectTarget i:nil=\"true\"/><UserSettingErrors/><UserSettings/></UserResponse>");
                continue;
            }
            users.append("<ErrorCode>NoError</ErrorCode><ErrorMessage>No error.</ErrorMessage><RedirectTarget i:nil=\"true\"/>"
                    + "<UserSettingErrors/><UserSettings>");
            for (Element s : Xml.kids(Xml.kid(request, "RequestedSettings"))) {
                String name = s.getTextContent().trim();
                // Only settings whose name ends in EwsUrl, plus UserDisplayName and
                // AutoDiscoverSMTPAddress, get a value. Any other requested setting, such as
                // UserDN, is left out silently and gets no UserSettingError, unlike a real
                // Autodiscover service, which answers it or reports it.
                String v = name.endsWith("EwsUrl") ? ews : name.equals("UserDisplayName") ? b.displayName()
                        : name.equals("AutoDiscoverSMTPAddress") ? b.email() : null;
                if (v != null) {
                    users.append("<UserSetting i:type=\"StringSetting\"><Name>").append(name).append("</Name><Value>")
                            .append(Xml.esc(v)).append("</Value></UserSetting>");
                }
            }
            users.append("</UserSettings></UserResponse>");
        }
        String[] v = build;
        send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + Xml.SOAP
                + "\" xmlns:a=\"http://www.w3.org/2005/08/addressing\"><s:Header><a:Action s:mustUnderstand=\"1\">"
                + "http://schemas.microsoft.com/exchange/2010/Autodiscover/Autodiscover/GetUserSettingsResponse</a:Action>"
                + "<h:ServerVersionInfo xmlns:h=\"http://schemas.microsoft.com/exchange/2010/Autodiscover\" "
                + "xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"><h:MajorVersion>" + v[0] + "</h:MajorVersion><h:MinorVersion>"
                + v[1] + "</h:MinorVersion><h:MajorBuildNumber>" + v[2] + "</h:MajorBuildNumber><h:MinorBuildNumber>" + v[3]
                + "</h:MinorBuildNumber><h:Version>" + v[4] + "</h:Version></h:ServerVersionInfo></s:Header><s:Body>"
                + "<GetUserSettingsResponseMessage xmlns=\"http://schemas.microsoft.com/exchange/2010/Autodiscover\">"
                + "<Response xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"><ErrorCode>NoError</ErrorCode>"
                + "<ErrorMessage/><UserResponses>" + users + "</UserResponses></Response></GetUserSettingsResponseMessage>"
                + "</s:Body></s:Envelope>");
    }
}
