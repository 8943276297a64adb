package com.ibm.bi.collaboration.resources.slack;

import com.ibm.bi.collaboration.model.SlackUser;
import com.ibm.bi.collaboration.model.SlackUsersCache;
import com.ibm.bi.collaboration.utilities.Constants;
import com.ibm.bi.collaboration.utilities.CustomStatus;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper methods built on top of Slack API
 */
public class SlackMessagingHelper {
    // JSON keys used in the RESTful calls to Slack API server.
    private static final String KEY_LIMIT = "limit";
    private static final String KEY_INCLUDE_LOCALE = "include_locale";
    private static final String KEY_RESPONSE_METADATA = "response_metadata";
    private static final String KEY_EXCLUDE_ARCHIVED = "exclude_archived";
    private static final String KEY_TYPES = "types";
    private static final String KEY_PAGE_NUMBER = "pageNumber";
    private static final String KEY_PAGE_SIZE = "pageSize";
    private static final String KEY_DELETED = "deleted";
    private static final String KEY_IS_BOT = "is_bot";
    private static final String KEY_REAL_NAME = "real_name";
    private static final String KEY_DISPLAY_NAME = "display_name";
    private static final String KEY_IMAGE_24 = "image_24";
    private static final String KEY_CHANNEL = "channel";
    private static final String KEY_MEMBERS = "members";
    private static final String KEY_IS_ARCHIVED = "is_archived";
    private static final String KEY_IS_CHANNEL = "is_channel";
    private static final String KEY_IS_PRIVATE = "is_private";
    private static final String KEY_IS_MPIM = "is_mpim";
    private static final String KEY_IS_IM = "is_im";
    private static final String KEY_CHANNELS = "channels";
    private static final String KEY_PVTCHANNELS = "pvtchannels";
    private static final String KEY_MPIMS = "mpims";
    private static final String KEY_IMS = "ims";

    private static final Logger LOGGER = LoggerFactory.getLogger(SlackMessagingHelper.class);

    /**
     * Static, so the cache outlives each request-scoped helper and is shared by all of them, keyed
     * by workspace ID.
     */
    static final Map<String, SlackUsersCache> USERS_CACHE_MAP = new ConcurrentHashMap<>();

    private static final int CACHE_TIMEOUT_HOURS = 4;
    private static final boolean CACHE_DELETED_USERS = false; // Set the switch to decide whether to cache deleted users or not.

    // The maximum limit of items to be returned by a query to get Slack users/channels/members
    private static final int USERS_QUERY_LIMIT = 1000;
    private static final int USERS_CONVERSATIONS_LIMIT = 1000;

    // Default page size to fetch users
    static final int PAGE_SIZE_DEFAULT = 200;

    static final ContentType TEXT_PLAIN_UTF8 =
            ContentType.create("text/plain", Consts.UTF_8);

    HttpServletRequest servletRequest;

    /**
     * The constructor of SlackMessagingHelper for injecting {@link HttpServletRequest} instance.
     * 
     * @param servletRequest
     *            The HTTP servlet request.
    */
    public SlackMessagingHelper(HttpServletRequest servletRequest) {
        this.servletRequest = servletRequest;
    }

    // Factory method
    RESTClient createRESTClient() {
        // These factory methods are package-private and non-final, so a subclass in this package
        // can supply a different client or entity.
        return RESTClientFactory.getInstance().getClient(this.servletRequest);
    }

    /**
     * Uploads a file to Slack team.
     * 
     * @param binaryData
     *            The binary data of the file.
     * @param channel
     *            The channel to upload the file to.
     * @param comment
     *            The comment.
     * @param token
     *            The token.
     * @param fileName
     *            The file name.
     * @return The file object that has an attribute "ok".
     * @throws WebApplicationException
     *             Thrown when there is an invalid certificate or the upload fails
     */
    public JsonObject uploadFile(byte[] binaryData, String channel, String comment, String token, String fileName) {
        try (RESTClient restClient = createRESTClient()) {
            if (fileName == null || fileName.isEmpty()) {
                fileName = generateFileName();
            }
            // The binary part keeps the name with "/" and "\" replaced and no extension added. The
            // title keeps the raw name. The filename field always ends in ".png", so "a/b" is sent
            // as "a_b.png".
            MultipartEntityBuilder builder = createMultipartEntityBuilder();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            // The fourth parameter is the file name of the binary part.
            // Replace / and \ with _ because they are invalid characters for a file name.
            builder.addBinaryBody("file", binaryData, ContentType.DEFAULT_BINARY,
                    fileName.replaceAll("[/\\\\]", "_"));

            // Set the file title.
            builder.addTextBody("title", fileName, TEXT_PLAIN_UTF8);
            // The file name always ends with ".png".
            // Replace / and \ with _ because they are invalid characters for a file name.
            builder.addTextBody("filename", (fileName.endsWith(".png")
                    ? fileName : fileName + ".png").replaceAll("[/\\\\]", "_"), TEXT_PLAIN_UTF8);
            builder.addTextBody("token", token);
            builder.addTextBody("channels", channel);
            if (comment != null) {
                builder.addTextBody("initial_comment", comment, TEXT_PLAIN_UTF8);
            }
            restClient.createResource(Constants.slackApi("files.upload"), builder.build());
            JsonObject resJson = restClient.getResponseAsJsonObject();
            if (resJson == null) {
                LOGGER.error("Failed to upload file to Slack");
                throw new WebApplicationException();
            }
            return resJson;
        } catch (SSLHandshakeException e) {
            throw wrapException(e, "certificate_invalid");
        } catch (IOException e) {
            LOGGER.error("Failed to upload file.", e);
            throw new WebApplicationException(e);
        }
    }

