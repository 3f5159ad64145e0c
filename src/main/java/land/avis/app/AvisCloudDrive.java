/*
 * A WebDAV client for one mailbox that turns paths into percent-encoded URLs under a base address
 * and sends each request with the same Basic sign-in. Every answer goes through check, which maps
 * HTTP status codes to exceptions. PROPFIND answers are parsed from XML into Entry objects whose
 * paths are relative to the base. Files from PIECED_FROM bytes on go to a separate pieces endpoint
 * instead: the file is announced, each piece is sent, then finish is called and polled until the
 * file is assembled. One static OkHttpClient is shared, and every call blocks until the answer has
 * been read.
 */
package land.avis.app;

import android.net.Uri;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class AvisCloudDrive {
  private static final MediaType BYTES = MediaType.get("application/octet-stream");
  private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
  /**
   * A single read or write may stall for up to 300 seconds before the call fails, which leaves
   * room for long file bodies.
   */
  private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
      .connectTimeout(30, TimeUnit.SECONDS)
      .readTimeout(300, TimeUnit.SECONDS)
      .writeTimeout(300, TimeUnit.SECONDS)
      .build();

  // Files from this size on are sent in pieces.
  static final long PIECED_FROM = 16 * 1024 * 1024;

  /**
   * The address with trailing slashes removed, so url can add exactly one "/".
   */
  private final String address;
  /**
   * The Authorization header value; NO_WRAP keeps the Base64 on one line, since a header may not
   * contain a line break.
   */
  private final String signIn;
  // The path of the address, split into segments: the server's answers carry
  // it, and it comes off their paths.
  private final List<String> base = new ArrayList<>();

  AvisCloudDrive(AvisFilesCredentials credentials) {
    String address = credentials.address;
    while (address.endsWith("/")) {
      address = address.substring(0, address.length() - 1);
    }
    this.address = address;
    signIn = "Basic " + Base64.encodeToString(
        (credentials.username + ":" + credentials.key).getBytes(StandardCharsets.UTF_8),
        Base64.NO_WRAP);
    String path = Uri.parse(this.address).getPath();
    if (path != null) {
      for (String piece : path.split("/")) {
        if (!piece.isEmpty()) {
          base.add(piece);
        }
      }
    }
  }

  // One path, segments percent-encoded.
  String url(String path, boolean folder) {
    // Empty segments are dropped, so "/a//b" and "a/b" give the same URL, and each segment is
    // encoded alone, so "My Docs/x" becomes address + "/My%20Docs/x".
    List<String> pieces = new ArrayList<>();
    for (String piece : path.split("/")) {
      if (!piece.isEmpty()) {
        pieces.add(Uri.encode(piece));
      }
    }
    String joined = TextUtils.join("/", pieces);
    // A folder URL gets a trailing slash, except the root, where url("", true) is just address +
    // "/".
    return address + "/" + joined + (folder && !joined.isEmpty() ? "/" : "");
  }

  private Request.Builder request(String method, String url, RequestBody body) {
    return new Request.Builder().url(url).header("Authorization", signIn).method(method, body);
  }

  /**
   * The accepted codes are checked first, so a caller can treat 404 or 412 as success before they
   * are turned into exceptions.
   */
  private static void check(Response response, int... accepted) throws IOException {
    for (int code : accepted) {
      if (response.code() == code) {
        return;
      }
    }
    switch (response.code()) {
      case 401:
      case 403:
        throw new IOException("AVISCloud did not take this device's key.");
      case 404:
        throw new FileNotFoundException("Nothing has this name in AVISCloud.");
      case 412:
        // Changed extends IOException, so callers can catch it apart from other failures.
        throw new Changed("Something already has this name.");
      case 507:
        throw new IOException("This mailbox's AVISCloud contingent is full.");
      default:
        throw new IOException("AVISCloud answered " + response.code() + ".");
    }
  }

  // The views.

  List<Entry> list(String path) throws IOException {
    // A Depth 1 PROPFIND lists the folder itself along with its children. The filter drops it only
    // when path is in pathOf's form, with no leading or trailing slash, such as "a/b".
    List<Entry> entries = new ArrayList<>();
    for (Entry entry : propfind(path, true, "1")) {
      if (!entry.path.equals(path)) {  // The folder listed is among its answers.
        entries.add(entry);
      }
    }
    return entries;
  }

  Entry stat(String path) throws IOException {
    // Depth 0 asks about the item alone; a match needs path in pathOf's form, otherwise
    // FileNotFoundException is thrown even when the server answered.
    for (Entry entry : propfind(path, false, "0")) {
      if (entry.path.equals(path)) {
        return entry;
      }
    }
    throw new FileNotFoundException("Nothing has this name in AVISCloud.");
  }

  // "" while nothing of this name is there.
  String tagOf(String path) throws IOException {
    // Only FileNotFoundException, which check also throws for 404, becomes ""; every other failure
    // still propagates.
    try {
      return stat(path).etag;
    } catch (FileNotFoundException missing) {
      return "";
    }
  }

  private List<Entry> propfind(String path, boolean folder, String depth) throws IOException {
    // No request body is sent, so the server returns its default set of properties; only 207
    // Multi-Status is accepted.
    Request request = request("PROPFIND", url(path, folder), null).header("Depth", depth).build();
    try (Response response = CLIENT.newCall(request).execute()) {
      check(response, 207);
      ResponseBody body = response.body();
      return parse(body == null ? "" : body.string());
    }
  }

  void download(String path, File into, CancellationSignal signal) throws IOException {
    Call call = CLIENT.newCall(request("GET", url(path, false), null).build());
    if (signal != null) {
      // Cancelling makes execute or the read loop throw an IOException; the finally block clears
      // the listener so a later cancel does not reach the finished call.
      signal.setOnCancelListener(call::cancel);
    }
    try (Response response = call.execute()) {
      check(response, 200);
      ResponseBody body = response.body();
      if (body == null) {
        throw new IOException("AVISCloud sent nothing.");
      }
      try (InputStream from = body.byteStream(); OutputStream to = new FileOutputStream(into)) {
        // The body is copied in 64 KiB chunks, so the whole file never has to fit in memory.
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = from.read(buffer)) != -1) {
          to.write(buffer, 0, read);
        }
      }
    } finally {
      if (signal != null) {
        signal.setOnCancelListener(null);
      }
    }
  }

  void upload(String path, File from) throws IOException {
    // This sends the file with no condition, overwriting whatever has this name.
    upload(path, from, "", false);
  }

  /**
   * Sends a file, in pieces from {@link #PIECED_FROM} bytes on.
   *
   * @param ifMatch the tag the file there should still have, or "" for none
   * @param ifNoneMatch nothing may have this name yet
   */
  void upload(String path, File from, String ifMatch, boolean ifNoneMatch) throws IOException {
    long size = from.length();
    if (size >= PIECED_FROM) {
      // The conditions are passed on as JSON fields instead of headers.
      uploadInPieces(path, from, size, ifMatch, ifNoneMatch);
      return;
    }
    Request.Builder request = request("PUT", url(path, false), RequestBody.create(from, BYTES));
    // When both are given, ifNoneMatch wins and ifMatch is ignored.
    if (ifNoneMatch) {
      request.header("If-None-Match", "*");
    } else if (!ifMatch.isEmpty()) {
      request.header("If-Match", ifMatch);
    }
    try (Response response = CLIENT.newCall(request.build()).execute()) {
      // A 412 is handled before check so that the message says which condition failed.
      if (response.code() == 412) {
        throw new Changed(ifNoneMatch
            ? "Something already has this name." : "The file changed meanwhile.");
      }
      check(response, 200, 201, 204);
    }
  }

  /**
   * Creates an empty file unless something already has this name.
   * {@code true} only when it was created.
   */
  boolean createEmpty(String path) throws IOException {
    // If-None-Match "*" makes the server refuse rather than overwrite something already there.
    Request.Builder request =
        request("PUT", url(path, false), RequestBody.create(new byte[0], BYTES))
            .header("If-None-Match", "*");
    try (Response response = CLIENT.newCall(request.build()).execute()) {
      // 405: a folder has this name; 412: a file has it.
      check(response, 201, 405, 412);
      return response.code() == 201;
    }
  }

  boolean makeFolder(String path) throws IOException {
    // A 405 means something already has this name, so the method returns false instead of
    // throwing.
    Request request = request("MKCOL", url(path, true), null).build();
    try (Response response = CLIENT.newCall(request).execute()) {
      check(response, 201, 405);
      return response.code() == 201;
    }
  }

  void move(String from, String to, boolean folder) throws IOException {
    // Overwrite "F" makes the server refuse an existing destination; that 412 reaches the caller
    // as Changed through check.
    Request request = request("MOVE", url(from, folder), null)
        .header("Destination", url(to, folder))
        .header("Overwrite", "F")
        .build();
    try (Response response = CLIENT.newCall(request).execute()) {
      check(response, 201, 204);
    }
  }

  void delete(String path, boolean folder) throws IOException {
    Request request = request("DELETE", url(path, folder), null).build();
    try (Response response = CLIENT.newCall(request).execute()) {
      check(response, 200, 204, 404);  // Already not being there is the one state wanted of it.
    }
  }

  // Pieced up.

  private String piecesAddress() {
    return (address.endsWith("/dav")
        ? address.substring(0, address.length() - "/dav".length()) : address) + "/dav-pieces";
  }

  private JSONObject pieces(String method, String at, RequestBody body) throws IOException {
    try (Response response =
             CLIENT.newCall(request(method, piecesAddress() + at, body).build()).execute()) {
      check(response, 200, 201, 202, 204);
      ResponseBody answer = response.body();
      String text = answer == null ? "" : answer.string();
      // An empty answer becomes an empty object, so the opt calls on it return their defaults.
      return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    } catch (JSONException error) {
      throw new IOException("AVISCloud's answer could not be read.");
    }
  }

  private void uploadInPieces(String path, File from, long size, String ifMatch, boolean ifNoneMatch) throws IOException {
    JSONObject ticket;
    try {
      // The announcement is {"path": ..., "size": ...} plus at most one condition, with
      // ifNoneMatch again taking precedence.
      JSONObject parts = new JSONObject().put("path", path).put("size", size);
      if (ifNoneMatch) {
        parts.put("ifNoneMatch", true);
      } else if (!ifMatch.isEmpty()) {
        parts.put("ifMatch", ifMatch);
      }
      ticket = pieces("POST", "", RequestBody.create(parts.toString(), JSON));
    } catch (JSONException error) {
      throw new IOException("The file could not be announced to AVISCloud.");
    }
    // The answer sets the upload id, the size of each piece and the number of pieces; any missing
    // or non-positive value stops the upload before data is sent.
    String id = ticket.optString("id", "");
    long pieceBytes = ticket.optLong("pieceBytes", 0);
    int count = ticket.optInt("pieces", 0);
    if (id.isEmpty() || pieceBytes <= 0 || count <= 0) {
      throw new IOException("AVISCloud did not take the file.");
    }
    // The id is encoded as a single path segment.
    String at = "/" + Uri.encode(id);
    try (RandomAccessFile source = new RandomAccessFile(from, "r")) {
      // One buffer is reused for every piece. For example, with size 40 MiB, pieceBytes 16 MiB and
      // count 3, the pieces start at 0, 16 and 32 MiB and hold 16, 16 and 8 MiB.
      byte[] piece = new byte[(int) Math.min(pieceBytes, size)];
      for (int i = 0; i < count; i++) {
        // i is widened to long before the multiplication, so offsets past 2 GiB do not overflow.
        long start = i * pieceBytes;
        int bytes = (int) Math.min(pieceBytes, size - start);
        source.seek(start);
        source.readFully(piece, 0, bytes);
        // Only the first bytes of the buffer are sent, which matters for the shorter last piece.
        pieces("PUT", at + "/" + i, RequestBody.create(piece, BYTES, 0, bytes));
      }
    }
    JSONObject answer = pieces("POST", at + "/finish", RequestBody.create(new byte[0], JSON));
    // While the server reports "assembling", the wait doubles from 500 ms (500, 1000, 2000, …) up
    // to a cap of 15 seconds between polls.
    long wait = 500;
    while ("assembling".equals(answer.optString("state"))) {
      try {
        Thread.sleep(wait);
      } catch (InterruptedException stopped) {
        // Restoring the interrupt flag lets the caller's thread still see that it was interrupted.
        Thread.currentThread().interrupt();
        throw new IOException("Stopped before AVISCloud had the file.");
      }
      wait = Math.min(wait * 2, 15000);
      answer = pieces("GET", at, null);
    }
    // This status comes from the JSON answer, not from the HTTP code, and turns a failed condition
    // into Changed.
    if (answer.optInt("status") == 412) {
      throw new Changed(answer.optString("error", "The file changed meanwhile."));
    }
    // Any final state other than "done" is a failure, reported with the server's error text when
    // it sent one.
    if (!"done".equals(answer.optString("state"))) {
      throw new IOException(
          answer.optString("error", "The file was not put together. Send it again."));
    }
  }

  // The answers.

  private List<Entry> parse(String xml) throws IOException {
    List<Entry> entries = new ArrayList<>();
    // A new formatter is made for each parse because SimpleDateFormat is not safe to share between
    // threads; the pattern reads RFC 1123 HTTP dates.
    SimpleDateFormat http = new SimpleDateFormat(
        "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    http.setTimeZone(TimeZone.getTimeZone("GMT"));
    try {
      XmlPullParser parser = Xml.newPullParser();
      // With namespaces on, getName returns the local name, so "d:href" and "D:href" both match
      // "href".
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
      parser.setInput(new StringReader(xml));
      StringBuilder text = new StringBuilder();
      String href = null;
      boolean folder = false;
      String modified = "", etag = "", type = "", size = "";
      for (int event = parser.getEventType();
           event != XmlPullParser.END_DOCUMENT;
           event = parser.next()) {
        if (event == XmlPullParser.START_TAG) {
          if ("response".equals(parser.getName())) {
            // Every response element starts its fields fresh, so values from one entry never carry
            // over into the next.
            href = null;
            folder = false;
            modified = etag = type = size = "";
          }
          if ("collection".equals(parser.getName())) {
            folder = true;
          }
          // Clearing the text on each start and end tag means only the text just inside an element
          // reaches its end tag.
          text.setLength(0);
        } else if (event == XmlPullParser.TEXT) {
          text.append(parser.getText());
        } else if (event == XmlPullParser.END_TAG) {
          String tag = parser.getName();
          String value = text.toString().trim();
          if ("href".equals(tag)) {
            href = value;
          } else if ("getetag".equals(tag)) {
            etag = value;
          } else if ("getcontentlength".equals(tag)) {
            size = value;
          } else if ("getlastmodified".equals(tag)) {
            modified = value;
          } else if ("getcontenttype".equals(tag)) {
            type = value;
          } else if ("response".equals(tag) && href != null) {
            entries.add(new Entry(pathOf(href), folder, number(size), etag, time(http, modified),
                type));
          }
          text.setLength(0);
        }
      }
    } catch (XmlPullParserException error) {
      throw new IOException("AVISCloud's answer could not be read.");
    }
    return entries;
  }

  // A href to the mailbox's own path, the base peeled off.
  private String pathOf(String href) {
    // Splitting the encoded path before decoding keeps an escaped "%2F" inside its segment. NFC
    // makes names equal however their accents were composed. For example, "/remote/dav/a%20b/"
    // with base ["remote", "dav"] gives "a b".
    String raw = Uri.parse(href).getEncodedPath();
    List<String> pieces = new ArrayList<>();
    for (String piece : (raw != null ? raw : href).split("/")) {
      if (!piece.isEmpty()) {
        pieces.add(Normalizer.normalize(Uri.decode(piece), Normalizer.Form.NFC));
      }
    }
    // Drop the base path when the answer starts with it.
    if (pieces.size() >= base.size() && pieces.subList(0, base.size()).equals(base)) {
      pieces = pieces.subList(base.size(), pieces.size());
    }
    return TextUtils.join("/", pieces);
  }

  /**
   * Missing or unreadable sizes, as folders often have, become 0.
   */
  private static long number(String text) {
    try {
      return text.isEmpty() ? 0 : Long.parseLong(text);
    } catch (NumberFormatException invalid) {
      return 0;
    }
  }

  /**
   * Returns milliseconds since the epoch, or 0 when the date is missing or unreadable.
   */
  private static long time(SimpleDateFormat http, String text) {
    try {
      return text.isEmpty() ? 0 : http.parse(text).getTime();
    } catch (ParseException invalid) {
      return 0;
    }
  }

  // Something has this name already, or the file changed meanwhile.

  static final class Changed extends IOException {
    private static final long serialVersionUID = 1;

    Changed(String message) {
      super(message);
    }
  }

  /**
   * One PROPFIND result. The path has no leading or trailing slash, etag and type are the trimmed
   * text as sent or "" when absent, and size and modified are 0 when unknown.
   */
  static final class Entry {
    final String path;
    final boolean folder;
    final long size;
    final String etag;
    final long modified;
    final String type;

    Entry(String path, boolean folder, long size, String etag, long modified,
          String type) {
      this.path = path;
      this.folder = folder;
      this.size = size;
      this.etag = etag;
      this.modified = modified;
      this.type = type;
    }

    /**
     * Returns the last segment, the whole path when it has no slash, and "" for the root.
     */
    String name() {
      return path.substring(path.lastIndexOf('/') + 1);
    }
  }
}
