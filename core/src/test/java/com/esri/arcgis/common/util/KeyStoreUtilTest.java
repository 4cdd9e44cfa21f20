/*
 * Checks that KeyStoreUtil.getCertificate reports a key store entry the way the JDK's
 * X509Certificate does. keytool makes a self-signed RSA key pair once, in a temporary folder. Each
 * field the reader returns is then compared with the JDK value or with the value given to keytool.
 * An unknown alias and a wrong password are checked on their own.
 */
package com.esri.arcgis.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyStoreUtilTest {
    private static final String PASS = "changeit1";
    private static final String DNAME = "CN=Test Host, OU=Unit, O=Org, C=US";

    @TempDir
    static Path dir;
    private static String store;

    @BeforeAll
    static void makeStore() throws Exception {
        store = dir.resolve("ks.p12").toString();
        // Runs the JDK's keytool so the store is a real PKCS12 file. Its output is discarded and
        // only a zero exit code is checked, so a keytool failure shows up as a failed setup.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store, "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS,
                "-alias", "srv", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", DNAME,
                // the uri entry is of a type the reader leaves out
                "-ext", "SAN=dns:host.example,ip:127.0.0.1,email:ops@host.example,uri:http://host.example",
                "-ext", "KU=digitalSignature,keyEncipherment")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, p.waitFor());
    }

    /**
     * Gives the lowercase hex of a digest, the form the fingerprints are expected in; SHA-256, for
     * example, gives 64 hex characters.
     */
    private static String hex(String algorithm, byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
    }

    @Test
    void readsTheEntryOfTheStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, PASS.toCharArray());
        }
        X509Certificate x = (X509Certificate) ks.getCertificate("srv");

        Certificate c = KeyStoreUtil.getCertificate("srv", store, PASS);
        assertEquals("srv", c.getAlias());
        assertEquals(DNAME, c.getSubject());
        // Subject and issuer are both the keytool name, because the certificate signs itself.
        assertEquals(DNAME, c.getIssuer());
        assertEquals("RSA", c.getKeyAlgorithm());
        assertEquals(2048, c.getKeySize());
        // The serial is expected in base 16 with no prefix, as BigInteger.toString(16) writes it.
        assertEquals(x.getSerialNumber().toString(16), c.getSerialNumber());
        assertEquals(3, c.getVersion());
        assertEquals(x.getSigAlgName(), c.getSignatureAlgorithm());
        assertEquals(x.getNotBefore().toString(), c.getValidFrom());
        assertEquals(x.getNotAfter().toString(), c.getValidUntil());
        byte[] der = x.getEncoded();
        // Each fingerprint is a digest of the DER encoding of the whole certificate.
        assertEquals(hex("MD5", der), c.getMd5Fingerprint());
        assertEquals(hex("SHA-1", der), c.getSha1Fingerprint());
        assertEquals(hex("SHA-256", der), c.getSha256Fingerprint());
        // the name prefixes are hidden strings: only the values are checked
        List<String> sans = c.getSubjectAlternativeNames();
        // keytool was given four names but the uri one is dropped, so three remain, in the order
        // keytool was given them.
        assertEquals(3, sans.size(), sans.toString());
        assertTrue(sans.get(0).endsWith("host.example"), sans.toString());
        assertTrue(sans.get(1).endsWith("127.0.0.1"), sans.toString());
        assertTrue(sans.get(2).endsWith("ops@host.example"), sans.toString());
        // keytool was given two key usages, digital signature and key encipherment.
        assertEquals(2, c.getKeyUsage().size());
    }

    @Test
    void unknownAliasAndWrongPassword() throws Exception {
        // An alias not in the store raises no exception: the result keeps the alias and leaves the
        // other fields null. A wrong store password surfaces as IOException.
        Certificate c = KeyStoreUtil.getCertificate("other", store, PASS);
        assertEquals("other", c.getAlias());
        assertNull(c.getSubject());
        assertNull(c.getSha256Fingerprint());
        assertThrows(IOException.class, () -> KeyStoreUtil.getCertificate("srv", store, "wrong"));
    }
}
