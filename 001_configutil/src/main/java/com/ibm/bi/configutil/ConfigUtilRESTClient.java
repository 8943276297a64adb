/*
 * Logs in to a server's REST API and pulls configuration values as JSON, handing each result to
 * ConfigUtilXML to update the local configuration under rootDirectory. Login takes two steps: a
 * GET on the login URL yields the XSRF-TOKEN cookie, kept in the static XSRF field, then a POST of
 * the credentials returns headers that carry the cam_passport cookie. httpGet needs both, so login
 * must run before any query. Because XSRF and the HTTP client are static, all instances share the
 * token fetched last. retrieveNUpdateConfigData and queryFlipperConfigInfoAsProp drive this
 * sequence.
 */
package com.ibm.bi.configutil;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.HttpCookie;
import java.util.List;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class ConfigUtilRESTClient {

	/**
	 * Either null or a string ending in /bi, as set by setBaseURL; every request URL is built from
	 * it.
	 */
	private String baseURL = null;
	private static String configURLSuffix = "/v1/configuration/keys";
	private File rootDirectory = null;

	/**
	 * Set by each login call and read by httpPost and httpGet, which send it both as the
	 * X-XSRF-TOKEN header and as a cookie.
	 */
	private static String XSRF = null;

	// Keys for JSON objects.
	private static final String JSON_PARMNAME = "name";
	private static final String JSON_PARMVALUE = "value";

	private static ConfigUtilHttp cnfgHttpClient = new ConfigUtilHttp();

	// Login cookies
	private static final String COOKIE_NAME_CAMPASSPORT = "cam_passport";
	private static final String COOKIE_NAME_XSRF = "XSRF-TOKEN";
	private static final String HEADER_NAME_XSRF = "X-XSRF-TOKEN";

	/**
	 * An unusable url leaves baseURL null, which isRESTClientValid reports, so callers should
	 * check it before logging in.
	 */
	public ConfigUtilRESTClient(String url, File dir) {
		setBaseURL(url);
		rootDirectory = dir;
	}

	public boolean isRESTClientValid() {
		return (baseURL != null && baseURL.length() > 0);
	}

	/**
	 * The tags in configs choose which queries run, but they always run in this fixed order:
	 * flipper, app_cus, standbycm_cus, app_r2r, stanbycm_r2r. The first step that returns 1 stops
	 * the rest, and earlier updates stay applied. Login counts as successful when it returns any
	 * headers at all.
	 */
	public int retrieveNUpdateConfigData(String user, String password, String namespace, List<String> configs) {
		int ret = 0;
		String posturl = getLoginURL();
		if (posturl == null) {
			return 1;
		}

		Header[] headers = login(posturl, user, password, namespace);
		if (headers != null && headers.length > 0) {
			String geturl = getConfigURL();
			if (configs.contains("flipper")) {
				// Get Flipper info
				String flipperPropsUrl = getLeaderFlipperPropsURL();
				ret = updateFlipperNodeInfo(headers, flipperPropsUrl);
				if (ret == 1) {
					return 1;
				}
			}
			if (configs.contains("app_cus")) {
				// Get content manager URLs
				ret = updateCMURLsConfigInfo(headers, geturl, false);
				if (ret == 1) {
					return 1;
				}
			}
			
			// Same query as app_cus, but with bHasCM set to true for ConfigUtilXML.
			if (configs.contains("standbycm_cus")) {
				// Get content manager URLs
				ret = updateCMURLsConfigInfo(headers, geturl, true);
				if (ret == 1) {
					return 1;
				}
			}
			
			if (configs.contains("app_r2r")) {
				
				// Get content manager application tier configuration information
				ret = updateCMConfigInfoForAppTier(headers, geturl);
				if (ret == 1) {
					return 1;
				}
			}
			
			if (configs.contains("stanbycm_r2r")) {
				
				// Get standby content manager configuration information
				ret = updateConfigInfoForStandByCM(headers, geturl);
				if (ret == 1) {
					return 1;
				}
			}
			
			

		} else {
			ConfigUtilLog.log("Unable to log in with user '" + namespace + "/" + user + "'. ");
			return 1;
		}
		return 0;
	}

	/**
	 * Appends the key list to the configuration URL, giving
	 * baseURL/v1/configuration/keys/expandconfig/CFS?keys=...
	 */
	private String getLeaderFlipperPropsURL() {

		String args=getFlipperParmNames();
		return (getConfigURL() + args);
	}

	/**
	 * Returns 1 when the GET fails, otherwise the status from
	 * ConfigUtilXML.updateCogstartupForFlipperConfig; an empty property set still goes on to that
	 * call.
	 */
	private int updateFlipperNodeInfo(Header[] headers, String geturl) {
		ConfigUtilLog.log("Query Flipper leader config data: URL = '" + geturl + "'");
		int ret = 0;
		Properties properties = getFlipperLeaderProperties(headers, geturl);
		if (properties != null) {
			ret = ConfigUtilXML.updateCogstartupForFlipperConfig(rootDirectory, properties);
		} else {
			ret = 1;
			ConfigUtilLog.log("Unable to get Flipper leader properties");
		}
		return ret;
	}
	
	/**
	 * Uses the same login as retrieveNUpdateConfigData but returns the flipper values instead of
	 * writing them; null means the login or the query failed.
	 */
	public Properties queryFlipperConfigInfoAsProp(String user, String password, String namespace)
	{
		String posturl = getLoginURL();
		if (posturl == null) {
			return null;
		}

		Header[] headers = login(posturl, user, password, namespace);
		if (headers != null && headers.length > 0) {

			// Get Flipper info
			String geturl = getLeaderFlipperPropsURL();
			return getFlipperLeaderProperties(headers, geturl);			
		}
		
		return null;
	}
	
	/**
	 * Returns null only when the GET fails; a response with no matching keys gives an empty
	 * Properties.
	 */
	private Properties getFlipperLeaderProperties(Header[] headers, String geturl) {
		Properties properties = new Properties();
		JSONObject getresponse = httpGet(geturl, headers);
		if (getresponse == null) {
			return null;
		}

		parseFlipperResponse(properties, getresponse);

		return properties;
	}

	/**
	 * Joins every name in flipperRetrieveConfigList with commas and then drops the trailing comma,
	 * so names a and b give /expandconfig/CFS?keys=a,b.
	 */
	private String getFlipperParmNames() {
		
		StringBuffer buffer = new StringBuffer("/expandconfig/CFS?keys=");
		
		for (int i = 0; i < ConfigUtilConstants.flipperRetrieveConfigList.size(); i++) {
			buffer.append(ConfigUtilConstants.flipperRetrieveConfigList.get(i).toString());
			buffer.append(',');
		}
		
		buffer.deleteCharAt(buffer.length()-1);
		
		return buffer.toString();
	}

	/**
	 * Response keys are paths and only the segment after the last slash is matched, so x/y/port
	 * becomes port; a key with no slash is used whole because lastIndexOf returns -1. Values are
	 * stored as the parsed JSON objects, and when two keys share a last segment the one iterated
	 * later wins.
	 */
	private void parseFlipperResponse(Properties properties, JSONObject getresponse) {
		
		for (Object key : getresponse.keySet()) {
		    String keyName = (String) key;
		    int pos = keyName.lastIndexOf('/');
		    String parmName = keyName.substring(pos+1, keyName.length());
		    if (ConfigUtilConstants.flipperRetrieveConfigList.contains(parmName)) 
		    	properties.put(parmName, getresponse.get(keyName));
		}
	}

	
	/**
	 * Fetches contentManager and contentManagers; bHasCM is passed on unchanged, false for the
	 * app_cus tag and true for standbycm_cus.
	 */
	private int updateCMURLsConfigInfo(Header[] headers, final String configURL, final boolean bHasCM) {
		int status = 0;
		ConfigUtilLog.log("Querying Content manager URLs.");
		String geturl = configURL + "/*?keys=contentManager,contentManagers";
		JSONObject getresponse = httpGet(geturl, headers);
		if (getresponse != null) {
			status = ConfigUtilXML.updateCogstartupForCMURLs(rootDirectory, getresponse, bHasCM);
		} else {
			status = 1;
			ConfigUtilLog.log("Unable to get Content manager URLs. ");
		}
		return status;
	}

	/**
	 * The two expandconfig queries differ only in the keys requested and in the ConfigUtilXML
	 * method that receives the JSON; a failed GET gives 1 in both.
	 */
	private int updateCMConfigInfoForAppTier(Header[] headers, final String configURL) {
		int status = 0;
		ConfigUtilLog.log("Querying Content manager information. ");
		String geturl = configURL + "/expandconfig?keys=contentManager,CM";
		JSONObject getresponse = httpGet(geturl, headers);
		if (getresponse != null) {
			status = ConfigUtilXML.updateCogstartupForExpandInstall(rootDirectory, getresponse);
		} else {
			status = 1;
			ConfigUtilLog.log("Unable to get configuraiton information. ");
		}
		return status;
	}
	
	/**
	 * Adds contentManagers and AAA to the requested keys for the standby setup.
	 */
	private int updateConfigInfoForStandByCM(Header[] headers, final String configURL) {
		int status = 0;
		ConfigUtilLog.log("Querying Content manager information. ");
		String geturl = configURL + "/expandconfig?keys=contentManagers,CM,AAA";
		JSONObject getresponse = httpGet(geturl, headers);
		if (getresponse != null) {
			status = ConfigUtilXML.updateCogstartupForStandbyCM(rootDirectory, getresponse);
		} else {
			status = 1;
			ConfigUtilLog.log("Unable to get configuraiton information for standby CM. ");
		}
		return status;
	}


	/**
	 * Normalizes url through genBaseURL; anything that cannot be turned into a base leaves baseURL
	 * null.
	 */
	private void setBaseURL(String url) {
		if (url != null && url.length() > 0) {
			ConfigUtilLog.log("setBaseURL - Original url : " + url);
			String newurl = genBaseURL(url);
			if (newurl != null) {
				baseURL = newurl;
				ConfigUtilLog.log("setBaseURL - Base url : " + newurl);
				return;
			}
		}

		ConfigUtilLog.log("setBaseURL - Invalid url : " + url);
		baseURL = null;
	}

	public String getBaseURL() {
		return baseURL;
	}

	private String genBaseURL(String orgURL) {

		if (orgURL != null && orgURL.length() > 0) {

			String lowurl = orgURL.toLowerCase();
			String hostporturl = ConfigUtilHelper.getHostPortFromURL(validateURL(lowurl));
			if (hostporturl != null) {
				return hostporturl + "/bi";
			}
		}

		return null;
	}

	private String validateURL(String url) {
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return url;
		} else if (url.startsWith("http:/")) {
			String res = url.substring(0, 6) + "/" + url.substring(6, url.length());
			ConfigUtilLog.log("validateURL - : " + res);
			return res;
		} else if (url.startsWith("https:/")) {
			String res = url.substring(0, 7) + "/" + url.substring(7, url.length());
			ConfigUtilLog.log("validateURL - : " + res);
			return res;
		}

		return null;
	}

	private String getLoginURL() {
		return (baseURL + "/v1/login");

	}

	private String getConfigURL() {
		return (baseURL + configURLSuffix);
	}

	/**
	 * Returns the POST response headers on HTTP 200, otherwise null. The XSRF token is fetched
	 * fresh on each call and stored in the static field before the POST, which sends it. The
	 * response body is consumed so the connection can be reused, and only the headers are kept.
	 */
	public static Header[] login(String url, String user, String password, String namespace) {

		ConfigUtilLog.log("login() - System properties install.dir='" + System.getProperty("install.dir") + "'.");
		XSRF = getXSRFValue(url);

		if (XSRF == null)
			return null;

		JSONObject json = createLoginJsonObject(user, password, namespace);
		HttpResponse response = httpPost(url, json);
		if (response != null) {
			int status = response.getStatusLine().getStatusCode();
			EntityUtils.consumeQuietly(response.getEntity());
			if (status != 200) {
				ConfigUtilLog.log("Unable to login with status : " + status);
				return null;
			}
			return response.getAllHeaders();
		}
		return null;
	}

	/**
	 * Scans only headers named exactly Set-Cookie, parses each with HttpCookie.parse, and returns
	 * the first cookie with the wanted name and a non-empty value; null headers or no match give
	 * null.
	 */
	private static HttpCookie getHttpCookie(String cookieName, Header[] headers) {

		if (headers == null)
			return null;

		List<HttpCookie> cookies = null;
		for (int i = 0; i < headers.length; i++) {
			Header h = headers[i];
			if (h.getName().equals("Set-Cookie")) {
				cookies = HttpCookie.parse(h.getValue());
				for (HttpCookie c : cookies) {
					String cname = c.getName();
					String cvalue = c.getValue();

					if (cname.equals(cookieName) && cvalue != null && cvalue.length() > 0) {
						return c;
					}
				}
			}
		}
		return null;
	}

	/**
	 * GETs the login URL only to collect the XSRF-TOKEN cookie, and the body is discarded. An I/O
	 * failure or a missing cookie gives null, which makes login give up.
	 */
	private static String getXSRFValue(String url) {

		CloseableHttpClient client = cnfgHttpClient.getHttpClient();

		HttpGet request = new HttpGet(url);
		request.addHeader(new BasicHeader("Accept", "application/json"));
		request.addHeader(new BasicHeader("Content-Type", "application/json"));

		try {

			HttpResponse loginResponse = client.execute(request);
			if (loginResponse != null) {
				Header[] headers = loginResponse.getAllHeaders();
				EntityUtils.consumeQuietly(loginResponse.getEntity());
				for (int i = 0; i < headers.length; i++) {
					HttpCookie cookie = getHttpCookie(COOKIE_NAME_XSRF, headers);
					if (cookie != null) {
						return cookie.getValue();
					}
				}
			}

		} catch (ClientProtocolException e) {
			ConfigUtilLog.log("Failed to get XSRF token. Exception:" + e.getMessage());
			return null;
		} catch (IOException e) {
			ConfigUtilLog.log("Failed to get XSRF token. Exception:" + e.getMessage());
			return null;
		}
		return null;
	}

	/**
	 * Builds {parameters:[{name:CAMNamespace,...},{name:CAMUsername,...},{name:CAMPassword,...}]}.
	 * An empty object is returned only when user, password and namespace are all null or empty;
	 * otherwise a missing user or password is put in as it is.
	 */
	protected static JSONObject createLoginJsonObject(String user, String password, String namespace) {

		JSONArray parameters = new JSONArray();
		JSONObject json = new JSONObject();

		if (notSet(user) && notSet(password) && notSet(namespace)) {
			return json;
		}

		// An empty or null namespace falls back to "NorbeviaEx".
		String loginnamespace = "NorbeviaEx";
		if (namespace != null && namespace.length() > 0) {
			loginnamespace = namespace;
		}
		// add parameter
		JSONObject param1 = new JSONObject();
		param1.put(JSON_PARMNAME, "CAMNamespace");
		param1.put(JSON_PARMVALUE, loginnamespace);
		parameters.add(param1);
		// add parameter2 - user
		JSONObject param2 = new JSONObject();
		param2.put(JSON_PARMNAME, "CAMUsername");
		param2.put(JSON_PARMVALUE, user);
		parameters.add(param2);
		// add parameter3 - password
		JSONObject param3 = new JSONObject();
		param3.put(JSON_PARMNAME, "CAMPassword");
		param3.put(JSON_PARMVALUE, password);
		parameters.add(param3);

		json.put("parameters", parameters);

		return json;
	}

	private static boolean notSet(String string) {
		return (string == null) || (string.isEmpty());
	}

	/**
	 * Sends the token as both header and cookie and returns the raw response with its body unread,
	 * so the caller must consume it. Any exception is logged and gives null.
	 */
	public static HttpResponse httpPost(String url, JSONObject requestContent) {
		try {

			CloseableHttpClient client = cnfgHttpClient.getHttpClient();
			HttpPost request = new HttpPost(url);
			request.addHeader(new BasicHeader("Accept", "application/json"));
			request.addHeader(new BasicHeader("Content-Type", "application/json"));
			request.addHeader(new BasicHeader(HEADER_NAME_XSRF, XSRF));
			request.addHeader("Cookie", "XSRF-TOKEN=" + XSRF);
		
			request.setEntity(new StringEntity(requestContent.toString()));

			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			ConfigUtilLog.log("Httppost return status: " + status);

			return response;
		} catch (Exception e) {
			ConfigUtilLog.log("Exception: " + e.toString());
			return null;
		}
	}

	/**
	 * Sends cam_passport from the login headers together with the XSRF token, then parses the
	 * trimmed UTF-8 body as JSON. The status is only logged, so the body is parsed whatever the
	 * status. Any failure, including a missing cam_passport cookie or a body that is not JSON, is
	 * logged and gives null.
	 */
	private JSONObject httpGet(String url, Header[] headers) {

		if (XSRF.isEmpty()) {
			ConfigUtilLog.log("Missing XSRF Token.");
			return null;
		}

		try {
			CloseableHttpClient client = cnfgHttpClient.getHttpClient();

			HttpGet request = new HttpGet(url);
			request.addHeader(new BasicHeader("Accept", "application/json"));
			request.addHeader(new BasicHeader("Content-Type", "application/json"));
			request.addHeader(new BasicHeader("Cookie", new StringBuilder()
					.append(COOKIE_NAME_CAMPASSPORT).append("=")
					.append(getHttpCookie(COOKIE_NAME_CAMPASSPORT, headers).getValue())
					.append(";")
					.append(COOKIE_NAME_XSRF).append("=")
					.append(XSRF)
					.toString()));
			request.addHeader(new BasicHeader(HEADER_NAME_XSRF, XSRF));

			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			ConfigUtilLog.log("Httpget return status: " + status);

			// get response ready
			HttpEntity entity = response.getEntity();
			String respContent = EntityUtils.toString(entity, "UTF-8").trim();
			return JSONObject.parse(respContent);
		} catch (Exception e) {
			ConfigUtilLog.log("Exception: " + e.toString());
			return null;
		}

	}

}
