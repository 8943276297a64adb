/*
 * Loads one class-wide type library when the class initializes, and builds per-instance connection
 * state (transport, context, JSON factory, base URL) plus eight service objects. The static
 * initializer registers handlers keyed by prefixed schema type name and by "type.property" name,
 * then reads the XML type resource; a parse failure is only logged, which leaves the library null
 * for every instance. All constructors funnel into the five-argument one, which sets the
 * connection fields and normalizes the URL first. Only then does it ask the services factory for
 * each service, passing this instance.
 */
package com.ibm.bi.soap.services;

import com.ibm.bi.json.DefaultJsonFactory;
import com.ibm.bi.json.JsonFactory;
import com.ibm.bi.soap.schema.TypeLibrary;
import com.ibm.bi.soap.schema.TypeLibraryLoader;
import com.ibm.bi.soap.schema.handlers.AncestorInfoHandler;
import com.ibm.bi.soap.schema.handlers.Base64BinaryHandler;
import com.ibm.bi.soap.schema.handlers.BaseClassHandler;
import com.ibm.bi.soap.schema.handlers.BasePropHandler;
import com.ibm.bi.soap.schema.handlers.BaseRoutingRuleHandler;
import com.ibm.bi.soap.schema.handlers.CamExceptionHandler;
import com.ibm.bi.soap.schema.handlers.GenericStructHandler;
import com.ibm.bi.soap.schema.handlers.JsonDeSerializingHandler;
import com.ibm.bi.soap.schema.handlers.MultilingualStringArrayHandler;
import com.ibm.bi.soap.schema.handlers.OptionHandler;
import com.ibm.bi.soap.schema.handlers.PropEnumHandler;
import com.ibm.bi.soap.schema.handlers.PropertyMappingHandler;

