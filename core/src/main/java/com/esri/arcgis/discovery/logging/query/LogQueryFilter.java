/*
 * Decides whether a log message passes a filter held as JSON, with different rules for server and
 * portal queries. The constructor parses the JSON, and doesMessagePass combines the private
 * matchers, which test the component, code, process ID and user. Each criterion is read from the
 * JSON once, on first use, into a sorted set cached in a field and reused after that. Any
 * criterion that is absent or empty lets every message through. Admin component names are limited
 * to two fixed lists, which the static block builds once.
 */
package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.impl.LogMessage;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.StringUtil;

import java.util.Set;
import java.util.TreeSet;

/**
 *
 * Log query filter definition.
 *
 */
public class LogQueryFilter extends JSONObject {

	// PROPERTY KEYS
	public static final String CODES_KEY = "";
	public static final String PIDS_KEY = "";
	public static final String USERS_KEY = "";
	/**
	 * The constructor parses this in place of a null JSON string.
	 */
	private static final String DEFAULT_FILTER = decode("");
	/**
	 * Key for an array of codes. CODE_KEY is read only when this array yields no codes.
	 */
	private static final String CODES_ARRAY_KEY = decode("");
	private static final String CODE_KEY = decode("");
	private static final String CODE_RANGE_LABEL = decode("");
	private static final String SERVER_KEY = decode("");
	private static final String SYSTEM_ADMIN_KEY = decode("");
	private static final String SERVICES_KEY = decode("");
	private static final String PORTAL_LOG_KEY = decode("");
	private static final String USER_KEY = decode("");
	private static final String PID_KEY = decode("");
	private static final String SERVICENAMES_KEY = decode("");
	private static final String MACHINENAMES_KEY = decode("");
	private static final String PORTAL_NODES_KEY = decode("");
	private static final String COMPONENTS_KEY = decode("");

	// COMPONENTS
	private static final String SERVER_TAG = decode("");
	private static final String PORTAL_TAG = decode("");
	private static final String ADMIN = decode("");
	private static final String SOURCE = decode("");
	private static final String PORTAL_NODE = decode("");
	private static final String SERVER_ADMIN_TAG = decode("");
	private static final String PORTAL_ADMIN_TAG = decode("");
	private static final String SOURCE_TAG = decode("");

	// CACHED VALUES
	private Set<String> machineNames;
	/**
	 * Each cached set stays null until its getter or matcher first reads it. After that the set is
	 * reused, so later changes to the underlying JSON are not seen.
	 */
	private Set<Integer> codes;
	private Set<String> componentNames;
	private Set<String> serviceNames;
	private Set<String> adminComponents;
	private Set<Integer> processIds;
	private Set<String> userNames;

	// VALID SET OF COMPONENTS
	public static final String VALID_SERVER_ADMIN_COMPONENTS;
	/**
	 * Both lists are single strings of upper-cased names joined by separators. Membership is
	 * tested with String.contains, so a component passes if its upper-cased form occurs anywhere
	 * in the string.
	 */
	public static final String VALID_PORTAL_ADMIN_COMPONENTS;

	// INSTANCE MEMBERS
	private LogQueryType queryType;
    
	// CONSTRUCT LOG QUERY FILTER FROM THE JSON STRING
	public LogQueryFilter(final String json, final LogQueryType queryType) {
		// queryType is assigned before any lazy getter that depends on it can run.
		super(json != null ? json : DEFAULT_FILTER);
		this.queryType = queryType;
		// Reads the codes eagerly, so a reversed range throws here and the filter is never built.
		this.getCodes();
	}

	/**
	 * For SERVER, a message passes if it matches as a component or as an admin component, and also
	 * matches the code and process ID. For PORTAL, it needs an admin component, a code and a user
	 * match. Any other query type rejects every message.
	 */
	public boolean doesMessagePass(final LogMessage msg) {
		final String component = msg.getSource();
		final boolean passed;

		switch (queryType) {
		case SERVER:
			passed = (this.matchesComponent(component)
					|| this.matchesAdminComponent(component))
					&& this.matchesCode(msg.getCode())
					&& this.matchesProcessId(msg.getProcess());
			break;
		case PORTAL:
			passed = this.matchesAdminComponent(component)
					&& this.matchesCode(msg.getCode())
					&& this.matchesUser(msg.getUser());
			break;
		default:
			passed = false;
			break;
		}

		return passed;
	}

