/*
 * Declares one accessor per SOAP service type, each returning that service bound to the given bus.
 */
package com.ibm.bi.soap.services;

public interface ISoapServicesFactory {

    public ContentManager getContentManager(BiBus bus);

    public QueryService getQueryService(BiBus bus);

    public MetadataService getMetadataService(BiBus bus);

    public DeliveryService getDeliveryService(BiBus bus);

    public ReportService getReportService(BiBus bus);

    public SaCamService getSaCamService(BiBus bus);

    public EventMgmtService getEventMgmtService(BiBus bus);

    public MonitorService getMonitorService(BiBus bus);
}
