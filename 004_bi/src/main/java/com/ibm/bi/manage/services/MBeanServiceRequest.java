package com.ibm.bi.manage.services;

import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.manage.apimodel.CurrentActivitiesQueryParams;
import com.ibm.bi.manage.apimodel.EventRecord;
import com.ibm.bi.manage.utils.BiServiceUtils;
import com.ibm.bi.platform.commons.messages.Message;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the paging, status, dispatcher and tenant values of a current-activities query. It is
 * built either from API query parameters or from a pipe-delimited secondary-request string, and
 * toQueryParams renders it back as MBean query parameters.
 */
public class MBeanServiceRequest {

	private static final Logger logger = LoggerFactory.getLogger(MBeanServiceRequest.class);

	public static final String DISPATCHER_NAME = "dispatcherName";
	public static final String STATUS = "status";
	public static final String PAGE_SIZE = "pageSize";
	public static final String OFFSET = "offset";

	private String requestDispatcherName;
	private String requestTenant;
	private Integer pageSize;
	private Integer offset;
	private InteractiveActivitiesMBeanService.Status requestStatus;

	/**
	 * Constructs an MBeanServiceRequest from the supplied <code>CurrentActivitiesQueryParams</code>
	 *
	 * @param queryParams       - a <code>CurrentActivitiesQueryParams</code>
	 * @throws AdminException
	 */
	public MBeanServiceRequest(CurrentActivitiesQueryParams queryParams) {
		// These helpers turn a missing dispatcher or tenant into an empty string and a missing
		// page size into 15. A missing offset stays null, so getOffset reports 0. A status string
		// that is present but unrecognised throws AdminException from this constructor.
		setDispatcher(getDispatcherFromQueryParams(queryParams));
		setTenant(getTenantFromQueryParams(queryParams));
		setPageSize(getPageSizeFromQueryParams(queryParams));
		setOffset(getOffsetFromQueryParams(queryParams));
		setStatus(getStatusFromQueryParams(queryParams));

		if (logger.isDebugEnabled()) {
			logger.debug("\nMbeanServiceRequest(CurrentActivitiesQueryParams)\ndispatcher={}\nmaxObjects={}\nskipObjects={}\nrequestStatus={}", requestDispatcherName, pageSize, offset, requestStatus);
		}
	}

	/**
	 * Constructs an MBeanServiceRequest from the supplied <code>String</code> that contains
	 * compressed secondary-request values.
	 *
	 * @param compressed    - a pipe-delimited <code>String</code> containing compressed secondary-request 
	 *                        values
	 * @throws AdminException
	 */
	public MBeanServiceRequest(String compressed) {
		if (logger.isDebugEnabled()) {
			logger.debug("\n#MBeanServiceRequest(String):\ncompressed={}", BiServiceUtils.sanitize(compressed));
		}
		final String[] expectedFormat = { "maxObjects",
				"skipObjects",
				"status",
				"dispatcherID",
				"tenantID" };
		// The -1 limit keeps trailing empty fields, so "15||||" still splits into five elements
		// and passes the length check below. Without it, trailing blanks would be dropped and the
		// count would fail.
		String[] compressedArray = compressed.split("\\|", -1);

		// Make sure we have the expected encoded values
		if (compressedArray.length != expectedFormat.length) {
			logger.error("\n#MBeanServiceRequest(String):\nExpected format of compressed secondary-request info={}\nactual={}",
					Arrays.toString(expectedFormat), BiServiceUtils.sanitize(Arrays.toString(compressedArray)));
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
		}
		// Fields are read by position in the order of expectedFormat. An empty field leaves its
		// property unset, so the getters fall back to 15 and 0. A non-numeric size or offset is
		// reported as INTERNAL_ERROR.
		try {
			// Set the page size (maxObjects)
			if (!compressedArray[0].isEmpty()) {
				setPageSize(Integer.valueOf(compressedArray[0]));
			}

			// Set the offset (skipObjects)
			if(!compressedArray[1].isEmpty()) {
				setOffset(Integer.valueOf(compressedArray[1]));
			}

			// Set the status
			EventRecord.Status eventRecordStatus = EventRecord.Status.fromString(compressedArray[2]);
			// An unrecognised status is ignored here and leaves the status unset.
			// getStatusFromQueryParams rejects the same value with an error instead.
			if (eventRecordStatus != null) {
				setStatus(InteractiveActivitiesMBeanService.getMBeanStatus(eventRecordStatus));
			}

			if (!compressedArray[3].isEmpty()) {
				setDispatcher(compressedArray[3]);
			}

			if (!compressedArray[4].isEmpty()) {
				setTenant(compressedArray[4]);
			}

		} catch (Exception e) {
			BiServiceUtils.logInternalErrorException(logger, "MBeanServiceRequest(String)", e);
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
		}
	}

