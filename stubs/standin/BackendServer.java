// Backend stand-in: a small HTTP/HTTPS server used in place of the real forecast service
// (/wxengine/rest/..., tides, map layers), which can't be had here. Started in-process by the start
// command and by tests (BackendServer.start()), or by itself:
//   java -cp <classes>:<gson.jar> standin.BackendServer
// It listens on loopback, HTTP on port 80 and HTTPS on port 443 (system properties
// standin.http.port / standin.https.port override them), and routes by path, whatever the host.
// The one setting that sends the app's hosts here is -Djdk.net.hosts.file=stubs/standin/hosts.
// State lives in memory (Backend), seeded from stubs/standin/seed.json (system property standin.seed).
package standin;

import com.sun.net.httpserver.*;

import java.io.*;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.net.ssl.*;

public final class BackendServer {

    /**
     * Registered on the platform MBean server so that a copy of this class loaded by another class
     * loader in the same JVM (each Robolectric sandbox has its own) finds the one running server
     * instead of starting a second one. It hands out the object only; nothing can be called
     * through JMX itself.
     */
    public interface Handle { Object getInstance(); }

    private static final String MBEAN = "standin:type=BackendServer";
    private static final char[] PASS = "standin".toCharArray();
    private static BackendServer running;

    private final Object target;      // set when this object stands for a server started by another class loader
    private final Backend backend;
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService executor;
    private final CountDownLatch stopped = new CountDownLatch(1);

    private BackendServer(Object target, Backend backend) { this.target = target; this.backend = backend; }

    // ------------------------------------------------------------------ public API

    /** Starts the stand-in once per JVM and returns it; later calls return the running one. */
    public static synchronized BackendServer start() {
        if (running != null && running.alive()) return running;
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        synchronized (mbs) {
            try {
                ObjectName name = new ObjectName(MBEAN);
                if (mbs.isRegistered(name)) {
                    running = new BackendServer(mbs.getAttribute(name, "Instance"), null);
                    return running;
                }
                SSLContext serverTls = setUpTls(hostNames());
                BackendServer s = new BackendServer(null, new Backend(Paths.get(System.getProperty("standin.seed", "stubs/standin/seed.json"))));
                s.listen(serverTls);
                Handle handle = () -> s;
                mbs.registerMBean(new StandardMBean(handle, Handle.class), name);
                running = s;
                return s;
            } catch (Exception e) {
                throw new IllegalStateException("backend stand-in failed to start: " + e, e);
            }
        }
    }

