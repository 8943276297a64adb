/*
 * Forwards event-management calls (the four paging calls, release, runAt and runSpecification) to
 * an EventMgmtService. Each forwarding method follows the same path: build the request JSON, write
 * a sanitized debug log, call the service, and cast the result to JsonObject. The paging calls and
 * runSpecification then wrap that result with createEmfResponse, inherited from AsyncBiService.
 * Any exception, including one thrown by createEmfResponse or by the cast, is logged and replaced
 * by an AdminException carrying the generic INTERNAL_ERROR message. The service instance comes
 * either from the inherited biBus or from the caller.
 */
package com.ibm.bi.manage.services;

import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.admin.core.utils.AsyncSoapContext;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.manage.utils.BiServiceUtils;
import com.ibm.bi.manage.utils.JsonUtils;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.soap.services.EventMgmtService;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpcomingActivitiesBiService extends AsyncBiService {
	private static final Logger logger = LoggerFactory.getLogger(UpcomingActivitiesBiService.class);
	public static final String TYPE = "eventManagementServiceSpecification";

	/**
	 * Set by the servlet-request constructor from the inherited biBus, or supplied directly by the
	 * async-context constructor.
	 */
	private final EventMgmtService eventMgmtService;

	public UpcomingActivitiesBiService(HttpServletRequest httpServletRequest) {
		super(httpServletRequest);
		this.eventMgmtService = biBus.eventMgmtService;
	}

	public UpcomingActivitiesBiService (AsyncSoapContext soapContext, EventMgmtService eventMgmtService) throws AdminException {
		super(soapContext);
		this.eventMgmtService = eventMgmtService;
	}

	@Override
	public JsonObject cancelEvent(String eventID) {
		return null;
	}

	@Override
	public JsonObject cancelEvents(JsonArray eventIDs) {
		return null;
	}

	/**
	 * EMF firstPage
	 *
	 * @param primaryRequest
	 * @param options
	 * @param tracking
	 * @return EmfResponse
	 * @throws AdminException
	 */
	@Override
	public EmfResponse firstPage(PrimaryRequest primaryRequest, JsonObject options, Tracking tracking) throws AdminException {
		// The request is converted to JSON once, so the object written to the debug log is the
		// same one sent to the service.
		final JsonObject primaryRequestObject = primaryRequest.toJson();
		BiServiceUtils.secondaryRequestDebugMsg(logger, "firstPage", BiServiceUtils.sanitize(primaryRequestObject.toString()), BiServiceUtils.sanitize(options.toString()));
		try {
			// A service result that is not a JsonObject throws ClassCastException here. The catch
			// below turns it into the generic internal error.
			final JsonObject response = (JsonObject) eventMgmtService.firstPage(primaryRequestObject ,options);
			return createEmfResponse(response);
		} catch (Exception e) {
			BiServiceUtils.logInternalErrorException(logger, "firstPage", e);
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
		}
	}

	@Override
	public void holdEvent(String eventID) {
	}

	@Override
	public void holdEvents(JsonArray eventIDs) {
	}

	/**
	 * EMF lastPage
	 *
	 * @param primaryRequest
	 * @param options
	 * @param tracking
	 * @return EmfResponse
	 * @throws AdminException
	 */
	@Override
	public EmfResponse lastPage(PrimaryRequest primaryRequest, JsonObject options, Tracking tracking) throws AdminException {
		// Same flow as firstPage, but delegating to the service's lastPage.
		final JsonObject primaryRequestObject = primaryRequest.toJson();
		BiServiceUtils.secondaryRequestDebugMsg(logger, "lastPage", BiServiceUtils.sanitize(primaryRequestObject.toString()), BiServiceUtils.sanitize(options.toString()));
		try {
			final JsonObject response = (JsonObject) eventMgmtService.lastPage(primaryRequestObject ,options);
			return createEmfResponse(response);
		} catch (Exception e) {
			BiServiceUtils.logInternalErrorException(logger, "lastPage", e);
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
		}
	}

	/**
	 * EMF nextPage
	 *
	 * @param primaryRequest
	 * @param options
	 * @param tracking
	 * @return EmfResponse
	 * @throws AdminException
	 */
	@Override
	public EmfResponse nextPage(PrimaryRequest primaryRequest, JsonObject options, Tracking tracking) throws AdminException {
		// Same flow as firstPage, but delegating to the service's nextPage.
		final JsonObject primaryRequestObject = primaryRequest.toJson();
		BiServiceUtils.secondaryRequestDebugMsg(logger, "nextPage", BiServiceUtils.sanitize(primaryRequestObject.toString()), BiServiceUtils.sanitize(options.toString()));
		try {
			final JsonObject response = (JsonObject) eventMgmtService.nextPage(primaryRequestObject ,options);
			return createEmfResponse(response);
		} catch (Exception e) {
			BiServiceUtils.logInternalErrorException(logger, "nextPage", e);
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
		}
	}

	/**
	 * EMF previousPage
	 *
	 * @param primaryRequest
	 * @param options
	 * @param tracking
	 * @return EmfResponse
	 * @throws AdminException
	 */
	@Override
	public EmfResponse previousPage(PrimaryRequest primaryRequest, JsonObject options, Tracking tracking) throws AdminException {
		final JsonObject primaryRequestObject = primaryRequest.toJson();
		BiServiceUtils.secondaryRequestDebugMsg(logger, "previousPage", BiServiceUtils.sanitize(primaryRequestObject.toString()), BiServiceUtils.sanitize(options.toString()));
		try {
			// The service method invoked is previousePage, spelled as it stands on
			// EventMgmtService.
			final JsonObject response = (JsonObject) eventMgmtService.previousePage(primaryRequestObject ,options);
			return createEmfResponse(response);
		} catch (Exception e) {
			BiServiceUtils.logInternalErrorException(logger, "previousPage", e);
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
		}
	}

	/**
	 * EMF release
	 *
	 * @param primaryRequest
	 * @param tracking
	 * @throws AdminException
	 */
	@Override
	public void release(PrimaryRequest primaryRequest, Tracking tracking) throws AdminException {
		// Release returns nothing, so no EmfResponse is built. Only a failure is reported, as an
		// AdminException.
		final JsonObject primaryRequestObject = primaryRequest.toJson();
		// Release takes no options, so the shared debug helper gets the literal "n/a" in that
		// slot.
		BiServiceUtils.secondaryRequestDebugMsg(logger, "release", BiServiceUtils.sanitize(primaryRequestObject.toString()), "n/a");
		try {
			eventMgmtService.release(primaryRequestObject);
		} catch (Exception e) {
			BiServiceUtils.logInternalErrorException(logger, "release", e);
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
		}
	}

	@Override
	public void releaseEvent(String eventID) {
	}

	@Override
	public void releaseEvents(JsonArray eventIDs) {
	}

	@Override
	public JsonObject runAt(String id, JsonObject json) throws AdminException {
		final String START_TIME = "startTime";
		final String OPTIONS = "options";
		final String PARAMETERS = "parameters";
		// The incoming id is not passed to the service directly. It is first turned into a
		// store-ID search path by ContentManagerBiService.
		String storeId = ContentManagerBiService.getStoreIdSearchPath(id);
		// startTime is read with the flag set to true, while options and parameters below pass
		// false.
		String startTime = JsonUtils.getValidString(json, START_TIME, true);
		JsonArray options = JsonUtils.getValidJsonArray(json, OPTIONS, false);
		JsonArray parameters = JsonUtils.getValidJsonArray(json, PARAMETERS, false);
		if (logger.isDebugEnabled()) {
			logger.debug("\n#runAt:\nstoreId={}\nstartTime={}\noptions={}\nparameters={}\n", BiServiceUtils.sanitize(storeId),
				BiServiceUtils.sanitize(startTime), BiServiceUtils.sanitize(options.toString()), BiServiceUtils.sanitize(parameters.toString()));
		}
		try {
			// Unlike the paging calls, the service result is returned as the raw JsonObject,
			// without createEmfResponse.
			return (JsonObject) eventMgmtService.runAt(storeId, startTime, options, parameters);
		} catch (Exception e) {
			BiServiceUtils.logInternalErrorException(logger, "runAt", e);
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
		}
	}

	@Override
	public EmfResponse runSpecification(String specification, JsonObject options) throws AdminException {
		if (logger.isDebugEnabled()) {
			logger.debug("\n#runSpecification:\nspecification={}\noptions={}", specification, options);
		}
		try {
			// The specification string and options go to the service unchanged, and the result is
			// wrapped like a paging response.
			final JsonObject response = (JsonObject) eventMgmtService.runSpecification(specification, options);
			return createEmfResponse(response);
		} catch (Exception e) {
			BiServiceUtils.logInternalErrorException(logger, "runSpecification", e);
			throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
		}
	}

	@Override
	public void updateEvents(JsonArray eventRecords) {
	}
}