	/**
	 * Returns the compressed <code>MBeanServiceRequest</code> object as a String of URI query parameters.
	 * @return the compressed <code>MBeanServiceRequest</code> object as a query parameter String
	 */
	public String toQueryParams() {
		// maxObjects is always written. skipObjects is written only for a positive offset, and
		// filters only when it holds at least one key. For example, pageSize 20, offset 0, no
		// status and dispatcher "d1" give maxObjects=20 followed by a filters object holding only
		// dispatcherID.
		StringBuilder builder = new StringBuilder();
		builder.append(String.format("%s=", "maxObjects"));
		builder.append(getPageSize());

		// getOffset returns 0 when nothing was set, so this unboxing never sees null.
		int offset = getOffset();
		if (offset > 0) {
			builder.append(String.format("&%s=", "skipObjects"));
			builder.append(offset);
		}

		JsonObject filters = new JsonObject();
		// The status is written in its EventRecord form, which the String constructor reads back
		// with EventRecord.Status.fromString.
		EventRecord.Status eventRecordStatus = InteractiveActivitiesMBeanService.getEventRecordStatus(getStatus());
		if (eventRecordStatus != null) {
			filters.put("status", eventRecordStatus.toString());
		}

		String dispatcher = getDispatcherName();
		if (dispatcher != null && !dispatcher.isEmpty()) {
			filters.put("dispatcherID", dispatcher);
		}

		if (!filters.isEmpty()) {
			builder.append(String.format("&%s=", "filters"));
			builder.append(filters.toString());
		}

		return builder.toString();
	}

	// Dispatcher Name
	public String getDispatcherName() {
		return requestDispatcherName;
	}

	/**
	 * Extracts the dispatcher value from <code>CurrentActivitiesQueryParams</code>
	 * 
	 * @param queryParams        - a <code>CurrentActivitiesQueryParams</code>
	 * @return the dispatcher value as a <code>String</code> (empty if not available)
	 */
	private String getDispatcherFromQueryParams(CurrentActivitiesQueryParams queryParams) {
		// Any failure here is logged and treated as "no dispatcher", including a missing filters
		// object, which makes getFilters() return null.
		try {
			String dispatcherName = queryParams.getFilters().getDispatcherName();
			return dispatcherName == null ? "" : dispatcherName;
		} catch (Exception e) {
			BiServiceUtils.logInternalErrorException(logger, "getDispatcherFromQueryParams", e);
			return "";
		}
	}

	/**
	 * Sets the dispatcher value as specified by the <code>String</code> argument
	 * 
	 * @param dispatcher    a <code>String</code> containing the dispatcher value; may be <code>null</code>
	 */
	public void setDispatcher(String dispatcher) {
		this.requestDispatcherName = dispatcher;
	}

	// Tenant ID
	public String getTenant() {
		return requestTenant;
	}

	/**
	 * Extracts the tenant value from <code>CurrentActivitiesQueryParams</code>
	 * 
	 * @param queryParams        - a <code>CurrentActivitiesQueryParams</code>
	 * @return the tenant value as a <code>String</code> (empty if not available)
	 */
	private String getTenantFromQueryParams(CurrentActivitiesQueryParams queryParams) {
		try {
			String tenant = queryParams.getFilters().getTenant();
			return tenant == null ? "" : tenant;
		} catch (Exception e) {
			BiServiceUtils.logInternalErrorException(logger, "getTenantFromQueryParams", e);
			return "";
		}
	}

	/**
	 * Sets the tenant value as specified by the <code>String</code> argument
	 * 
	 * @param tenant    a <code>String</code> containing the tenant value; may be <code>null</code>
	 */
	public void setTenant(String tenant) {
		this.requestTenant = tenant;
	}

	// Page Size
	/**
	 * Returns the <code>pageSize</code> value for this request. If the <code>pageSize</code> value has not been
	 * set this returns the default value of 15.
	 */
	public Integer getPageSize() {
		// If maxObjects hasn't been specified, use the default (15).
		if (pageSize == null) {
			return 15;
		}
		return pageSize;
	}

