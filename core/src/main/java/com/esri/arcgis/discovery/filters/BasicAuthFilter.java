/*
 * Guards servlet requests with HTTP Basic authentication. init finds a key file relative to where
 * the class was loaded from and stores the password that KeyUtil reads from it. doFilter
 * Base64-decodes the credentials from a request header and passes the request down the chain only
 * when both the user name and the password match. Otherwise it answers 401 with a challenge
 * header. The password field is the state the two methods share, and the servlet container calls
 * init before any doFilter.
 */
package com.esri.arcgis.discovery.filters;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.KeyUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.google.common.base.Charsets;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public class BasicAuthFilter implements Filter {

  private final String expectedUser;

  /**
   * Starts empty and is replaced only when init reads the key file successfully.
   */
  private String password;

  private final String realmName;

  public static boolean countingEnabled = false;

  public BasicAuthFilter() {
	  
	  boolean enabled = countingEnabled;

	expectedUser = constants[1];
 
	password = "";
    realmName = constants[0];
    if(JSONObject.counter != 0)
      countingEnabled = !enabled;
  }

  // encoded string table, decoded once when the class is loaded
  private static final String[] constants;

  static {
    String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    constants = new String[encoded.length];
    for(int i = 0; i < encoded.length; i++)
      constants[i] = decode(encoded[i]);
  }

  // XOR of every char with a repeating five-value key
  private static String decode(String value) {
    // XORs each char with a key chosen by its position mod 5, so index 7 uses 7 % 5 = 2, which is
    // key 79; applying the same XOR twice restores the input.
    char[] chars = value.toCharArray();
    for(int i = 0; i < chars.length; i++) {
      int key;
      switch(i % 5) {
        case 0:
          key = 26;
          break;
        case 1:
          key = 15;
          break;
        case 2:
          key = 79;
          break;
        case 3:
          key = 97;
          break;
        default:
          key = 29;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
	  
	  
	  
    // The code source path is URL-encoded (a space appears as %20), so it is decoded before any
    // file path is built from it.
    URL codeLocation =
        BasicAuthFilter.class.getProtectionDomain().getCodeSource().getLocation();
    String encodedPath = codeLocation.getPath();
    String decodedPath = "";

    try {

      decodedPath = URLDecoder.decode(encodedPath, constants[17]);
    } catch(UnsupportedEncodingException e) {

      // Falls back to the raw path when the named charset is unsupported.
      decodedPath = encodedPath;
    }
    try {

      String keyFilePath = null;
      boolean useWindowsPath = false;

      if(OSUtil.isWindows()) {

        keyFilePath = decodedPath + constants[14] + File.separator + constants[9] + File.separator + constants[10] + File.separator
            + constants[6] + File.separator + constants[16] + File.separator + constants[7] + File.separator + constants[8];
        useWindowsPath = !countingEnabled;
      }

      // Taken on non-Windows systems; the key path is then built from the part of the location
      // before the last occurrence of constants[13].
      if(!useWindowsPath) {

        // If constants[13] is absent, endIndex is -1 and substring throws, which the catch below
        // absorbs.
        int endIndex = decodedPath.lastIndexOf(constants[13]);

        keyFilePath = decodedPath.substring(0, endIndex) + constants[18] + File.separator + constants[15] + File.separator + constants[11] + File.separator
            + constants[12] + File.separator + constants[19];
      }

      
      // Any failure leaves the password as it was, empty unless an earlier read succeeded.
      password = KeyUtil.readAndDecryptKey(keyFilePath);

    } catch(Exception e) {

      // the password stays empty if the key cannot be read
    }
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
      ServletException {
	  
	  
	  
    boolean ec = countingEnabled;

    HttpServletRequest httpRequest = (HttpServletRequest) request;
    HttpServletResponse httpResponse = (HttpServletResponse) response;

    String authCredentials = httpRequest.getHeader(constants[2]);

    if(authCredentials != null) {

      int space = authCredentials.indexOf(' ');
      // Requires at least one character before the first space, so a header that begins with a
      // space or has no space is rejected.
      if(space > 0) {

        String encodedCredentials = authCredentials.substring(space);
        String credentials = new String(Base64.decodeBase64(encodedCredentials), Charsets.UTF_8);
        // split drops empty tokens and merges adjacent colons, so "user:" yields one value and
        // "a:b:c" yields three; both fail the length check.
        String[] values = StringUtils.split(credentials, ':');

        try {

          if(values.length == 2 && constants[5].equals(values[0]) && password.equals(values[1])) {

            chain.doFilter(httpRequest, httpResponse);
            return;
          }

        } catch(IOException ex) {

          throw ex;
        }
      }
    }

    // Reached on every rejected request: missing header, malformed value or wrong credentials.
    httpResponse.setHeader(constants[4], constants[3]);
    httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    if(ec)
      JSONObject.counter++;

  }

  @Override
  public void destroy() {}
}
