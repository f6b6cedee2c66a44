/*
 * Answers WebView requests for course media paths. Each file is fetched once into an app cache
 * directory and then streamed from disk, with support for a single byte range. serve checks the
 * path against PATH and the extension against TYPES. If the file is not yet cached, serve calls
 * download, then builds a 200 or 206 response. download chooses a storage provider from the object
 * last given to setAuth, writes the body to a .part file under a per-name lock, and renames it
 * into place.
 */
package it.landefen.app;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves the course's media from paths under {@code /_landefen_media/...}.
 *
 * <p>The first request for a file downloads it, to the app's cache, from
 * the signed-in storage provider; later requests are answered from the
 * cache.
 *
 * <p>Anything outside that exact path shape is a 404 answered here; it
 * never falls through to the filesystem.
 */
final class MediaLoader {

  static final String PREFIX = "/_landefen_media/";

  /**
   * Group 1 is the media kind, group 2 the file name and group 3 its extension. For
   * /_landefen_media/aud/<36 hex-or-hyphen chars>.mp3 the groups are aud, the name and mp3. The
   * name holds no slash and exactly one dot, so it is used directly as the cache file name.
   */
  private static final Pattern PATH =
      Pattern.compile("^/_landefen_media/(img|aud|vid)/([0-9a-f-]{36}\\.([a-z0-9]{2,5}))$");
  /** A single byte range. */
  private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
  /**
   * Maps each media kind to the subfolder name used by the providers that address files by path.
   */
  private static final Map<String, String> DIRS = new HashMap<>();
  /**
   * An extension missing from this map gives a 404 even when PATH matches.
   */
  private static final Map<String, String> TYPES = new HashMap<>();

  static {
    DIRS.put("img", "Immagini");
    DIRS.put("aud", "Audio");
    DIRS.put("vid", "Video");
    TYPES.put("png", "image/png");
    TYPES.put("jpg", "image/jpeg");
    TYPES.put("gif", "image/gif");
    TYPES.put("webp", "image/webp");
    TYPES.put("mp3", "audio/mpeg");
    TYPES.put("wav", "audio/wav");
    TYPES.put("ogg", "audio/ogg");
    TYPES.put("oga", "audio/ogg");
    TYPES.put("m4a", "audio/mp4");
    TYPES.put("aac", "audio/aac");
    TYPES.put("flac", "audio/flac");
    TYPES.put("opus", "audio/ogg");
    TYPES.put("weba", "audio/webm");
    TYPES.put("mp4", "video/mp4");
    TYPES.put("m4v", "video/mp4");
    TYPES.put("webm", "video/webm");
    TYPES.put("ogv", "video/ogg");
    TYPES.put("mov", "video/quicktime");
    TYPES.put("mkv", "video/x-matroska");
  }

  /**
   * volatile so that download threads see the object last passed to setAuth.
   */
  private static volatile JSONObject auth = new JSONObject();
  /**
   * Holds one lock object per file name, kept for the life of the process.
   */
  private static final ConcurrentHashMap<String, Object> LOCKS =
      new ConcurrentHashMap<>();

  private MediaLoader() {
  }

  /** Credentials of the current storage provider; null clears them. */
  static void setAuth(JSONObject a) {
    auth = a == null ? new JSONObject() : a;
  }

  /**
   * Escape the non-ASCII of a JSON string, as Dropbox asks for in
   * {@code Dropbox-API-Arg}. A non-ASCII file name would otherwise make
   * okhttp refuse the header.
   */
  private static String asciiJson(String s) {
    StringBuilder o = new StringBuilder();
    for (char c : s.toCharArray()) {
      if (c < 0x7f) o.append(c);
      else o.append(String.format("\\u%04x", (int) c));
    }
    return o.toString();
  }

  /** Each segment of a WebDAV path, percent-encoded, slashes kept. */
  private static String encodePath(String p) {
    StringBuilder o = new StringBuilder();
    // Empty segments from doubled, leading or trailing slashes are dropped, so
    // "/corso//Audio/x.mp3" gives "corso/Audio/x.mp3". The result has no leading slash and is
    // appended to base as is.
    for (String seg : p.split("/")) {
      if (seg.isEmpty()) continue;
      if (o.length() > 0) o.append('/');
      o.append(Uri.encode(seg));
    }
    return o.toString();
  }

  static void clear(Context ctx) {
    File[] files = cacheDir(ctx).listFiles();
    // Deletes every file in the directory, .part files included. Failed deletes are ignored, and
    // the directory itself stays.
    if (files != null) for (File f : files) f.delete();
  }

  private static File cacheDir(Context ctx) {
    File d = new File(ctx.getCacheDir(), "landefen-media");
    // The directory is created on demand, so clear and serve both work on first run.
    if (!d.exists()) d.mkdirs();
    return d;
  }

