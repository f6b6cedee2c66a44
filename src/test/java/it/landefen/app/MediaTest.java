/*
 * Drives the media route through TestApp.request after setMediaAuth picks a provider, then checks
 * the response and what the provider received. WebDAV is a plain MockWebServer. The https
 * providers keep their real host names, but every https connection goes to a second, TLS
 * MockWebServer acting as their proxy, so the Host header shows which provider was addressed.
 */
package it.landefen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.webkit.WebResourceResponse;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.Protocol;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
  private static final String NAME = "0123456789abcdef0123456789abcdef0123";
  private static final String IMAGE = "/_landefen_media/img/" + NAME + ".png";
  /**
   * This policy answers the CONNECT and then turns the same socket into TLS, which is what the
   * client expects from a proxy tunnel.
   */
  private static final MockResponse TUNNEL =
      new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);

  /** A WebDAV server over plain http. */
  private final MockWebServer dav = new MockWebServer();
  /** Plays the providers' https hosts, which reach it as their proxy. */
  private final MockWebServer tls = new MockWebServer();
  private TestApp app;

  @Before
  public void start() throws Exception {
    dav.start();
    // True makes the server expect a plain CONNECT before each TLS handshake, as a proxy would.
    // The key pair is the one TestCertificate made trusted.
    tls.useHttps(new HandshakeCertificates.Builder()
        .heldCertificate(HeldCertificate.decode(System.getProperty("test.certificate")))
        .build().sslSocketFactory(), true);
    tls.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
    // A CONNECT always gets the tunnel answer and never uses up the queue, so tests enqueue only
    // the providers' responses, in the order they are asked for.
    tls.setDispatcher(new QueueDispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        return request.getMethod().equals("CONNECT") ? TUNNEL : super.dispatch(request);
      }

      @Override
      public MockResponse peek() {
        return TUNNEL;
      }
    });
    tls.start();
    // OkHttp's default proxy selector reads these properties when it connects, so each https
    // request becomes a CONNECT to the TLS server. They are set per test because the port changes
    // each time.
    System.setProperty("https.proxyHost", "127.0.0.1");
    System.setProperty("https.proxyPort", String.valueOf(tls.getPort()));
    app = new TestApp();
  }

  @After
  public void stop() throws Exception {
    // HTTP is shared across tests, so pooled connections to servers about to stop are dropped
    // rather than reused by the next test.
    LandefenNativePlugin.HTTP.connectionPool().evictAll();
    dav.shutdown();
    tls.shutdown();
  }

  private void webdav() throws Exception {
    app.call("setMediaAuth", new JSObject().put("provider", "webdav")
        .put("base", "http://127.0.0.1:" + dav.getPort() + "/dav/").put("root", "/Corso")
        .put("auth", "Basic dXRlbnRlOnBhc3M="));
  }

  /** The next request through the tunnel, past the CONNECT that opened it. */
  private RecordedRequest next() throws Exception {
    RecordedRequest r;
    // Each new tunnelled connection records its CONNECT before the real request, so those are
    // skipped.
    do r = tls.takeRequest(5, TimeUnit.SECONDS);
    while (r.getMethod().equals("CONNECT"));
    return r;
  }

  private static String text(WebResourceResponse response) throws Exception {
    assertEquals(200, response.getStatusCode());
    return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
  }

  private File[] cached() {
    return new File(app.activity.getCacheDir(), "landefen-media").listFiles();
  }

  @Test
  public void downloadsFromWebdavOnceAndServesFromTheCache() throws Exception {
    dav.enqueue(new MockResponse().setBody("PNG"));
    webdav();
    WebResourceResponse first = app.request(IMAGE, null);
    assertEquals("image/png", first.getMimeType());
    assertEquals("PNG", text(first));
    // The type picks a folder under root, and img becomes Immagini. Base /dav/ with root /Corso
    // therefore gives /dav/Corso/Immagini/ followed by the name.
    RecordedRequest r = dav.takeRequest();
    assertEquals("GET /dav/Corso/Immagini/" + NAME + ".png HTTP/1.1", r.getRequestLine());
    assertEquals("Basic dXRlbnRlOnBhc3M=", r.getHeader("Authorization"));
    // Answered from the cache: the server saw only one request in all.
    assertEquals("PNG", text(app.request(IMAGE, null)));
    assertEquals(1, dav.getRequestCount());
  }

  @Test
  public void dropboxPostsThePathUnderRoot() throws Exception {
    // Dropbox takes the file path as JSON in the Dropbox-API-Arg header of a POST. Here aud
    // becomes Audio, and the root's trailing slash adds no second slash.
    tls.enqueue(new MockResponse().setBody("MP3"));
    app.call("setMediaAuth", new JSObject().put("provider", "dropbox").put("token", "tok")
        .put("root", "/Corso/"));
    assertEquals("MP3", text(app.request("/_landefen_media/aud/" + NAME + ".mp3", null)));
    RecordedRequest r = next();
    assertEquals("content.dropboxapi.com", r.getHeader("Host"));
    assertEquals("POST /2/files/download HTTP/1.1", r.getRequestLine());
    assertEquals("Bearer tok", r.getHeader("Authorization"));
    assertEquals("/Corso/Audio/" + NAME + ".mp3",
        new JSONObject(r.getHeader("Dropbox-API-Arg")).getString("path"));

    // With a base but no token, Dropbox fails with 502 and the base address is never contacted.
    app.call("setMediaAuth", new JSObject().put("provider", "dropbox")
        .put("base", "http://127.0.0.1:" + dav.getPort()));
    assertEquals(502, app.request(IMAGE, null).getStatusCode());
    assertEquals(0, dav.getRequestCount());
  }

  @Test
  public void gdriveListsTheFolderThenReadsTheFirstFile() throws Exception {
    // Drive first lists the folder given for vid, then downloads the first id listed, f1.
    tls.enqueue(new MockResponse().setBody("{\"files\":[{\"id\":\"f1\"},{\"id\":\"f2\"}]}"));
    tls.enqueue(new MockResponse().setBody("MP4"));
    app.call("setMediaAuth", new JSObject().put("provider", "gdrive").put("token", "tok")
        .put("folders", new JSObject().put("vid", "cartella")));
    assertEquals("MP4", text(app.request("/_landefen_media/vid/" + NAME + ".mp4", null)));
    RecordedRequest list = next();
    assertEquals("www.googleapis.com", list.getHeader("Host"));
    assertEquals("'cartella' in parents and name='" + NAME + ".mp4' and trashed=false",
        list.getRequestUrl().queryParameter("q"));
    assertEquals("GET /drive/v3/files/f1?alt=media HTTP/1.1", next().getRequestLine());
  }

  @Test
  public void onedriveFollowsTheRedirectWithoutTheToken() throws Exception {
    // Graph redirects to a download host, which must receive the request without the bearer token.
    tls.enqueue(new MockResponse().setResponseCode(302)
        .setHeader("Location", "https://files.example.org/dl/1"));
    tls.enqueue(new MockResponse().setBody("JPG"));
    app.call("setMediaAuth", new JSObject().put("provider", "onedrive").put("token", "tok")
        .put("driveId", "d1").put("folderId", "f1"));
    assertEquals("JPG", text(app.request(IMAGE, null)));
    RecordedRequest graph = next();
    assertEquals("graph.microsoft.com", graph.getHeader("Host"));
    assertEquals("GET /v1.0/drives/d1/items/f1:/Immagini/" + NAME + ".png:/content HTTP/1.1",
        graph.getRequestLine());
    assertEquals("Bearer tok", graph.getHeader("Authorization"));
    RecordedRequest cdn = next();
    assertEquals("files.example.org", cdn.getHeader("Host"));
    assertEquals("/dl/1", cdn.getPath());
    assertNull(cdn.getHeader("Authorization"));

    // A redirect to plain http is refused with 502, and nothing reaches the tunnel server after
    // the Graph request.
    tls.enqueue(new MockResponse().setResponseCode(302)
        .setHeader("Location", "http://files.example.org/dl/2"));
    // A different name, so the file cached by the first request is not served.
    assertEquals(502, app.request(IMAGE.replace("0123.", "4567."), null).getStatusCode());
    next();
    assertNull(tls.takeRequest(1, TimeUnit.SECONDS));
  }

  @Test
  public void servesByteRanges() throws Exception {
    // Byte i holds i modulo 256, so a wrong offset shows up in the contents.
    byte[] data = new byte[1000];
    for (int i = 0; i < data.length; i++) data[i] = (byte) i;
    dav.enqueue(new MockResponse().setBody(new okio.Buffer().write(data)));
    webdav();
    // header, first byte, last byte
    Object[][] ranges = {{"bytes=100-", 100, 999}, {"bytes=-200", 800, 999},
        {"bytes=100-5000", 100, 999}};
    // A suffix range gives the last 200 bytes, 800 to 999. An end past the file is cut to 999, so
    // bytes=100-5000 gives a Content-Length of 900.
    for (Object[] range : ranges) {
      WebResourceResponse r = app.request(IMAGE, (String) range[0]);
      int start = (Integer) range[1], end = (Integer) range[2];
      assertEquals(206, r.getStatusCode());
      assertEquals("bytes " + start + "-" + end + "/1000",
          r.getResponseHeaders().get("Content-Range"));
      assertEquals(String.valueOf(end - start + 1), r.getResponseHeaders().get("Content-Length"));
      assertArrayEquals(Arrays.copyOfRange(data, start, end + 1), r.getData().readAllBytes());
    }
    assertEquals(416, app.request(IMAGE, "bytes=500-100").getStatusCode());
  }

  @Test
  public void answers404ForOtherPathsAnd502WhenTheDownloadFails() throws Exception {
    webdav();
    // An unknown type, a name one character short and the exe extension each get 404 before any
    // download.
    for (String path : new String[] {"/_landefen_media/doc/" + NAME + ".png",
        "/_landefen_media/img/" + NAME.substring(1) + ".png", "/_landefen_media/img/" + NAME + ".exe"})
      assertEquals(404, app.request(path, null).getStatusCode());
    assertEquals(0, dav.getRequestCount());
    dav.enqueue(new MockResponse().setResponseCode(500));
    assertEquals(502, app.request(IMAGE, null).getStatusCode());
    assertEquals(0, cached().length);
  }

  @Test
  public void clearingForgetsTheFilesAndTheCredentials() throws Exception {
    dav.enqueue(new MockResponse().setBody("PNG"));
    webdav();
    assertEquals("PNG", text(app.request(IMAGE, null)));
    // Clearing deletes the cached files and the credentials. The next request gets 502 without a
    // download, and after setMediaAuth again the file is fetched a second time.
    app.call("clearMediaCache", new JSObject());
    assertEquals(0, cached().length);
    assertEquals(502, app.request(IMAGE, null).getStatusCode());
    dav.enqueue(new MockResponse().setBody("PNG"));
    webdav();
    assertEquals("PNG", text(app.request(IMAGE, null)));
    assertEquals(2, dav.getRequestCount());
  }
}
