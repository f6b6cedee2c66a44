/*
 * Keeps grants in this app's SharedPreferences and returns random UUID tokens, unlike Play
 * services, which keeps grants per Google account and issues OAuth access tokens.
 */
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Google Play services' sign-in (Identity API). A scope needs consent until the
 * consent screen's answer grants it; the grants are kept in the app's SharedPreferences, and each
 * token is made here.
 */
public class AuthorizationClient {
  /** The consent screen's intent, which carries the scopes it asks for. */
  private static final String CONSENT = "com.google.android.gms.auth.api.identity.CONSENT";
  private static final String SCOPES = "scopes";
  private final Activity activity;

  AuthorizationClient(Activity activity) {
    this.activity = activity;
  }

  public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
    ArrayList<String> wanted = new ArrayList<>();
    for (Scope s : request.scopes) wanted.add(s.getScopeUri());
    if (granted().getStringSet(SCOPES, new HashSet<>()).containsAll(wanted))
      return Tasks.forResult(new AuthorizationResult(UUID.randomUUID().toString(), null));
    // Consent is shown by an activity in this app, not by Play services' own screen.
    Intent screen = new Intent(CONSENT).setPackage(activity.getPackageName())
        .putStringArrayListExtra(SCOPES, wanted);
    return Tasks.forResult(new AuthorizationResult(null,
        PendingIntent.getActivity(activity, 0, screen, PendingIntent.FLAG_IMMUTABLE)));
  }

  /** The consent screen's answer: its data grants the scopes; no data means it was backed out of. */
  public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
    if (data == null || data.getStringArrayListExtra(SCOPES) == null)
      throw new ApiException(new Status(CommonStatusCodes.CANCELED));
    Set<String> all = new HashSet<>(granted().getStringSet(SCOPES, new HashSet<>()));
    all.addAll(data.getStringArrayListExtra(SCOPES));
    granted().edit().putStringSet(SCOPES, all).apply();
    return new AuthorizationResult(UUID.randomUUID().toString(), null);
  }

  private SharedPreferences granted() {
    return activity.getSharedPreferences("identity-grants", Context.MODE_PRIVATE);
  }
}
