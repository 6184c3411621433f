/* Stand-in for the wiki: an HTTPS server on this machine's port 443 in place of ru.wikipedia.org's
 * parse API and upload.wikimedia.org's files. It serves a folder: one file of rendered HTML a page
 * title, and any other path as the file at that path. */
package wiki;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONObject;

public class WikiStub implements HttpHandler {
    private static final String STORE = "target/wiki-stub.p12", PASS = "changeit";
    private final File pages;
    private final HttpsServer server;

    public WikiStub(File pages) throws Exception {
        this.pages = pages;
        if (!new File(STORE).exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", STORE, "-storetype", "PKCS12", "-storepass", PASS, "-keyalg", "RSA", "-validity", "3650",
                    "-dname", "CN=ru.wikipedia.org", "-ext", "SAN=dns:ru.wikipedia.org,dns:upload.wikimedia.org").start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(STORE)) {
            keys.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getRawQuery();
        byte[] body;
        // Both hosts share one folder, and the title is used as the file name as it stands,
        // without the normalizing that ru.wikipedia.org's parse API does.
        if (path.equals("/w/api.php") && query != null && query.contains("action=parse")) {
            String title = "";
            for (String pair : query.split("&")) {
                if (pair.startsWith("page=")) title = URLDecoder.decode(pair.substring(5), "UTF-8");
            }
            File page = new File(pages, title);
            // A found page gives only title and text, without the pageid and other fields of the
            // real parse reply.
            body = (page.isFile() ? "{\"parse\":{\"title\":" + JSONObject.quote(title) + ",\"text\":{\"*\":"
                    + JSONObject.quote(new String(Files.readAllBytes(page.toPath()), "UTF-8")) + "}}}"
                    : "{\"error\":{\"code\":\"missingtitle\",\"info\":\"The page does not exist.\"}}").getBytes("UTF-8");
        } else {
            File file = new File(pages, path);
            body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) exchange.getResponseBody().write(body);
        exchange.close();
    }
}