  /** Answers a media path from the cache, downloading it on first use; anything else is a 404. */
  static WebResourceResponse serve(Context ctx, WebResourceRequest request) {
    // Only the path is matched; any query string is ignored.
    Matcher m = PATH.matcher(request.getUrl().getPath());
    if (!m.matches() || !TYPES.containsKey(m.group(3)))
      return status(404, "Not Found");
    String type = m.group(1);
    String name = m.group(2);
    String mime = TYPES.get(m.group(3));
    File out = new File(cacheDir(ctx), name);
    try {
      // This check runs without the lock. download repeats it under the lock, so concurrent first
      // requests fetch the file once.
      if (!out.exists()) download(type, name, out);
    } catch (Exception e) {
      // Every download failure becomes a 502. The final file is not created, so the next request
      // tries again.
      return status(502, "Bad Gateway");
    }
    try {
      long len = out.length();
      Map<String, String> headers = new HashMap<>();
      headers.put("Accept-Ranges", "bytes");
      headers.put("Cache-Control", "max-age=31536000, immutable");
      String range = request.getRequestHeaders() == null
          ? null : request.getRequestHeaders().get("Range");
      Matcher rm = range == null ? null : RANGE.matcher(range);
      // An empty file is always served whole with a 200.
      if (rm != null && rm.matches() && len > 0) {
        long start, end;
        // With len 1000, "bytes=-300" gives 700 to 999, and "bytes=-5000" is clamped to 0 to 999.
        if (rm.group(1).isEmpty()) { // a suffix: the last N bytes
          long suffix = Long.parseLong(rm.group(2));
          start = Math.max(0, len - suffix);
          end = len - 1;
        } else {
          // With len 1000, "bytes=200-" gives 200 to 999, and "bytes=200-5000" has its end clamped
          // to 999.
          start = Long.parseLong(rm.group(1));
          end = rm.group(2).isEmpty()
              ? len - 1 : Math.min(len - 1, Long.parseLong(rm.group(2)));
        }
        // With len 1000, "bytes=1000-" and "bytes=500-100" both give a 416.
        if (start > end || start >= len)
          return status(416, "Range Not Satisfiable");
        // The stream is moved to start and wrapped in Limited, so exactly end - start + 1 bytes
        // are sent: 300 for 700 to 999.
        FileInputStream fin = new FileInputStream(out);
        skipFully(fin, start);
        headers.put("Content-Range", "bytes " + start + "-" + end + "/" + len);
        headers.put("Content-Length", String.valueOf(end - start + 1));
        return new WebResourceResponse(mime, null, 206, "Partial Content",
            headers, new Limited(fin, end - start + 1));
      }
      headers.put("Content-Length", String.valueOf(len));
      return new WebResourceResponse(mime, null, 200, "OK", headers,
          new FileInputStream(out));
    } catch (IOException e) {
      // A failure to open or skip the file gives a 500.
      return status(500, "Internal Server Error");
    }
  }

  private static WebResourceResponse status(int code, String text) {
    return new WebResourceResponse("text/plain", "utf-8", code, text,
        new HashMap<>(), new ByteArrayInputStream(new byte[0]));
  }