import java.io.InputStream;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BiBus
{
    private static final Logger LOGGER = LoggerFactory.getLogger(BiBus.class);

    /**
     * Shared by all instances and set only by the static initializer; stays null if loading threw.
     */
    private static TypeLibrary typeLib;

    private SoapTransport transport;
    private SoapContext context;
    private JsonFactory jsonFactory;
    private String baseURL;
    private ISoapServicesFactory servicesFactory;

    public final ContentManager contentManager;
    public final QueryService queryService;
    public final MetadataService metadataService;
    public final DeliveryService deliveryService;
    public final ReportService reportService;
    public final EventMgmtService eventMgmtService;
    public final MonitorService monitorService;
    public final SaCamService saCamService;
    
    static {
        // The XMLStreamException is caught and logged so class initialization still completes;
        // getTypeLibrary then returns null rather than the class failing to load.
        try {
            loadTypeLibrary();
        } catch (XMLStreamException e) {
            LOGGER.error(e.getLocalizedMessage());
        }
    }
    
    private static void loadTypeLibrary() throws XMLStreamException {
        TypeLibraryLoader loader = new TypeLibraryLoader();
        // Handlers are keyed by the prefixed schema type name, and one handler class can serve
        // several types, for example both multilingual array types share
        // MultilingualStringArrayHandler.
        loader.addTypeHandler("bus:baseClass", new BaseClassHandler());
        loader.addTypeHandler("bus:baseProp", new BasePropHandler());
        loader.addTypeHandler("bus:CAMException", new CamExceptionHandler());
        loader.addTypeHandler("bus:propEnum", new PropEnumHandler());
        loader.addTypeHandler("bus:multilingualStringArray", new MultilingualStringArrayHandler());
        loader.addTypeHandler("bus:multilingualTokenArray", new MultilingualStringArrayHandler());
        loader.addTypeHandler("bus:option", new OptionHandler());
        loader.addTypeHandler("bus:baseRoutingRule", new BaseRoutingRuleHandler());
        loader.addTypeHandler("bus:asynchSpecification", new GenericStructHandler());
        loader.addTypeHandler("bus:parmValueItem", new GenericStructHandler());
        loader.addTypeHandler("bus:promptOption", new PropertyMappingHandler("default", "isDefault"));
        loader.addTypeHandler("bus:ancestorInfo", new AncestorInfoHandler());
        loader.addTypeHandler("bus:memoPart", new GenericStructHandler());
        loader.addTypeHandler("bus:asynchDetail", new GenericStructHandler());
        loader.addTypeHandler("xsd:base64Binary", new Base64BinaryHandler());
        
        // Property handlers are keyed as "type.property", and each listed property gets its own
        // JsonDeSerializingHandler instance.
        loader.addPropertyHandler("bus:baseClass.extensions", new JsonDeSerializingHandler());
        loader.addPropertyHandler("bus:output.dataDescriptor", new JsonDeSerializingHandler());
        loader.addPropertyHandler("bus:role.userProfileSettings", new JsonDeSerializingHandler());
        loader.addPropertyHandler("bus:session.userProfileSettings", new JsonDeSerializingHandler());
        loader.addPropertyHandler("bus:account.userProfileSettings", new JsonDeSerializingHandler());
        loader.addPropertyHandler("bus:dataSourceSchema.statusInfo", new JsonDeSerializingHandler());
        loader.addPropertyHandler("bus:dataSourceSchema.specification", new JsonDeSerializingHandler());
        loader.addPropertyHandler("bus:historyDetailMoserService.statusInfo", new JsonDeSerializingHandler());
        loader.addPropertyHandler("bus:historyDetailMoserService.specification", new JsonDeSerializingHandler());
        
        // The resource name is resolved relative to TypeLibraryLoader's package, not BiBus's. The
        // stream is closed in the finally block whether load succeeds or throws, and closeQuietly
        // also accepts null.
        InputStream is = TypeLibraryLoader.class.getResourceAsStream("ombridge_types.xml");
        try {
            typeLib = loader.load(is);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }
    
    public BiBus(SoapContext context, String baseURL) throws Exception {
        // The transport is built from the context's request, or from a null request when the
        // context is null; creating it may throw, hence the broad throws clause.
        this(SoapTransportFactory.getInstance().create((context != null) ? context.getRequest() : null), context, baseURL, DefaultJsonFactory.instance);
    }

    public BiBus(SoapTransport transport, SoapContext context, String baseURL) {
        this(transport, context, baseURL, DefaultJsonFactory.instance);
    }

    public BiBus(SoapTransport transport, SoapContext context, String baseURL, JsonFactory jsonFactory) {
        this(transport, context, baseURL, jsonFactory, null);
    }

    /**
     * A null soapFactory selects the default singleton factory.
     */
    public BiBus(SoapTransport transport, SoapContext context, String baseURL, JsonFactory jsonFactory, ISoapServicesFactory soapFactory) {
        this.transport = transport;
        this.context = context;
        this.jsonFactory = jsonFactory;

        // baseURL must be non-null and non-empty, or charAt throws. A trailing slash is added when
        // missing, so "a/b" becomes "a/b/", and a value that already ends in '/' is kept as is.
        if (baseURL.charAt(baseURL.length() - 1) != '/') {
            baseURL = baseURL + '/';
        }

        this.baseURL = baseURL;
        
        if (soapFactory == null) {
        	servicesFactory = DefaultSoapServicesFactory.getInstance();
        } else {
        	servicesFactory = soapFactory;
	    }
	    
	    // Each factory call receives this instance with transport, context, JSON factory and URL
	    // already set. While a call runs, the service fields assigned after it in this list are
	    // still null.
	    contentManager = servicesFactory.getContentManager(this);
	    queryService = servicesFactory.getQueryService(this);
	    metadataService = servicesFactory.getMetadataService(this);
	    deliveryService = servicesFactory.getDeliveryService(this);
	    reportService = servicesFactory.getReportService(this);
	    saCamService = servicesFactory.getSaCamService(this);
	    eventMgmtService = servicesFactory.getEventMgmtService(this);
	    monitorService = servicesFactory.getMonitorService(this);
    }

    public SoapContext getContext() {
        return context;
    }

    public SoapTransport getTransport() {
        return transport;
    }

    public JsonFactory getJsonFactory() {
        return jsonFactory;
    }
    
    /**
     * Static; returns null when the static load failed.
     */
    public static TypeLibrary getTypeLibrary() {
        return typeLib;
    }

    public String getBaseUrl() {
        return baseURL;
    }
}
