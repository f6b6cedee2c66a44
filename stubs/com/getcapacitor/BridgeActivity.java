/*
 * Activity results go to the Bridge's registry first and reach Activity only when no launcher
 * takes them.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Capacitor's Android runtime: the activity that hosts the Bridge. Plug-ins are
 * registered before super.onCreate, which makes the Bridge, its WebView and the plug-ins.
 */
public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> plugins = new ArrayList<>();
  private Bridge bridge;

  public void registerPlugin(Class<? extends Plugin> plugin) {
    plugins.add(plugin);
  }

  public Bridge getBridge() {
    return bridge;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bridge = new Bridge(this, plugins);
    setContentView(bridge.getWebView());
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (!bridge.results.dispatchResult(requestCode, resultCode, data))
      super.onActivityResult(requestCode, resultCode, data);
  }
}