  /** One download at a time per file name. */
  private static void download(String type, String name, File out)
      throws Exception {
    // computeIfAbsent hands every thread the same lock object for a given name.
    Object lock = LOCKS.computeIfAbsent(name, k -> new Object());
    synchronized (lock) {
      // Another thread may have finished this file while this one waited for the lock.
      if (out.exists()) return;
      // The credentials are read once, so a single download uses one consistent set.
      JSONObject a = auth;
      String provider = a.optString("provider", "");
      String sub = DIRS.get(type);
      InputStream in;
      HttpURLConnection conn = null;
      Response resp = null;
      // OneDrive needs token, driveId and folderId. The file is addressed by path below the folder
      // item, using the Graph ":/path:" form.
      if (provider.equals("onedrive")) {
        String token = a.optString("token", "");
        String drive = a.optString("driveId", "");
        String folder = a.optString("folderId", "");
        if (token.isEmpty() || drive.isEmpty() || folder.isEmpty())
          throw new IOException("not signed in");
        String url = "https://graph.microsoft.com/v1.0/drives/"
            + Uri.encode(drive) + "/items/" + Uri.encode(folder)
            + ":/" + sub + "/" + Uri.encode(name) + ":/content";
        conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setInstanceFollowRedirects(false); // the redirect is followed by hand,
        conn.setConnectTimeout(20000); // over https only and without the token
        conn.setReadTimeout(60000);
        conn.setRequestProperty("Authorization", "Bearer " + token);
        int code = conn.getResponseCode();
        if (code >= 300 && code < 400) {
          String loc = conn.getHeaderField("Location");
          conn.disconnect();
          if (loc == null || !loc.startsWith("https://"))
            throw new IOException("bad redirect");
          conn = (HttpURLConnection) new URL(loc).openConnection();
          conn.setConnectTimeout(20000);
          conn.setReadTimeout(60000);
          code = conn.getResponseCode();
        }
        if (code != 200) {
          conn.disconnect();
          throw new IOException("HTTP " + code);
        }
        in = conn.getInputStream();
      } else if (provider.equals("dropbox")) {
        // Trailing slashes on root are trimmed, so root "/Corso/" gives "/Corso/Audio/<name>". The
        // path travels as JSON in Dropbox-API-Arg with an empty POST body.
        String base = a.optString("base", "https://content.dropboxapi.com");
        if (!base.startsWith("https://"))
          throw new IOException("bad address");
        String path = a.optString("root", "").replaceAll("/+$", "")
            + "/" + sub + "/" + name;
        Request req = new Request.Builder()
            .url(base + "/2/files/download")
            .header("Authorization", "Bearer " + a.optString("token", ""))
            .header("Dropbox-API-Arg",
                asciiJson("{\"path\":" + JSONObject.quote(path) + "}"))
            .post(RequestBody.create(new byte[0], null))
            .build();
        // The response stays open for streaming and is closed in the finally block below.
        resp = LandefenNativePlugin.HTTP.newCall(req).execute();
        if (resp.code() != 200 || resp.body() == null) {
          int code = resp.code();
          resp.close();
          throw new IOException("HTTP " + code);
        }
        in = resp.body().byteStream();
      } else if (provider.equals("gdrive")) {
        String token = a.optString("token", "");
        JSONObject folders = a.optJSONObject("folders");
        // Folder ids are keyed by media kind (img, aud, vid), not by the DIRS subfolder names.
        String folder = folders == null ? "" : folders.optString(type, "");
        if (token.isEmpty() || folder.isEmpty())
          throw new IOException("not signed in");
        // Google Drive has no paths: find the file by name inside its
        // folder, then read it.
        String q = "'" + folder + "' in parents and name='" + name
            + "' and trashed=false";
        Request req = new Request.Builder()
            .url("https://www.googleapis.com/drive/v3/files?fields=files(id)&q="
                + Uri.encode(q))
            .header("Authorization", "Bearer " + token)
            .get().build();
        // Only the first match is used. The listing response is closed before the download request
        // replaces req.
        try (Response list = LandefenNativePlugin.HTTP.newCall(req).execute()) {
          if (list.code() != 200 || list.body() == null)
            throw new IOException("HTTP " + list.code());
          JSONArray files = new JSONObject(list.body().string())
              .optJSONArray("files");
          if (files == null || files.length() == 0)
            throw new IOException("not found");
          String fileId = files.getJSONObject(0).getString("id");
          req = new Request.Builder()
              .url("https://www.googleapis.com/drive/v3/files/"
                  + Uri.encode(fileId) + "?alt=media")
              .header("Authorization", "Bearer " + token)
              .get().build();
        }
        resp = LandefenNativePlugin.HTTP.newCall(req).execute();
        if (resp.code() != 200 || resp.body() == null) {
          int code = resp.code();
          resp.close();
          throw new IOException("HTTP " + code);
        }
        in = resp.body().byteStream();
      } else if (provider.equals("webdav")) {
        String base = a.optString("base", "");
        // WebDAV also allows plain http. The auth field is sent as the whole Authorization value.
        if (!base.startsWith("https://") && !base.startsWith("http://"))
          throw new IOException("bad address");
        String path = encodePath(
            a.optString("root", "") + "/" + sub + "/" + name);
        Request req = new Request.Builder()
            .url(base + path)
            .header("Authorization", a.optString("auth", ""))
            .get().build();
        resp = LandefenNativePlugin.HTTP.newCall(req).execute();
        if (resp.code() != 200 || resp.body() == null) {
          int code = resp.code();
          resp.close();
          throw new IOException("HTTP " + code);
        }
        in = resp.body().byteStream();
      } else throw new IOException("not signed in");
      // Writing to a .part file and renaming it means a partial download never shows under the
      // name that serve checks.
      File part = new File(out.getParentFile(), name + ".part");
      try (OutputStream os = new FileOutputStream(part)) {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
      } finally {
        // The nested finally releases the connection and response even if closing the stream
        // throws.
        try {
          in.close();
        } finally {
          if (conn != null) conn.disconnect();
          if (resp != null) resp.close();
        }
      }
      // If the rename fails, the part file is removed and download throws; serve answers 502.
      if (!part.renameTo(out)) {
        part.delete();
        throw new IOException("cache");
      }
    }
  }

  private static void skipFully(InputStream in, long n)
      throws IOException {
    while (n > 0) {
      // skip may move fewer bytes than asked, so it loops. A zero or negative result throws, and
      // serve answers 500.
      long skipped = in.skip(n);
      if (skipped <= 0) throw new IOException("skip");
      n -= skipped;
    }
  }

  /**
   * Ends the stream after the range length, whatever remains in the file.
   */
  private static final class Limited extends FilterInputStream {
    private long left;

    Limited(InputStream in, long bytes) {
      super(in);
      left = bytes;
    }

    @Override
    public int read() throws IOException {
      if (left <= 0) return -1;
      int c = super.read();
      if (c >= 0) left--;
      return c;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      if (left <= 0) return -1;
      // With left 300 and an 8192-byte buffer, at most 300 bytes are read, and every call after
      // that returns -1.
      int n = super.read(b, off, (int) Math.min(len, left));
      if (n > 0) left -= n;
      return n;
    }
  }
}
