/*
 * Loads a key store from a file and copies one alias's X.509 certificate details into a
 * Certificate object: issuer, subject, alternative names, validity dates, key algorithm and size,
 * serial number, version, signature algorithm, key usage and three fingerprints. Two static label
 * tables are filled by decode when the class initialises. keyUsageToList uses one to turn
 * key-usage bit positions into labels, and subjectAltNamesToList uses the other for
 * alternative-name type codes. getCertificate drives the work and calls both converters.
 */
package com.esri.arcgis.common.util;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

public class KeyStoreUtil {
	/**
	 * Entry i labels bit i of the array returned by getKeyUsage.
	 */
	private static final String[] keyUsageNames = { decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode("") };
	/**
	 * Index 0 labels type 2, index 1 labels type 1 and index 2 labels type 7 in
	 * subjectAltNamesToList.
	 */
	private static final String[] sanTypePrefixes = { decode(""), decode(""), decode("") };

	// XOR-decodes an encoded string constant
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// The mask depends on the position modulo 5, so characters 0, 5, 10 and so on share a
			// mask. XOR is its own inverse, so applying decode twice gives back the input.
			switch (i % 5) {
			case 0:
				mask = 28;
				break;
			case 1:
				mask = 26;
				break;
			case 2:
				mask = 38;
				break;
			case 3:
				mask = 61;
				break;
			default:
				mask = 70;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * The store type is the JVM default, and a missing file or a wrong password fails in load. If
	 * the alias is absent or its certificate is not X.509, the returned Certificate carries only
	 * the alias.
	 */
	public static Certificate getCertificate(String keyStoreAlias, String keyStoreFile,
			String keyStorePassword) throws Exception {
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream in = new FileInputStream(keyStoreFile)) {
			ks.load(in, keyStorePassword.toCharArray());
		}

		java.security.cert.Certificate selected = ks.getCertificate(keyStoreAlias);
		Certificate cert = new Certificate(keyStoreAlias);

		if ((selected != null) && ((selected instanceof X509Certificate))) {
			X509Certificate x509Cert = (X509Certificate) selected;
			try {
				cert.setIssuer(x509Cert.getIssuerDN().getName());
				cert.setSubject(x509Cert.getSubjectDN().getName());
				cert.setSubjectAlternativeNames(subjectAltNamesToList(x509Cert.getSubjectAlternativeNames()));

				cert.setValidFrom(x509Cert.getNotBefore().toString());
				cert.setValidUntil(x509Cert.getNotAfter().toString());

				cert.setKeyAlgorithm(x509Cert.getPublicKey().getAlgorithm());
				if ((x509Cert.getPublicKey() instanceof RSAPublicKey)) {
					RSAPublicKey rsaPk = (RSAPublicKey) x509Cert.getPublicKey();
					// Key size is set only for RSA keys, taken from the modulus bit length, so a
					// 2048-bit modulus gives 2048. Other algorithms leave it unset.
					cert.setKeySize(rsaPk.getModulus().bitLength());
				}
			} catch (Exception eInner) {
				throw eInner;
			}
			// BigInteger.toString(16) gives lowercase hex without leading zeros, so serial 255
			// becomes "ff".
			cert.setSerialNumber(x509Cert.getSerialNumber().toString(16));
			cert.setVersion(x509Cert.getVersion());

			cert.setSignatureAlgorithm(x509Cert.getSigAlgName());

			cert.setKeyUsage(keyUsageToList(x509Cert.getKeyUsage()));

			// Each fingerprint is a lowercase hex digest of the DER encoding; shaHex is SHA-1.
			cert.setMd5Fingerprint(DigestUtils.md5Hex(x509Cert.getEncoded()));
			cert.setSha1Fingerprint(DigestUtils.shaHex(x509Cert.getEncoded()));
			cert.setSha256Fingerprint(DigestUtils.sha256Hex(x509Cert.getEncoded()));
		}
		return cert;
	}

	/**
	 * Each element is a list whose first item is the Integer type code and whose second item is
	 * the value. Only types 1, 2 and 7 with a non-null value are kept, and other types are
	 * dropped. A null input returns an immutable empty list; otherwise the result is a new mutable
	 * list.
	 */
	private static List<String> subjectAltNamesToList(Collection<?> subjectAltNames) {
		List result = new ArrayList();
		if (subjectAltNames == null)
			return Collections.emptyList();

		for (Object c : subjectAltNames) {
			List list = (List) c;
			if ((list != null) && (list.size() >= 2)) {
				Integer type = (Integer) list.get(0);
				if (type != null) {
					String value = (String) list.get(1);
					if (value != null) {
						if (type.intValue() == 1) result.add(sanTypePrefixes[1] + value);
						if (type.intValue() == 2) result.add(sanTypePrefixes[0] + value);
						if (type.intValue() == 7) result.add(sanTypePrefixes[2] + value);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Null, which getKeyUsage returns when the extension is absent, gives an empty list. Otherwise
	 * each true position adds its label, in bit order.
	 */
	private static List<String> keyUsageToList(boolean[] keyUsage) {
		List result = new ArrayList();
		if (keyUsage == null)
			return result;
		for (int i = 0; i < keyUsage.length; i++)
			if (keyUsage[i] != false) {
				result.add(keyUsageNames[i]);
			}
		return result;
	}
}
