/*
 * Wraps the metadata service's data source connection test. The Method descriptor comes from the
 * "metadataService.xml" resource through the static `init`, which must run first. Faults are
 * handled by a nested parser that the test call installs on the instance before invoking.
 */
package com.ibm.bi.soap.services;

import com.ibm.bi.json.JsonFactory;
import com.ibm.bi.soap.schema.DeserializationContext;
import com.ibm.bi.soap.schema.Method;
import com.ibm.bi.soap.schema.SoapFaultHandler;
import com.ibm.bi.soap.schema.TypeLibrary;
import com.ibm.bi.soap.xml.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

public class MetadataService extends SoapService
{
	private static Method TEST_CONNECTION ;
	/**
	 * Per-instance and null until `testDataSourceConnection` first runs. Until then
	 * `getSoapFaultHandler` returns null.
	 */
	private SoapFaultHandler faultHandler;
	
	/**
	 * Loads the method table once and keeps only "testDataSourceConnection". If that name is
	 * absent, TEST_CONNECTION stays null.
	 */
	static void init(TypeLibrary typeLib) throws XMLStreamException, IOException
	{
		ServiceLoader serviceLoader = new ServiceLoader() ; 
		 
		try(InputStream is = MetadataService.class.getResourceAsStream("metadataService.xml"))
		{
			HashMap<String, Method> methods = serviceLoader.load(typeLib, is);
			TEST_CONNECTION = methods.get("testDataSourceConnection");
		}
	}
	
	public MetadataService(BiBus bus)
	{
		super(bus);
	}
	
	public void testDataSourceConnection(String connectionStr, String credentialStr) throws Exception
	{
		// The handler is set before `invoke` so that any fault from this call is read by the
		// test-connection parser.
		faultHandler = new TestConnectionSoapFaultParser();
		
		JsonFactory json = bus.getJsonFactory() ;
		Map request = json.createObject() ;

		request.put(json.createString("connectionString"), json.createString(connectionStr));
		request.put(json.createString("credentials"), json.createString(credentialStr));
		invoke(TEST_CONNECTION, request);
	}

	@Override
	protected SoapFaultHandler getSoapFaultHandler()
	{
		return faultHandler;
	}
	

	/**
	 * Unlike the EMS parser, this one treats a fault without an errorCode element as no error and
	 * returns normally. A fault that has one always becomes a 400, whatever the faultcode says.
	 */
	static class TestConnectionSoapFaultParser implements SoapFaultHandler 
	{
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public void parseFault(DeserializationContext dc) throws XMLStreamException, SoapException
		{
			String tagContent = null ;
			StringBuilder textBuilder = new StringBuilder() ;
			Map detail = dc.json.createObject();
			List<String> exceptionMessages = dc.json.createArray();
			String faultCode = null ;
			while(dc.reader.hasNext())
			{	
				int event = dc.reader.next() ;
				
				switch(event) {
				  case XMLStreamConstants.CHARACTERS:
					tagContent = dc.reader.getText() ;
				    textBuilder.append(tagContent);	
				    break ;
				    
				  case XMLStreamConstants.END_ELEMENT:
					   
					  if("faultcode".equals(dc.reader.getLocalName()))
					  {
						  detail.put(dc.json.createString("faultcode"), XMLUtils.collapseWhiteSpace(textBuilder.toString()));
						  
					  }else if("faultstring".equals(dc.reader.getLocalName()))
					  {
						  detail.put(dc.json.createString("faultstring"), XMLUtils.collapseWhiteSpace(textBuilder.toString()));
						  
					  }else if("severity".equals(dc.reader.getLocalName()))
					  {		
						  detail.put(dc.json.createString("severity"), XMLUtils.collapseWhiteSpace(textBuilder.toString()));
					  }else if("errorCode".equals(dc.reader.getLocalName()))
					  {
						  // The thrown code comes from errorCode, not faultcode. A faultcode
						  // element only adds to `detail`.
						  faultCode = XMLUtils.collapseWhiteSpace(textBuilder.toString()) ;
						  detail.put(dc.json.createString("errorCode"), faultCode);
						  
					  }else if("messageString".equals(dc.reader.getLocalName()))
					  {
						  if(exceptionMessages != null)
						  {
							  exceptionMessages.add(XMLUtils.collapseWhiteSpace(textBuilder.toString()));
						  }		  
					  }else if("exception".equals(dc.reader.getLocalName()))
					  {	
						  detail.put(dc.json.createString("messages"), exceptionMessages);
						  
					  }
					  
					  // The text buffer is cleared at every end tag, so each element's value holds
					  // only the text since the previous end tag.
					  textBuilder.setLength(0);
				      break ;		  
				}
			}
			
			// A missing or empty errorCode, for example an empty element that collapses to "",
			// ends parsing without throwing.
			if(faultCode == null || "".equals(faultCode)) 
			{
				return ;
			}	
			
			throw new SoapException(400, faultCode, detail) ;
		}
	}
}