	// CODE ////////////////////////////////////////////////////////////////////
	private boolean matchesCode(final long code) {
		final Set<Integer> codes = this.getCodes();
		boolean retVal;

		if (!codes.isEmpty()) {
			// The long code is narrowed to int to look it up in the Integer set.
			retVal = codes.contains((int) code);
		} else {
			retVal = true; // no filter
		}
		return retVal;
	}

	// PROCESS ID //////////////////////////////////////////////////////////////
	private boolean matchesProcessId(final String processId) {
		boolean retVal;

		if (this.processIds == null) {
			this.processIds = this.readIntSet(PID_KEY);
		}

		// An empty set means no process filter, so every message passes.
		if (this.processIds.isEmpty()) {
			retVal = true;
		} else {
			try {
				final int pid = Integer.parseInt(processId);
				retVal = this.processIds.contains(pid);
			} catch (NumberFormatException e) {
				// A process value that is not an integer cannot match a non-empty filter.
				retVal = false;
			}
		}
		return retVal;
	}

	// USER ////////////////////////////////////////////////////////////////////
	private boolean matchesUser(final String user) {
		boolean retVal;

		if (this.userNames == null) {
			this.userNames = this.readStringSet(USER_KEY);
		}

		if (this.userNames.isEmpty()) {
			retVal = true;
		} else {
			try {
				// With a non-empty TreeSet, contains(null) throws NullPointerException, so a
				// message without a user fails here.
				retVal = this.userNames.contains(user);
			} catch (Exception e) {
				retVal = false;
			}
		}
		return retVal;
	}

	private boolean matchesComponent(String component) {
		final boolean retVal;

		// Service matching applies only when SOURCE_TAG is among the component names. Otherwise
		// every component is rejected.
		if (this.getComponentNames().contains(SOURCE_TAG)) {
			if (!this.getServiceNames().isEmpty()) {
				if (!this.getServiceNames().contains(component)) {
					// If there is no exact match, the component and each listed service are split
					// into folder (segment 0) and name (segment 1). Each pair is compared
					// case-insensitively, and two null segments count as equal.
					final String[] componentNameSegments = ServiceNameBuilder.splitClassicFQServiceName(component);
					boolean match = false;

					for (String serviceName : this.getServiceNames()) {
						final String[] serviceNameSegments = ServiceNameBuilder.splitClassicFQServiceName(serviceName);
						boolean folderMatch = serviceNameSegments[0] == null ? componentNameSegments[0] == null : serviceNameSegments[0].equalsIgnoreCase(componentNameSegments[0]);
						boolean nameMatch = serviceNameSegments[1] == null ? componentNameSegments[1] == null : serviceNameSegments[1].equalsIgnoreCase(componentNameSegments[1]);

						if (folderMatch && nameMatch) {
							match = true;
							break;
						}
					}
					retVal = match;
				} else {
					retVal = true;
				}
			} else {
				// CHECK DEFAULT ADMIN COMPONENTS
				if (queryType == LogQueryType.SERVER && VALID_SERVER_ADMIN_COMPONENTS.contains(StringUtil.normalize(component, StringUtil.UPPER))) {
					retVal = false;
				} else if (queryType == LogQueryType.PORTAL && VALID_PORTAL_ADMIN_COMPONENTS.contains(StringUtil.normalize(component, StringUtil.UPPER))) {
					retVal = false;
				} else {
					retVal = true;
				}
			}
		} else {
			retVal = false;
		}

		return retVal;
	}

