package com.esri.arcgis.discovery.cache;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;

/*
 * The credentials and region with which a cloud object store is reached, and the regions file
 * that lists the endpoints of each provider's regions.
 */
public class AccessCredentials {

	public enum CredentialType {
		ACCESS_KEY
	}

	public enum Provider {
		AMAZON("amazon"), ALIBABA("alibaba"), HUAWEI("huawei");

		private final String providerNameInRegionsFile;

		Provider(String providerNameInRegionsFile) {
			this.providerNameInRegionsFile = providerNameInRegionsFile;
		}

		public String getProviderNameInRegionsFile() {
			return providerNameInRegionsFile;
		}

		/*
		 * The provider listed under the given name in the regions file, or null.
		 */
		public static Provider fromStringIgnoreCase(String name) {
			for (Provider p : values()) {
				if (p.providerNameInRegionsFile.equalsIgnoreCase(name))
					return p;
			}
			return null;
		}
	}

	private final CredentialType credentialType;
	private final String username;
	private final String password;
	private final String regionString;
	private final String cloudStorageRegionsFilePath;

	public AccessCredentials(CredentialType credentialType, String username, String password, String regionString,
			String cloudStorageRegionsFilePath) {
		this.credentialType = credentialType;
		this.username = username;
		this.password = password;
		this.regionString = regionString;
		this.cloudStorageRegionsFilePath = cloudStorageRegionsFilePath;
	}

	public CredentialType getCredentialType() {
		return credentialType;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getRegionString() {
		return regionString;
	}

	public boolean isRegionSet() {
		return regionString != null && !regionString.isEmpty();
	}

	public Region getRegion() {
		return Region.getRegion(Regions.fromName(regionString));
	}

	public String getCloudStorageRegionsFilePath() {
		return cloudStorageRegionsFilePath;
	}

	/*
	 * Tells credentials apart: the cloud files keep one client for each.
	 */
	@Override
	public String toString() {
		return credentialType + ":" + username + ":" + password + "@" + regionString + ":" + cloudStorageRegionsFilePath;
	}
}