    // factory method
    MultipartEntityBuilder createMultipartEntityBuilder() {
        return MultipartEntityBuilder.create();
    }

    /**
     * Posts a message to Slack
     * 
     * @param data
     *            The message data.
     * @return The posted message.
     * @throws WebApplicationException
     *             Thrown when there is an invalid certificate or the request fails
     */
    public JsonObject postMessage(JsonObject data) {
        try (RESTClient restClient = createRESTClient()) {
            List<NameValuePair> params = new ArrayList<>();
            // Every value is sent through toString, so nested JSON is sent in its text form.
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                params.add(new BasicNameValuePair(entry.getKey(), entry.getValue().toString()));
            }
            HttpEntity httpEntity = createFormEntity(params);
            restClient.createResource(Constants.slackApi("chat.postMessage"), httpEntity);
            JsonObject resJson = restClient.getResponseAsJsonObject();
            if (resJson == null) {
                LOGGER.error("Failed to post messages to Slack");
                throw new WebApplicationException();
            }
            return resJson;
        } catch (SSLHandshakeException e) {
            throw wrapException(e, "certificate_invalid");
        } catch (IOException e) {
            LOGGER.error("Failed to post messages.", e);
            throw new WebApplicationException(e);
        }
    }

    // Factory method
    HttpEntity createFormEntity(List<NameValuePair> params) {
        return new UrlEncodedFormEntity(params, Consts.UTF_8);
    }

    /**
     * Generates a random file name. The generated name is a string of length 8 followed by a dot
     * and a file type.
     * 
     * @return The generated file name.
     */
    String generateFileName() {
        // The result is always 12 characters: 8 letters or digits, then ".png".
        return String.format("%s.%s", RandomStringUtils.randomAlphanumeric(8),
                "png");
    }

    /**
     * Gets the conversations the current user is a member.
     * 
     * @param data
     *            The request data to get the conversations.
     * @return
     *            The data containing the conversations.
     * @throws WebApplicationException
     *            Thrown when there is an invalid certificate.
     */
    public JsonObject getConversations(JsonObject data) {
        // Get current user
        JsonObject currentUser =
                getEntities(Constants.slackApi("auth.test"), createBasicPayload(data));
        // Each step returns Slack's own failure object unchanged, so the caller sees the error
        // code of the first call that failed.
        if (!currentUser.getBoolean("ok")) {
            LOGGER.error("Failed to get current user. Error: {}",
                     currentUser.getString("error"));
            return currentUser;
        }

        // Get users
        JsonObject users = getUsers(createUsersPayload(data));
        // getUsers is called here without "async", so it loads synchronously and never returns the
        // isLoading reply.
        if (!users.getBoolean("ok")) {
            LOGGER.error("Failed to get users. Error: {}",
                    users.getString("error"));
            return users;
        }
        // The members array comes from the cache reply and is turned back into SlackUser objects
        // keyed by ID.
        Map<String, SlackUser> userMap = getUserMap(users.getArray(KEY_MEMBERS));

        // get a list of channels that the current user is a member of
        JsonObject conversations = getConversationsChannels(data, userMap,
                currentUser.getString("user_id"));
        if (!conversations.getBoolean("ok")) {
            LOGGER.error("Failed to get conversations. Error: {}",
                    conversations.getString("error"));
            return conversations;
        }
        JsonObject resJson = new JsonObject();
        resJson.set("conversations", conversations);
        resJson.set("ok", true);
        return resJson;
    }

    /**
     * Gets public/private channels, multi-person direct messages and direct messages that the
     * current user is a member of.
     * 
     * @param data
     *            The request data to get the channels.
     * @param userMap
     *            The map of users.
     * @param currentUser
     *            The current user ID.
     * @return
     *            The data containing information about the conversations.
     * @throws WebApplicationException
     *            Thrown when there is an invalid certificate.
     */
    private JsonObject getConversationsChannels(JsonObject data, Map<String, SlackUser> userMap,
            String currentUser) {
        JsonObject params = createConversationsPayload(data);
        JsonArray channels = new JsonArray();
        JsonArray pvtchannels = new JsonArray();
        JsonArray mpims = new JsonArray();
        JsonArray ims = new JsonArray();

        JsonObject response;
        do {
            response = getEntities(Constants.slackApi("users.conversations"), params);
            if (!response.getBoolean("ok")) {
                return response;
            }
            populateConversations(response, channels, pvtchannels, mpims, ims, data, userMap,
                    currentUser);
        } while (hasMorePage(params, response));

        return new JsonObject().set("ok", true)
                .set(KEY_CHANNELS, channels).set(KEY_PVTCHANNELS, pvtchannels)
                .set(KEY_MPIMS, mpims).set(KEY_IMS, ims);
    }

    /**
     * Aggregates channels, members, users and conversations into the JSON array.
     * 
     * @param response
     *            Contains JSON data to be aggregated.
     * @param channels
     *            The JSON array to contain public channels.
     * @param pvtchannels
     *            The JSON array to contain private channels.
     * @param mpims
     *            The JSON array to contain multi-person direct messages.
     * @param ims
     *            The JSON array to contain direct messages.
     * @param data
     *            Contains user access token.
     * @param userMap
     *            Contains user information.
     * @param currentUser
     *            The current user ID.
     */
    void populateConversations(JsonObject response, JsonArray channels, JsonArray pvtchannels,
            JsonArray mpims, JsonArray ims, JsonObject data, Map<String, SlackUser> userMap,
            String currentUser) {
        JsonArray array = response.getArray(KEY_CHANNELS);
        if (array == null || array.isEmpty()) {
            return;
        }
        for (JsonObject json : array.items(JsonObject.class)) {
            // Archived conversations are dropped here even though the request already asks Slack
            // to exclude them.
            if (json.getBoolean(KEY_IS_ARCHIVED)) {
                continue;
            }
            String id = json.getString("id");
            String name = json.getString("name");
            boolean isChannel = json.containsKey(KEY_IS_CHANNEL)
                    && json.getBoolean(KEY_IS_CHANNEL);
            boolean isMpim = json.containsKey(KEY_IS_MPIM) && json.getBoolean(KEY_IS_MPIM);
            // Order matters. A conversation flagged is_channel goes to channels even if it is also
            // flagged private. An mpim flagged private goes to mpims, not pvtchannels.
            if (isChannel) {
                channels.add(new JsonObject().set("id", id).set("name",
                        name));
                continue;
            }
            if (!isMpim && json.containsKey(KEY_IS_PRIVATE)
                    && json.getBoolean(KEY_IS_PRIVATE)) {
                pvtchannels.add(new JsonObject().set("id", id)
                        .set("name", name));
                continue;
            }
            // A null userMap means the user list was empty. Multi-person and direct conversations
            // are then left out, because their members cannot be resolved.
            if (userMap != null) {
                if (isMpim) {
                    // This makes one more paginated members call per group conversation. Groups
                    // whose only known member is the current user are left out.
                    JsonArray users = getConversationMembers(data, id, userMap, currentUser);
                    if (!users.isEmpty()) {
                        mpims.add(new JsonObject().set("id", id)
                                .set("users", users));
                    }
                    continue;
                }
                if (json.containsKey(KEY_IS_IM) && json.getBoolean(KEY_IS_IM)) {
                    String user = json.getString("user");
                    SlackUser slackUser = userMap.get(user);
                    // Direct messages with a user missing from the map are dropped, such as
                    // deleted users or users without a real name, because those are never cached.
                    if (slackUser != null) {
                        JsonObject result = slackUser.toJson();
                        result.set("id", id);
                        result.set("user", user);
                        ims.add(result);
                    }
                    continue;
                }
                LOGGER.info("Expecting private group or user conversation.", id);
            }
        }
    }

    /**
     * Creates the basic payload for Slack API calls.
     * 
     * @param data
     *            Contains user information. The method gets Slack API token from it.
     * @return
     *            The basic payload.
     */
    private JsonObject createBasicPayload(JsonObject data) {
        return new JsonObject().set("token",
                data.getString("token"));
    }

    /**
     * Creates Slack API payload for conversations.
     * 
     * @param data
     *            Contains user information. The method gets Slack API token from it.
     * @return
     *            The Slack API payload for conversations.
     */
    private JsonObject createConversationsPayload(JsonObject data) {
        JsonObject payload = createBasicPayload(data);
        payload.set(KEY_EXCLUDE_ARCHIVED, true);
        payload.set(KEY_LIMIT, USERS_CONVERSATIONS_LIMIT);
        payload.set(KEY_TYPES, "public_channel,private_channel,mpim,im");
        return payload;
    }

    /**
     * Creates Slack API payload conversations members.
     * 
     * @param data
     *            Contains user information. The method gets Slack API token from it.
     * @param channel
     *            The ID of a conversation channel.
     * @return
     *            The Slack API payload for conversations members.
     */
    private JsonObject createConversationsMembersPayload(JsonObject data, String channel) {
        JsonObject payload = createBasicPayload(data);
        payload.set(KEY_CHANNEL, channel);
        return payload;
    }

    /**
     * Creates the Slack API payload to get users.
     * 
     * @param data
     *            Contains user information. The method gets Slack API token from it.
     * @return
     *            The Slack API payload.
     */
    private JsonObject createUsersPayload(JsonObject data) {
        JsonObject payload = createBasicPayload(data);
        payload.set("workspaceId", data.getString("workspaceId"));
        payload.set("excludeDeleted", true);
        // A page size of -1 makes toJsonResponse return every cached match on one page, because
        // members.size() never equals -1.
        payload.set(KEY_PAGE_SIZE, -1);
        return payload;
    }

    /**
     * Creates a map of users from a JSON array of users.
     * 
     * @param users
     *            The JSON array of users.
     * @return
     *            The map of users created, or null if there are no users.
     */
    private Map<String, SlackUser> getUserMap(JsonArray users) {
        // Returns null rather than an empty map for no users. populateConversations relies on that
        // null check.
        if (users == null || users.isEmpty()) {
            return null;
        }
        Map<String, SlackUser> userMap = new LinkedHashMap<>();
        for (JsonObject user : users.items(JsonObject.class)) {
            SlackUser slackUser = new SlackUser(user);
            userMap.put(slackUser.getId(), slackUser);
        }
        return userMap;
    }

    /**
     * Gets members of a group.
     * 
     * @param data
     *            Contains user information and Slack API token.
     * @param channel
     *            The channel ID of a group.
     * @param userMap
     *            The map of users.
     * @param currentUser
     *            The ID of the current user.
     * @return
     *            The group members.
     * @throws WebApplicationException
     *            Thrown when there is an invalid certificate.
     */
    JsonArray getConversationMembers(JsonObject data, String channel,
            Map<String, SlackUser> userMap, String currentUser) {
        JsonArray members = new JsonArray();
        JsonObject params = createConversationsMembersPayload(data, channel);
        JsonObject response;
        do {
            response = getEntities(Constants.slackApi("conversations.members"), params);
            // On an error page the members collected so far are returned without any error. A
            // failure on the first page yields an empty array, and the group is then skipped.
            if (!response.getBoolean("ok")) {
                return members;
            }
            populateMembers(response, members, userMap, currentUser);
        } while (hasMorePage(params, response));

        return members;
    }

    /**
     * Populates members, skipping the current user.
     * 
     * @param response
     *            Contains information about members.
     * @param members
     *            A JSON array containing members.
     * @param userMap
     *            The map of users.
     * @param currentUser
     *            The ID of the current user.
     */
    private void populateMembers(JsonObject response, JsonArray members,
            Map<String, SlackUser> userMap, String currentUser) {
        JsonArray array = response.getArray(KEY_MEMBERS);
        if (array == null || array.isEmpty()) {
            return;
        }
        for (String member : array.items(String.class)) {
            // The current user is left out so a group is listed by its other members.
            if (member.equals(currentUser)) {
                continue;
            }
            SlackUser user = userMap.get(member);
            if (user != null) {
                JsonObject u = new JsonObject().set("id", user.getId())
                        .set("name", user.getName());
                if (user.getDisplayName() != null) {
                    u.set("displayName", user.getDisplayName());
                }
                if (user.getImage() != null) {
                    u.set("image", user.getImage());
                }
                members.add(u);
            }
        }
    }

    /**
     * Gets Slack entities.
     * 
     * @param baseUrl
     *            The base URL of the RESTful query.
     * @param data
     *            Contains parameters in the form of key/value pairs.
     * @return
     *            The Slack entities.
     * @throws WebApplicationException
     *            Thrown when there is an invalid certificate.
     */
    JsonObject getEntities(String baseUrl, JsonObject data) {
        return getEntitiesWithClient(baseUrl, data, null);
    }

    /**
     * Gets Slack entities using the given REST client.
     * 
     * @param baseUrl
     *            The base URL of the RESTful request.
     * @param data
     *            Contains parameters in the form of key/value pairs.
     * @param client
     *            A given HTTP REST client. The client is closed after use. If it is null, this
     *            method will create a new REST client and then close it afterwards.
     * @return
     *            The Slack entities.
     * @throws WebApplicationException
     *            Thrown when there is an invalid certificate.
     */
    JsonObject getEntitiesWithClient(String baseUrl, JsonObject data, RESTClient client) {
        String url = createRequestUrl(baseUrl, data);
        // A supplied client is closed here too, so it cannot be reused after this call.
        try (RESTClient restClient = (client != null ? client : createRESTClient())) {
            return restClient.getResourceAsJson(url, MediaType.APPLICATION_JSON);
        } catch (SSLHandshakeException e) {
            throw wrapException(e, "certificate_invalid");
        } catch (IOException e) {
            LOGGER.error("Failed to send reqeust.", e);
            throw new WebApplicationException(e);
        }
    }

    /**
     * Creates a URL containing parameter key/value pairs based on the given base URL and
     * parameters.
     * 
     * @param baseUrl
     *            The base URL without parameter key/value pairs.
     * @param data
     *            Contains data to construct parameter key/value pairs. It can be null or empty. If
     *            it contains key "workspaceId", the parameter will be ignored.
     * @return
     *            A URL string including parameter key/value pairs.
     */
    private String createRequestUrl(String baseUrl, JsonObject data) {
        StringBuilder url = new StringBuilder(baseUrl);
        if (data == null || data.isEmpty()) {
            return url.toString();
        }
        int count = 0;
        try {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                String key = entry.getKey();
                // workspaceId is our own parameter. It should not be sent to the Slack server.
                if ("workspaceId".equals(key)) {
                    continue;
                }
                // count grows only for appended keys, so the first appended pair gets '?' even
                // when workspaceId is skipped. {token: "a b", limit: 1000} gives
                // "...?token=a+b&limit=1000". Only values are encoded; keys are sent as written.
                url.append(++count == 1 ? '?' : '&');
                url.append(key + '=' + URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            LOGGER.error("The request contains invalid parameters.", e);
            throw new WebApplicationException(Status.BAD_REQUEST);
        }
        return url.toString();
    }

    /**
     * Creates a multi-users conversation channel.
     *
     * @param token
     *            The token
     * @param users
     *            The list of the user IDs
     * @return
     *            The response contains the newly created channel
     * @throws WebApplicationException
     *            Thrown when there is an invalid certificate or the request fails
     */
    public JsonObject createMultiUserGroup(String token, String[] users) {
        try (RESTClient restClient = createRESTClient()) {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("token", token));
            params.add(new BasicNameValuePair("users", StringUtils.join(users, ",")));

            HttpEntity httpEntity = createFormEntity(params);
            restClient.createResource(Constants.slackApi("conversations.open"), httpEntity);
            JsonObject resJson = restClient.getResponseAsJsonObject();

            if (resJson == null) {
                LOGGER.error("Failed to create a multi-users conversation");
                throw new WebApplicationException();
            }
            return resJson;
        } catch (SSLHandshakeException e) {
            throw wrapException(e, "certificate_invalid");
        } catch (IOException e) {
            LOGGER.error("Failed to post messages.", e);
            throw new WebApplicationException(e);
        }
    }

    /**
     * Tests the token passed in
     * 
     * @param token
     *            The token
     * @return
     *            The JSON representation of the test result
     * @throws WebApplicationException
     *            Thrown when there is an invalid certificate or the request fails
     */
    public JsonObject testToken(String token) {
        String uri = Constants.slackApi("auth.test");
        try (RESTClient restClient = createRESTClient()) {
            return restClient.getResourceAsJson(uri + "?token=" + token, MediaType.APPLICATION_JSON);
        } catch (SSLHandshakeException e) {
            throw wrapException(e, "certificate_invalid");
        } catch (IOException e) {
            LOGGER.error("Failed to test token.", e);
            throw new WebApplicationException(e);
        }
    }

    /**
     * Wraps the given exception into an WebApplicationException instance.
     * 
     * @param e
     *            The given exception to be wrapped.
     * @param errorCode
     *            The custom error code.
     * @return The wrapped exception.
     */
    private WebApplicationException wrapException(Exception e, String errorCode) {
        // The exception is returned, not thrown, so callers write "throw wrapException(...)". The
        // body copies Slack's {"ok": false, "error": code} shape, so clients can handle both the
        // same way. A null code becomes "".
        LOGGER.error(e.getLocalizedMessage(), e);
        JsonObject responseJson = new JsonObject();
        responseJson.set("ok", false);
        responseJson.set("error", errorCode != null ? errorCode : "");
        return new WebApplicationException(Response.status(CustomStatus.SERVICE_ERROR)
                .type(MediaType.APPLICATION_JSON).entity(responseJson).build());
    }

    /**
     * Checks the given workspace by making HTTP request to https://<workspace>.slack.com. If the
     * response status is not 200, {@link WebApplicationException} will be thrown with the error
     * code "workspace_not_found". An unknown host or an invalid URI is treated as not found.
     * 
     * @param workspace
     *            The workspace name chosen by the user to construct the correct URL to pinpoint the
     *            workspace.
     * @throws WebApplicationException
     *            Thrown when there is an invalid certificate or the workspace is not found
     */
    public void checkWorkspace(String workspace) {
        String host = Constants.slackWorkspaceHost(workspace);
        String url = Constants.slackWorkspaceUrl(workspace);
        // -1 stays unless a request was actually sent. A skipped request or a swallowed exception
        // is therefore reported as workspace_not_found, and so is any status other than 200,
        // including redirects.
        int status = -1;
        try (RESTClient restClient = createRESTClient()) {
            // The workspace text is joined into the URL as is. Input such as "a/b" parses with
            // host "a", so the request would leave *.slack.com. Such input skips the request and
            // ends as workspace_not_found.
            if (hasHost(url, host)) {
                status = restClient.getResource(url);
            }
        } catch (SSLHandshakeException e) {
            throw wrapException(e, "certificate_invalid");
        } catch (Exception e) {
            LOGGER.error("Failed to check workspace.", e);
            // An unknown host or an unparsable URI means the workspace does not exist. Any other
            // failure is rethrown as a server-side error.
            if (e instanceof UnknownHostException || e.getCause() instanceof URISyntaxException) {
                // Ignored; the status is handled as not found below
            } else {
                throw new WebApplicationException(e);
            }
        }
        if (status != HttpStatus.SC_OK) {
            JsonObject responseJson = new JsonObject();
            responseJson.set("ok", false);
            responseJson.set("error", "workspace_not_found");
            throw new WebApplicationException(Response.status(CustomStatus.SERVICE_ERROR)
                    .type(MediaType.APPLICATION_JSON).entity(responseJson).build());
        }
    }

    /**
     * Checks that the given URL parses with exactly the given host.
     * 
     * @param url
     *            The URL to check.
     * @param host
     *            The expected host.
     * @return True if the host of the URL equals the expected host; otherwise, false.
     */
    private static boolean hasHost(String url, String host) {
        try {
            return host.equalsIgnoreCase(new URI(url).getHost());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Gets users information. If the users cache of the given workspace holds users, it returns
     * them from the cache and reloads the users from Slack in the background when the cache is
     * expired. Otherwise, when async is true it starts the background update and returns a
     * loading response; when async is false it loads users from Slack synchronously.
     * 
     * @param data
     *            The request data to find the users information
     * @return
     *            data containing the users information
     * @throws WebApplicationException
     *            Thrown when there is an invalid certificate
     */
    @SuppressWarnings("resource")
    public JsonObject getUsers(JsonObject data) {
        // Only a Boolean true turns on async mode. A string "true" or a missing key means a
        // synchronous load.
        boolean async = Boolean.TRUE.equals(data.get("async"));
        String workspaceId = data.getString("workspaceId");

        // One cache object per workspace ID, shared by all helper instances. Locking on it means
        // only one caller per workspace can decide whether to load. A synchronous load also holds
        // this lock, so other callers for the same workspace wait instead of loading again.
        SlackUsersCache usersCache = USERS_CACHE_MAP.computeIfAbsent(workspaceId,
                k -> new SlackUsersCache());
        synchronized (usersCache) {
            if (usersCache.getUsersMap() == null) {
                if (async) {
                    doAsyncUpdate(data, workspaceId);
                    return new JsonObject().set("ok", true)
                            .set("isLoading", true);
                }
                // getUsersFromSlack closes the client it is given, which is why the resource
                // warning is suppressed on this method.
                Map<String, SlackUser> usersMap = getUsersFromSlack(data, createRESTClient());
                usersCache.setUsersMap(usersMap).setNextUpdateTime(
                        System.currentTimeMillis() + getTimeoutMillis());
                return getUsersByCache(workspaceId, data);
            }
            // A populated cache is always served as it stands. Any refresh happens in the
            // background and is visible only to later requests.
            doAsyncUpdate(data, workspaceId);
            return getUsersByCache(workspaceId, data);
        }
    }

    /**
     * Gets users from Slack.
     * 
     * @param data
     *            Contains user information. The method gets Slack API token from it.
     * @param client
     *            The RESTClient used to get Slack entities. This method closes the client.
     * @return
     *            A map contains the users.
     * @throws WebApplicationException
     *            Thrown when there is an invalid certificate or Slack returns an error.
     */
    Map<String, SlackUser> getUsersFromSlack(JsonObject data, RESTClient client) {
        Map<String, SlackUser> usersMap = new LinkedHashMap<>();
        try (RESTClient restClient = client) {
            JsonObject params = new JsonObject()
                    .set("token", data.getString("token"))
                    .set(KEY_LIMIT, USERS_QUERY_LIMIT);
            // include_locale is forwarded only when the request carries it.
            if (data.containsKey(KEY_INCLUDE_LOCALE)) {
                params.set(KEY_INCLUDE_LOCALE, data.getString(KEY_INCLUDE_LOCALE));
            }
            JsonObject response;
            do {
                response = getResourceByRESTClient(createRequestUrl(
                        Constants.slackApi("users.list"), params), restClient);
                // Slack's error code is passed through as the client-facing error code, and
                // loading stops on the first failed page.
                if (!response.getBoolean("ok")) {
                    String errorCode = response.getString("error");
                    throw wrapException(new Exception("false response from Slack 'users.list' API call: "
                            + errorCode), errorCode);
                }
                // Users already loaded are kept across pages. A repeated ID keeps the entry from
                // the later page.
                usersMap.putAll(createUsersMap(response.getArray(KEY_MEMBERS)));
            } while (hasMorePage(params, response));

        } catch (SSLHandshakeException e) {
            throw wrapException(e, "certificate_invalid");
        } catch (IOException e) {
            LOGGER.error("Failed to get Slack users.", e);
            throw new WebApplicationException(e);
        }
        return usersMap;
    }

    // Wraps RESTClient.getResourceAsJson
    JsonObject getResourceByRESTClient(String url, RESTClient restClient) throws IOException {
        return restClient.getResourceAsJson(url, MediaType.APPLICATION_JSON);
    }

    /**
     * Finds out if there is another page of users, channels, messages and etc. to fetch it from
     * Slack server.
     * 
     * @param params
     *            The request parameters. The next page cursor will be added to the request data if
     *            there is the next page.
     * @param response
     *            The current response.
     * @return The value of <code>true</code> means there is the next page and the cursor of the
     *         next page is ready to be used to get the next page.
     */
    private boolean hasMorePage(JsonObject params, JsonObject response) {
        boolean hasMore = false;
        JsonObject metadata = response.getObject(KEY_RESPONSE_METADATA);
        if (metadata != null) {
            String cursor = metadata.getString("next_cursor");
            if (cursor != null && !cursor.isEmpty()
                    && !cursor.equals("non-existent")) {
                // params is updated in place, and the calling loops send the same object again, so
                // the next request carries this cursor. An empty cursor or "non-existent" ends the
                // loop.
                params.set("cursor", cursor);
                hasMore = true;
            }
        }
        return hasMore;
    }

    /**
     * Gets users information from the cached data.
     * 
     * @param workspaceId
     *            The workspace ID. Cannot be null.
     * @param data
     *            The request data to get users information.
     * @return Users information from the cached data.
     */
    public JsonObject getUsersByCache(String workspaceId, JsonObject data) {
        return toJsonResponse(USERS_CACHE_MAP.get(workspaceId), data,
                this.servletRequest);
    }

    /**
     * Finds out if the users information of a given workspace is available in the local cache. It
     * returns true only if the users information is in the cache and not expired.
     * 
     * @param workspaceId
     *            The ID of a given workspace.
     * @return True if the users information of the given workspace is available in the cache;
     *         otherwise, false.
     */
    public boolean isUsersCacheAvailable(String workspaceId) {
        SlackUsersCache cache = USERS_CACHE_MAP.get(workspaceId);
        return cache != null && !cache.isExpired() && cache.getUsersMap() != null;
    }

    /**
     * Updates the users cache asynchronously if it is expired. A CompletableFuture finds users from
     * Slack and a sequential CompletableFuture updates the usersMap in the cache.
     * 
     * @param data
     *            The request data to get Slack users.
     * @param workspaceId
     *            The workspace ID
     */
    private void doAsyncUpdate(JsonObject data, String workspaceId) {
        SlackUsersCache usersCache = USERS_CACHE_MAP.get(workspaceId);
        // No cache for this workspace.
        if (usersCache == null) {
            return;
        }
        // The next update time is pushed 60 seconds ahead before the fetch starts. Other requests
        // for this workspace that arrive during the fetch therefore see an unexpired cache and do
        // not start a second load. If the fetch fails, thenAccept never runs, so the next attempt
        // can only happen after that delay.
        if (usersCache.isExpired()) {
            // Postpone the next attempt while this update is running.
            USERS_CACHE_MAP
                    .computeIfPresent(
                            workspaceId,
                            (k, v) -> v.setNextUpdateTime(System
                                    .currentTimeMillis() + getDelayMillis()));
            RESTClient restClient = createRESTClient();
            // No executor is given, so this runs on the common ForkJoinPool. The client is created
            // on the calling thread and closed by getUsersFromSlack on the pool thread. An
            // exception from the load stays inside the returned future and is not observed here.
            CompletableFuture.supplyAsync(() -> getUsersFromSlack(data, restClient))
                    .thenAccept(result -> {
                        // Not reached if loading the users failed.
                        SlackUsersCache cache =
                                USERS_CACHE_MAP.computeIfPresent(
                                        workspaceId,
                                        (k, v) -> v.setUsersMap(result)
                                                .setNextUpdateTime(
                                                        System.currentTimeMillis()
                                                                + getTimeoutMillis()));
                    });
        }
    }

    /**
     * This method returns a delay time in milliseconds to specify the amount of time it would take
     * before another attempt is made to re-load the users cache from Slack.
     * 
     * @return The delay time in milliseconds.
     */
    long getDelayMillis() {
        // 60,000 ms between reload attempts after a failed or still-running update.
        return 60 * 1000L; // Delay for 60 seconds
    }

    /**
     * Gets the timeout in milliseconds for purging the cache.
     * 
     * @return The timeout value in milliseconds.
     */
    long getTimeoutMillis() {
        // 4 hours is 14,400,000 ms.
        return TimeUnit.HOURS.toMillis(CACHE_TIMEOUT_HOURS);
    }

    /**
     * Converts one page of the cached users matching the request into the JSON response. The
     * locale used for the search is taken from the "contentLocale" parameter of the CRN cookie,
     * defaulting to US.
     * 
     * @param usersCache
     *            the SlackUsersCache containing the cached users data.
     * @param data
     *            The JSON data provided in the request.
     * @param httpServletRequest
     *            the servlet request
     * @return The JSON response containing the members of the requested page and the pagination
     *         information.
     */
    private static JsonObject toJsonResponse(SlackUsersCache usersCache, JsonObject data,
            HttpServletRequest httpServletRequest) {
        // Both values are parsed from their string form, so a non-numeric pageSize or pageNumber
        // throws NumberFormatException to the caller.
        int pageSize = data.get(KEY_PAGE_SIZE) == null ? PAGE_SIZE_DEFAULT : Integer
                .parseInt(data.get(KEY_PAGE_SIZE).toString());
        int pageNumber = data.get(KEY_PAGE_NUMBER) == null ? 1 : Integer.parseInt(data
                .get(KEY_PAGE_NUMBER).toString());
        // starts is the 1-based position of the first user on the requested page. Page 3 with size
        // 200 gives 401. A pageSize of -1 with no page number gives 1, and the size check below
        // never matches -1, so every match from the first on is returned. A pageNumber of 0 gives
        // a start at or below 1, so it also begins with the first user.
        int starts = pageSize * (pageNumber - 1) + 1;
        JsonArray members = new JsonArray();
        String contentLocale = "";
        try {
            String url = null;
            // The locale comes from the contentLocale parameter of the URL-encoded CRN cookie, for
            // example "a=1&contentLocale=fr-CA". There may be no cookies, no CRN cookie, or
            // "contentLocale" with no "=". The resulting exception lands in the catch below, and
            // the search falls back to Locale.US.
            Cookie[] cookies = httpServletRequest.getCookies();
            for (Cookie cookie : cookies) {
                if ("CRN".equalsIgnoreCase(cookie.getName())) {
                    url = cookie.getValue();
                    break;
                }
            }
            String urlDecoded = URLDecoder.decode(url, "UTF-8");
            String[] urlParameters = urlDecoded.split("&"); // parameters of CRN cookie
            for (String keyValuePair : urlParameters) // parse key-value pairs of a parameter
            {
                String[] parameter = keyValuePair.split("="); // parameter will be stored in
                                                              // parameter[0], and value will be in
                                                              // parameter[1]
                if (parameter.length > 0 && parameter[0].equals("contentLocale")) {
                    contentLocale = parameter[1];
                    break;
                }
            }
        } catch (Exception e) {
            // Fall back to the default locale
        }
        Locale location = Locale.US;
        if (contentLocale != null && !contentLocale.isEmpty()) {
            // Only the first two "-" segments are used. "fr-CA" gives new Locale("fr", "CA") and
            // "fr" gives new Locale("fr").
            String[] cL = contentLocale.split("-");
            String language = cL[0];
            String country = cL.length > 1 ? cL[1] : null;
            location = country == null ? new Locale(language) : new Locale(language, country);
        }
        List<SlackUser> searchUsers = usersCache.getSearchUsers(data, location);
        int count = 0;
        for (SlackUser user : searchUsers) {
            if (++count < starts) {
                continue;
            }
            members.add(user.toJson());
            if (members.size() == pageSize) {
                break;
            }
        }

        JsonObject response = new JsonObject();
        response.set("ok", true).set(KEY_MEMBERS, members);
        // hasMore is true only when at least one cached match lies past the last member returned.
        // With 450 matches and pageSize 200, page 2 gives starts 201 and 200 members, and 450 >=
        // 401 is true. Page 3 gives starts 401 and 50 members, and 450 >= 451 is false. Exactly
        // 400 matches on page 2 gives 400 >= 401, which is false.
        boolean hasMore = searchUsers.size() >= starts + members.size();
        JsonObject pagination = new JsonObject().set(KEY_PAGE_SIZE, pageSize)
                .set(KEY_PAGE_NUMBER, pageNumber)
                .set("hasMore", hasMore);

        String searchTerm = data.getString("searchTerm");
        if (searchTerm != null) {
            pagination.set("searchTerm", searchTerm);
        }
        response.set("pagination", pagination);
        return response;
    }

    /**
     * Creates users map from the given JSON array <code>members</code>.
     * 
     * @param members
     *            A JSON array containing information about users.
     * @return The users map created from the given JSON array.
     */
    private static Map<String, SlackUser> createUsersMap(JsonArray members) {
        Map<String, SlackUser> usersMap = new LinkedHashMap<>();
        // Slack's user list order is kept by the LinkedHashMap.
        for (JsonObject member : members.items(JsonObject.class)) {
            JsonObject profile = (JsonObject) member.get("profile");
            String id = member.getString("id");
            // Members without a profile or an ID are skipped rather than failing the whole load.
            if (profile == null || id == null || id.isEmpty()) {
                continue;
            }
            SlackUser user = createSlackUser(member, profile, id);
            if (user != null) {
                usersMap.put(user.getId(), user);
            }
        }
        return usersMap;
    }

    /**
     * Creates a {@link SlackUser} instance. Returns null if the given user has no real name or is
     * deleted.
     * 
     * @param member
     *            The JSON data containing the user information.
     * @param profile
     *            The JSON data containing the profile of the user.
     * @param id
     *            The user ID.
     * @return The {@link SlackUser} instance or null.
     */
    private static SlackUser createSlackUser(JsonObject member, JsonObject profile, String id) {
        SlackUser result = null;
        String realName = profile.getString(KEY_REAL_NAME);
        // Users without a real name are never cached, and are therefore missing from searches,
        // member lists and direct messages.
        if (realName == null || realName.isEmpty()) {
            return result;
        }
        String displayName = profile.getString(KEY_DISPLAY_NAME);
        String image = profile.getString(KEY_IMAGE_24);
        boolean isBot = Boolean.TRUE.equals(member.get(KEY_IS_BOT));
        boolean isDeleted = Boolean.TRUE.equals(member.get(KEY_DELETED));
        // With CACHE_DELETED_USERS false, deleted users are never cached, so they never appear in
        // any reply built from the cache.
        if (!CACHE_DELETED_USERS) {
            // Do not cache deleted users.
            if (!isDeleted) {
                result = new SlackUser(id, realName, displayName, image, isBot, isDeleted);
            }
        } else {
            result = new SlackUser(id, realName, displayName, image, isBot, isDeleted);
        }
        return result;
    }

}
