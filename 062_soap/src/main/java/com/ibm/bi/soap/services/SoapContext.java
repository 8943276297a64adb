package com.ibm.bi.soap.services;

import com.ibm.bi.json.DefaultJsonFactory;
import com.ibm.bi.json.JsonFactory;
import com.ibm.bi.platform.commons.http.BaseHttpClientConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client side SOAP context - handles variables, headers and cookies.
 * 
 */
public class SoapContext extends BaseHttpClientConfig {

	private static final Logger LOGGER = LoggerFactory.getLogger(SoapContext.class);

	// If the set-cookie value has no cookie path, then use the default setting.
	private static final String DEFAULT_COOKIE_PATH = "/";
	// If the set-cookie value has no cookie domain, then use the default setting.
	private static final String DEFAULT_COOKIE_DOMAIN = null;

	/** The cookies. */
	protected NewCookie[] setCookies;

	/** The json. */
	protected JsonFactory json;

	/**
	 * This same list is placed into hdrSession, so entries added after the header is built still
	 * reach it. Environment and preference variables, in contrast, are copied when the header is
	 * built.
	 */
	private final List formFieldVars;

	/** The enviromentVars */
	protected Map<String, String> enviromentVars = new HashMap<String, String>();

	/** The HTTP servlet request. */
	protected HttpServletRequest request;

	/** The user preferences. */
	protected Map<String, String> userPreferenceVars = new HashMap<String, String>();

	private Map soapHeader = null;

	/**
	 * Creates a new instance of SoapContext for the given HTTP request.
	 * 
	 * @param request
	 *            the HTTP request instance
	 */
	public SoapContext(HttpServletRequest request) {
		this(request, DefaultJsonFactory.instance);
	}

	/**
	 * Constructor
	 * 
	 * @param request
	 *            the request
	 * @param jsonFactory
	 *            the json factory
	 */
	public SoapContext(HttpServletRequest request, JsonFactory jsonFactory) {
		// Cookies are read from the incoming request before it is wrapped. setRequestContext runs
		// during construction, after json and formFieldVars are set.
		initCookies(request);
		this.request = new ClonedServletRequest(request);
		this.json = jsonFactory;
		this.formFieldVars = json.createArray();
		setRequestContext();
		prePopulateRequestHeaders(request);
		setTransactionCookie();
	}

	/**
	 * Put this context object into the request context
	 */
	protected void setRequestContext() {
		// make the SoapContext instance available throughout the scope of the request
		request.setAttribute(SoapContext.class.getName(), this);
	}

	/**
	 * Generate a trusted message
	 * 
	 * @param request
	 *            the request
	 * @return the byte[]
	 */
	public byte[] setMessageTrust(byte[] request) {
		// default does not sign message.
		return request;
	}

	/**
	 * Checks if is trusted.
	 * 
	 * @return true, if is trusted
	 */
	public boolean isTrusted() {
		// default returns false
		return false;
	}
	
	/**
	 * Get the SoapContext assocated with a given request
	 * 
	 * @param request
	 *            the request
	 * @return SoapContext
	 */
	public static final SoapContext getRequestInstance(HttpServletRequest request) {
		// Returns null when no SoapContext was attached to this request.
		return ((SoapContext) request.getAttribute(SoapContext.class.getName()));
	}

	/**
	 * Save state.
	 * 
	 * @param builder
	 *            the builder
	 * @return the response. builder
	 */
	public Response.ResponseBuilder saveState(Response.ResponseBuilder builder) {
		// Cookies from the last response are passed to the client only for untrusted contexts, and
		// only if a response set some.
		if (isTrusted() == false && setCookies != null) {
			return builder.cookie(setCookies);
		}
		return builder;
	}
	
	/**
	 * Adds a variable to the form field variables which will get inserted into the SOAP request headers
	 * 
	 * @param name
	 *            Name of the property
	 * @param value
	 *            property value
	 */
	public void addFormFieldVar(String name, String value) {
		// Entries are appended, so a repeated name produces two entries.
		formFieldVars.add(createHeaderArrayEntry(name, value));
	}

	/**
	 * Adds a value to the enviromentVars section of the SOAP request headers or removes it
	 * 
	 * @param name
	 *            The name of the property
	 * @param value
	 *            The value of the property.  If the value is null, then the property will be removed.
	 */
	public void addEnviromentVar(String name, String value) {
		if (value == null) {
			this.enviromentVars.remove(name);
		} else {
			this.enviromentVars.put(name, value);
		}
	}
	/**
	* Override the default routingServerGroup to be used by the dispatcher
	*
	* @param value
	 *            The routing server group.  If null, the override is removed.
	 */
	public void setRoutingServerGroup(String value) {
		// Edits the cached header, building the default one first if needed. resetSoapHeader drops
		// this override.
		Map bibusHeader = (Map) getSoapHeader();
		if (value != null) {
			Map routing = json.createObject();
			routing.put(json.createString("routingServerGroup"), value);
			bibusHeader.put(json.createString("routing"), routing);
		} else {
			// remove the override
			bibusHeader.remove(json.createString("routing"));
		}
	}

