/*
 * Stand-in for the remote servers the code names (www.newsfeed.example, adv.adserver.example,
 * adv.adnetwork.example), which can't be reached from here. Not part of the app: a small HTTP server
 * that serves files from a folder, looked up as <folder>/<host>/<path> (the query string does not
 * change the file), answers 404 for what it lacks and 200 to every POST, and records each request it
 * gets. The JVM's http.proxyHost/http.proxyPort point the named hosts at it.
 *
 * Command line: java standin.StandInServer <folder> <port>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class StandInServer {
    private final File folder;
    private final HttpServer server;
    private final List<String> requests = new ArrayList<String>();

    public StandInServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Points http:// connections of this JVM at this server. */
    public StandInServer useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        return this;
    }

    /** Each request as "METHOD host path?query bytes", in the order received. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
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
