/*
 * An in-process HTTPS server that keeps WebDAV files in a local folder and assembles pieced
 * uploads in memory; each request is checked for Basic credentials, then routed by its first path
 * segment.
 */
package land.avis.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the AVISCloud server, which can't be had here: WebDAV over https on a folder at
 * https://cloud.shop.example:<port>/dav, with the pieced upload beside it at /dav-pieces, for just
 * the requests AvisCloudDrive sends. The host name reaches 127.0.0.1 through stubs/hosts
 * (-Djdk.net.hosts.file), and its certificate is trusted through javax.net.ssl.trustStore. Like a
 * real server it limits a single PUT, here to less than PIECED_FROM bytes.
 */
final class AvisCloudHost extends Dispatcher {
    static final String USER = "anna@shop.example";
    static final String KEY = "avd_" + "k".repeat(43);
    private static final long PIECE = 6 * 1024 * 1024;
    // One certificate for the whole run, set as trusted before AvisCloudDrive's static client is
    // made: that client keeps the trust it was made with.
    private static final HandshakeCertificates TLS = trusted();

    final MockWebServer server = new MockWebServer();
    private final File folder;
    // Pieced uploads by id: what was announced, with its state, and the bytes received so far.
    private final Map<String, JSONObject> tickets = new HashMap<>();
    private final Map<String, byte[]> received = new HashMap<>();

    AvisCloudHost(File folder) throws IOException {
        this.folder = folder;
        server.useHttps(TLS.sslSocketFactory(), false);
        server.setDispatcher(this);
        server.start();
    }

    String address() {
        return "https://cloud.shop.example:" + server.getPort() + "/dav";
    }

    private static HandshakeCertificates trusted() {
        HeldCertificate held = new HeldCertificate.Builder()
            .addSubjectAlternativeName("cloud.shop.example").rsa2048().build();
        File file = new File("target/aviscloud-trust.p12");
        try (OutputStream out = new FileOutputStream(file)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("aviscloud", held.certificate());
            store.store(out, "trust".toCharArray());
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "trust");
        return new HandshakeCertificates.Builder().heldCertificate(held).build();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        if (!Credentials.basic(USER, KEY).equals(request.getHeader("Authorization"))) {
            // The 401 carries no WWW-Authenticate header, which HTTP requires on a 401 from a real
            // server.
            return answer(401);
        }
        List<String> at = segments(request.getRequestUrl());
        try {
            return "dav-pieces".equals(at.get(0)) ? pieces(request, at) : dav(request, at);
        } catch (IOException | JSONException error) {
            return answer(500);
        }
    }

    // The path's segments, empty ones left out.
    private static List<String> segments(HttpUrl url) {
        List<String> at = new ArrayList<>(url.pathSegments());
        at.removeIf(String::isEmpty);
        return at;
    }

