package com.ibm.bi.collaboration.utilities;

import com.ibm.bi.config.ConfigurationPropertyFactory;

import java.net.URI;

/**
 * A class for containing constants that are shared among the classes of the collaboration 
 * includes connection details for slack and microsoft teams, strings for uniform parsing of
 * sent-received jsons and so on.
 *
 */
public class Constants {

	/**
	 * Relative path with no leading slash, unlike UPS_NAMESPACE_TOKENS_URL.
	 */
	public static final String COLLAB_BASE_URL = "v1/collaboration/providers";

// ------------------------------------
// generic provider constants
// ------------------------------------
    /*
     * These represent an internal idea of what a provider can be, independent of the collaboration that it is enabling. 
     */
	public static final String KEY_PROVIDER_INTERNAL_ID = "_id";
	/**
	 * Separate from KEY_PROVIDER_INTERNAL_ID, whose key is "_id".
	 */
	public static final String KEY_PROVIDER_ID = "providerId";
	/**
	 * Same string as SEARCH_BY_NAME, so a plain string comparison cannot tell the two apart.
	 */
	public static final String KEY_PROVIDER_NAME = "name";
	public static final String KEY_PROVIDER_SELF = "self";
	
	public static final String KEY_AUTH = "auth";
	public static final String KEY_ERROR = "error";	
	public static final String KEY_NEEDED = "needed";
	public static final String KEY_OK = "ok";

	public static final String KEY_NAMESPACE_ID = "namespaceId";

	// slack keys
	public static final String KEY_CHANNEL = "channel";

	// msteams keys
	public static final String KEY_CONVERSATIONS = "conversations";

	// client & secret ids, workspace url, workspace name
	public static final String KEY_CLIENT_ID = "clientId";
	public static final String KEY_CLIENT_SECRET = "clientSecret";
	public static final String KEY_WORKSPACE_URL = "workspaceUrl";
	public static final String KEY_WORKSPACE_NAME = "workspaceName";
	
	// timestamp used for expiration
	public static final String KEY_TIMESTAMP = "timestamp";
	
	// authorization scope value
	public static final String KEY_AUTH_SCOPE = "authScope";
	
	// authorization state value
	public static final String KEY_AUTH_STATE = "authState";

	// tag value
	public static final String KEY_TAG = "tag";
	// same just token	
	public static final String KEY_TOKEN = "token";
	// property tag/name
	public static final String KEY_PROPERTY = "property";

	public static final String KEY_CODE = "code";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_WORKSPACE_ID = "workspaceId";
	
	public static final String KEY_SEARCH_TERM = "searchTerm";
	public static final String KEY_EXCLUDE_DELETED = "excludeDeleted";
	public static final String KEY_ASYNC = "async";
	
    // error codes shared by all client types
    public static final String ERROR_TOKEN_INVALID = "token_invalid";
    /**
     * Error codes are compared as plain strings, so changing a value changes every match against
     * it.
     */
    public static final String ERROR_CERTIFICATE_INVALID = "certificate_invalid";
    public static final String ERROR_WORKSPACE_NOT_FOUND = "workspace_not_found";
    public static final String ERROR_AUTH_CANCELLED = "auth_cancelled";
    public static final String ERROR_SERVER_INTERNAL = "internal_server_error";
    public static final String ERROR_PARSE_CM_CREDENTIAL = "parse_cm_credential";
    
// -----------------------------------
// slack constants
// ----------------------------------	
	public static final String SLACK_TYPE = "slack";
	/**
	 * Display name. SLACK_TYPE holds the lowercase identifier form of the same provider.
	 */
	public static final String SLACK_NAME = "Slack";

    /**
     * Full Slack Web API method URLs, used as given with no base URL prefix.
     */
    public static final String SLACK_URI_USERS = "https://slack.com/api/users.list";
	public static final String SLACK_URI_USERS_CONVERSATIONS = "https://slack.com/api/users.conversations";

	public static final String SLACK_URI_CONVERSATIONS_LIST = "https://slack.com/api/conversations.list";
	public static final String SLACK_URI_CONVERSATIONS_OPEN = "https://slack.com/api/conversations.open";
	public static final String SLACK_URI_CONVERSATIONS_MEMBERS = "https://slack.com/api/conversations.members";

	public static final String SLACK_URI_UPLOADFILE = "https://slack.com/api/files.upload";
	public static final String SLACK_URI_POSTMESSAGE = "https://slack.com/api/chat.postMessage";
	
    public static final String SLACK_URI_AUTHREVOKE = "https://slack.com/api/auth.revoke";

