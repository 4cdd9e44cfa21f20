package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.cache.AccessCredentials;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Looks up cloud provider endpoints and regions from an endpoint configuration
 * that is read from a local file, a remote source or a bundled resource, and
 * then cached.
 */
public class CloudEndpointLocator {

    private static final String RESERVED_KEY;
    private static final String RESERVED_NAME;
    private static final String RESERVED_VALUE;
    private static final String RESERVED_LABEL;
    private static final String RESERVED_ENTRY;
    private static final String RESERVED_FIELD;
    private static final String RESERVED_TOKEN;

    public static final String BLOB_STORE_ENDPOINT = "";
    public static final String BLOB_STORE_PRIVATE_ENDPOINT = "";
    public static final String TABLE_STORE_ENDPOINT = "";
    public static final String TABLE_STORE_PRIVATE_ENDPOINT = "";

    private static JSONObject cachedConfig = null;
    // the provider and local file that the cached configuration was loaded for
    private static String cachedConfigSource = null;

    /** Decoded string table */
    private static final String[] decodedStrings;

    static {
        RESERVED_LABEL = reveal("");
        RESERVED_TOKEN = reveal("");
        RESERVED_ENTRY = reveal("");
        RESERVED_NAME = reveal("");
        RESERVED_FIELD = reveal("");
        RESERVED_KEY = reveal("");
        RESERVED_VALUE = reveal("");

        String[] vals = new String[15];
        vals[0] = reveal("");
        vals[1] = reveal("");
        vals[2] = reveal("");
        vals[3] = reveal("");
        vals[4] = reveal("");
        vals[5] = reveal("");
        vals[6] = reveal("");
        vals[7] = reveal("");
        vals[8] = reveal("");
        vals[9] = reveal("");
        vals[10] = reveal("");
        vals[11] = reveal("");
        vals[12] = reveal("");
        vals[13] = reveal("");
        vals[14] = reveal("");
        decodedStrings = vals;
    }

