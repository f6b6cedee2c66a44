/*
 * Getters give the default when a value has another type. resolve and reject complete the future
 * that Bridge.call returns.
 */
package com.getcapacitor;

import java.util.concurrent.CompletableFuture;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Capacitor's Android runtime: one call from the web layer, its JSON options and the
 * answer, which may come later on any thread.
 */
public class PluginCall {
  private final JSObject data;
  final CompletableFuture<JSObject> result = new CompletableFuture<>();

  PluginCall(JSObject data) {
    this.data = data;
  }

  public JSObject getData() {
    return data;
  }

  public String getString(String name) {
    return getString(name, null);
  }

  public String getString(String name, String defaultValue) {
    Object v = data.opt(name);
    return v instanceof String ? (String) v : defaultValue;
  }

  public Boolean getBoolean(String name, Boolean defaultValue) {
    Object v = data.opt(name);
    return v instanceof Boolean ? (Boolean) v : defaultValue;
  }

  public JSObject getObject(String name, JSObject defaultValue) {
    JSONObject v = data.optJSONObject(name);
    try {
      return v == null ? defaultValue : new JSObject(v.toString());
    } catch (JSONException e) {
      return defaultValue;
    }
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject out) {
    result.complete(out);
  }

  public void reject(String message) {
    reject(message, null);
  }

  /** The web layer sees the message; the future fails with it. */
  public void reject(String message, Exception cause) {
    result.completeExceptionally(new Exception(message, cause));
  }
}
