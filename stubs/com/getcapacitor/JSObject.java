/*
 * put rethrows JSONException unchecked, and the int put goes through the same method.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Capacitor's Android runtime: a JSONObject whose put and getString throw no checked
 * exception.
 */
public class JSObject extends JSONObject {

  public JSObject() {
  }

  public JSObject(String json) throws JSONException {
    super(json);
  }

  @Override
  public JSObject put(String name, Object value) {
    try {
      super.put(name, value);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    return this;
  }

  @Override
  public JSObject put(String name, int value) {
    return put(name, (Object) value);
  }

  /** The value as a string, or null for a missing key. */
  @Override
  public String getString(String name) {
    return optString(name, null);
  }
}
