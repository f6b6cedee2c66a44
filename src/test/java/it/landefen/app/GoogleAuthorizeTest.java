/*
 * Robolectric tests of the plug-in's googleAuthorize call. A quiet call with no granted scope is
 * rejected. An interactive call starts a consent screen through an IntentSender and finishes on
 * its activity result. A cancelled result rejects the call. Results are fed back through the
 * shadow activity, which hands them on to the bridge's result registry.
 */
package it.landefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.getcapacitor.JSObject;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleAuthorizeTest {

  /**
   * Options for a call that must not show any screen.
   */
  private static final JSObject QUIET = new JSObject().put("interactive", Boolean.FALSE);

  /** The consent screen that was started for result. */
  private static ShadowActivity.IntentSenderRequest consent(TestApp app) {
    return shadowOf(app.activity).getLastIntentSenderRequest();
  }

  @Test
  public void consentOnceThenATokenWithNoScreen() throws Exception {
    TestApp app = new TestApp();
    // Before any consent, the quiet call is refused with NEED_CONSENT instead of opening a screen.
    assertEquals("NEED_CONSENT", app.rejection("googleAuthorize", QUIET));

    CompletableFuture<JSObject> pending = app.start("googleAuthorize", new JSObject());
    ShadowActivity.IntentSenderRequest consent = consent(app);
    assertFalse(pending.isDone());
    // The screen answers with its data, which grants the scope.
    Intent screen = shadowOf(((RoboIntentSender) consent.intentSender).getPendingIntent())
        .getSavedIntent();
    shadowOf(app.activity).callOnActivityResult(consent.requestCode, Activity.RESULT_OK, screen);
    String token = pending.get(5, TimeUnit.SECONDS).getString("token");
    assertFalse(token.isEmpty());

    // Once consent is granted, a quiet call returns a different token. It starts no second screen,
    // since the last IntentSender request is still the first one.
    String later = app.call("googleAuthorize", QUIET).getString("token");
    assertNotEquals(token, later);
    assertSame(consent, consent(app));
  }

  @Test
  public void backingOutOfTheConsentRejects() throws Exception {
    TestApp app = new TestApp();
    CompletableFuture<JSObject> pending = app.start("googleAuthorize", new JSObject());
    shadowOf(app.activity).callOnActivityResult(consent(app).requestCode,
        Activity.RESULT_CANCELED, null);
    ExecutionException e = assertThrows(ExecutionException.class,
        () -> pending.get(5, TimeUnit.SECONDS));
    assertEquals("Accesso a Google annullato.", e.getCause().getMessage());
  }
}
