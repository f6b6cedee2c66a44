package com.getcapacitor;

import android.webkit.WebViewClient;

/**
 * Stand-in for Capacitor's Android runtime: the bridge's WebViewClient. It answers no request
 * itself, so a request it is handed goes on to the WebView's own loading.
 */
public class BridgeWebViewClient extends WebViewClient {
}
