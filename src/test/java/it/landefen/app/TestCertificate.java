/*
 * The certificate is self-signed and carries the four host names that the TLS MockWebServer stands
 * in for as alternative names. The trust store is a temporary PKCS12 file, deleted when the JVM
 * exits, with the password the trust properties name.
 */
package it.landefen.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;

import okhttp3.tls.HeldCertificate;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Before any test, as OkHttp's client is built once: the providers' hosts' certificate, trusted
 * through javax.net.ssl.trustStore, and handed as PEM to the tests (in Robolectric's class loader).
 */
public class TestCertificate extends RunListener {

  @Override
  public void testRunStarted(Description description) throws Exception {
    HeldCertificate cert = new HeldCertificate.Builder()
        .addSubjectAlternativeName("graph.microsoft.com")
        .addSubjectAlternativeName("files.example.org")
        .addSubjectAlternativeName("content.dropboxapi.com")
        .addSubjectAlternativeName("www.googleapis.com")
        .build();
    KeyStore trust = KeyStore.getInstance("PKCS12");
    trust.load(null, null);
    // The entry trusts this certificate directly, with no authority above it.
    trust.setCertificateEntry("test", cert.certificate());
    File file = File.createTempFile("trust", ".p12");
    file.deleteOnExit();
    try (OutputStream out = new FileOutputStream(file)) {
      trust.store(out, "test".toCharArray());
    }
    System.setProperty("javax.net.ssl.trustStore", file.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "test");
    // Certificate and private key are joined in one string, the form HeldCertificate.decode reads
    // back in MediaTest.
    System.setProperty("test.certificate", cert.certificatePem() + cert.privateKeyPkcs8Pem());
  }
}