    private MockResponse dav(RecordedRequest request, List<String> at) throws IOException {
        List<String> path = at.subList(1, at.size());
        File file = new File(folder, String.join("/", path));
        switch (request.getMethod()) {
            case "PROPFIND":
                if (!file.exists()) {
                    return answer(404);
                }
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><d:multistatus xmlns:d=\"DAV:\">");
                describe(xml, path, file);
                File[] children = file.listFiles();
                // Only Depth 1 lists the children; Depth infinity, or no Depth header at all,
                // which WebDAV treats as infinity, gives just the resource itself here.
                if ("1".equals(request.getHeader("Depth")) && children != null) {
                    for (File child : children) {
                        List<String> inside = new ArrayList<>(path);
                        inside.add(child.getName());
                        describe(xml, inside, child);
                    }
                }
                return answer(207).setBody(xml.append("</d:multistatus>").toString());
            case "GET":
                return file.isFile() ? answer(200).setBody(new Buffer().write(Files.readAllBytes(file.toPath()))) : answer(404);
            case "PUT":
                byte[] body = request.getBody().readByteArray();
                return answer(body.length >= AvisCloudDrive.PIECED_FROM ? 413 : put(file, body,
                    request.getHeader("If-Match"), "*".equals(request.getHeader("If-None-Match"))));
            case "MKCOL":
                return answer(file.exists() ? 405 : file.mkdir() ? 201 : 409);
            case "MOVE":
                List<String> to = segments(HttpUrl.get(request.getHeader("Destination")));
                File target = new File(folder, String.join("/", to.subList(1, to.size())));
                // Overwrite: F is all AvisCloudDrive sends.
                return answer(!file.exists() ? 404 : target.exists() ? 412 : file.renameTo(target) ? 201 : 409);
            case "DELETE":
                return answer(file.exists() && remove(file) ? 204 : 404);
            default:
                return answer(405);
        }
    }

    private static void describe(StringBuilder xml, List<String> path, File file) {
        StringBuilder href = new StringBuilder("/dav");
        for (String piece : path) {
            href.append('/').append(URLEncoder.encode(piece, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        String type = URLConnection.guessContentTypeFromName(file.getName());
        xml.append("<d:response><d:href>").append(href).append(file.isDirectory() ? "/" : "")
            .append("</d:href><d:propstat><d:prop>").append(file.isDirectory()
                ? "<d:resourcetype><d:collection/></d:resourcetype>"
                : "<d:resourcetype/><d:getcontentlength>" + file.length() + "</d:getcontentlength>"
                    + "<d:getcontenttype>" + (type != null ? type : "application/octet-stream") + "</d:getcontenttype>")
            .append("<d:getetag>").append(tag(file)).append("</d:getetag><d:getlastmodified>")
            .append(http.format(new Date(file.lastModified())))
            .append("</d:getlastmodified></d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>");
    }

    private static String tag(File file) {
        return file.exists() ? "\"" + file.lastModified() + "-" + file.length() + "\"" : "";
    }

    private static int put(File file, byte[] body, String ifMatch, boolean ifNoneMatch) throws IOException {
        if (file.isDirectory()) {
            return 405;
        }
        // If-Match is compared as a literal string, so If-Match: *, which HTTP treats as matching
        // any existing file, fails with 412 here; If-None-Match counts only when it is *.
        if (ifNoneMatch && file.exists() || ifMatch != null && !ifMatch.equals(tag(file))) {
            return 412;
        }
        if (!file.getParentFile().isDirectory()) {
            return 409;
        }
        boolean made = !file.exists();
        Files.write(file.toPath(), body);
        return made ? 201 : 204;
    }

    private static boolean remove(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                remove(child);
            }
        }
        return file.delete();
    }

    private MockResponse pieces(RecordedRequest request, List<String> at) throws IOException, JSONException {
        if (at.size() == 1) {
            JSONObject ticket = new JSONObject(request.getBody().readUtf8()).put("state", "receiving");
            String id = "u" + tickets.size();
            long size = ticket.getLong("size");
            tickets.put(id, ticket);
            received.put(id, new byte[(int) size]);
            return answer(201).setBody(new JSONObject().put("id", id).put("pieceBytes", PIECE)
                .put("pieces", (size + PIECE - 1) / PIECE).toString());
        }
        JSONObject ticket = tickets.get(at.get(1));
        if (ticket == null) {
            return answer(404);
        }
        byte[] whole = received.get(at.get(1));
        if ("PUT".equals(request.getMethod())) {
            byte[] piece = request.getBody().readByteArray();
            System.arraycopy(piece, 0, whole, (int) (Integer.parseInt(at.get(2)) * PIECE), piece.length);
            return answer(204);
        }
        if ("POST".equals(request.getMethod())) {
            ticket.put("state", "assembling");
        } else if ("assembling".equals(ticket.getString("state"))) {
            // The file is put together when its state is first asked for, with the conditions
            // checked then.
            int code = put(new File(folder, ticket.getString("path")), whole,
                ticket.has("ifMatch") ? ticket.getString("ifMatch") : null, ticket.optBoolean("ifNoneMatch"));
            ticket.put("state", code < 400 ? "done" : "failed").put("status", code);
        }
        return answer(200).setBody(ticket.toString());
    }

    private static MockResponse answer(int code) {
        return new MockResponse().setResponseCode(code);
    }

}
