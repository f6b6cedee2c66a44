/*
 * Lets the web layer call native code through Capacitor plugin methods. These cover Google Drive
 * authorization through the Identity authorization client, reads and writes of the secure store,
 * HTTP requests made by a shared OkHttp client instead of the WebView, and control of
 * MediaLoader's credentials and cache. googleAuthorize either answers at once or parks its call in
 * googleCall and launches the consent screen. The launcher registered in load then takes that
 * parked call back and answers it. Request and response bodies cross the bridge as Base64 strings.
 */
package it.landefen.app;

import android.util.Base64;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

import org.json.JSONObject;

/**
 * Native helpers for the web layer: Google authorization, the secure
 * store, HTTP outside the WebView and the media cache.
 */
@CapacitorPlugin(name = "LandefenNative")
public class LandefenNativePlugin extends Plugin {

  private static final String DRIVE_SCOPE = "https://www.googleapis.com/auth/drive";
  /**
   * MediaLoader's downloads also use this client. The 120-second read and write timeouts leave
   * room for large bodies, and redirects are followed automatically.
   */
  static final OkHttpClient HTTP = new OkHttpClient.Builder()
      .connectTimeout(20, TimeUnit.SECONDS)
      .readTimeout(120, TimeUnit.SECONDS)
      .writeTimeout(120, TimeUnit.SECONDS)
      .followRedirects(true)
      .build();

  private ActivityResultLauncher<IntentSenderRequest> googleConsent;
  /**
   * Holds the single call waiting on a consent screen. It is set just before the launcher starts
   * and cleared by the result callback.
   */
  private PluginCall googleCall;

  @Override
  public void load() {
    // The launcher is registered in load, before any plugin call can arrive. The callback takes
    // googleCall and nulls it first, so one result never answers a call twice. Any exception while
    // reading the result, cancellation included, rejects with the cancel message.
    googleConsent = getBridge().registerForActivityResult(
        new ActivityResultContracts.StartIntentSenderForResult(), result -> {
          PluginCall call = googleCall;
          googleCall = null;
          if (call == null) return;
          try {
            AuthorizationResult auth = Identity.getAuthorizationClient(getActivity())
                .getAuthorizationResultFromIntent(result.getData());
            resolveGoogle(call, auth);
          } catch (Exception e) {
            call.reject("Accesso a Google annullato.");
          }
        });
  }

  /**
   * Resolves with {token} only when the result carries an access token. A result without one is
   * rejected rather than resolved with a null token.
   */
  private static void resolveGoogle(PluginCall call, AuthorizationResult auth) {
    if (auth.getAccessToken() == null) {
      call.reject("Google non ha concesso l'accesso a Drive.");
      return;
    }
    JSObject out = new JSObject();
    out.put("token", auth.getAccessToken());
    call.resolve(out);
  }

  @PluginMethod
  public void googleAuthorize(PluginCall call) {
    // An absent option counts as interactive.
    boolean interactive = Boolean.TRUE.equals(call.getBoolean("interactive", true));
    AuthorizationRequest req = AuthorizationRequest.builder()
        .setRequestedScopes(Collections.singletonList(new Scope(DRIVE_SCOPE)))
        .build();
    Identity.getAuthorizationClient(getActivity()).authorize(req)
        .addOnSuccessListener(result -> {
          // There are three outcomes. If access is already granted, the token is returned. If
          // consent is needed and the call is interactive, the consent screen is launched.
          // Otherwise the call is rejected with the code NEED_CONSENT, which is distinct from the
          // readable messages.
          if (!result.hasResolution()) {
            // Already granted: no consent screen needed.
            resolveGoogle(call, result);
          } else if (interactive && result.getPendingIntent() != null) {
            // A call still waiting on an earlier consent screen is answered, not left hanging.
            if (googleCall != null) googleCall.reject("Accesso a Google annullato.");
            // Stored before launch so that the callback registered in load finds it.
            googleCall = call;
            googleConsent.launch(new IntentSenderRequest.Builder(
                result.getPendingIntent().getIntentSender()).build());
          } else {
            call.reject("NEED_CONSENT");
          }
        })
        .addOnFailureListener(e -> call.reject("Accesso a Google non riuscito: " + e.getMessage()));
  }

  // ── Secure store ──────────────────────────────────────────────────

  private static boolean validKey(String key) {
    // A key is 1 to 40 characters of lowercase letters, digits and hyphens. For example,
    // "drive-token" passes, while "Drive" or an empty key is rejected.
    return key != null && key.matches("[a-z0-9-]{1,40}");
  }

  /** Only keys of the expected shape reach the secure store. */
  @PluginMethod
  public void secureGet(PluginCall call) {
    String key = call.getString("key");
    if (!validKey(key)) {
      call.reject("Chiave non valida");
      return;
    }
    JSObject out = new JSObject();
    out.put("value", SecureStore.get(getContext(), key));
    call.resolve(out);
  }

