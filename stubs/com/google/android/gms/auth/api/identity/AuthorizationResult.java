/*
 * Lacks the granted scopes and server auth code that Play services' result gives.
 */
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

/**
 * Stand-in for Google Play services' sign-in (Identity API): an access token, or the consent
 * screen to show first.
 */
public final class AuthorizationResult {
  private final String accessToken;
  private final PendingIntent consent;

  AuthorizationResult(String accessToken, PendingIntent consent) {
    this.accessToken = accessToken;
    this.consent = consent;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public boolean hasResolution() {
    return consent != null;
  }

  public PendingIntent getPendingIntent() {
    return consent;
  }
}
