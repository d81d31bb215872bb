/*
 * Stand-in for the vendor's web server (https://www.vendor.example), which can't be reached here.
 * It serves what MainActivity asks of it, from the data in stubs/vendor.txt, on 127.0.0.1:443.
 * The JVM that runs the app resolves the vendor's name with stubs/hosts and trusts the key store
 * named by javax.net.ssl.trustStore, which this server uses as its own and makes when it is missing.
 */
package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class VendorServer
{
    private static final String DATA = "stubs/vendor.txt";
    private static final String ZIP_PREFIX = "/develop/mcbbox/firmware/copybox_updater_51-";
    private static HttpsServer server = null;

    public static void main(String[] args) throws Exception
    {
        start();
        System.out.println("Vendor stand-in on https://www.vendor.example (127.0.0.1:443)");
    }

    public static synchronized void start() throws Exception
    {
        if (server != null) {
            return;
        }
        final String keyStore = System.getProperty("javax.net.ssl.trustStore");
        final String password = System.getProperty("javax.net.ssl.trustStorePassword");
        if (!new File(keyStore).exists()) {
            new File(keyStore).getAbsoluteFile().getParentFile().mkdirs();
            final Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "vendor", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=www.vendor.example",
                "-ext", "san=dns:www.vendor.example", "-storetype", "PKCS12", "-keystore", keyStore, "-storepass", password)
                .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        final HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", VendorServer::handle);
        https.start();
        server = https;
    }

    private static void handle(HttpExchange exchange) throws IOException
    {
        // The data is read for each request, so an edit of the file shows at once.
        final TreeMap<Integer, String> updaters = new TreeMap<>();
        final Map<String, Integer> boxes = new HashMap<>();
        for (String line: Files.readAllLines(Paths.get(DATA))) {
            final String[] field = line.trim().split("\\s+", 3);
            if (field[0].equals("firmware")) {
                updaters.put(Integer.valueOf(field[1]), field[2]);
            }
            else if (field[0].equals("box")) {
                boxes.put(field[1], field[2].equals("-") ? -1 : Integer.parseInt(field[2]));
            }
        }
        final int newest = updaters.isEmpty() ? -1 : updaters.lastKey();

        final String path = exchange.getRequestURI().getPath();
        final Map<String, String> query = new HashMap<>();
        if (exchange.getRequestURI().getQuery() != null) {
            for (String pair: exchange.getRequestURI().getQuery().split("&")) {
                final String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], nameValue.length == 2 ? nameValue[1] : "");
            }
        }

        int status = 200;
        String type = "text/plain";
        byte[] body;
        if (path.equals("/develop/mcbbox/support_download.shtml")) {
            type = "text/html";
            body = ("<html><head><script>\nvar latest_firmware_version = '" + newest + "';\n</script></head>\n"
                + "<body><h1>Copy box firmware</h1></body></html>\n").getBytes(StandardCharsets.UTF_8);
        }
        else if (path.equals("/jd/mcbbox_firmware_check.jsp")) {
            final Integer version = boxes.get(query.get("serialno"));
            body = (version == null || version <= 0 ? "none" : version == newest ? "latest" : version.toString()).getBytes(StandardCharsets.UTF_8);
        }
        else if (path.startsWith(ZIP_PREFIX) && path.endsWith(".zip")) {
            final String version = path.substring(ZIP_PREFIX.length(), path.length() - ".zip".length());
            final String updater = version.matches("[0-9]{1,9}") ? updaters.get(Integer.valueOf(version)) : null;
            if (!knownSerialCredentials(exchange.getRequestHeaders().getFirst("Authorization"), boxes)) {
                status = 401;
                body = "Unauthorized".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"firmware\"");
            }
            else if (updater == null) {
                status = 404;
                body = "Not Found".getBytes(StandardCharsets.UTF_8);
            }
            else {
                type = "application/zip";
                final ByteArrayOutputStream zip = new ByteArrayOutputStream();
                try (ZipOutputStream out = new ZipOutputStream(zip)) {
                    final String folder = "copybox_updater_51-" + version + "/";
                    out.putNextEntry(new ZipEntry(folder));
                    out.closeEntry();
                    // "-" in the data stands for a release whose ZIP lacks its updater.
                    if (!updater.equals("-")) {
                        out.putNextEntry(new ZipEntry(folder + "copybox_updater.tgz"));
                        out.write(updater.getBytes(StandardCharsets.UTF_8));
                        out.closeEntry();
                    }
                }
                body = zip.toByteArray();
            }
        }
        else {
            status = 404;
            body = "Not Found".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Basic credentials, the scheme in any case, whose user and password are both a known serial. */
    private static boolean knownSerialCredentials(String authorization, Map<String, Integer> boxes)
    {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        final String[] credentials = new String(Base64.getMimeDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return credentials.length == 2 && credentials[0].equals(credentials[1]) && boxes.containsKey(credentials[0]);
    }
}