    /** Stops both listeners and forgets the state. */
    public synchronized void stop() {
        if (target != null) { call("stop"); running = null; return; }
        if (http == null) return;
        http.stop(0); https.stop(0); executor.shutdownNow();
        http = null; https = null;
        try { ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(MBEAN)); } catch (Exception ignored) { }
        synchronized (BackendServer.class) { if (running == this) running = null; }
        stopped.countDown();
    }

    /** Drops every token, account, profile, alert and report and reloads the seed file. */
    public void reset() {
        if (target != null) { call("reset"); return; }
        backend.reset();
    }

    /**
     * For tests only: sets an account (username or e-mail) to a member level listed by
     * member/getProducts (2 free, 46 Plus, 49 Pro, 56 Gold in the shipped seed). Nothing else can
     * raise a level: no HTTP endpoint and no setting does it.
     */
    public void setMemberLevel(String username, int level) {
        if (target != null) { call("setMemberLevel", new Class<?>[]{String.class, int.class}, username, level); return; }
        backend.setMemberLevel(username, level);
    }

    public int httpPort() { return target != null ? (Integer) call("httpPort") : http.getAddress().getPort(); }

    public int httpsPort() { return target != null ? (Integer) call("httpsPort") : https.getAddress().getPort(); }

    public static void main(String[] args) throws InterruptedException {
        BackendServer s = start();
        System.out.println("Backend stand-in listening on loopback: http port " + s.httpPort() + ", https port " + s.httpsPort()
                + "; CA certificate for clients: " + Paths.get("target", "standin", "standin.pem").toAbsolutePath());
        s.stopped.await();
    }

    // ------------------------------------------------------------------ plumbing

    private boolean alive() {
        if (target == null) return http != null;
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName(MBEAN);
            return mbs.isRegistered(name) && mbs.getAttribute(name, "Instance") == target;
        } catch (Exception e) { return false; }
    }

    private Object call(String method) { return call(method, new Class<?>[0]); }

    private Object call(String method, Class<?>[] types, Object... args) {
        try {
            return target.getClass().getMethod(method, types).invoke(target, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void listen(SSLContext serverTls) throws Exception {
        // The address the hosts file gives the API host (a loopback address), so that a second run can use another.
        InetAddress loopback;
        try {
            loopback = InetAddress.getByName("api.forecastservice.example");
        } catch (IOException e) {
            loopback = InetAddress.getLoopbackAddress();
        }
        http = HttpServer.create(new InetSocketAddress(loopback, Integer.getInteger("standin.http.port", 80)), 64);
        https = HttpsServer.create(new InetSocketAddress(loopback, Integer.getInteger("standin.https.port", 443)), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(serverTls));
        executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin-http"); t.setDaemon(true); return t; });
        for (HttpServer server : new HttpServer[]{http, https}) { server.setExecutor(executor); server.createContext("/", this::serve); }
        // The servers' dispatcher threads take the daemon flag of the thread that starts them:
        // started from a daemon thread, the stand-in never keeps a finished JVM alive.
        Thread starter = new Thread(() -> { http.start(); https.start(); }, "standin-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    private void serve(HttpExchange ex) {
        try {
            URI uri = ex.getRequestURI();
            Map<String, String> query = parseQuery(uri.getRawQuery());
            String path = decode(uri.getRawPath() == null ? "/" : uri.getRawPath(), false);
            byte[] body;
            try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
            Backend.Reply r;
            try {
                r = backend.handle(ex.getRequestMethod(), path, query, body);
            } catch (RuntimeException e) {
                e.printStackTrace();
                r = Backend.json(500, Backend.status(99, "Stand-in error: " + e));
            }
            if (Boolean.getBoolean("standin.log")) {
                Map<String, String> shown = new HashMap<>(query);
                shown.replaceAll((k, v) -> k.equals("wf_token") || k.equals("wf_pass") || k.equals("password") ? "***" : v);
                System.out.println("[standin] " + ex.getRequestMethod() + " " + path + " " + shown + " -> " + r.code);
            }
            ex.getResponseHeaders().set("Content-Type", r.type);
            if (r.data.length == 0 || ex.getRequestMethod().equals("HEAD")) {
                ex.sendResponseHeaders(r.code, -1);
            } else {
                ex.sendResponseHeaders(r.code, r.data.length);
                try (OutputStream out = ex.getResponseBody()) { out.write(r.data); }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    /** Lenient query parsing: split on & and =, decode %XX where well formed, + as space, the last of repeated keys wins. */
    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = decode(eq < 0 ? part : part.substring(0, eq), true);
            q.put(k, eq < 0 ? "" : decode(part.substring(eq + 1), true));
        }
        return q;
    }

    static String decode(String s, boolean plusIsSpace) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); ) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 3;
            } else if (c == '+' && plusIsSpace) {
                out.write(' ');
                i++;
            } else {
                int cp = s.codePointAt(i);
                byte[] b = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
                i += Character.charCount(cp);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static int hex(char c) { return Character.digit(c, 16); }

    /** Host names listed in the hosts file given to the JVM (jdk.net.hosts.file), else stubs/standin/hosts. */
    static List<String> hostNames() throws IOException {
        String given = System.getProperty("jdk.net.hosts.file");
        Path p = given != null && Files.exists(Paths.get(given)) ? Paths.get(given) : Paths.get("stubs", "standin", "hosts");
        Set<String> names = new LinkedHashSet<>();
        for (String line : Files.readAllLines(p)) {
            String l = line.replaceAll("#.*", "").trim();
            if (l.isEmpty()) continue;
            String[] f = l.split("\\s+");
            for (int i = 1; i < f.length; i++) names.add(f[i].toLowerCase());
        }
        names.add("localhost");
        return new ArrayList<>(names);
    }

    /**
     * Makes (once) a key pair whose certificate names every host of the hosts file, and a trust
     * store holding the JDK's CAs plus that certificate; points javax.net.ssl.trustStore at it and
     * installs a default SSLContext trusting it, so that HttpURLConnection, OkHttp and Apache
     * HttpClient in this JVM verify the stand-in like any server. Returns the server's context.
     * The contexts come from the first security provider at the time: under Robolectric, which
     * installs Conscrypt first, start the stand-in after the sandbox is up (from test code), since
     * the JDK's own TLS classes fail once Conscrypt is placed ahead of them.
     */
    static SSLContext setUpTls(List<String> hosts) throws Exception {
        Path dir = Paths.get("target", "standin");
        Files.createDirectories(dir);
        Path keyFile = dir.resolve("standin.p12"), trustFile = dir.resolve("standin-trust.p12");
        KeyStore keys = Files.exists(keyFile) ? KeyStore.getInstance(keyFile.toFile(), PASS) : null;
        if (keys == null || !names((X509Certificate) keys.getCertificate("standin")).containsAll(hosts)) {
            makeKeyPair(keyFile, hosts);
            keys = KeyStore.getInstance(keyFile.toFile(), PASS);
        }
        X509Certificate cert = (X509Certificate) keys.getCertificate("standin");
        Files.writeString(dir.resolve("standin.pem"), "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n");

        KeyStore trust = null;
        if (Files.exists(trustFile)) {
            try {
                trust = KeyStore.getInstance(trustFile.toFile(), PASS);
                if (!cert.equals(trust.getCertificate("standin"))) trust = null;
            } catch (Exception e) { trust = null; }
        }
        if (trust == null) {
            trust = KeyStore.getInstance("PKCS12");
            trust.load(null, PASS);
            try {
                KeyStore cacerts = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), "changeit".toCharArray());
                for (Enumeration<String> e = cacerts.aliases(); e.hasMoreElements(); ) {
                    String alias = e.nextElement();
                    Certificate c = cacerts.getCertificate(alias);
                    if (c != null) trust.setCertificateEntry("jdk-" + alias, c);
                }
            } catch (Exception e) {
                System.err.println("[standin] JDK CA certificates not copied into the trust store: " + e);
            }
            trust.setCertificateEntry("standin", cert);
            Path tmp = dir.resolve("standin-trust.p12." + ProcessHandle.current().pid());
            try (OutputStream out = Files.newOutputStream(tmp)) { trust.store(out, PASS); }
            Files.move(tmp, trustFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.toAbsolutePath().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASS));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS);
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(client);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        return server;
    }

    private static Set<String> names(X509Certificate cert) throws Exception {
        Set<String> out = new LinkedHashSet<>();
        Collection<List<?>> alt = cert == null ? null : cert.getSubjectAlternativeNames();
        if (alt != null) for (List<?> n : alt) if (Integer.valueOf(2).equals(n.get(0))) out.add(String.valueOf(n.get(1)).toLowerCase());
        return out;
    }

    private static void makeKeyPair(Path keyFile, List<String> hosts) throws Exception {
        File keytool = new File(System.getProperty("java.home"), "bin/keytool");
        StringBuilder san = new StringBuilder("SAN=");
        for (String h : hosts) san.append(san.length() > 4 ? "," : "").append("dns:").append(h);
        Path tmp = keyFile.resolveSibling(keyFile.getFileName() + "." + ProcessHandle.current().pid());
        Files.deleteIfExists(tmp);
        List<String> cmd = List.of(keytool.exists() ? keytool.getPath() : "keytool", "-genkeypair", "-alias", "standin",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-storetype", "PKCS12",
                "-keystore", tmp.toString(), "-storepass", new String(PASS), "-keypass", new String(PASS),
                "-dname", "CN=Backend stand-in, O=stand-in", "-ext", san.toString());
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + output);
        Files.move(tmp, keyFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
