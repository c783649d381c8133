/*
 * Stand-in for the remote servers the code names (www.newsfeed.example, adv.adserver.example,
 * adv.adnetwork.example), which can't be reached from here. Not part of the app: a small HTTP server
 * that serves files from a folder, looked up as <folder>/<host>/<path> (the query string does not
 * change the file), answers 404 for what it lacks and 200 to every POST, and records each request it
 * gets. It is reached as a proxy: the JVM's http.proxyHost/http.proxyPort (and https.* for the https
 * URLs, tunnelled with CONNECT to a self-signed certificate in standin.p12 beside this file, which
 * useAsProxy() trusts) point the named hosts at it.
 *
 * Command line: java standin.StandInServer <folder> <port>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Relays each proxy connection taken on the front socket, on the shared cached pool, to an
 * internal HttpServer on a free loopback port, whose handle() logs the request and picks the
 * answer. A CONNECT is answered with 200 and the client socket is wrapped in server-side TLS from
 * the key store loaded by the constructor, so handle() sees plain HTTP either way. If that store
 * fails to load, tls stays null and a CONNECT line goes to the HttpServer unchanged. pipe() copies
 * bytes one way until that side ends, then closes both sockets. start() must run before
 * connections are accepted, and stop() closes the front socket first, which ends the accept loop.
 */
public class StandInServer {
    private static final File KEY_STORE = new File("stubs/standin/standin.p12");
    private static final char[] KEY_STORE_PASSWORD = "standin".toCharArray();

    private final File folder;
    private final HttpServer server;
    private final ServerSocket front;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<String> requests = new ArrayList<String>();
    private SSLContext tls;

    public StandInServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        front = new ServerSocket();
        front.bind(new InetSocketAddress("127.0.0.1", port));
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEY_STORE_PASSWORD);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, KEY_STORE_PASSWORD);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        } catch (Exception e) {
            System.out.println("[stand-in] no https: " + e);
        }
    }

    public StandInServer start() {
        server.start();
        executor.execute(() -> {
            while (!front.isClosed()) {
                try {
                    Socket client = front.accept();
                    try {
                        executor.execute(() -> relay(client));
                    } catch (RejectedExecutionException e) {
                        close(client); // stopped meanwhile: the caller must not wait for an answer
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        return this;
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
        }
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return front.getLocalPort();
    }

    /** Points this JVM's http:// and https:// connections at this server. */
    public StandInServer useAsProxy() {
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(getPort()));
        }
        if (tls != null) {
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        }
        return this;
    }

    /** Each request as "METHOD host path?query bytes", in the order received. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    /** A proxy connection: a CONNECT is answered and its TLS ended here; all else goes on as it is. */
    private void relay(Socket client) {
        Socket backend = null;
        try {
            backend = new Socket("127.0.0.1", server.getAddress().getPort());
            InputStream in = client.getInputStream();
            String line = readLine(in);
            Socket source = client;
            if (line.startsWith("CONNECT ") && tls != null) {
                while (!readLine(in).isEmpty()) {
                    // the CONNECT request's headers
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
                SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(client, null, client.getPort(), true);
                secure.setUseClientMode(false);
                source = secure;
            } else {
                backend.getOutputStream().write((line + "\r\n").getBytes("ISO-8859-1"));
            }
            Socket from = source, to = backend;
            executor.execute(() -> pipe(from, to));
            pipe(backend, source);
        } catch (IOException | RejectedExecutionException e) {
            close(client);
            if (backend != null) {
                close(backend);
            }
        }
    }

    private void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        }
        close(from);
        close(to);
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = uri.getHost();
        }
        host = host.replaceFirst(":\\d+$", "");
        long size = 0;
        InputStream in = exchange.getRequestBody();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            size += n;
        }
        String line = exchange.getRequestMethod() + " " + host + " " + uri.getRawPath()
                + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "") + " " + size;
        synchronized (requests) {
            requests.add(line);
        }
        System.out.println("[stand-in] " + line);

        File file = new File(new File(folder, host), uri.getPath());
        byte[] body;
        int status;
        if ("POST".equals(exchange.getRequestMethod())) {
            status = 200;
            body = new byte[0];
        } else if (file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
            status = 200;
            body = Files.readAllBytes(file.toPath());
            String type = URLConnection.guessContentTypeFromName(file.getName());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "text/xml; charset=utf-8");
        } else {
            status = 404;
            body = "not found".getBytes("UTF-8");
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(new File(args[0]), Integer.parseInt(args[1])).start();
        System.out.println("[stand-in] serving " + args[0] + " on 127.0.0.1:" + server.getPort());
    }
}
