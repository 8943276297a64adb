/*
 * Represents a stored COS connection whose JSON is fetched when the bean is initialised with a
 * path connectionID, or is copied from another instance. The key getters first run
 * decryptCredentials, which pulls the access and secret keys out of the encrypted credentials text
 * and caches them in the same JSON. A load failure is not thrown. It becomes a JSON record holding
 * the id and error, which validate then raises. validate checks, in order, crypto and load errors,
 * the type, the keys and the disabled flag.
 */
package com.ibm.bi.cos.model.ca;

import com.ibm.bi.cos.COSConnectionType;
import com.ibm.bi.cos.COSMessageKeys;
import com.ibm.bi.cos.exceptions.COSException;
import com.ibm.bi.cos.utils.CryptoHelper;
import com.ibm.bi.cos.validation.constraints.ObjectID;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.crypto.CAMCryptoException;

import javax.annotation.PostConstruct;
import javax.enterprise.context.Dependent;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A <code>CACOSConnection</code> defines the connection information to an instance of Cloud Object
 * Storage.
 * 
 */
@Dependent
public class CACOSConnection extends CACOSObject {

	private static final Logger LOGGER = LoggerFactory.getLogger(CACOSConnection.class);
	public static final String OBJECT_TYPE = "cosConnection";
	/**
	 * The base class load fills %s with the connection id.
	 */
	private static final String URL_PATH = "/bi/v1/cos/%s/credential";
	private static final String COS_TYPE = "connectionType";

	public static final String CREDENTIALS = "credentials";
	public static final String ACCESS_KEY = "accessKey";
	public static final String SECRET_KEY = "secretKey";
	public static final String ENDPOINT_URL = "endpointUrl";
	private static final String LOCATION = "location";

	/**
	 * Becomes true only after both keys are present, so later getter calls skip decryption.
	 */
	private boolean decrypted = false;

	@ObjectID
	@PathParam("connectionID")
	private String connectionID;
	@Context
	private HttpServletRequest request;

