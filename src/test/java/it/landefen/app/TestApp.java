/*
 * Builds MainActivity under Robolectric and gives the tests two ways in: plug-in calls through the
 * bridge, and WebView requests through the client MainActivity installed. start returns the
 * pending future, call waits up to 30 seconds for it, and rejection returns the failure message.
 * Together these let tests check both immediate and later answers.
 */
package it.landefen.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.JSObject;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;

/** The app started from MainActivity, driven as the web layer and the WebView drive it. */
final class TestApp {
  final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

  /** Calls LandefenNative by name and runs what the call posts to the main thread. */
  CompletableFuture<JSObject> start(String method, JSObject options) throws Exception {
    CompletableFuture<JSObject> result =
        activity.getBridge().call("LandefenNative", method, options);
    // Idling the main looper runs what the plug-in posted to the main thread, such as starting a
    // consent screen, before the caller looks at the future.
    shadowOf(Looper.getMainLooper()).idle();
    return result;
  }

  JSObject call(String method, JSObject options) throws Exception {
    return start(method, options).get(30, TimeUnit.SECONDS);
  }

  String rejection(String method, JSObject options) throws Exception {
    try {
      call(method, options);
    } catch (ExecutionException e) {
      return e.getCause().getMessage();
    }
    // Reached only when the call resolved, which a test expecting a rejection must treat as a
    // failure.
    throw new AssertionError(method + " was not rejected");
  }

  /** What the bridge's WebViewClient answers for a request of this path. */
  WebResourceResponse request(String path, String range) {
    WebView view = activity.getBridge().getWebView();
    // The host does not matter, since MainActivity routes by path only.
    Uri url = Uri.parse("https://localhost" + path);
    Map<String, String> headers =
        range == null ? Collections.emptyMap() : Collections.singletonMap("Range", range);
    // Only getUrl and getRequestHeaders are read.
    WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
        (proxy, method, args) -> method.getName().equals("getUrl") ? url : headers);
    return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request);
  }
}
