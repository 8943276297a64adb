/*
 * Provides the shared base for the event management SOAP services: it builds the JSON request
 * bodies for paging and release calls and turns a SOAP fault into a SoapException. `parseOptions`
 * produces the option list that `createSecondaryRequest` embeds next to the conversation from an
 * earlier response. The service registers itself as its own fault handler, so `parseFault` runs
 * whenever a call returns a fault.
 */
package com.ibm.bi.soap.services;

import com.ibm.bi.json.JsonFactory;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.schema.DeserializationContext;
import com.ibm.bi.soap.schema.SoapFaultHandler;
import com.ibm.bi.soap.xml.XMLUtils;

import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

public abstract class EmsBaseService extends SoapService implements SoapFaultHandler
{
	public EmsBaseService(BiBus bus)
	{
		super(bus);
	}
	
	/**
	 * Builds a two-entry option list: an asynch wait threshold and a paging limit. Each value is
	 * taken from `options` as it stands under the keys "primaryWaitThreshold" and
	 * "maximumObjects", with no conversion or check.
	 */
	protected List parseOptions(Map options)
	{
		JsonFactory json = bus.getJsonFactory();
		//Process the options
		List opts = json.createArray();
		Map primaryWaitThreshold = json.createObject();
		primaryWaitThreshold.put(json.createString("type"), json.createString("asynchOptionInt"));
		primaryWaitThreshold.put(json.createString("name"), json.createString("primaryWaitThreshold"));
		primaryWaitThreshold.put(json.createString("value"), options.get("primaryWaitThreshold"));
		Map pagingOptionInt = json.createObject();
		pagingOptionInt.put(json.createString("type"), json.createString("pagingOptionInt"));
		pagingOptionInt.put(json.createString("name"), json.createString("maximumObjects"));
		pagingOptionInt.put(json.createString("value"), options.get("maximumObjects"));
		opts.add(primaryWaitThreshold);
		opts.add(pagingOptionInt);
		return opts;
	}
	
	/**
	 * Wraps the conversation from an earlier response as "conversation", adds an empty parameter
	 * list and the parsed paging options, so a follow-up call continues the same conversation.
	 */
	protected Map createSecondaryRequest(Map primaryRequest, Map options)
	{
		JsonFactory json = bus.getJsonFactory();
		Map request = json.createObject();
		request.put(json.createString("conversation"), primaryRequest);
		List parameterValues = json.createArray();
		request.put(json.createString("parameterValues"), parameterValues);
		List opts = parseOptions(options);
		request.put(json.createString("options"), opts);
		return request;
	}
	
	/**
	 * A release request carries only the conversation, with no options or parameters.
	 */
	protected Map createReleaseRequest(Map primaryRequest)
	{
		JsonFactory json = bus.getJsonFactory();
		Map request = json.createObject();
		request.put(json.createString("conversation"), primaryRequest);
		return request;
	}
	
	/**
	 * Streams the fault XML and collects element texts into `detail`, then throws a SoapException
	 * in every path, so this method never returns normally. Text from each CHARACTERS event is
	 * appended to `textBuilder`, and the buffer is read when an element ends. Values are
	 * whitespace-collapsed. For example, " soap:Client " becomes "soap:Client", which ends with
	 * "Client" and gives status 400.
	 */
	public void parseFault(DeserializationContext dc) throws SoapException, XMLStreamException
	{
		String tagContent = null ;
		StringBuilder textBuilder = new StringBuilder() ;
		Map detail = dc.json.createObject();
		List<String> exceptionMessages = dc.json.createArray();
		String faultCode = null ;
		String errorCode = null ;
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
					  faultCode = XMLUtils.collapseWhiteSpace(textBuilder.toString()) ;
					  
				  }else if("faultstring".equals(dc.reader.getLocalName()))
				  {
					  detail.put(dc.json.createString("faultstring"), XMLUtils.collapseWhiteSpace(textBuilder.toString()));
					  
				  }else if("severity".equals(dc.reader.getLocalName()))
				  {		
					  detail.put(dc.json.createString("severity"), XMLUtils.collapseWhiteSpace(textBuilder.toString()));
				  }else if("errorCode".equals(dc.reader.getLocalName()))
				  {
					  // `errorCode` stays null when no errorCode element appears, and it is passed
					  // on as null in the exception.
					  errorCode = XMLUtils.collapseWhiteSpace(textBuilder.toString());
					  detail.put(dc.json.createString("errorCode"), errorCode);
					  
				  }else if("messageString".equals(dc.reader.getLocalName()))
				  {
					  if(exceptionMessages != null)
					  {
						  exceptionMessages.add(XMLUtils.collapseWhiteSpace(textBuilder.toString()));
					  }		  
				  }else if("exception".equals(dc.reader.getLocalName()))
				  {	
					  // The message list is attached only when the enclosing exception element
					  // closes, after its messageString children have been added.
					  detail.put(dc.json.createString("messages"), exceptionMessages);
					  
				  }
				  
				  // The buffer is cleared at every end tag, known or not, so each element's value
				  // holds only the text seen since the previous end tag.
				  textBuilder.setLength(0);
			      break ;		  
			}
		}
		
		// A missing or empty faultcode gives a 500 with an empty detail object, and the collected
		// detail is dropped.
		if(faultCode == null || "".equals(faultCode)) 
		{
			//Assume something went wrong in the server if we can't parse the payload
			throw new SoapException(500,"UNEXPECTED", new JsonObject()) ; 
		}	
		
		// Any fault code ending in "Client" maps to 400. Every other code, such as "soap:Server",
		// maps to 500.
		if(faultCode.endsWith("Client"))
		{
			throw new SoapException(400, errorCode, detail);
		}
		else
		{
			throw new SoapException(500, errorCode, detail);
		}
	}

	/**
	 * Returning this makes the service's own `parseFault` handle every fault from its calls.
	 */
	@Override
	protected SoapFaultHandler getSoapFaultHandler()
	{
		return this;
	}
}