	private boolean matchesAdminComponent(String component) {
		final boolean retVal;

		switch (queryType) {
		case SERVER:
			if (this.getComponentNames().contains(SERVER_ADMIN_TAG)) {
				if (!this.getAdminComponents().isEmpty()) {
					// Listed admin components are stored upper-cased, so the message component is
					// normalised the same way before lookup.
					retVal = this.getAdminComponents().contains(StringUtil.normalize(component, StringUtil.UPPER));
				} else {
					// CHECK DEFAULT LIMITED ADMIN COMPONENTS
					retVal = VALID_SERVER_ADMIN_COMPONENTS.contains(StringUtil.normalize(component, StringUtil.UPPER));
				}
			} else {
				retVal = false;
			}
			break;
		case PORTAL:
			if (this.getComponentNames().contains(PORTAL_ADMIN_TAG)) {
				if (!this.getAdminComponents().isEmpty()) {
					retVal = this.getAdminComponents().contains(StringUtil.normalize(component, StringUtil.UPPER));
				} else {
					// CHECK DEFAULT LIMITED ADMIN COMPONENTS
					retVal = VALID_PORTAL_ADMIN_COMPONENTS.contains(StringUtil.normalize(component, StringUtil.UPPER));
				}
			} else {
				retVal = false;
			}

			break;
		default:
			retVal = false;
			break;
		}

		return retVal;
	}

	// getters
	public Set<String> getMachineNames() {
		if (this.machineNames == null) {
			this.machineNames = this.readStringSet(MACHINENAMES_KEY);
		}
		return this.machineNames;
	}

	public Set<Integer> getCodes() {
		// Built once. Integer entries are added directly, and entries that optInt cannot read, or
		// that equal -1, are parsed as ranges. A range whose bounds read as 5 and 7 adds 5, 6 and
		// 7.
		if (this.codes == null) {
			this.codes = new TreeSet<>();
			final JSONArray codes = this.optJSONArray(CODES_ARRAY_KEY);

			if (codes != null) {
				for (int i = 0; i < codes.length(); i++) {
					final 	int code = codes.optInt(i, -1);
					if (code != -1) {
						this.codes.add(code);
					} else {
						this.addCodeRange(codes.optString(i), this.codes);
					}
				}
			}
			// The single CODE_KEY range is a fallback used only when the array gave nothing.
			if (this.codes.isEmpty()) {
				final String codeRange = this.optString(CODE_KEY);
				this.addCodeRange(codeRange, this.codes);
			}
		}
		return this.codes;
	}

	private void addCodeRange(final String codeRange, final Set<Integer> targetSet) {

		if (codeRange == null) {
			return;
		}

		final String[] codeRangeSections = codeRange.split("");
		// Anything that does not split into exactly two parts is ignored, and adds no codes.
		if (codeRangeSections.length != 2) {
			return;
		}
		try {
			final int min = Integer.valueOf(codeRangeSections[0]);
			final int max = Integer.valueOf(codeRangeSections[1]);

			if (max < min) {
				// A reversed range, such as bounds 9 and 3, throws out of getCodes and from there
				// out of the constructor.
				throw new RuntimeException(CommonLogCode.RANGE_INVAILD.params(CODE_RANGE_LABEL).message());
			}
			for (int i = min; i <= max; i++) {
				targetSet.add(i);
			}
		} catch (NumberFormatException e) {
			// nothing to do
		}
	}

	public Set<String> getServiceNames() {
		if (this.serviceNames == null) {
			this.serviceNames = this.readStringSet(SERVICENAMES_KEY);
		}
		return this.serviceNames;
	}
        
    /**
     * get the components
     * @return Set<String>
     */
	public Set<String> getComponentNames() {
		if (this.componentNames == null) {
			this.componentNames = new TreeSet<>();

			// PORTAL_NODE is added only for portal queries whose JSON has PORTAL_LOG_KEY.
			if (queryType == LogQueryType.PORTAL && this.opt(PORTAL_LOG_KEY) != null) {
				this.componentNames.add(PORTAL_NODE);
			}

			// SYSTEM_ADMIN_KEY adds PORTAL_TAG. If neither that key nor SERVER_KEY is present,
			// ADMIN and SERVER_TAG are added instead.
			if (this.opt(SYSTEM_ADMIN_KEY) != null) {
				this.componentNames.add(PORTAL_TAG);
			} else if (this.opt(SERVER_KEY) == null) {
				this.componentNames.add(ADMIN);
				this.componentNames.add(SERVER_TAG);
			}

			// SERVICES IN FILTER, SO THEIR NAMES ARE COMPONENTS TOO
			if (this.opt(SERVICES_KEY) != null) {
				// Service names are read through getServiceNames, so they are cached and shared
				// with matchesComponent.
				final Set<String> serviceNames = this.getServiceNames();
				this.componentNames.add(SOURCE);
				this.componentNames.addAll(serviceNames);
			}
		}
		return this.componentNames;
	}
        
