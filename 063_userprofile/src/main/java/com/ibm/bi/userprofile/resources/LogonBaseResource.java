package com.ibm.bi.userprofile.resources;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.CamException;
import com.ibm.bi.soap.services.SoapContext;
import com.ibm.bi.userprofile.utilities.LoginSoapContext;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for logon resources. Its helpers copy the client's "parameters" list either into the SOAP
 * context or into a CAM exception's prompt.
 */
public class LogonBaseResource extends BaseResource
{
	private static final Logger LOGGER = LoggerFactory.getLogger(LogonBaseResource.class);

	public LogonBaseResource(HttpServletRequest servletRequest,
			SoapContext context) throws Exception
	{
		super(servletRequest, context);
	}
	
	public LogonBaseResource(HttpServletRequest servletRequest, HttpServletResponse servletResponse, BiBus bus,
			SoapContext context) throws Exception
	{
		super(servletRequest, servletResponse, bus, context);
	}
	
	
	/**
	 * Does this username/password request have any parameters?
	 * @param request - in - client request, with list of parameters
	 * @return true if the request has a non-empty parameter list
	 */
	protected boolean hasParameters(JsonObject request)
	{
		// True only when the key exists, its array is non-null and the array holds at least one
		// entry.
		return request.containsKey("parameters") && request.getArray("parameters") != null && !request.getArray("parameters").isEmpty();
	}
	
	/**
	 * Add Logon-supplied parameters to the SoapContext, to be used by the createTC logic
	 * @param request LogonRequest POST request body
	 */
	protected void addParametersToContext(JsonObject request)
	{
		// A null request or a missing list adds nothing. Each parameter must be a JsonObject with
		// a non-null name, because name.toLowerCase() is called on it.
		if (request != null) 
		{
			JsonArray parameters = request.getArray("parameters");
			if (parameters == null) {
				LOGGER.trace("parameters null");
			}
			else {
				LOGGER.trace("parameter count= {}", parameters.size());
				for(Object obj: parameters) {
					JsonObject parameter = (JsonObject)obj;
					String name = parameter.getString("name");
					String value = parameter.getString("value");
					// Values whose names contain "password" in any case are masked in the log. The
					// real value is still added to the context.
					if(name.toLowerCase().contains("password"))
					{
						LOGGER.trace("adding form field var: {} =***", name);
					}
					else
					{
						LOGGER.trace("adding form field var: '{} = {}'", name, value);
					}
					
					context.addFormFieldVar(name, value);
				}
			}
		}
	}
	
	
	/**
	 * Add Logon-supplied parameters to the CAM exception, so the client can do
	 * it's own CreateTC call with these parameters
	 * @param request client request to get parameter values from
	 */
	protected void addParametersToException(JsonObject request, CamException exception)
	{
		JsonArray parameters = request.getArray("parameters");
		// The request must be non-null here. Nothing is added when the parameters or the error
		// details are missing.
		if( parameters == null || exception.getErrorDetails() == null)
		{
			if (parameters == null) {
				LOGGER.trace("parameters null");
			}
			if (exception.getErrorDetails() == null) {
				LOGGER.trace("exception detail null");
			}
		}
		else
		{
			JsonObject promptInfo = ((JsonObject) exception.getErrorDetails()).getObject("promptInfo");
			
			if( promptInfo == null || promptInfo.getArray("displayObjects") == null)
			{
				if( promptInfo == null) {
					LOGGER.trace("promptInfo null");
				}
				if (promptInfo != null && promptInfo.getArray("displayObjects") == null) {
					LOGGER.trace("displayObjects null");
				}
				return;
			}

			JsonArray displayObjects = promptInfo.getArray("displayObjects");
			// Names already shown in the prompt are put in a set for quick lookup. Entries that
			// are not objects or have no name are ignored.
			HashSet<String> nameIndex = new HashSet<>();
			for( Object displayObject: displayObjects)
			{
				if( displayObject instanceof JsonObject)
				{
					if( ((JsonObject)displayObject).containsKey("name"))
					{
						// make quick lookups possible in name not in list slow step
						nameIndex.add(((JsonObject)displayObject).getString("name"));				
					}
				}
			}
			
			LOGGER.trace("parameter count=" + parameters.size());
			for(Object obj: parameters)
			{
				JsonObject parameter = (JsonObject) obj;
				String name = parameter.getString("name");
				String value = parameter.getString("value");
				// nameIndex contains names already in displayObjects
				if(name.toLowerCase().contains("password"))
				{
					LOGGER.trace("adding hidden field: '" + name + "'=***");
				}
				else
				{
					LOGGER.trace("adding hidden field: '" + name + "'='" + value + "'");
				}

				// Only names not already displayed are added, as type "hidden". nameIndex is not
				// updated inside this loop, so a name repeated in the parameters is added once per
				// occurrence.
				if( !nameIndex.contains(name) )
				{
					JsonObject hiddenObject = new JsonObject();
					hiddenObject.put("name", parameter.getString("name"));
					hiddenObject.put("value", parameter.getString("value"));
					hiddenObject.put("type", "hidden");					
					displayObjects.add( hiddenObject);
				}
			}
		}
	}
	