	@PostConstruct
	public void init() {
		// With no path id nothing is loaded, and _self stays null until setSelf is called.
		if (connectionID != null) {
			try {
				load(connectionID, request);
			} catch (Exception e) {
				LOGGER.error("failed to retrieve connection with id {}", connectionID, e);
				// Replaces any partial state with an error record. For a WebApplicationException
				// the HTTP status is kept, so validate can rethrow with the same code.
				_self = new JsonObject().set(ID, connectionID);
				if (e instanceof WebApplicationException) {
					_self.put("status", ((WebApplicationException) e).getResponse().getStatus());
				}
				_self.put(ERROR, e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Returns the COS type off this connection
	 * 
	 * @return the COS type off this connection
	 */
	public COSConnectionType getCOSType() {
		// valueOf throws if the stored type is missing or names no constant.
		return COSConnectionType.valueOf(COSConnectionType.class, (String) _self.get(COS_TYPE));
	}

	/**
	 * Returns the Access Key associated with this connection
	 * 
	 * @return the Access Key associated with this connection
	 */
	public String getAccessKey() {
		decryptCredentials();
		return (String) _self.get(ACCESS_KEY);
	}

	/**
	 * Returns the Secret Key associated with this connection
	 * 
	 * @return the Secret Key associated with this connection
	 */
	public String getSecretKey() {
		decryptCredentials();
		return (String) _self.get(SECRET_KEY);
	}

	/**
	 * Returns the default endpoint URL for this connection
	 * 
	 * @return the default endpoint URL for this connection
	 */
	public String getEndpointUrl() {
		return (String) _self.get(ENDPOINT_URL);
	}

	/**
	 * Returns the location for this connection
	 * 
	 * @return the location for this connection
	 */
	public String getLocation() {
		return (String) _self.get(LOCATION);
	}

	/**
	 * Indicates if this connection was disabled
	 * 
	 * @return <code>true</code> if this connection was disabled
	 */
	public boolean disabled() {
		// A missing flag, or any value other than true, counts as enabled.
		return Boolean.TRUE.equals(_self.getBoolean(DISABLED));
	}

	void decryptCredentials() {
		// Runs at most once successfully and only when encrypted credentials exist. Keys already
		// stored in plain form are kept, not overwritten.
		if (!decrypted && _self.containsKey(CREDENTIALS)) {
			try {
				String clearText = decrypt(_self.getString(CREDENTIALS));
				if (!_self.containsKey(ACCESS_KEY)) {
					// Takes the text between the accessKey open and close tags. If the tag is
					// absent the result is an empty string, which is rejected below with a 400.
					String ak = StringUtils.substringBefore(StringUtils.substringAfter(clearText, "<" + ACCESS_KEY + ">"), "</" + ACCESS_KEY + ">");
					if (StringUtils.isNotBlank(ak)) {
						_self.set(ACCESS_KEY, ak);
					} else {
						LOGGER.error("missing '{}'", ACCESS_KEY);
						throw new WebApplicationException(COSMessageKeys.BAD_CONNECTION_ERROR.buildMessage(ACCESS_KEY).toString(), Response.Status.BAD_REQUEST);
					}
				}
				if (!_self.containsKey(SECRET_KEY)) {
					String sk = StringUtils.substringBefore(StringUtils.substringAfter(clearText, "<" + SECRET_KEY + ">"), "</" + SECRET_KEY + ">");
					if (StringUtils.isNotBlank(sk)) {
						_self.set(SECRET_KEY, sk);
					} else {
						LOGGER.error("missing '{}'", SECRET_KEY);
						throw new WebApplicationException(COSMessageKeys.BAD_CONNECTION_ERROR.buildMessage(SECRET_KEY).toString(), Response.Status.BAD_REQUEST);
					}
				}
				decrypted = true;
			} catch (CAMCryptoException e) {
				LOGGER.error("failed to decrypt credentials for connection with id {}", connectionID);
				// The whole JSON becomes an error record, so both key getters then return null and
				// the next validate raises this message. Because the credentials field is gone,
				// decryption is not retried.
				_self = new JsonObject().set(ID, connectionID).set(ERROR, e.getLocalizedMessage());
			}
		}
	}

	String decrypt(String credentials) throws CAMCryptoException {
		return CryptoHelper.decryptCredentials(_self.getString(CREDENTIALS));
	}

	/* (non-Javadoc)
	 *
	 * @see com.ibm.bi.cos.model.ca.CACOSObject#validate() */
	@Override
	public void validate() {
		// Decrypting first ensures that a crypto failure has already become an error record when
		// super.validate looks for one.
		decryptCredentials();
		super.validate();

		if (!_self.containsKey(COS_TYPE)) {
			LOGGER.error("missing '{}'", COS_TYPE);
			throw new WebApplicationException(COSMessageKeys.BAD_CONNECTION_ERROR.buildMessage(COS_TYPE).toString());
		}
		try {
			COSConnectionType.valueOf(COSConnectionType.class, (String) _self.get(COS_TYPE));
		} catch (Exception e1) {
			// A present but unrecognised type name is reported as an unknown-type error.
			throw new COSException(COSMessageKeys.UNKNOW_TYPE_ERROR.buildMessage(_self.get(COS_TYPE)));
		}
		// Plain keys are required only when there are no encrypted credentials. When credentials
		// exist, decryptCredentials has already enforced both keys.
		if (!_self.containsKey(CREDENTIALS)) {

			if (!_self.containsKey(ACCESS_KEY)) {
				LOGGER.error("missing '{}'", ACCESS_KEY);
				throw new WebApplicationException(COSMessageKeys.BAD_CONNECTION_ERROR.buildMessage(ACCESS_KEY).toString());
			}
			if (!_self.containsKey(SECRET_KEY)) {
				LOGGER.error("missing '{}'", SECRET_KEY);
				throw new WebApplicationException(COSMessageKeys.BAD_CONNECTION_ERROR.buildMessage(SECRET_KEY).toString());
			}
		}

		// This check runs last, so a disabled connection is reported only when everything else is
		// valid.
		if (disabled()) {
			LOGGER.warn("location is disabled");
			throw new WebApplicationException(COSMessageKeys.CONNECTION_DISABLED.buildMessage(getDefaultName()).toString(), Response.Status.BAD_REQUEST);
		}

	}

	/* (non-Javadoc)
	 *
	 * @see com.ibm.bi.cos.model.ca.CACOSObject#getObjectType() */
	@Override
	protected String getObjectType() {
		return OBJECT_TYPE;
	}

	/* (non-Javadoc)
	 *
	 * @see com.ibm.bi.cos.model.ca.CACOSObject#getUrlPath() */
	@Override
	protected String getUrlPath() {
		return URL_PATH;
	}

	/**
	 * The copy is created with new, so no injection or init runs and it never loads anything. Its
	 * fields are the source's top-level entries placed into a separate JSON object.
	 */
	public static CACOSConnection fromConnection(CACOSConnection from) {
		CACOSConnection connection = new CACOSConnection();
		JsonObject self = new JsonObject();
		self.putAll(from.getSelf());
		connection.setSelf(self);
		return connection;

	}
}
