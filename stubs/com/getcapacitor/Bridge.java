/*
 * Builds one WebView and one plug-in per class, keyed by the name in its annotation. call invokes
 * a PluginMethod by name on the calling thread and returns that call's future. execute runs work
 * on a single background thread, and the registry starts IntentSender requests whose results come
 * back through BridgeActivity.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.IntentSender;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityOptionsCompat;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Stand-in for Capacitor's Android runtime: holds the WebView and the plug-ins, runs the web
 * layer's calls, background work and activity results.
 */
public class Bridge {
  private final Activity activity;
  private final WebView webView;
  private final Map<String, Plugin> plugins = new HashMap<>();
  private final ExecutorService background = Executors.newSingleThreadExecutor();
  private int nextResultKey;

  /** Starts intent senders for result; BridgeActivity hands the results back. */
  final ActivityResultRegistry results = new ActivityResultRegistry() {
    @Override
    public <I, O> void onLaunch(int requestCode, ActivityResultContract<I, O> contract, I input,
        ActivityOptionsCompat options) {
      IntentSenderRequest sender = contract.createIntent(activity, input).getParcelableExtra(
          ActivityResultContracts.StartIntentSenderForResult.EXTRA_INTENT_SENDER_REQUEST);
      try {
        activity.startIntentSenderForResult(sender.getIntentSender(), requestCode,
            sender.getFillInIntent(), sender.getFlagsMask(), sender.getFlagsValues(), 0);
      } catch (IntentSender.SendIntentException e) {
        dispatchResult(requestCode, Activity.RESULT_CANCELED, null);
      }
    }
  };

  Bridge(Activity activity, List<Class<? extends Plugin>> classes) {
    this.activity = activity;
    webView = new WebView(activity);
    webView.setWebViewClient(new BridgeWebViewClient());
    for (Class<? extends Plugin> c : classes) {
      Plugin plugin;
      try {
        plugin = c.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
      plugin.setBridge(this);
      plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), plugin);
      plugin.load();
    }
  }

  public Activity getActivity() {
    return activity;
  }

  public WebView getWebView() {
    return webView;
  }

  public void setWebViewClient(BridgeWebViewClient client) {
    webView.setWebViewClient(client);
  }

  /** Runs work off the main thread. */
  public void execute(Runnable work) {
    background.execute(work);
  }

  public <I, O> ActivityResultLauncher<I> registerForActivityResult(
      ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
    return results.register("plugin-result-" + nextResultKey++, contract, callback);
  }

  /**
   * Calls a plug-in method as the web layer does: by the plug-in's name and the method's name,
   * with JSON options. The future gives the resolved JSON, or fails with the rejection message.
   */
  public CompletableFuture<JSObject> call(String pluginName, String methodName,
      JSONObject options) throws Exception {
    Plugin plugin = plugins.get(pluginName);
    Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
    if (!method.isAnnotationPresent(PluginMethod.class))
      throw new NoSuchMethodException(methodName);
    PluginCall call = new PluginCall(new JSObject(options.toString()));
    method.invoke(plugin, call);
    return call.result;
  }
}
