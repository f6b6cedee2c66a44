/*
 * set and get both fetch the key through key(), which creates the Keystore entry the first time it
 * is needed, so a device's first set makes the key and later calls reuse it. get turns any failure
 * to decrypt into null, as if the value had never been set. set passes failures on to its caller,
 * which decides how to report them.
 */
package it.landefen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Values encrypted with an AES-GCM key kept in the Android Keystore, stored with their IV in the
 * app's private SharedPreferences as "iv:ciphertext", both in Base64.
 */
final class SecureStore {

  private static final String KEYSTORE = "AndroidKeyStore";
  private static final String ALIAS = "landefen-secure-store";
  private static final String GCM = "AES/GCM/NoPadding";

  private SecureStore() {
  }

  /** The plain value, or null for a key never set or a value that can't be read back. */
  static String get(Context ctx, String key) {
    String stored = prefs(ctx).getString(key, null);
    if (stored == null) return null;
    try {
      // Limit 2 splits at the first colon only: the IV comes before it and the ciphertext after.
      String[] parts = stored.split(":", 2);
      Cipher cipher = Cipher.getInstance(GCM);
      cipher.init(Cipher.DECRYPT_MODE, key(),
          new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
      return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
          StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | IOException e) {
      return null;
    }
  }

  /** A null value removes the key; throws when the value can't be stored securely. */
  static void set(Context ctx, String key, String value)
      throws GeneralSecurityException, IOException {
    if (value == null) {
      prefs(ctx).edit().remove(key).apply();
      return;
    }
    Cipher cipher = Cipher.getInstance(GCM);
    // No IV is passed, so the Keystore picks a fresh random one for each encryption. It is read
    // back with getIV and stored beside the ciphertext, because get needs it to decrypt.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
    prefs(ctx).edit().putString(key, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
        + ":" + Base64.encodeToString(sealed, Base64.NO_WRAP)).apply();
  }

  private static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences("landefen-secure", Context.MODE_PRIVATE);
  }

  /** The Keystore's key, made on first use. */
  private static SecretKey key() throws GeneralSecurityException, IOException {
    KeyStore ks = KeyStore.getInstance(KEYSTORE);
    // The Android Keystore is opened with load(null); it takes no stream or password.
    ks.load(null);
    SecretKey key = (SecretKey) ks.getKey(ALIAS, null);
    if (key != null) return key;
    KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
    gen.init(new KeyGenParameterSpec.Builder(ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build());
    return gen.generateKey();
  }
}
