/*
 * Health check, run by the metrics library on a schedule, that probes the report server by posting
 * a minimal SOAP "private" request to the dispatcher. sendNoop builds the envelope, sends it with
 * a SOAPAction header and maps the HTTP status to a result. A 200 body is then scanned for a SOAP
 * fault. Exceptions thrown while sending propagate out of check, and the HealthCheck base class
 * reports them as unhealthy.
 */
package com.ibm.bi.report.handler;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.annotation.Async;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientConfig;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;

/**
 * Runs every 60 seconds, measured from the end of the previous run, and reports healthy until the
 * first run completes.
 */
@Async(
		period = 60,
		scheduleType = Async.ScheduleType.FIXED_DELAY,
		initialState = Async.InitialState.HEALTHY
)
public class HealthCheckHandler extends HealthCheck
{
	@Override
	protected Result check ( ) throws Exception
	{
		Result result = Result.healthy();

		// try-with-resources closes the client once the single request is done.
		try ( RESTClient client = RESTClientFactory.getInstance().getClient( new RESTClientConfig( "report-service" ) ) )
		{
			result = sendNoop( client );
		}

		return result;
	}

	private Result sendNoop(RESTClient client) throws ClientProtocolException, IOException
	{
		InputStream stream = IOUtils.toInputStream ( buildPrivateRequest() );

		client.setRequestHeader( "SOAPAction", "http://www.ibm.com/xmlns/prod/norbevia/reportService/201712/.server" );
		int status = client.createResource( "/bi/v1/disp", "text/xml", -1, stream );

		if ( status == HttpStatus.SC_SERVICE_UNAVAILABLE )
		{
			//Report Server not initialized yet
			return Result.healthy( "Waiting on dispatcher to be ready" );
		}
		if ( status == HttpStatus.SC_OK )
		{
			InputStream response = client.getResponseStream();
			StringWriter writer = new StringWriter();
			// The body is read as UTF-8 into a string so it can be searched for a fault element.
			IOUtils.copy(response, writer, "UTF-8");

			return validateResponse( writer.toString() );
		}

		// Any status other than 503 or 200 ends here, with the code in the text; for example, a
		// 500 gives "...failed with status code 500...".
		return Result.unhealthy( String.format( "Sending request to report server has failed with status code %d - check CogServer log", status ) );
	}

	private Result validateResponse(String soapResponse)
	{
		// Only the literal "<SOAP-ENV:Fault>" tag is detected, so a fault written with another
		// prefix or with attributes leaves the result healthy.
		if ( soapResponse.contains( "<SOAP-ENV:Fault>" ) )
			return Result.unhealthy( "Soap response to rsvp (BIBus) contains a fault. Check the CogServer log file for details" );
		else
			return Result.healthy();
	}

	private String buildPrivateRequest()
	{
		// The command and data elements are empty, so the request names no operation and carries
		// no payload.
		return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
				+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" "
				+ "xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "\t<SOAP-ENV:Header>"
				+ "\t\t<bus:biBusHeader xsi:type=\"bus:biBusHeader\">"
				+ "\t\t</bus:biBusHeader>"
				+ "\t</SOAP-ENV:Header>"
				+ "\t<SOAP-ENV:Body>"
				+ "\t\t<ns1:private xmlns:ns1=\"http://developer.norbevia.com/schemas/reportService/1\" soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
				+ "\t\t\t<command xsi:type=\"xsd:string\"/>"
				+ "\t\t\t<data xmlns:ns2=\"http://developer.norbevia.com/schemas/bibus/3/\" xsi:type=\"ns2:xmlEncodedXML\"/>"
				+ "\t\t</ns1:private>"
				+ "\t</SOAP-ENV:Body>"
				+ "</soapenv:Envelope>";
	}
}