	/**
	 * Gets the current soap header for subsequent requests, creating the
	 * default header on first use. The return object is a map created by the
	 * json factory. This method lets you manipulate the soap header that is used.
	 * 
	 * @return the current soap header
	 * 
	 */
	public Object getSoapHeader() {
		// Built once and cached. Later addEnviromentVar or addUserPreferenceVars calls have no
		// effect until resetSoapHeader clears the cache.
		if (soapHeader == null) {
			soapHeader = createDefaultHeader();
		}
		return soapHeader;
	}


	/**
	 * Set securityBlob in the CAM section of the SoapHeader.
	 * 
	 * @param securityBlob
	 *            the securityBlob
	 */
	public void setSecurityBlobInSoapHeader(String securityBlob) {
		Map header = (Map) getSoapHeader();
		// Relies on the CAM section that createDefaultHeader always adds.
		Map cam = (Map) header.get(json.createString("CAM"));
		cam.put(json.createString("securityBlob"), securityBlob);
	}

	/**
	 * Creates the default header.
	 * 
	 * @return the default header
	 */
	private Map createDefaultHeader() {
		LOGGER.trace("start createDefaultHeader");
		Map hdrSession = json.createObject();
		Map bibusHeader = json.createObject();
		bibusHeader.put(json.createString("hdrSession"), hdrSession);
		bibusHeader.put(json.createString("CAM"), createCamSection());
		// The userPreferenceVars key is omitted entirely when there are none.
		if (!userPreferenceVars.isEmpty())
			bibusHeader.put(json.createString("userPreferenceVars"), createUserPreferenceVars());
		hdrSession.put(json.createString("formFieldVars"), formFieldVars);
		hdrSession.put(json.createString("environmentVars"), createEnvVarSection());
		LOGGER.trace("end createDefaultHeader");
		return bibusHeader;
	}


	/**
	 * Populate the CAM section of the soap header
	 * 
	 * @return the object
	 */
	protected Object createCamSection() {
		Map result = json.createObject();

		// Only trusted contexts copy session cookies into the header. The base isTrusted always
		// returns false, so here the section stays empty.
		if (isTrusted()) {
			String usersessionid = getCookie("usersessionid");
			if (usersessionid != null) {
				result.put("userSessionID", usersessionid);
			}

			String campassport = getCookie("cam_passport");
			// The session id only has to be present, but the passport must also be non-blank.
			if (StringUtils.isNotBlank(campassport)) {
				Map passport = json.createObject();
				passport.put("id", decodeCAMPassport(campassport));
				result.put("CAMPassport", passport);
			}
		}

		return result;
	}

	/**
	 * Add property to the user preference variables.
	 * 
	 * @param name
	 *            Name
	 * @param value
	 *            value
	 */
	public void addUserPreferenceVars(String name, String value) {
		if (value == null) {

			this.userPreferenceVars.remove(name);
		} else {
			this.userPreferenceVars.put(name, value);
		}
	}

	/**
	 * Create user preference vars for the soap header
	 * 
	 * @return array variables
	 */
	private List createUserPreferenceVars() {
		List result = json.createArray();
		for (Map.Entry<String, String> userPreference : userPreferenceVars.entrySet()) {
			result.add(createHeaderArrayEntry(userPreference.getKey(), userPreference.getValue()));
		}
		return result;
	}

	/**
	 * Create header array entry
	 * 
	 * @param name
	 *            Name of the property
	 * @param value
	 *            property value
	 * @return a soap header entry
	 */
	private Map<Object, Object> createHeaderArrayEntry(String name, String value) {
		Map<Object, Object> entry = json.createObject();
		entry.put(json.createString("name"), json.createString(name));
		entry.put(json.createString("value"), json.createString(value));
		return entry;
	}

	/**
	 * Creates the enviromentVars section of the soap header
	 * 
	 * @return the soap header
	 */
	private List createEnvVarSection() {
		// insert client address
		List result = json.createArray();
		// REMOTE_ADDR is always the first entry. An environment variable with the same name adds a
		// second entry rather than replacing it.
		result.add(createHeaderArrayEntry("REMOTE_ADDR", request.getRemoteAddr()));

		// insert any other templated client variables
		for (Map.Entry<String, String> enviromentVar : enviromentVars.entrySet()) {
			result.add(createHeaderArrayEntry(enviromentVar.getKey(), enviromentVar.getValue()));
		}

		return result;
	}

	/**
	 * Extract the passport id from the encoded CAM passport cookie.
	 * 
	 * @param data
	 *            the data
	 * @return the string
	 * @see com.ibm.bi.soap.services.CAMCookie
	 */
	private String decodeCAMPassport(String data) {
		return CAMCookie.createCookie(data).getPassportID();
	}