  @PluginMethod
  public void secureSet(PluginCall call) {
    String key = call.getString("key");
    if (!validKey(key)) {
      call.reject("Chiave non valida");
      return;
    }
    try {
      SecureStore.set(getContext(), key, call.getString("value"));
      call.resolve();
    } catch (Exception e) {
      // Any exception thrown by SecureStore.set becomes a rejection that carries the cause.
      call.reject("Impossibile salvare l'accesso in modo sicuro", e);
    }
  }

  // ── HTTP ──────────────────────────────────────────────────────────

  /** Only HTTPS, or plain HTTP to a host on the local network. */
  private static boolean allowedUrl(String url) {
    if (url == null) return false;
    if (url.startsWith("https://")) return true;
    if (!url.startsWith("http://")) return false;
    // plain HTTP only for the local network: loopback, RFC 1918
    // (10/8, 172.16/12, 192.168/16) and mDNS .local — never the open web.
    // The host is read by OkHttp's own parser, so it is the one the request goes to.
    HttpUrl parsed = HttpUrl.parse(url);
    // An unparseable URL gives an empty host, which fails every test below and is refused.
    String host = parsed == null ? "" : parsed.host();
    boolean ip = host.matches("[0-9.]+");
    return host.equals("localhost")
        || ip && (host.startsWith("127.") || host.startsWith("10.")
        || host.startsWith("192.168.") || host.matches("172\\.(1[6-9]|2\\d|3[01])\\..*"))
        || host.endsWith(".local");
  }

  @PluginMethod
  public void request(PluginCall call) {
    final String url = call.getString("url");
    // The method is upper-cased and must then be 3 to 10 letters; "patch" becomes PATCH. Both
    // checks run before any work is scheduled.
    final String method = call.getString("method", "GET").toUpperCase();
    if (!allowedUrl(url) || !method.matches("[A-Z]{3,10}")) {
      call.reject("Indirizzo non valido");
      return;
    }
    // The blocking network call runs on the bridge's executor, not on the calling thread.
    getBridge().execute(() -> {
      try {
        Request.Builder builder = new Request.Builder().url(url);
        JSObject headers = call.getObject("headers", new JSObject());
        String contentType = "application/octet-stream";
        Iterator<String> it = headers.keys();
        while (it.hasNext()) {
          String k = it.next();
          String v = headers.getString(k);
          if (v == null) continue;
          // The content type is kept for the body's media type and is still sent as a header.
          // Header values that are null are skipped.
          if (k.equalsIgnoreCase("content-type")) contentType = v;
          builder.header(k, v);
        }
        String body64 = call.getString("body");
        // A Base64 body is decoded with the given content type, which defaults to octet-stream.
        // Without a body, methods that OkHttp says require one, such as POST, get an empty body;
        // other methods get none.
        builder.method(method,
            body64 != null
                ? RequestBody.create(Base64.decode(body64, Base64.NO_WRAP),
                    MediaType.parse(contentType))
                : (HttpMethod.requiresRequestBody(method)
                    ? RequestBody.create(new byte[0], null) : null));

        // Any HTTP status, errors included, resolves normally; only exceptions reject.
        // Try-with-resources closes the response.
        try (Response resp = HTTP.newCall(builder.build()).execute()) {
          JSObject out = new JSObject();
          out.put("status", resp.code());
          JSObject respHeaders = new JSObject();
          // Header names are lower-cased, and a repeated header keeps only the value returned by
          // resp.header(name).
          for (String name : resp.headers().names())
            respHeaders.put(name.toLowerCase(), resp.header(name));
          out.put("headers", respHeaders);
          byte[] bytes = resp.body() != null ? resp.body().bytes() : new byte[0];
          out.put("body", Base64.encodeToString(bytes, Base64.NO_WRAP));
          call.resolve(out);
        }
      } catch (Exception e) {
        // Any failure here rejects with the same network message, including bad Base64 or a
        // request the builder refuses.
        call.reject("Rete non raggiungibile", e);
      }
    });
  }

  /** Hands the storage credentials to MediaLoader for serving media. */
  @PluginMethod
  public void setMediaAuth(PluginCall call) {
    // The whole options object is passed on. MediaLoader reads provider, token and the other
    // fields from it.
    MediaLoader.setAuth(call.getData());
    call.resolve();
  }

  @PluginMethod
  public void clearMediaCache(PluginCall call) {
    MediaLoader.clear(getContext());
    // Resetting the credentials to empty makes later downloads fail as not signed in until
    // setMediaAuth is called again.
    MediaLoader.setAuth(new JSONObject());
    call.resolve();
  }
}
