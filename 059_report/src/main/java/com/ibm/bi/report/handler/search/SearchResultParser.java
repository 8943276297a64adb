package com.ibm.bi.report.handler.search;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.report.utilities.Util;
import com.ibm.bi.report.utilities.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses report output XML into either label/value pairs or the parameter names of a generated
 * prompt page.
 */
public class SearchResultParser
{
    // The resulting document
	private Document searchResult = null;
	private boolean bIsDimensional = false;

    /**
     * Constructor
     * @param searchResultXml XML search result to be parsed
     * @param bIsDimensional true if the result stems from a dimensional source
     * @throws Exception if the result document can't be parsed
     */
	public SearchResultParser(String searchResultXml, boolean bIsDimensional) throws Exception
	{
		this.bIsDimensional = bIsDimensional;
    	
    	try
    	{
	    	DocumentBuilderFactory dbFactory = XmlUtils.getDocumentBuilderFactory(); 
	    	DocumentBuilder builder = dbFactory.newDocumentBuilder();
			// The string is handed to the parser as UTF-8 bytes.
			searchResult = builder.parse(new InputSource(new ByteArrayInputStream(searchResultXml.getBytes("utf-8")) ));
	    	searchResult.normalizeDocument();
    	}
    	catch(SAXException | IOException | ParserConfigurationException e)
    	{
    		// Only parse and parser configuration failures are wrapped. A null searchResultXml
    		// throws NullPointerException as is.
    		throw new Exception("SearchResultParser: Failed to parse result document", e);
    	}
	}
	
	/**
	 * Parses the search result XML and builds a name and value array
	 * @return name to value list
	 */
	public JsonArray parse()
	{
		JsonArray result = null;
		
		Element root = getRootElement();
		if (root != null)
		{
			// is generated default prompt page?
			Node generatedPromptPage = XmlUtils.selectSingleNode(root, 
						          "/Document/DATA/PAGE[@name='generatedDefaultPromptPage']");
			// A generated default prompt page takes precedence, and list parsing is then skipped.
			if (generatedPromptPage != null)
			{
				result = parseGeneratedPromptPage(root);
			}
			else
			{
				result = parseSingleList(root);
			}
		}
		
		return result;
	}
	
	/**
	 * extracts all parameter names and returns them joined in a single entry
	 * @param root element
	 * @return parameter value list
	 */
	protected JsonArray parseGeneratedPromptPage(Element root)
	{
		// Always returns exactly one element. With no parameter attributes, that element holds an
		// empty string.
		JsonArray result = new JsonArray();
		
		NodeList nodes = XmlUtils.selectNodes(root,
		                "/Document/DATA/PAGE[@name='generatedDefaultPromptPage']//*/@parameter");
		
		StringBuilder p = new StringBuilder();
		// Each name becomes three spaces, the name and CRLF. Names p1 and p2 give "   p1\r\n
		// p2\r\n". Duplicates are kept in document order.
		for (int i = 0; i < nodes.getLength(); i++)
		{
			p.append("   ");
			p.append(nodes.item(i).getNodeValue());
			p.append("\r\n");
		}
		
		JsonObject generatedPromptParameters = new JsonObject();
		generatedPromptParameters.put("generatedPromptParameters", p.toString());
		result.add(generatedPromptParameters);
		
		
		return result;
	}
	
	/**
	 * extracts all available attributes in a single list
	 * @param root element
	 * @return parameter value list
	 */
	protected JsonArray parseSingleList(Element root)
	{
		JsonArray result = new JsonArray();
		
		NodeList nodes = XmlUtils.selectNodes(root,
		        "/Document/DATA/PAGE//*[@layoutClass='listColumns']/*[@layoutClass='listColumnBody'][1]//*[@layoutClass='textItem'][@ctx]");
		if (nodes != null && nodes.getLength() > 0)
		{
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Node textItem = nodes.item(i);
				String label = textItem.getTextContent();
				// Items with no text are skipped. The label doubles as the value unless a lookup
				// below replaces it.
				if (Util.containsString(label))
				{
					String value = label;
					String ctx = XmlUtils.getAttribute(textItem, "ctx");
					if (Util.containsString(ctx))
					{
						// lookup the context node
		                Element ctxElement = XmlUtils.selectSingleNode(root,
		                	        "/Document/CONTEXT-DATA/CD[@ctxId=" + toXPathLiteral(ctx) + "]");
		                
		                // if the values looked up, use the value for the parameter
		                if (ctxElement != null)
		                {
		                	// For dimensional results a mun attribute takes precedence, and
		                	// useValue is then never read. If mun is empty, or no DA with a value
		                	// matches, the label stays as the value.
		                	if (this.bIsDimensional && ctxElement.hasAttribute("mun"))
		                	{
		                		String mun = ctxElement.getAttribute("mun");
		        				if (Util.containsString(mun))
		        				{
		        					Element daElement = XmlUtils.selectSingleNode(root, 
		        							          "/Document/META-DATA/DA[@uid=" + toXPathLiteral(mun) + "]");
		        					if (daElement != null && daElement.hasAttribute("value"))
		        					{
		        						value = daElement.getAttribute("value"); 
		        					}
		        				}
		                	}
		                	else if (ctxElement.hasAttribute("useValue"))
		                	{
		                		value = ctxElement.getAttribute("useValue");
		                	}
		                }
					}
					
	                // add each name and value pair as parsed
					JsonObject resultPair = new JsonObject();
					resultPair.put("label", label);
					resultPair.put("value", value);
					result.add(resultPair);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Quotes a value as an XPath string literal, also when it contains quotes
	 * @param value the value to be quoted
	 * @return the XPath literal expression
	 */
	private static String toXPathLiteral(String value)
	{
		// Example: ab gives 'ab', it's gives "it's", and a'b"c gives concat('a',"'",'b"c').
		if (value.indexOf('\'') < 0)
			return "'" + value + "'";
		if (value.indexOf('"') < 0)
			return "\"" + value + "\"";
		return "concat('" + value.replace("'", "',\"'\",'") + "')";
	}
	
	/**
	 * Returns reference to the document root element
	 * @return
	 */
	protected Element getRootElement()
	{
		return searchResult.getDocumentElement();
	}
}