	public static final String SLACK_URI_AUTHTEST = "https://slack.com/api/auth.test";
    
// -------------------------------------
// these are the requested scopes for the oauth
    public static final String SLACK_INITIAL_SCOPE = "mpim:write,chat:write:user,files:write:user,channels:read,users:read,groups:read,im:read";
// ------------------------------------
	
// -----------------------------------
// Microsoft Teams constants
// ----------------------------------	
	public static final String MSTEAMS_TYPE = "msteams";
	/**
	 * Display name. MSTEAMS_TYPE holds the identifier form.
	 */
	public static final String MSTEAMS_NAME = "Microsoft Teams";
	public static final String GRAPH_API_URL = "https://graph.microsoft.com";
	/**
	 * Graph paths carry their own version segment: this one uses v1.0, the ones below use beta.
	 */
	public static final String MSTEAMS_URI_MYPROFILE = GRAPH_API_URL + "/v1.0/me";
	public static final String MSTEAMS_URI_MYTEAMS = GRAPH_API_URL + "/beta/me/joinedTeams";
	/**
	 * {teamId} and {channelId} are placeholders that must be substituted before a request is sent.
	 */
	public static final String MSTEAMS_URI_CHANNELS = GRAPH_API_URL + "/beta/groups/{teamId}/channels";
	public static final String MSTEAMS_URI_CHAT_THREADS = GRAPH_API_URL + "/beta/groups/{teamId}/channels/{channelId}/chatThreads";

// ------------------------------------
	
// ------------------------------------
// Email constants
//-----------------------------------
	public static final String EMAIL_TYPE = "email";
	/**
	 * Display name. EMAIL_TYPE holds the identifier form.
	 */
	public static final String EMAIL_NAME = "Email";
	
// ------------------------------------
//	Tokens for specific URLs
// ------------------------------------

// URL for obtaining namespace access tokens of the user.
	public static final String UPS_NAMESPACE_TOKENS_URL = "/bi/v1/users/~/namespaces/tokens";
	
// Property under an auth object that contains errors coming from the Provider	
	public static final String PROVIDER_ERRORS = "_errors";

// Constants used in searches	
	public static final String SEARCH_PARAM_METHOD = "searchMethod";
	public static final String SEARCH_PARAM_BY = "searchBy";
	
	/**
	 * SEARCH_METHOD_* and SEARCH_BY_* values are matched as exact, case-sensitive strings.
	 */
	public static final String SEARCH_METHOD_STARTSWITH = "startsWith";
	public static final String SEARCH_METHOD_CONTAINS = "contains";
	
	public static final String SEARCH_BY_NAME = "name";
	public static final String SEARCH_BY_DISPLAYNAME = "displayName";

	// the timeout for the token expiration is 90 days
	public static final long TOKEN_TIMEOUT_MILLIS = 90l * 24l * 60l * 60l * 1000l;
	

	
	/**
	 * Setting of Slack's address (its Web API at /api/&lt;method&gt;, its workspace sites at https://&lt;workspace&gt;.slack.com);
	 * by default Slack's own. A Slack address with a path (a stand-in under a context path) serves the workspace sites
	 * below it, at &lt;address&gt;/&lt;workspace&gt;.
	 */
	public static final String SLACK_URL_SETTING = "Collaboration.slackURL";
	public static final String SLACK_URL = "https://slack.com";
	/**
	 * Setting of Microsoft Graph's address; by default GRAPH_API_URL.
	 */
	public static final String GRAPH_URL_SETTING = "Collaboration.graphURL";

	/** The URL of a Slack Web API method, e.g. slackApi("auth.test"). */
	public static String slackApi(String method) {
		return setting(SLACK_URL_SETTING, SLACK_URL) + "/api/" + method;
	}

	/** The URL of a workspace's site. */
	public static String slackWorkspaceUrl(String workspace) {
		URI slack = URI.create(setting(SLACK_URL_SETTING, SLACK_URL));
		if (slack.getPath() != null && !slack.getPath().isEmpty()) {
			return slack + "/" + workspace;
		}
		return slack.getScheme() + "://" + slackWorkspaceHost(workspace) + (slack.getPort() < 0 ? "" : ":" + slack.getPort());
	}

	/** The host a workspace's site must have. */
	public static String slackWorkspaceHost(String workspace) {
		URI slack = URI.create(setting(SLACK_URL_SETTING, SLACK_URL));
		return slack.getPath() != null && !slack.getPath().isEmpty() ? slack.getHost() : workspace + "." + slack.getHost();
	}

	/** The URL of a Microsoft Graph path, e.g. graphApi("/v1.0/me"). */
	public static String graphApi(String path) {
		return setting(GRAPH_URL_SETTING, GRAPH_API_URL) + path;
	}

	private static String setting(String name, String defaultValue) {
		return ConfigurationPropertyFactory.getInstance().getStringProperty(name, defaultValue).get();
	}

	/**
	 * TOKEN_TIMEOUT_MILLIS above is 90 × 86,400,000 = 7,776,000,000 ms, which exceeds int's
	 * 2,147,483,647, hence the long literals. The private constructor blocks instantiation.
	 */
	private Constants() { 
	}
}
