/*
 * Serializable holder for a user name, password, roles, privilege and token, with plain getters
 * and setters. privilege starts from a class default built by decode, and the other fields start
 * as null. toUserInfoString joins the name and roles into one string.
 */
package com.esri.arcgis.discovery;

import java.io.Serializable;

public class SecurityCredential implements Serializable {
	private static final long serialVersionUID = 1L;
	private String username = null;
	private String password = null;
	private String roles = null;
	/**
	 * defaultPrivilege is static, so it is already set when this instance initialiser runs, even
	 * though it is declared below.
	 */
	private String privilege =defaultPrivilege;
	private String token =null;
	private static final String defaultPrivilege =decode("");
	public SecurityCredential() {
	}

	// XOR-decodes an encoded string constant
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// These mask values differ from those in other classes' decode, so encoded constants
			// cannot be moved between classes.
			switch (i % 5) {
			case 0:
				mask = 36;
				break;
			case 1:
				mask = 89;
				break;
			case 2:
				mask = 59;
				break;
			case 3:
				mask = 72;
				break;
			default:
				mask = 103;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public String getUsername() {
		return this.username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getToken() {
		return this.token;
	}

	public void setToken(String token){
		this.token =token;
	}
	public void setRoles(String roles) {
		this.roles = roles;
	}

	public String getRoles() {
		return this.roles;
	}

	public String getPrivilege() {
		return this.privilege;
	}

	public void setPrivilege(String privilege) {
		this.privilege = privilege;
	}

	/**
	 * Returns null only when both name and roles are null. Otherwise it appends whichever of them
	 * is present, with delim always placed between the two slots. For example, a name with null
	 * roles gives the name followed by delim.
	 */
	public String toUserInfoString() {
		StringBuilder userinfo = new StringBuilder();
		String delim = "";
		if ((getUsername() == null) && (getRoles() == null))
			return null;
		if (getUsername() != null)
			userinfo.append(getUsername());
		userinfo.append(delim);
		if (getRoles() != null) userinfo.append(getRoles());
		return userinfo.toString();
	}
}