    /**
     * 
     * @return Set<String> admin components
     */
	public Set<String> getAdminComponents() {
		// Only names on the fixed list for the query type are kept, upper-cased, so a request
		// cannot widen the set of admin components. For any other query type the field is never
		// filled and null is returned.
		switch (queryType) {
		case SERVER:
			if (this.adminComponents == null) {
				this.adminComponents = new TreeSet<>();
				for (String component : this.readStringSet(COMPONENTS_KEY)) {
					if (VALID_SERVER_ADMIN_COMPONENTS.contains(StringUtil.normalize(component, StringUtil.UPPER))) {
						this.adminComponents.add(StringUtil.normalize(component, StringUtil.UPPER));
					}
				}
			}
			break;
		case PORTAL:
			if (this.adminComponents == null) {
				this.adminComponents = new TreeSet<>();
				for (String component : this.readStringSet(PORTAL_NODES_KEY)) {
					if (VALID_PORTAL_ADMIN_COMPONENTS.contains(StringUtil.normalize(component, StringUtil.UPPER))) {
						this.adminComponents.add(StringUtil.normalize(component, StringUtil.UPPER));
					}
				}
			}
			break;
		}

		return this.adminComponents;
	}

	// HELPERS /////////////////////////////////////////////////////////////////
	private Set<Integer> readIntSet(final String key) {
		final JSONArray array = this.optJSONArray(key);
		final Set<Integer> retVal = new TreeSet<>();

		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				// Entries that are not integers come back as -1 and are dropped, so a literal -1
				// can never be a filter value.
				final 	int code = array.optInt(i, -1);
				if (code != -1) {
					retVal.add(code);
				}
			}
		}
		return retVal;
	}

	private Set<String> readStringSet(final String key) {
		// A missing key gives an empty set. Duplicate entries collapse, and the set keeps its
		// entries in natural string order.
		final JSONArray array = this.optJSONArray(key);
		final Set<String> retVal = new TreeSet<>();

		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				retVal.add(array.optString(i));
			}
		}
		return retVal;
	}

	// STRINGS ARE STORED XOR-ENCODED WITH A ROTATING 5-VALUE KEY
	private static String decode(final String encoded) {
		final char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			final int key;
			switch (i % 5) {
			case 0:
				key = 110;
				break;
			case 1:
				key = 114;
				break;
			case 2:
				key = 3;
				break;
			case 3:
				key = 124;
				break;
			default:
				key = 103;
				break;
			}
			// Each character is XORed with one of five keys chosen by its position modulo 5, so
			// applying the method twice restores the input. intern() makes equal results share one
			// String instance.
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	static {
		// Every name is normalised to upper case before joining, to match the normalisation used
		// at lookup.
		VALID_SERVER_ADMIN_COMPONENTS = new StringBuilder()
				.append(StringUtil.normalize(decode(""), StringUtil.UPPER))
				.append("")
				.append(StringUtil.normalize(decode(""), StringUtil.UPPER))
				.append("")
				.append(StringUtil.normalize(decode(""), StringUtil.UPPER))
				.append("")
				.append(StringUtil.normalize(decode(""), StringUtil.UPPER)).toString();

		// The portal list is built the same way from three names.
		VALID_PORTAL_ADMIN_COMPONENTS = new StringBuilder()
				.append(StringUtil.normalize(decode(""), StringUtil.UPPER))
				.append("")
				.append(StringUtil.normalize(decode(""), StringUtil.UPPER))
				.append("")
				.append(StringUtil.normalize(decode(""), StringUtil.UPPER))
				.toString();
	}
}
