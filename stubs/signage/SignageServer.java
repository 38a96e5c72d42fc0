/*
 * Stand-in for the signage server, a host these machines lack. It answers the three calls the
 * device service makes: GET /public-api/device/helloServer with the status that marks a Velnonor
 * server, GET /public-api/properties/applicationLinks with the player's package, version and
 * download url, and GET /files/<apk name> with the APK's bytes. It listens on 127.0.0.1 only.
 *
 * Start: java stubs/signage/SignageServer.java <port> <apk> <package> <version>
 */
package signage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class SignageServer {
    public static final String HELLO = "Hello device, I am an original Velnonor Server!";

    private SignageServer() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: java stubs/signage/SignageServer.java <port> <apk> <package> <version>");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
        System.out.println("Signage server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts serving the APK under the given package and version; port 0 picks a free one. */
    public static HttpServer start(int port, File apk, String packageName, String version) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String apkPath = "files/" + apk.getName();
        server.createContext("/public-api/device/helloServer",
                exchange -> send(exchange, "application/json", json("status", HELLO)));
        server.createContext("/public-api/properties/applicationLinks",
                exchange -> send(exchange, "application/json", "{\"android\": {"
                        + quote("activeVersion") + ": " + quote(version) + ", "
                        + quote("packageName") + ": " + quote(packageName) + ", "
                        + quote("url") + ": " + quote("/" + apkPath) + "}}"));
        server.createContext("/" + apkPath,
                exchange -> send(exchange, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath())));
        server.start();
        return server;
    }

    private static String json(String key, String value) {
        return "{" + quote(key) + ": " + quote(value) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        send(exchange, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        int status = "GET".equals(exchange.getRequestMethod()) ? 200 : 405;
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
        try (OutputStream output = exchange.getResponseBody()) {
            if (status == 200) {
                output.write(body);
            }
        }
    }
}
