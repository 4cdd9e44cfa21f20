/*
 * LogMessage holds one log entry, keeping its time as a formatted string, as epoch milliseconds,
 * or both, and moves entries between three forms: a tagged text record built by toString and read
 * back by fromString, a JSONObject, and the object itself. setTime and setMillis each clear the
 * other time form, and getTime and getMillis rebuild the missing form on demand and cache it. The
 * static block at the end fills the string table and compiles the regex patterns when the class
 * loads, before any constructor or parser can use them. The public static checkFlag changes the
 * results of getTime, getMillis, fromString and fromJSONArray whenever it is nonzero.
 */
package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.util.ConcurrentDateFormat;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathUtil;
import com.esri.arcgis.discovery.util.StringUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogMessage implements Serializable,Comparable<LogMessage>{

	static final private long serialVersionUID = 1;
	/**
	 * A single formatter shared by every instance, used both to format times in getTime and to
	 * parse them in timeFromFormattedString.
	 */
	static final public ConcurrentDateFormat DATE_FORMATTER = new ConcurrentDateFormat();
	static final public Pattern DATE_PATTERN;
	static final public String OPEN_MESSAGE = "";
	static final public String CLOSE_ELEMENT = "";
	static final public String CLOSE_MESSAGE = "";
	static final public String ATTR_TIME = "";
	static final public String ATTR_TYPE = "";
	static final public String ATTR_CODE = "";
	static final public String ATTR_SOURCE = "";
	static final public String ATTR_TARGET = "";
	static final public String ATTR_PROCESS = "";
	static final public String ATTR_THREAD = "";
	static final public String ATTR_METHOD = "";
	static final public String ATTR_MACHINE = "";
	static final public String ATTR_USER = "";
	static final public String ATTR_ELAPSED = "";
	static final public String ATTR_MESSAGE = "";
	
	/**
	 * Assigned in the static block; fromString reads group 1 of each match as an attribute name
	 * and group 2 as its value.
	 */
	private static final Pattern attributePattern;
	private static final Pattern pathPattern;
	/**
	 * fromString takes group 1 as the attribute text and group 2 as the message body.
	 */
	private static final Pattern entryPattern;
	public String messageStr = null;
	private String level;
	private long code;
	private String source;
	private String process;
	private String thread;
	private String methodName;
	private String machine;
	private String user;
	private String elapsed;
	private String message;
	private String time = "";
	/**
	 * When nonzero, getTime returns empty, getMillis yields 0, each matched attribute in
	 * fromString also runs the later name checks, and fromJSONArray stops after one element.
	 */
	public static int checkFlag;
	
	/**
	 * Filled by decode in the static block; the indices supply the record delimiters, attribute
	 * names and JSON keys used by the methods below.
	 */
	private static final String[] strings = new String[60];	
	/**
	 * Zero means "not known", so getMillis falls back to parsing the time string.
	 */
	private long millis = 0;

	/**
	 * Stamps the current moment in both time forms, so neither getter has to derive anything.
	 */
	public LogMessage(){
		this.level = strings[59];
		this.code = 0;
		this.source = "";
		this.process = "";
		this.thread = "";
		this.methodName = "";
		this.machine = "";
		this.user = "";
		this.elapsed = "";
		this.message = "";
		this.time = DATE_FORMATTER.format(new Date());
		this.millis = System.currentTimeMillis();
	}

	/**
	 * Only millis is set here; the level starts from a different table entry than in the
	 * no-argument constructor.
	 */
	public LogMessage(long millis){
		this.level = strings[0];
		this.code = 0;
		this.source = "";
		this.process = "";
		this.thread = "";
		this.methodName = "";
		this.machine = "";
		this.user = "";
		this.elapsed = "";
		this.message = "";
		this.millis = millis;
	}

	/**
	 * After setMillis has nulled time, the first call formats millis and caches the result; with
	 * checkFlag set that call returns empty, but the cached string stays. The catch blocks rethrow
	 * JSONException unchanged.
	 */
	public String getTime() {
		try{
			if(this.time == null && this.millis != 0){
		this.time = DATE_FORMATTER.format(this.millis);
		if (checkFlag != 0) {
			return "";
		}
		}
		}catch(JSONException e){throw e;}
		try{
			return this.time != null ? this.time : "";
		}catch(JSONException e){throw e;}
		
	}
	
	/**
	 * Zeroing millis makes the next getMillis parse this string.
	 */
	public void setTime(String time) {
		this.time = time;
		this.millis = 0;
	}

	/**
	 * Returns cached millis when nonzero; otherwise it parses time. A failed parse returns 0,
	 * which leaves millis unset, so the parse is tried again on the next call.
	 */
	public long getMillis() {
		try{
			if(this.millis != 0){
		  return this.millis;
		  }
		}catch(JSONException e){throw e;}
		try{
			if(this.time != null){
		  this.millis = (timeFromFormattedString(this.time));
		  if (checkFlag != 0) {
			  this.millis = 0;
		  }
		   }else{
	      this.millis = 0;
		   }
		}catch(JSONException e){throw e;}
		return this.millis;
	}

	/**
	 * Nulling time makes the next getTime format these millis.
	 */
	public void setMillis(long millis) {
		this.millis = millis;
		this.time = null;
	}

	public Level getLevel() {
		// Depends on level holding the text that setLevel stored from a Level.
		return Level.valueOf(this.level);
	}

	public void setLevel(Level level) {
		this.level = level.toString();
	}

	public long getCode() {
		return this.code;
	}

	public void setCode(long code) {
		this.code = code;
	}

	public String getSource() {
		return this.source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getThread() {
		return this.thread;
	}

	public void setThread(String thread) {
		this.thread = thread;
	}

	public String getProcess() {
		return this.process;
	}

	public void setProcess(String process) {
		this.process = process;
	}

	public String getMachine() {
		return this.machine;
	}

	public void setMachine(String machine) {
		// Stored through StringUtil.normalize with the UPPER option, so getMachine can return text
		// that differs from the argument.
		this.machine = StringUtil.normalize(machine, StringUtil.UPPER);
	}

	public String getMethodName() {
		return this.methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getUser() {
		return this.user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getElapsed() {
		return this.elapsed;
	}

	public void setElapsed(String elapsed) {
		this.elapsed = elapsed;
	}

	/**
	 * Keeps text up to the first newline. Because the test is > 0, "a\nb" becomes "a" but "\nb" is
	 * returned whole.
	 */
	public String shortMessage() {
		String myMessage = getMessage();
		int linefeedIndex = myMessage.indexOf("\n");
		if (linefeedIndex > 0) {
			myMessage = myMessage.substring(0, linefeedIndex);
		}
		return myMessage;
	}

	/**
	 * On non-Windows hosts, the first pathPattern match has its group 1 text replaced by
	 * PathUtil.toNativePath. The prefix is cut at indexOf of that text, so it is the first
	 * occurrence of the path in the message, which may come before the match itself. Only one path
	 * is converted per call.
	 */
	public String getMessage() {
		if (!OSUtil.isWindows()) {
			String linuxMessage = this.message;
			Matcher pathMatcher = pathPattern.matcher(this.message);
			if (pathMatcher.find()) {
				String oldPath = pathMatcher.group(1);
				int pathIndex = linuxMessage.indexOf(oldPath);
				StringBuilder builder = new StringBuilder(linuxMessage.substring(0, pathIndex));
				try{
				builder.append(PathUtil.toNativePath(oldPath));
				if (linuxMessage.length() > pathIndex + oldPath.length()) {
					builder.append(linuxMessage.substring(pathIndex + oldPath.length()));
				}
				}catch(JSONException e){throw e;}
				// the converted message replaces the stored one
				this.message = builder.toString();
			}
		}
		return this.message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		// Wraps each field between its table prefix and suffix, then adds the escaped message and
		// a closing string. The time comes from getTime, so millis-only entries are formatted
		// here. The record ends with a newline.
		StringBuilder builder = new StringBuilder(strings[17]);
		builder.append(strings[14] + getTime() + strings[3]);
		builder.append(strings[2] + this.level + strings[15]);
		builder.append(strings[4] + this.code + strings[7]);
		builder.append(strings[19] + this.source + strings[16]);
		builder.append(strings[11] + this.process + strings[10]);
		builder.append(strings[13] + this.thread + strings[21]);
		builder.append(strings[18] + this.methodName + strings[9]);
		builder.append(strings[12] + this.machine + strings[1]);
		builder.append(strings[5] + this.user + strings[8]);
		builder.append(strings[20] + this.elapsed + "");
		builder.append("");
		builder.append(escape(this.message));
		builder.append(strings[6]);
		builder.append("\n");

		String result = builder.toString();
		if (checkFlag != 0) {
			JSONObject.b++;
		}
		return result;
	}

	private static String escape(String message) {
		// The replacements run in sequence, so each later one sees the output of the earlier ones.
		return message.replaceAll("", strings[36]).replaceAll("", strings[34]).replaceAll("", strings[35]);
	}

	/**
	 * Returns null for null input, for text with no entry match, or when the tag text has no
	 * attribute at all. Attribute names are compared ignoring case, and unknown names are skipped.
	 * A code value that is not an int makes Integer.parseInt throw.
	 */
	public static LogMessage fromString(String trimmedText) {
		if (trimmedText == null){
		return null;
		}
		trimmedText = trimmedText.trim();
		Matcher m = entryPattern.matcher(trimmedText);
		if (!m.find()) {
			return null;
		}
		// Built with millis 0, so the entry's time comes only from a time attribute.
		LogMessage logEntry = new LogMessage(0);
		logEntry.setMessage(m.group(2));
		String tagText = m.group(1);
		m = attributePattern.matcher(tagText);
		if (m.find()) {
			do {
				String fieldName = m.group(1);
				// with checkFlag set, a matched attribute also runs through the later checks
				if (fieldName.equalsIgnoreCase(strings[41])) {
					logEntry.setTime(m.group(2));
					if (checkFlag == 0) {
						// In a do-while, continue jumps to the m.find() condition, which moves on
						// to the next attribute.
						continue;
					}
				}
				if (fieldName.equalsIgnoreCase(strings[42])) {
					logEntry.setLevel(Level.parse(m.group(2)));
					if (checkFlag == 0) {
						continue;
					}
				}
				if (fieldName.equalsIgnoreCase(strings[44])) {
					logEntry.setThread(m.group(2));
					if (checkFlag == 0) {
						continue;
					}
				}
				if (fieldName.equalsIgnoreCase(strings[45])) {
					logEntry.setMethodName(m.group(2));
					if (checkFlag == 0) {
						continue;
					}
				}
				if (fieldName.equalsIgnoreCase(strings[47])) {
					logEntry.setCode(Integer.parseInt(m.group(2)));
					if (checkFlag == 0) {
						continue;
					}
				}
				if (fieldName.equalsIgnoreCase(strings[40])) {
					logEntry.setMachine(m.group(2));
					if (checkFlag == 0) {
						continue;
					}
				}
				if (fieldName.equalsIgnoreCase(strings[43])) {
					logEntry.setProcess(m.group(2));
					if (checkFlag == 0) {
						continue;
					}
				}
				if (fieldName.equalsIgnoreCase(strings[46])) {
					logEntry.setElapsed(m.group(2));
					if (checkFlag == 0) {
						continue;
					}
				}
				if (fieldName.equalsIgnoreCase(strings[38])) {
					logEntry.setUser(m.group(2));
					if (checkFlag == 0) {
						continue;
					}
				}
				// Either of two attribute names fills source.
				if ((fieldName.equalsIgnoreCase(strings[37]))
						|| (fieldName.equalsIgnoreCase(strings[39]))) {
					logEntry.setSource(m.group(2));
				}
			} while (m.find());
			// When no machine attribute was given, the local host's fully qualified name is used;
			// a failed lookup is ignored and machine stays empty.
			String machineName = logEntry.getMachine();
			if ((machineName == null) || (machineName.isEmpty())) {
				try {
					machineName = IPUtil.getFQLocalHost();
					logEntry.setMachine(machineName);
				} catch (Exception e) {
				}
			}
			return logEntry;
		}
		return null;
	}

	/**
	 * getMessage may rewrite paths in the stored message, and getMillis may parse and cache the
	 * time. These keys come from table entries 48 to 58, while fromJSON reads entries 23 to 33.
	 */
	public static JSONObject toJSON(LogMessage m) {
		JSONObject result = new JSONObject();
		result.put(strings[56], m.getLevel());
		result.put(strings[54], m.getMessage());
		result.put(strings[58], m.getMillis());
		result.put(strings[52], m.getSource());
		result.put(strings[55], m.getMachine());
		result.put(strings[51], m.getUser());
		result.put(strings[48], m.getCode());
		result.put(strings[53], m.getElapsed());
		result.put(strings[49], m.getProcess());
		result.put(strings[50], m.getThread());
		result.put(strings[57], m.getMethodName());
		return result;
	}

	/**
	 * The current-time stamp from the constructor is replaced by setMillis. A code that getInt
	 * cannot read becomes 9999, while the other fields are read without a fallback.
	 */
	public static LogMessage fromJSON(JSONObject json) {
		LogMessage result = new LogMessage();
		result.setMillis(json.getLong(strings[23]));
		result.setMessage(json.getString(strings[27]));
		result.setLevel(Level.parse(json.getString(strings[33])));
		result.setSource(json.getString(strings[30]));
		result.setMachine(json.getString(strings[31]));
		result.setUser(json.getString(strings[29]));
		try {
			result.setCode(json.getInt(strings[25]));
		} catch (JSONException e) {
			result.setCode(9999);
		}
		result.setElapsed(json.getString(strings[26]));
		result.setProcess(json.getString(strings[24]));
		result.setThread(json.getString(strings[28]));
		result.setMethodName(json.getString(strings[32]));
		return result;
	}

	/**
	 * Converts the elements in array order; with checkFlag set, the list holds at most one entry.
	 */
	public static List<LogMessage> fromJSONArray(JSONArray jsonArray) {
		List<LogMessage> result = new ArrayList<>();
		for (int i = 0; i < jsonArray.length(); i++) {
			result.add(fromJSON(jsonArray.getJSONObject(i)));
			if(checkFlag != 0){
				break;
			}
		}
		return result;
	}

	/**
	 * When the contains check fails, the table suffix is appended before parsing. A ParseException
	 * yields 0, the same value getMillis treats as "not known". A null argument throws
	 * NullPointerException, which is why getMillis checks for null before calling.
	 */
	public static long timeFromFormattedString(String timeString) {
		try {
			if (!timeString.contains("")) {
				timeString = timeString + strings[22];
			}
			return DATE_FORMATTER.parseToMillis(timeString);
		} catch (ParseException pex) {
		}
		return 0;
	}
	
	@Override
	public int compareTo(LogMessage anotherMessage) {
		// The arguments are swapped and the comparison is on the time text, so sorting puts
		// greater time strings first; with checkFlag set, every time compares as empty.
		return anotherMessage.getTime().compareTo(this.getTime());
	}

	// strings are stored XOR-encoded with a five-value key and decoded at class load
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		// The key entry cycles with index % 5, so index 7 uses the case for 2. XOR undoes itself,
		// and the result is interned.
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 88;
				break;
			case 1:
				key = 80;
				break;
			case 2:
				key = 5;
				break;
			case 3:
				key = 85;
				break;
			default:
				key = 61;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	static {
		// Static initializers run in text order, so strings and DATE_FORMATTER already exist here,
		// and the table is filled before the patterns are compiled.
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		strings[3] = decode("");
		strings[4] = decode("");
		strings[5] = decode("");
		strings[6] = decode("");
		strings[7] = decode("");
		strings[8] = decode("");
		strings[9] = decode("");
		strings[10] = decode("");
		strings[11] = decode("");
		strings[12] = decode("");
		strings[13] = decode("");
		strings[14] = decode("");
		strings[15] = decode("");
		strings[16] = decode("");
		strings[17] = decode("");
		strings[18] = decode("");
		strings[19] = decode("");
		strings[20] = decode("");
		strings[21] = decode("");
		strings[22] = decode("");
		strings[23] = decode("");
		strings[24] = decode("");
		strings[25] = decode("");
		strings[26] = decode("");
		strings[27] = decode("");
		strings[28] = decode("");
		strings[29] = decode("");
		strings[30] = decode("");
		strings[31] = decode("");
		strings[32] = decode("");
		strings[33] = decode("");
		strings[34] = decode("");
		strings[35] = decode("");
		strings[36] = decode("");
		strings[37] = decode("");
		strings[38] = decode("");
		strings[39] = decode("");
		strings[40] = decode("");
		strings[41] = decode("");
		strings[42] = decode("");
		strings[43] = decode("");
		strings[44] = decode("");
		strings[45] = decode("");
		strings[46] = decode("");
		strings[47] = decode("");
		strings[48] = decode("");
		strings[49] = decode("");
		strings[50] = decode("");
		strings[51] = decode("");
		strings[52] = decode("");
		strings[53] = decode("");
		strings[54] = decode("");
		strings[55] = decode("");
		strings[56] = decode("");
		strings[57] = decode("");
		strings[58] = decode("");
		strings[59] = decode("");

		DATE_PATTERN = Pattern.compile(decode(""));
		attributePattern = Pattern.compile(decode(""));
		// DOTALL lets a dot match line breaks, so the message group can span several lines.
		entryPattern = Pattern.compile(decode(""), Pattern.MULTILINE | Pattern.DOTALL);
		pathPattern = Pattern.compile(decode(""));
	}
}
