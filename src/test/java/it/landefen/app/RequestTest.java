/*
 * Robolectric tests of the plug-in's request call, which sends an HTTP request built from JSON
 * options and answers with the status, headers and body. Bodies travel Base64 encoded in both
 * directions. Every refusal comes back as an Italian message, which the tests compare verbatim.
 */
package it.landefen.app;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.getcapacitor.JSObject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
  private final MockWebServer server = new MockWebServer();
  private String url;

  @Before
  public void startServer() throws Exception {
    server.start();
    url = "http://127.0.0.1:" + server.getPort() + "/api";
  }

  @After
  public void stopServer() throws Exception {
    server.shutdown();
  }

  /**
   * Bodies cross the bridge as Base64 with no line breaks, in both the body option and the answer.
   */
  private static String base64(String text) {
    return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
  }

  @Test
  public void sendsTheBodyAndReturnsTheResponse() throws Exception {
    server.enqueue(new MockResponse().setResponseCode(201).setHeader("X-Reply", "ok")
        .setBody("risposta"));
    // The method is given in lower case and goes out as POST.
    JSObject out = new TestApp().call("request", new JSObject().put("url", url)
        .put("method", "post").put("headers", new JSObject().put("Content-Type", "text/csv"))
        .put("body", base64("a,b")));
    RecordedRequest sent = server.takeRequest(5, TimeUnit.SECONDS);
    assertEquals("POST", sent.getMethod());
    assertEquals("text/csv", sent.getHeader("Content-Type"));
    assertEquals("a,b", sent.getBody().readUtf8());
    assertEquals(201, out.getInt("status"));
    // Response header names come back in lower case, so X-Reply is read as x-reply.
    assertEquals("ok", out.getJSONObject("headers").getString("x-reply"));
    assertEquals(base64("risposta"), out.getString("body"));
  }

  @Test
  public void onlyAllowedAddressesAndMethodsGoOut() throws Exception {
    TestApp app = new TestApp();
    server.enqueue(new MockResponse());
    // A POST with no body still goes out, with an empty body.
    app.call("request", new JSObject().put("url", url).put("method", "POST"));
    RecordedRequest sent = server.takeRequest(5, TimeUnit.SECONDS);
    assertEquals("POST", sent.getMethod());
    assertEquals(0, sent.getBodySize());

    // example.com is refused, while the local test server is allowed.
    assertEquals("Indirizzo non valido",
        app.rejection("request", new JSObject().put("url", "http://example.com/")));
    // Only the host that OkHttp connects to counts: no user info, no name that looks like an IP.
    for (String bad : new String[] {"http://10.0.0.1@example.com/", "http://192.168.example.com/"}) {
      assertEquals("Indirizzo non valido", app.rejection("request", new JSObject().put("url", bad)));
    }
    // A method containing a space is refused before sending, so the server counts only the first
    // POST.
    assertEquals("Indirizzo non valido",
        app.rejection("request", new JSObject().put("url", url).put("method", "GE T")));
    assertEquals(1, server.getRequestCount());

    // With the server gone, the connection fails and the call rejects with the network message
    // instead of returning a status.
    server.shutdown();
    assertEquals("Rete non raggiungibile", app.rejection("request", new JSObject().put("url", url)));
  }
}
