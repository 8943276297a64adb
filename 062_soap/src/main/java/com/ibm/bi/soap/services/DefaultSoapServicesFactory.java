/*
 * Supplies the SOAP service clients through one shared factory. Creating it runs each service's
 * static init against the bus type library, and after that each getter returns a new client bound
 * to the given bus. This setup happens once, when INSTANCE is created at class load.
 */
package com.ibm.bi.soap.services;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSoapServicesFactory implements ISoapServicesFactory {
	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultSoapServicesFactory.class);
	static final ISoapServicesFactory INSTANCE= new DefaultSoapServicesFactory();
	
	public static ISoapServicesFactory getInstance(){
		return INSTANCE;
	}
	
	/**
	 * Load errors are logged rather than thrown. Because the init calls run in order, an error
	 * stops the remaining ones, and those services keep null method descriptors.
	 */
	protected DefaultSoapServicesFactory(){
		try {
			initServices();
		} catch (XMLStreamException | IOException ignore) {
			LOGGER.error(ignore.getMessage());
		}
	}
	
	protected void initServices() throws XMLStreamException, IOException {
		ContentManager.init(BiBus.getTypeLibrary());
		QueryService.init(BiBus.getTypeLibrary());
		MetadataService.init(BiBus.getTypeLibrary());
		DeliveryService.init(BiBus.getTypeLibrary());
		ReportService.init(BiBus.getTypeLibrary());
		SaCamService.init(BiBus.getTypeLibrary());
		EventMgmtService.init(BiBus.getTypeLibrary());
		MonitorService.init(BiBus.getTypeLibrary());
	}

	/**
	 * Each call builds a new client; the only state shared between clients is the static
	 * descriptors set by initServices.
	 */
	@Override
	public ContentManager getContentManager(BiBus biBus) {
		return new ContentManager(biBus);
	}

	@Override
	public QueryService getQueryService(BiBus biBus) {
		return new QueryService(biBus);
	}

	@Override
	public MetadataService getMetadataService(BiBus biBus) {
		return new MetadataService(biBus);
	}

	@Override
	public DeliveryService getDeliveryService(BiBus biBus) {
		return new DeliveryService(biBus);
	}

	@Override
	public ReportService getReportService(BiBus biBus) {
		return new ReportService(biBus);
	}

	@Override
	public SaCamService getSaCamService(BiBus biBus) {
		return new SaCamService(biBus);
	}

	@Override
	public EventMgmtService getEventMgmtService(BiBus biBus) {
		return new EventMgmtService(biBus);
	}
	
	@Override
	public MonitorService getMonitorService(BiBus biBus) {
		return new MonitorService(biBus);
	}

}
