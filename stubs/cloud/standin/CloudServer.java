package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the app's two clouds, which can't be reached here: the app update server
 * (GetVersionTask's {@code app/upgrade} answer and the APK it names) and the Aliyun OSS bucket that
 * holds the firmware images. One HTTP server on 127.0.0.1 serves a folder: any file by its path,
 * and for OSS the path-style listing {@code GET /<bucket>?prefix=...}, answered with ListObjects
 * XML computed from the folder's subfolder {@code <bucket>/}.
 */
public class CloudServer {
    private HttpServer server;

    /** Serves the folder on a free port; returns the base URL. */
    public String start(File folder) throws IOException {
        return start(folder, 0);
    }

    public String start(final File folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath().substring(1);
                String query = exchange.getRequestURI().getRawQuery();
                File file = new File(folder, path);
                byte[] body = null;
                if (file.isDirectory() && !path.contains("/") && query != null && query.contains("prefix=")) {
                    body = listing(file, path, prefix(query)).getBytes("UTF-8");
                    exchange.getResponseHeaders().set("Content-Type", "application/xml");
                } else if (file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                }
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                if (body != null) {
                    out.write(body);
                }
                out.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String prefix(String query) throws IOException {
        for (String pair : query.split("&")) {
            if (pair.startsWith("prefix=")) {
                return URLDecoder.decode(pair.substring(7), "UTF-8");
            }
        }
        return "";
    }

    private static String listing(File bucket, String name, String prefix) {
        List<String> keys = new ArrayList<String>();
        collect(bucket, "", keys);
        Collections.sort(keys);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult>");
        xml.append("<Name>").append(name).append("</Name><Prefix>").append(prefix).append("</Prefix>");
        xml.append("<Marker></Marker><MaxKeys>1000</MaxKeys><IsTruncated>false</IsTruncated>");
        for (String key : keys) {
            if (key.startsWith(prefix)) {
                xml.append("<Contents><Key>").append(key).append("</Key><Size>")
                        .append(new File(bucket, key).length()).append("</Size></Contents>");
            }
        }
        return xml.append("</ListBucketResult>").toString();
    }

    private static void collect(File dir, String path, List<String> keys) {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                collect(file, path + file.getName() + "/", keys);
            } else {
                keys.add(path + file.getName());
            }
        }
    }

    /** Runs alone: {@code CloudServer <folder> [port]}. */
    public static void main(String[] args) throws IOException {
        String url = new CloudServer().start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Cloud stand-in serving " + args[0] + " at " + url);
    }
}
