/*
 * Stand-in for the dispatcher's report server: the management interface of its interactive requests
 * (JMX com.norbevia:type=ReportServerInteractiveRequests), read and used by the admin service's activities.
 */
package biservices.dispatcher;

import javax.management.openmbean.CompositeData;

public interface ReportServerInteractiveRequestsMBean {

	/** The open requests: RequestID, DispatcherName, Status, TenantID, UserName, ... */
	CompositeData[] getReports();

	/** The report server (a leading entry), then the requests of the IDs (all properties), from offset, at most pageSize. */
	CompositeData[] getDetails(String[] requestIDs, String[] properties, String locale, int offset, int pageSize, String passport);

	/** Ends the requests; for each, "cancelled" or "notFound". */
	String[] cancelReports(String[] requestIDs, String[] dispatcherNames, String passport, String locale);
}
