/*
 * Checks that MainActivity built the bridge with the plug-in, which answers clearMediaCache. A
 * media path is answered by MediaLoader, and any other path gets null from the bridge's client.
 */
package it.landefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsWithThePluginAndTheMediaRoute() throws Exception {
    TestApp app = new TestApp();
    app.call("clearMediaCache", new JSObject());
    // MediaLoader answers the media path: with no credentials, a 502.
    String media = "/_landefen_media/img/0123456789abcdef0123456789abcdef0123.png";
    assertEquals(502, app.request(media, null).getStatusCode());
    assertNull(app.request("/index.html", null));
  }
}
