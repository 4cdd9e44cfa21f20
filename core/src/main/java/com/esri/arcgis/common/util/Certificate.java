package com.esri.arcgis.common.util;

import java.util.List;

/*
 * What KeyStoreUtil reads of a keystore entry's certificate.
 */
public class Certificate {
	private final String alias;
	private String issuer;
	private String subject;
	private List<String> subjectAlternativeNames;
	private String validFrom;
	private String validUntil;
	private String keyAlgorithm;
	private int keySize;
	private String serialNumber;
	private int version;
	private String signatureAlgorithm;
	private List<String> keyUsage;
	private String md5Fingerprint;
	private String sha1Fingerprint;
	private String sha256Fingerprint;

	public Certificate(String alias) {
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public List<String> getSubjectAlternativeNames() {
		return subjectAlternativeNames;
	}

	public void setSubjectAlternativeNames(List<String> subjectAlternativeNames) {
		this.subjectAlternativeNames = subjectAlternativeNames;
	}

	public String getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(String validFrom) {
		this.validFrom = validFrom;
	}

	public String getValidUntil() {
		return validUntil;
	}

	public void setValidUntil(String validUntil) {
		this.validUntil = validUntil;
	}

	public String getKeyAlgorithm() {
		return keyAlgorithm;
	}

	public void setKeyAlgorithm(String keyAlgorithm) {
		this.keyAlgorithm = keyAlgorithm;
	}

	public int getKeySize() {
		return keySize;
	}

	public void setKeySize(int keySize) {
		this.keySize = keySize;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public void setSignatureAlgorithm(String signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}

	public List<String> getKeyUsage() {
		return keyUsage;
	}

	public void setKeyUsage(List<String> keyUsage) {
		this.keyUsage = keyUsage;
	}

	public String getMd5Fingerprint() {
		return md5Fingerprint;
	}

	public void setMd5Fingerprint(String md5Fingerprint) {
		this.md5Fingerprint = md5Fingerprint;
	}

	public String getSha1Fingerprint() {
		return sha1Fingerprint;
	}

	public void setSha1Fingerprint(String sha1Fingerprint) {
		this.sha1Fingerprint = sha1Fingerprint;
	}

	public String getSha256Fingerprint() {
		return sha256Fingerprint;
	}

	public void setSha256Fingerprint(String sha256Fingerprint) {
		this.sha256Fingerprint = sha256Fingerprint;
	}
}
