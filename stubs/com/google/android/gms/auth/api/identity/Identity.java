/*
 * Offers only the authorization client, unlike Play services.
 */
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

/**
 * Stand-in for Google Play services' sign-in (Identity API), a service that can't be had here:
 * gives the authorization client.
 */
public final class Identity {
  private Identity() {
  }

  public static AuthorizationClient getAuthorizationClient(Activity activity) {
    return new AuthorizationClient(activity);
  }
}