    /** XOR-decodes an encoded string literal with a five-step rotating key. */
    private static String reveal(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int k = 0; k < chars.length; k++) {
            int mask;
            switch (k % 5) {
                case 0:
                    mask = 67;
                    break;
                case 1:
                    mask = 52;
                    break;
                case 2:
                    mask = 80;
                    break;
                case 3:
                    mask = 7;
                    break;
                default:
                    mask = 46;
                    break;
            }
            chars[k] = (char) (chars[k] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * @param filepath the file path to the local content endpoints json file
     * @param region the region id
     * @return the S3 endpoint for the region from the endpoint configuration
     * @throws Exception
     */
    public static String getS3EndPoint(String filepath, String region) throws Exception {
        String[] propertyNames = {
            decodedStrings[2]
        };
        String endPoint = getProperty(AccessCredentials.Provider.AMAZON.getProviderNameInRegionsFile(), region, propertyNames, filepath);
        return endPoint;

    }

    /**
     * getS3Region - Returns the region id based on the region endpoint url.
     *
     * @param filepath
     * @param s3EndpointUrl
     * @return the region id matching the endpoint url, or null if none matches
     * @throws Exception
     */
    public static String getS3Region(String filepath, String s3EndpointUrl) throws Exception {

        String region = findRegionValue(AccessCredentials.Provider.AMAZON.getProviderNameInRegionsFile(), decodedStrings[0], s3EndpointUrl, decodedStrings[1], filepath);

        return region;
    }

    public static String getDynamoDBEndPoint(String filepath, String region) throws Exception {
        String dynamoDBPropertyName = decodedStrings[14];
        String[] propertyNames = {
            dynamoDBPropertyName
        };
        String endPoint = getProperty(AccessCredentials.Provider.AMAZON.getProviderNameInRegionsFile(), region, propertyNames, filepath);
        return endPoint;

    }

    /**
     * Finds the value named valueName in the provider's region entry whose
     * regionToMatch property equals valueToMatch (ignoring case).
     *
     * @return the matching value, or null if no entry matches
     *
     */
    private static String findRegionValue(String providerName, String regionToMatch, String valueToMatch, String valueName, String localCloudEndpointsFileName) {

        JSONObject cloudEndPoints = loadEndpointConfig(providerName, localCloudEndpointsFileName);

        if (cloudEndPoints == null) {
            throw new RuntimeException(decodedStrings[9]);
        }

        JSONArray regionsArray = cloudEndPoints.getJSONObject(providerName).optJSONArray(decodedStrings[10]);

        if (regionsArray == null) {
            return null;
        }

        for (int i = 0; i < regionsArray.length(); i++) {
            JSONObject regionNode = regionsArray.getJSONObject(i);

            if (regionNode.has(regionToMatch)) {
                if (regionNode.getString(regionToMatch).equalsIgnoreCase(valueToMatch)) {
                    if (regionNode.has(valueName)) {
                        return regionNode.getString(valueName);
                    }
                }
            }
        }
        return null;

    }

    /**
     * Determine the endpoint for the region
     *
     * @param provider
     * @param regionId
     * @param altPropertyNames The first property found in the property list will
     * be returned
     * @param localCloudStorageFilePath
     * @return the property value, or null if the provider, region or property is missing
     */
    public static String getProperty(String provider, String regionId, String[] altPropertyNames, String localCloudStorageFilePath) {

        JSONObject cloudEndPoints = loadEndpointConfig(provider, localCloudStorageFilePath);

        if (cloudEndPoints == null) {
            throw new RuntimeException(decodedStrings[11]);

        }
        if (!cloudEndPoints.has(provider)) {
            return null;
        }

        JSONArray regionInfo = cloudEndPoints.getJSONObject(provider).optJSONArray(decodedStrings[13]);
        if (regionInfo == null) {
            return null;
        }

        for (int i = 0; i < regionInfo.length(); i++) {
            JSONObject regionObject = regionInfo.getJSONObject(i);

            if (regionId.equalsIgnoreCase(regionObject.optString(decodedStrings[12]))) {
                for (String key : altPropertyNames) {
                    if (regionObject.has(key)) {
                        return regionObject.getString(key);
                    }
                }
                return null;
            }
        }
        return null;
    }

    private static String fetchRemoteText(String endpointUrl, String token) throws Exception {
        String reservedText = decodedStrings[4];
        String text = null;
        try {
            URL url = new URL(endpointUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod(decodedStrings[3]);
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return text;
            } else {
                //get the file now
                InputStream in = conn.getInputStream();
                text = StreamUtil.readStringFromStream(in);
            }
        } catch (Exception ex) {
            throw new Exception(decodedStrings[5]);
        }
        return text;
    }

    private static JSONObject loadEndpointConfig(String providerName, String localCloudEndpointsFileName) {

        String source = providerName + File.pathSeparator + localCloudEndpointsFileName;
        if (cachedConfig != null && source.equals(cachedConfigSource)) {
            return cachedConfig;
        }
        cachedConfig = null;
        cachedConfigSource = source;

        //load from local file
        try {
            String localCloudEndpointsJson = FileUtil.readFileAsString(localCloudEndpointsFileName);
            if (localCloudEndpointsJson != null && !localCloudEndpointsJson.isEmpty()) {
                cachedConfig = new JSONObject(localCloudEndpointsJson);
                return cachedConfig;
            }
        } catch (Exception ex) {

        }

        List<String> urls = new ArrayList<String>();

        // Alibaba and Huawei get an extra remote source tried first
        AccessCredentials.Provider provider = AccessCredentials.Provider.fromStringIgnoreCase(providerName);
        if (provider != null && (provider == AccessCredentials.Provider.ALIBABA || provider == AccessCredentials.Provider.HUAWEI)) {
            urls.add(decodedStrings[6]);
        }
        urls.add(decodedStrings[7]);

        for (String url : urls) {
            try {
                String json = fetchRemoteText(url, null);
                if (json != null && !json.isEmpty()) {
                    cachedConfig = new JSONObject(json);
                    return cachedConfig;
                }
            } catch (Exception ex) {

            }
        }

        // Last case -> fall back to the bundled resource
        InputStream inputStream = null;
        try {
            inputStream = FileUtil.getFileResourceAsStream(CloudEndpointLocator.class, decodedStrings[8]);
            String json = StreamUtil.readStringFromStream(inputStream);
            if (json != null && !json.isEmpty()) {
                cachedConfig = new JSONObject(json);
                return cachedConfig;
            }
        } catch (Exception ex) {

        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ee) {
                }
            }
        }

        return null;

    }

}