	protected void cmNoOp() throws Exception
	{
		// The original remote address header is forwarded before the noop call.
		context.addEnviromentVar("ORIGINAL_REMOTE_ADDR", httpServletRequest.getHeader("Original-Remote-Addr"));
		bus.contentManager.noop();		
	}
	
	/**
	 * Add compatibility environment variables taken from the current request to the context.
	 * @param context - out - bus context to get variables from current request
	 * @param httpServletRequest - in - current request
	 */
	protected void addCompatabilityEnvVarsFromRequest(SoapContext context, HttpServletRequest httpServletRequest)
	{
		// add whatever environment variables required by the method
		context.addEnviromentVar("AUTH_TYPE", httpServletRequest.getAuthType());
		context.addEnviromentVar("REQUEST_METHOD", httpServletRequest.getMethod());
		context.addEnviromentVar("PATH_INFO", httpServletRequest.getPathInfo());
		context.addEnviromentVar("SCRIPT_NAME", httpServletRequest.getServletPath());
		context.addEnviromentVar("SERVER_NAME", httpServletRequest.getServerName());
		// The port is passed as text, for example 9300 becomes "9300".
		context.addEnviromentVar("SERVER_PORT", Integer.toString(httpServletRequest.getServerPort()));
		context.addEnviromentVar("HTTP_USER_AGENT", httpServletRequest.getHeader("User-Agent"));
		context.addEnviromentVar("HTTP_HOST", httpServletRequest.getHeader("host"));
		context.addEnviromentVar("SERVER_PROTOCOL", httpServletRequest.getScheme());
		context.addEnviromentVar("ORIGINAL_REMOTE_ADDR", httpServletRequest.getHeader("Original-Remote-Addr"));
	}
	
	protected JsonArray queryCM(String searchPath, String[] properties) throws Exception
	{
		// The environment variables are set again from the current request before every query.
		addCompatabilityEnvVarsFromRequest(context, httpServletRequest);
		return (JsonArray) bus.contentManager.query(searchPath, Arrays.asList(properties), null, null);
	}

	/**
	 * Set the cam action on the session context
	 */
	protected void setCamAction(LoginSoapContext.CAMAction action)
	{
		((LoginSoapContext)context).setCamAction(action);
	}
	
	/**
	 * URL-decode a parameter string.
	 * @param value - input string
	 * @return output string
	 */
	protected String decodeValue(String value)
	{
		// Null or empty input returns "". For example, "a%20b+c" decodes to "a b c".
		if (StringUtils.isNotEmpty(value))
		{
			try
			{
				return URLDecoder.decode(value, "UTF-8");
			}
			catch( UnsupportedEncodingException e)
			{
				// should never happen check you JVM
				LOGGER.error("UTF-8 not supported", e);
				// Falls back to "", the same as for empty input.
				return "";
			}
		}
		return "";
	}
}
