package com.ibm.bi.platform.scheduling.utils;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.options.Options;
import com.ibm.bi.platform.scheduling.models.parameters.Parameter;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.SoapContext;
import com.ibm.bi.soap.services.SoapException;
import com.ibm.bi.soap.services.SoapTransportFactory;

import javax.servlet.http.HttpServletRequest;

/**
 * Base of the services reached over the SOAP bus: a BiBus for the caller of the request (its
 * passport), built as the express bus routes build theirs. Every failure of the bus becomes a
 * ScheduleException under the key of the service; a SOAP fault keeps its HTTP status.
 */
abstract class BusService {

	protected final BiBus biBus;

	private final IMessageKey.Param0 failure;

	protected BusService(HttpServletRequest request, IMessageKey.Param0 failure) throws ScheduleException {
		this.failure = failure;
		try {
			biBus = new BiBus(SoapTransportFactory.getInstance().create(), new SoapContext(request), "/");
		} catch (Exception e) {
			throw failed(e);
		}
	}

	protected ScheduleException failed(Exception e) {
		if (e instanceof SoapException) {
			return new ScheduleException(failure, ((SoapException) e).getStatusCode(), e);
		}
		return new ScheduleException(failure, e);
	}

	/**
	 * The run options as the bus takes them: an empty list without options.
	 */
	protected static JsonArray options(Options options) throws ScheduleException {
		return options == null ? new JsonArray() : options.toJSONArray();
	}

	/**
	 * The parameter values as the bus takes them: an empty list without parameters.
	 */
	protected static JsonArray parameterValues(Parameter[] parameters) throws ScheduleException {
		JsonArray values = new JsonArray();
		if (parameters != null) {
			for (Parameter parameter : parameters) {
				values.add(parameter.toJSON());
			}
		}
		return values;
	}
}