	/**
	 * Get a cookie value from the request
	 * 
	 * @param name
	 *            the cookie name, compared ignoring case
	 * @return the cookie value, or null if not found
	 */
	private String getCookie(String name) {
		Cookie[] cookies = request.getCookies();
		// A request with no cookies yields null, the same as no match.
		if ((cookies == null) || (cookies.length == 0)) {
			return null;
		}
		for (Cookie cc : cookies) {
			// The first cookie whose name matches, ignoring case, wins.
			if (cc.getName().equalsIgnoreCase(name)) {
				return cc.getValue();
			}
		}
		return null;
	}

	/**
	 * Update cookie when Norbevia returns with new values
	 */
	public void updateFromResponse(Object obj) {
		LOGGER.trace("start updateFromResponse");

		// update cookies
		Map bibusHeader = (Map) obj;
		// Replaces rather than merges. A response without hdrSession or setCookieVars sets this to
		// null, so saveState then sends no cookies.
		this.setCookies = parseCookies(bibusHeader);

		LOGGER.trace("end updateFromResponse");
	}

	public void resetSoapHeader() {
		soapHeader = null;
	}

	NewCookie[] parseCookies(Map bibusHeader) {
		Map hdrSession = (Map) bibusHeader.get(json.createString("hdrSession"));
		if (json.isNull(hdrSession)) {
			LOGGER.trace("hdrSession null");
			return null;
		}
		List setCookieVars = (List) hdrSession.get(json.createString("setCookieVars"));
		if (json.isNull(setCookieVars)) {
			LOGGER.trace("setCookieVars null");
			return null;
		}

		LOGGER.trace("found " + setCookieVars.size() + " cookies");

		List<NewCookie> cookies = new ArrayList<>();
		for (Object object : setCookieVars) {
			Map setCookieVar = (Map) object;
			if (json.isNull(setCookieVar))
				continue;

			String name = null;
			String value = null;
			// Defaults: path "/", no domain, session lifetime (-1), not secure.
			String domain = DEFAULT_COOKIE_DOMAIN;
			String comment = null;
			String path = DEFAULT_COOKIE_PATH;
			int maxAge = -1;
			boolean secure = false;

			Object jsonCookieAttribute = setCookieVar.get(json.createString("name"));
			if (!json.isNull(jsonCookieAttribute)) {
				name = json.toString(jsonCookieAttribute);
			}

			jsonCookieAttribute = setCookieVar.get(json.createString("value"));
			if (!json.isNull(jsonCookieAttribute)) {
				value = json.toString(jsonCookieAttribute);
			}

			// A cookie is skipped unless both name and value are present.
			if ((name == null) && (value != null)) {
				LOGGER.trace("Ignoring cookie. name is missing");
				continue;
			} else if ((name != null) && (value == null)) {
				LOGGER.trace("Ignoring cookie. value is missing, name was: " + name);
				continue;
			} else if ((name == null) && (value == null)) {
				LOGGER.trace("ignoring cookie. name and value are missing");
				continue;
			}

			jsonCookieAttribute = setCookieVar.get(json.createString("domain"));
			if (!json.isNull(jsonCookieAttribute)) {
				domain = json.toString(jsonCookieAttribute);
			}

			jsonCookieAttribute = setCookieVar.get(json.createString("path"));
			if (!json.isNull(jsonCookieAttribute)) {
				path = json.toString(jsonCookieAttribute);
			}

			jsonCookieAttribute = setCookieVar.get(json.createString("maxAge"));
			// The long is narrowed to int, so values outside the int range wrap before mapping.
			if (!json.isNull(jsonCookieAttribute)) {
				// map the Norbevia maxAge convention onto the browser one
				maxAge = mapNorbeviaMaxAgeToBrowserMaxAge((int) json.toLong(jsonCookieAttribute));
			}

			jsonCookieAttribute = setCookieVar.get(json.createString("secure"));
			if (!json.isNull(jsonCookieAttribute)) {
				secure = json.toBoolean(jsonCookieAttribute);
			}

			NewCookie newCookie = new NewCookie(name, value, path, domain, comment, maxAge, secure);
			LOGGER.trace("created cookie: " + name);
			cookies.add(newCookie);
		}

		// When every entry is skipped the result is an empty array, not null.
		return cookies.toArray(new NewCookie[0]);
	}

	/**
	 * map the norbevia returned maxAge token to a format that is readable by the web browser
	 * 
	 * @param norbeviaValue
	 * @return the value to be used by web browser
	 */
	int mapNorbeviaMaxAgeToBrowserMaxAge(int norbeviaValue) {
		// Negative means expire now (0), zero means a session cookie (-1), and positive values
		// pass through unchanged. For example, -5 gives 0, 0 gives -1, and 3600 gives 3600.
		if (norbeviaValue < 0) {
			return 0;
		}
		if (norbeviaValue == 0) {
			return -1;
		}
		return norbeviaValue;
	}

	public HttpServletRequest getRequest() {
		return request;
	}
}
