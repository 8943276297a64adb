package com.ibm.bi.cos.model.ca;

import com.ibm.bi.cos.COSConnectionType;
import com.ibm.bi.cos.COSMessageKeys;
import com.ibm.bi.cos.validation.constraints.ObjectID;
import com.ibm.bi.json.JsonObject;

import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.enterprise.context.RequestScoped;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A <code>CACOSLocation</code> defines the location information to an instance of Cloud Object
 * Storage.
 * 
 */
@RequestScoped
public class CACOSLocation extends CACOSObject {

	private static final Logger LOGGER = LoggerFactory.getLogger(CACOSLocation.class);
	public static final String OBJECT_TYPE = "location";
	private static final String URL_PATH = "/bi/v1/coslocations/%s";

	private static final String CONNECTION = "cosConnection";
	private static final String BUCKET = "bucket";
	private static final String PREFIX = "prefix";
	private static final String REGION = "region";
	private static final String ENDPOINT_URL = "endpointUrl";
	private static final String CONNECTION_ID = "connectionId";

	private CACOSConnection connection = null;

	@ObjectID
	@PathParam("locationID")
	private String locationID;
	@Context
	private HttpServletRequest request;

	@PostConstruct
	public void init() {
		// Unlike the connection, an empty ID is also skipped.
		if (StringUtils.isNotEmpty(locationID)) {
			try {
				load(locationID, request);
			} catch (Exception e) {
				// A load failure is stored on _self as an error stub and rethrown by validate().
				LOGGER.error("failed to retrieve connection with id {}", locationID);
				_self = new JsonObject().set(ID, locationID);
				if (e instanceof WebApplicationException) {
					_self.put("status", ((WebApplicationException) e).getResponse().getStatus());
				}
				_self.put(ERROR, e.getLocalizedMessage());
			}
		}
	}

	/* (non-Javadoc)
	 *
	 *
	 * @see com.ibm.bi.cos.model.ca.CACOSObject#getObjectType() */
	@Override
	protected String getObjectType() {
		return OBJECT_TYPE;
	}

	/* (non-Javadoc)
	 *
	 *
	 * @see com.ibm.bi.cos.model.ca.CACOSObject#getUrlPath() */
	@Override
	protected String getUrlPath() {
		return URL_PATH;
	}

	/**
	 * Creates a new, empty Cloud Administration Connection object.
	 * 
	 * @return a new CACOSConnection instance
	 */
	CACOSConnection newConnection() {
		return new CACOSConnection();
	}

	/**
	 * Returns the Connection for this Location
	 * 
	 * @return the Connection for this Location
	 */
	public CACOSConnection getConnection() {
		// The connection is resolved once and cached, even on failure. An embedded connection
		// object wins; otherwise it is loaded by connectionId. An IOException is swallowed, and an
		// empty id loads nothing, so the cached connection may have a null _self.
		if (connection == null) {
			connection = newConnection();
			if (_self.containsKey(CONNECTION)) {
				connection.setSelf(_self.getObject(CONNECTION));
			} else {
				try {
					connection.load(getConnectionId(), request);
				} catch (IOException e) {
					//ignore
				}
			}
		}
		return connection;
	}

	/**
	 * Returns the Bucket name for this location
	 * 
	 * @return the Bucket name for this location
	 */
	public String getBucket() {
		return _self.getString(BUCKET);
	}

	/**
	 * Returns the Prefix for this location
	 * 
	 * @return the Prefix for this location
	 */
	public String getPrefix() {
		String prefix = _self.getString(PREFIX);
		// Same normalisation as the listing path: null or blank becomes "", and otherwise the
		// prefix ends in exactly one slash.
		return StringUtils.isBlank(prefix) ? "" : prefix.endsWith("/") ? prefix : prefix + "/";
	}

	/**
	 * Returns the Region, if any, for this location.
	 * 
	 * @return the Region, if any, for this location.
	 */
	public String getRegion() {
		return _self.getString(REGION);
	}

	/**
	 * Returns the endpoint URL for this location. This URL overrides the endpoint URL of the connection.
	 * 
	 * @return the endpoint URL for this location.
	 */
	public String getEndpointUrl() {
		String epu = _self.getString(ENDPOINT_URL);
		// A blank location endpoint falls back to the connection's endpoint, which may trigger
		// loading the connection.
		return StringUtils.isNotBlank(epu) ? epu : getConnection().getEndpointUrl();
	}

	/**
	 * Indicates if this location was disabled
	 * 
	 * @return <code>true</code> if this location was disabled
	 */
	public boolean disabled() {
		if (Boolean.TRUE.equals(_self.getBoolean(DISABLED))) {
			return true;
		} else {
			// The connection's flag counts only if the connection was already resolved; this check
			// never loads it.
			if (connection != null) {
				return Boolean.TRUE.equals(getConnection().disabled());
			}
		}
		return false;

	}

	/**
	 * Returns the Connection ID for this location. This argument is only used if a Connectionn object is not provided.
	 * 
	 * @return the Connection ID for this location.
	 */
	public String getConnectionId() {
		return _self.getString(CONNECTION_ID);
	}

	/* (non-Javadoc)
	 *
	 *
	 * @see com.ibm.bi.cos.model.ca.CACOSObject#validate() */
	@Override
	public void validate() {
		super.validate();
		
		// getConnection() never returns null, so the embedded connection is always validated. A
		// connection given only by id is not validated here.
		if (_self.containsKey(CONNECTION) && getConnection() != null) {
			getConnection().validate();
		} else if (!_self.containsKey(CONNECTION_ID)) {
			LOGGER.error("missing 'connection' or '{}'", CONNECTION_ID);
			throw new WebApplicationException(COSMessageKeys.BAD_LOCATION_ERROR.buildMessage(CONNECTION).toString(), Response.Status.BAD_REQUEST);
		}

		if (!_self.containsKey(BUCKET)) {
			LOGGER.error("missing '{}'", BUCKET);
			throw new WebApplicationException(COSMessageKeys.BAD_LOCATION_ERROR.buildMessage(BUCKET).toString(), Response.Status.BAD_REQUEST);
		}
		if (!_self.containsKey(PREFIX)) {
			LOGGER.error("missing '{}'", PREFIX);
			throw new WebApplicationException(COSMessageKeys.BAD_LOCATION_ERROR.buildMessage(PREFIX).toString(), Response.Status.BAD_REQUEST);
		}
		// Region is required unless the connection type is Other. This may load the connection by
		// id, and it fails if the connection has no type.
		if (!_self.containsKey(REGION) && !COSConnectionType.Other.equals(getConnection().getCOSType())) {
			LOGGER.error("missing '{}'", REGION);
			throw new WebApplicationException(COSMessageKeys.BAD_LOCATION_ERROR.buildMessage(REGION).toString(), Response.Status.BAD_REQUEST);
		}

		// The connection is resolved here so that its disabled flag is also checked when it is
		// referenced only by id.
		if (disabled() || (getConnection().getSelf() != null && Boolean.TRUE.equals(getConnection().disabled()))) {
			LOGGER.warn("location is disabled");
			throw new WebApplicationException(COSMessageKeys.LOCATION_DISABLED.buildMessage(getDefaultName()).toString(), Response.Status.BAD_REQUEST);
		}

	}

	/**
	 * The copy is created with new, so nothing is injected and init does not run; top-level
	 * entries are copied into a fresh object.
	 */
	public static CACOSLocation fromLocation(CACOSLocation from) {
		CACOSLocation location = new CACOSLocation();
		JsonObject self = new JsonObject();
		self.putAll(from.getSelf());
		location.setSelf(self);
		return location;

	}
}
