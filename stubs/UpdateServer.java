/*
 * Stand-in for the app's update server (https://updates.example), which can't be had here: a static
 * file server over HTTPS on 127.0.0.1:443, JDK only. It serves the folder named by its first argument
 * (a version page at 下载/index.html and APKs under assets/), with the self-signed certificate for
 * updates.example that the build makes (target/stub-tls.p12, or the keystore named by its second
 * argument). The path is percent-decoded and the query ignored; a folder answers with its
 * index.html; HEAD answers Content-Length alone; "Range: bytes=a-b" and "bytes=a-" answer 206 with
 * just those bytes. It prints one line a request: method, path, Range, status.
 *
 *   java stubs/UpdateServer.java FOLDER [KEYSTORE]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    public static void main(String[] args) throws Exception {
        Path root = Path.of(args[0]).toAbsolutePath().normalize();
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args.length > 1 ? args[1] : "target/stub-tls.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try (exchange) {
                serve(root, exchange);
            } catch (IOException e) {
                System.out.println("failed: " + e);
            }
        });
        server.start();
        System.out.println("serving " + root + " on https://127.0.0.1:443");
    }

    private static void serve(Path root, HttpExchange exchange) throws IOException {
        // getPath() is the percent-decoded path; the query stands apart.
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (Files.isDirectory(file)) {
            file = file.resolve("index.html");
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        int status = file.startsWith(root) && Files.isRegularFile(file) ? 200 : 404;
        long length = status == 200 ? Files.size(file) : 0;
        long start = 0;
        long end = length - 1;
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        if (status == 200 && matcher != null && matcher.matches()) {
            start = Long.parseLong(matcher.group(1));
            if (!matcher.group(2).isEmpty()) {
                end = Math.min(end, Long.parseLong(matcher.group(2)));
            }
            status = start <= end ? 206 : 416;
            exchange.getResponseHeaders().set("Content-Range",
                    status == 206 ? "bytes " + start + "-" + end + "/" + length : "bytes */" + length);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                + (range == null ? "" : " " + range) + " " + status);
        long count = status == 200 || status == 206 ? end - start + 1 : 0;
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(count));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, count > 0 ? count : -1);
        if (count > 0) {
            try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r");
                 OutputStream out = exchange.getResponseBody()) {
                in.seek(start);
                byte[] buffer = new byte[8192];
                for (long left = count; left > 0; ) {
                    int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                    out.write(buffer, 0, read);
                    left -= read;
                }
            }
        }
    }
}
