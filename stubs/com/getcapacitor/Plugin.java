/*
 * getActivity and getContext both give the Bridge's activity.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for Capacitor's Android runtime: the base of a plug-in, made by the Bridge, which
 * then calls load().
 */
public class Plugin {
  private Bridge bridge;

  void setBridge(Bridge bridge) {
    this.bridge = bridge;
  }

  public void load() {
  }

  public Bridge getBridge() {
    return bridge;
  }

  public Activity getActivity() {
    return bridge.getActivity();
  }

  public Context getContext() {
    return bridge.getActivity();
  }
}
