package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

import javax.management.remote.JMXAuthenticator;
import javax.security.auth.Subject;

/*
 * Guards the JMX connector: the server side writes a new secret into the etc folder,
 * and clients of the same installation read it from there to log in.
 */
public class AGSAuthenticator implements JMXAuthenticator {
	private static final String USER = "jmx";
	private final String secret;

	public AGSAuthenticator(boolean isServer, String etcDir) throws IOException {
		String path = etcDir + File.separator + "jmx.secret";
		if (isServer) {
			FileUtil.writeStringToFile(path, UUID.randomUUID().toString(), true);
		}
		secret = FileUtil.readFileAsString(path);
	}

	public String[] getCredentials() {
		return new String[] { USER, secret };
	}

	@Override
	public Subject authenticate(Object credentials) {
		if (credentials instanceof String[] && Arrays.equals((String[]) credentials, getCredentials()))
			return new Subject();
		throw new SecurityException("invalid JMX credentials");
	}
}
