/*
 * Starts the Capacitor bridge with the native plug-in and sends every WebView request whose path
 * starts with the media prefix to MediaLoader. Any other request, or one with no path, goes on to
 * the bridge's own client.
 */
package it.landefen.app;

import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

/**
 * The start: registers the plug-in and serves {@link MediaLoader#PREFIX} paths from MediaLoader.
 */
public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Must come before super.onCreate, because that call builds the bridge from the plug-ins
    // registered so far.
    registerPlugin(LandefenNativePlugin.class);
    super.onCreate(savedInstanceState);
    getBridge().setWebViewClient(new BridgeWebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
        String path = req.getUrl().getPath();
        if (path != null && path.startsWith(MediaLoader.PREFIX))
          return MediaLoader.serve(MainActivity.this, req);
        return super.shouldInterceptRequest(view, req);
      }
    });
  }
}
