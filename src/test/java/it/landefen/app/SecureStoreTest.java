/*
 * Robolectric tests of secureSet and secureGet, which keep values through SecureStore. They check
 * that values round-trip and are not stored in the clear, and how removal, bad keys and a missing
 * Keystore are handled. An AndroidKeyStoreProvider is installed once for the whole class.
 */
package it.landefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.getcapacitor.JSObject;

import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureStoreTest {

  @BeforeClass
  public static void installKeystore() {
    Security.addProvider(new AndroidKeyStoreProvider());
  }

  private static JSObject key(String key) {
    return new JSObject().put("key", key);
  }

  @Test
  public void keepsEachValueEncrypted() throws Exception {
    TestApp app = new TestApp();
    app.call("secureSet", key("drive-token").put("value", "abc"));
    app.call("secureSet", key("webdav-2").put("value", "plain text value"));
    assertEquals("abc", app.call("secureGet", key("drive-token")).getString("value"));
    assertEquals("plain text value", app.call("secureGet", key("webdav-2")).getString("value"));
    String stored = app.activity.getSharedPreferences("landefen-secure", Context.MODE_PRIVATE)
        .getString("webdav-2", "");
    // The stored text must exist and must not contain the value in the clear.
    assertFalse(stored.isEmpty() || stored.contains("plain text value"));
    // A key never set resolves with no value field at all.
    assertFalse(app.call("secureGet", key("never-set")).has("value"));
    // With no value, the key is removed.
    app.call("secureSet", key("drive-token"));
    assertFalse(app.call("secureGet", key("drive-token")).has("value"));
    assertEquals("plain text value", app.call("secureGet", key("webdav-2")).getString("value"));
  }

  @Test
  public void rejectsBadKeysAndAMissingKeystore() throws Exception {
    TestApp app = new TestApp();
    // Keys with an upper case letter or a slash are refused, on reads and writes alike.
    for (String bad : new String[] {"Token", "a/b"}) {
      assertEquals("Chiave non valida", app.rejection("secureGet", key(bad)));
      assertEquals("Chiave non valida", app.rejection("secureSet", key(bad).put("value", "x")));
    }
    // Removing the provider makes key() fail, and secureSet rejects with its own message. The
    // finally block restores the provider for the other tests.
    Security.removeProvider("AndroidKeyStore");
    try {
      assertEquals("Impossibile salvare l'accesso in modo sicuro",
          app.rejection("secureSet", key("drive-token").put("value", "abc")));
    } finally {
      Security.addProvider(new AndroidKeyStoreProvider());
    }
  }
}