	/**
	 * Extracts the pageSize value from <code>CurrentActivitiesQueryParams</code> then converts it to an
	 * <code>Integer</code> value. If pageSize has not been specified the default, which is 15, is used.
	 * 
	 * @param queryParams        - a <code>CurrentActivitiesQueryParams</code>
	 * @return the value of pageSize as an <code>Integer</code>
	 */
	private Integer getPageSizeFromQueryParams(CurrentActivitiesQueryParams queryParams) {
		// intValue keeps only the low 32 bits. For example, 4294967311 (2^32 + 15) becomes 15.
		Long pageSize = queryParams.getPageSize();
		// If pageSize hasn't been specified, use the default (15).
		if (pageSize == null) {
			return 15;
		}
		return pageSize.intValue();
	}

	/**
	 * Sets the <code>pageSize</code> value as specified by the <code>Integer</code> argument.
	 * @param pageSize 		an <code>Integer</code> containing the value for <code>pageSize</code>
	 */
	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

	// Offset (used by MBean as "skipObjects")
	/**
	 * Returns the <code>offset</code> value for this request. If the <code>offset</code> value has not been
	 * set this returns the default value of 0.
	 */
	public Integer getOffset() {
		return (offset == null) ? 0 : offset;
	}

	/**
	 * Extracts the offset value from <code>CurrentActivitiesQueryParams</code> then converts it to an
	 * <code>Integer</code> value.
	 * 
	 * @param queryParams        - a <code>CurrentActivitiesQueryParams</code>
	 * @return the value of offset as an <code>Integer</code> (may be <code>null</code>)
	 */
	private Integer getOffsetFromQueryParams(CurrentActivitiesQueryParams queryParams) {
		// Null is kept rather than defaulted, so getOffset supplies 0 and toQueryParams omits
		// skipObjects.
		Long offset = queryParams.getOffset();
		if (offset == null) {
			return null;
		}
		return offset.intValue();
	}

	/**
	 * Sets the <code>offset</code> value as specified by the <code>Integer</code> argument.
	 * @param offset 		an <code>Integer</code> containing the value for <code>offset</code>
	 */
	public void setOffset(Integer offset) {
		this.offset = offset;
	}

	/**
	 * Sets the <code>skipObjects</code> value as specified by the <code>Integer</code> argument.
	 * <p>
	 * <code>skipObjects</code> is the equivalent of <code>offset</code>.
	 * 
	 * @param skipObjects 		an <code>Integer</code> containing the value for <code>offset</code>
	 */
	public void setSkipObjects(Integer skipObjects) {
		// This writes the same field as setOffset. Both names refer to one value.
		this.offset = skipObjects;
	}

	// Status
	public InteractiveActivitiesMBeanService.Status getStatus() {
		return requestStatus;
	}

	/**
	 * Extracts the status value from <code>CurrentActivitiesQueryParams</code> then converts it to a
	 * <code>Status</code> enum.
	 * 
	 * @param queryParams        - a <code>CurrentActivitiesQueryParams</code>
	 * @return the value of status as a <code>Status</code> enum (may be <code>null</code>)
	 */
	private InteractiveActivitiesMBeanService.Status getStatusFromQueryParams(CurrentActivitiesQueryParams queryParams) {
		// Make sure we actually have a value for status
		Filters filters = queryParams.getFilters();
		// A missing filters object or an empty status means no status filter. Only a non-empty,
		// unrecognised value is rejected, with INVALID_FIELD_VALUE.
		if (filters == null) {
			return null;
		}
		String statusString = filters.getStatusString();
		if (statusString == null || statusString.isEmpty()) {
			return null;
		}
		EventRecord.Status eventRecordStatus = EventRecord.Status.fromString(statusString);
		
		// If the status string we found cannot be validated then it is an error
		if (eventRecordStatus == null) {
			if (logger.isErrorEnabled()) {
				logger.error("\n#getStatusFromQueryParams:\ninvalid event status={}", statusString);
			}
			throw new AdminException(new Message(MessageKeys.INVALID_FIELD_VALUE, "status").getMessage());
		}

		return InteractiveActivitiesMBeanService.getMBeanStatus(eventRecordStatus);
	}

	/**
	 * Sets the status value as specified by the <code>Status</code> argument
	 * 
	 * @param status    a <code>Status</code> containing the status value; may be <code>null</code>
	 */
	public void setStatus(InteractiveActivitiesMBeanService.Status status) {
		this.requestStatus = status;
	}
	
}
