package com.ibm.bi.config.setup;

import com.ibm.bi.config.util.ConfigurationUtils;

import java.net.URI;
import java.net.URL;
import java.util.HashMap;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Builds the configuration tree from a cogstartup document. Top-level elements marked disabled are
 * dropped with their whole subtree, opaque values without an xsi:type are also kept as serialized
 * strings, and parameters holding sensitive values are recorded in sensitiveConfigEntries.
 */
public class CogstartupConfiguration extends CogXMLConfiguration
{
	private static final Logger log = LoggerFactory.getLogger(CogstartupConfiguration.class);
	private static final long serialVersionUID = 8023874574825161305L;

	// maps parameter names holding sensitive data to the name of their _NOSENSDATA entry
	private HashMap<String, String> sensitiveConfigEntries;
    
    public CogstartupConfiguration() 
    {
    	super();
    }
    
    public CogstartupConfiguration(String fileName) 	throws ConfigurationException
    {
        super(fileName);
    }
    
    public  CogstartupConfiguration(URL url) throws ConfigurationException
	{
		super(url);
	}
    
    /**
     * Returns the live map, not a copy. It is null until constructHierarchy has run and is
     * replaced on each parse.
     */
    public HashMap<String, String> getSensitiveConfigEntries() {
    	return sensitiveConfigEntries;
    }

    @Override
    protected void constructHierarchy(Document doc) 
    {
        // Recreated on every parse so entries from an earlier document do not linger.
        this.sensitiveConfigEntries = new HashMap<String, String>();
        
        Node parentNode = getRoot();

        Element element = doc.getDocumentElement();
        
        // Navigate down the hierarchy to the 'configuration' element
        NodeList l = element.getChildNodes();
        // Only element children of the root are processed. Text and comments between them are
        // ignored, and a disabled element skips its whole subtree.
        for (int i = 0; i < l.getLength(); i++) 
        {
            org.w3c.dom.Node w3cnode = l.item(i);

            if (w3cnode instanceof Element) 
            {
                Element param = (Element) w3cnode;
                if(!isDisabled(param))
                {
                	constructHierarchyForParam(parentNode, param);
                }
            }
        }
    }
    
    private boolean isDisabled(Element elem)
    {
    	// check if the element has a disabled attribute set to true
    	String attrDisabled = elem.getAttribute("disabled");
        // getAttribute returns an empty string, not null, when the attribute is absent, so a
        // missing attribute means enabled. "TRUE" also disables, since the match ignores case.
        if(attrDisabled != null && attrDisabled.equalsIgnoreCase("true"))
        {
        	return true;
        }
        return false;
    }

    /*
     * Transforms relative folder and file paths to absolute paths 
     */
    private void fixupPath(Element valueElem) {
        
        if(valueElem == null) {
            return;
        }
        
        String attrType = valueElem.getAttribute("xsi:type");
        
        // Only cfg:folderPath and cfg:filePath values are rewritten, and this type match is
        // case-sensitive. A missing xsi:type reads as an empty string and also returns here.
        if(attrType == null || ((attrType.compareTo("cfg:folderPath") != 0) && (attrType.compareTo("cfg:filePath") != 0))) {
            return;
        }
            
        String pathValue = getText(valueElem);
        
        if(pathValue.length() <= 0) {
            return;
        }
        
        if(ConfigurationUtils.isAbsolutePath(pathValue)) {
            return;
        }
        
        // Relative paths are taken as relative to the bin folder, e.g. "configuration" is resolved
        // as "bin/configuration".
        String resolvedPath = ConfigurationUtils.resolvePath("bin" + "/" + pathValue);
         
        // If resolution yields nothing, the relative text is left in place.
        if(resolvedPath == null || resolvedPath.length() <= 0) {
            return;
        }
        
        // update valueElem with absolute path text content
        valueElem.setTextContent(resolvedPath);
    }
    
    /**
     * Returns the first direct child element whose tag equals nodeName and, when attrName is not
     * null, whose name attribute equals attrName. Deeper descendants are not searched. Returns
     * null when nothing matches or currentElement is null.
     */
    private Element getChildElement(Element currentElement, String nodeName, String attrName)
    {
        Element retval = null;
        if (currentElement != null)
        {
            NodeList l = currentElement.getChildNodes();
            for (int j = 0; j < l.getLength(); j++) 
            {
                org.w3c.dom.Node w3cNode = l.item(j);

                if (w3cNode instanceof Element) 
                {
                    String nodetagname = w3cNode.getNodeName();
                    if(nodetagname != null && nodetagname.equals(nodeName))
                    {
                        if(attrName == null)
                        {
                            return (Element)w3cNode;
                        }
                        else
                        {
                            String nodeattrname = ((Element)w3cNode).getAttribute("name");
                            if(nodeattrname != null && nodeattrname.equals(attrName))
                            {
                                return (Element)w3cNode;
                            }
                        }
                    }
                }
            }
        }
        return retval;
    }
    
    /*
     *  process the opaque parameter within the top level cogstartup adding a subtree 
     *  with a single element 'sensitive' to facilitate generic removal, none generic 
     *  per case values to be written to the .sens file and adding extracting value for global build
     *  
     *  for now hardcode processing for CM and AAA 
     */
    private void processOpaqueParameter(Node parentNode, final Element value, String paramName)
    {
        
        // Only opaque values without an xsi:type are handled. A typed opaque value gets no node
        // here, though the caller still walks its children.
        String attrType = value.getAttribute("xsi:type");
        if(attrType == null || attrType.length() == 0)
        {
            // generate the node for the opaque parameter
            // this would be cfg:string
            String valueStr = this.serialized(value);
            // The whole value subtree is stored as one string under the parameter name.
            Node node = new Node(paramName,  valueStr);
            parentNode.addChild(node);
            
            // now try to serialize the leave (w/o the sensitive data) into a node labeled XXXX_NOSENSDATA
            // if  sensitive data elements are found in the list we will build up that way otherwise, 
            // we want nothing written to the Sensitive Configuration file.
          
            String valueStrNoSen = this.serializeWithoutSensitiveData(value);
            // The _NOSENSDATA sibling and its map entry exist only when at least one sensitive
            // value was found and blanked.
            if(valueStrNoSen != null)
            {
                Node nodeNoSen = new Node(paramName + "_NOSENSDATA",  valueStrNoSen);
                parentNode.addChild(nodeNoSen);
                sensitiveConfigEntries.put(paramName, paramName + "_NOSENSDATA");
            }
 
            // test if we have a CM parameter, if so extract eos fileStoreURI values
            if(paramName.equals("CM"))
            {
                // The eos nodes hang below the CM node just added, not below parentNode.
                this.extracCMParameters(node, value);
            }
            
            // test if we have the AAA parameter, if so extract Apache host from the connection in norbeviaEx parameters
            if(paramName.equals("AAA"))
            {
                // Unlike the CM case, the extracted host ends up under the root, not under this
                // node.
                this.extractAAAParameters(node, value);
            }
        }
    }

    /* 
     * serialize a copy of 'value' in which all nodes holding sensitive data are cleared.
     * Returns null when no sensitive data was found.
     */
    private String serializeWithoutSensitiveData(Element value)
    {
        // Deep clone, so blanking leaves the live document intact. The CM and AAA extraction and
        // the caller's child walk still read the original values.
        Element valueNoSensitiveData = (Element)value.cloneNode( true );
        boolean hasSensitiveData = this.clearSensitiveData(valueNoSensitiveData);

        if(hasSensitiveData)
        {
            return this.serialized(valueNoSensitiveData); 
        }
        
        return null;
    }
  
    
    /*
     * examine all child nodes of the currentElement and clear all crn:value nodes which hold sensitive data.
     * And return true when sensitive data was found at the current or any child level 
     */
    private boolean clearSensitiveData(Element currentElement)
    {
        boolean foundSensitiveData = false;
        if (currentElement == null)
        {
            return foundSensitiveData;
        }
        
        NodeList l = currentElement.getChildNodes();

        for (int j = 0; j < l.getLength(); j++) 
        {
            org.w3c.dom.Node w3cNode = l.item(j);

            if (w3cNode instanceof Element) 
            {
                String nodetagname = w3cNode.getNodeName();
                Element elem = (Element)w3cNode;
                
                if(nodetagname != null && nodetagname.equals("crn:value") && isValueSensitiveData(elem) ) 
                {
                    // Setting empty text content also removes any child nodes, so the recursion
                    // below finds nothing under a cleared value.
                    elem.setTextContent("");
                    foundSensitiveData = true;
                }
                // recurse
                boolean childrenSen = clearSensitiveData(elem);
                // The recursive call runs before this OR, so every sensitive value in the subtree
                // is blanked even after a hit. Placing the call inside the || would skip it once a
                // hit is found.
                foundSensitiveData = foundSensitiveData || childrenSen;
            }
        }
     return foundSensitiveData;   
    }
    
    /**
     * A value is sensitive when encrypted="true" or its xsi:type is cfg:systemPassword or
     * cfg:credential, all compared ignoring case.
     */
    private boolean  isValueSensitiveData(Element elem)
    {
        // check for encrypted attribute set, if true we have sensitive data
        String encryptedAttr = elem.getAttribute("encrypted");
        if(encryptedAttr != null &&  encryptedAttr.equalsIgnoreCase("true"))
        {
            return true;
        }
        
        // check the xsi:type attribute for a companion element 'crn:value' 
        // if systemPassword or credential we have sensitive data
        String xsitypeAttr = elem.getAttribute("xsi:type"); 
        if(xsitypeAttr != null && 
             (xsitypeAttr.equalsIgnoreCase("cfg:systemPassword") || xsitypeAttr.equalsIgnoreCase("cfg:credential")) 
          ) 
        {
            return true;
        }
        return false;
    }

    /**
     * Copies the CM file store URIs into CM/eos/fileStoreURI/{winURI, unixURI}. Any missing level
     * on the way returns without adding anything. A missing winURI or unixURI item still adds its
     * node with an empty value.
     */
    private void extracCMParameters(Node parentNode, Element value)
    {
        // hardcode /instances[@name='database']/instance/instances[@name='eos']/instance/parameter[@name='fileStoreURI' / value / item
        String winurivalue = "";
        String unixurivalue = "";

        Element dbinstances = this.getChildElement( value,  "crn:instances", "database");
        if(dbinstances == null) return;
        
        // database instances normally has one 'instance' child - we don't need to check for specific id
        Element csInst =  this.getChildElement( dbinstances,  "crn:instance", null);
        if(csInst == null) return;
        
        Element eosinstances = this.getChildElement( csInst,  "crn:instances", "eos");
        if(eosinstances == null) return;
        
        // eos instances normally has one 'instance' child - we don't need to check for specific element
        Element fsInst =  this.getChildElement( eosinstances, "crn:instance", null);
        if(fsInst == null) return;
        
        // get the fileStoreURI and extract win/unix URI
        Element paramElem =  this.getChildElement( fsInst, "crn:parameter", "fileStoreURI");
        if(paramElem == null) return;
        
        Element valueElem =  this.getChildElement( paramElem, "crn:value", null);
        if(valueElem == null) return;

        Element winURIElem =  this.getChildElement( valueElem, "crn:item", "winURI");
        if(winURIElem != null)
        {
            // getTextContent includes the text of all descendants and is not trimmed.
            winurivalue = winURIElem.getTextContent(); 
        }
        Element unixURIElem =  this.getChildElement( valueElem, "crn:item", "unixURI");
        if(unixURIElem != null)
        {
            unixurivalue = unixURIElem.getTextContent();
        }

        // store this info in the configuration tree
        Node eosnode = new Node("eos", "");
        parentNode.addChild(eosnode);
        
        // create child fileStoreURI
        Node fsnode = new Node("fileStoreURI", "");
        eosnode.addChild(fsnode);
        
        // create children winURI and UnixURI pairs
        Node winurinode = new Node("winURI", winurivalue);
        fsnode.addChild(winurinode);
        
        Node unixurinode = new Node("unixURI", unixurivalue);
        fsnode.addChild(unixurinode);
    }
    
    private void  extractAAAParameters(Node parentNode, Element value)
    {
        // hardcode ability to process one and only instance name=authProvider/instance
        // check the id of that instance (there could be many) if id=NorbeviaEx then extract the connection param
        // create the Configuration/ApacheDS/host subnode filled with the host of the connection (host:port)  
        Element authProviders = this.getChildElement( value,  "crn:instances", "authProvider");
        if(authProviders == null) return;
        
        // Searches all descendants, not only direct children, so nested instances are considered
        // too, in document order.
        NodeList instanceList = authProviders.getElementsByTagName("crn:instance");
        Element cogEx = getInstanceByIDValue(instanceList, "NorbeviaEx");
        
        if(cogEx != null)
        {
            // get the connection parameter and connection string
            Element paramElem =  this.getChildElement( cogEx, "crn:parameter", "connection");
            if(paramElem == null) return;

            Element valueElem =  this.getChildElement( paramElem, "crn:value", null);
            if(valueElem == null) return;
            
            String connection = valueElem.getTextContent();
            if(connection != null)
            {
                // Expects exactly "host:port", e.g. "dshost:10389" gives host "dshost". A bare
                // host, an empty host, or more than one colon adds no node.
                String[] values = connection.split(":");
                if(values.length == 2)
                {
                    String hostname = values[0];
                    if(hostname.length() > 0)
                    {
                        this.createApacheHostNode(hostname);
                    }
                }
            }
        }
    }

    /**
     * Returns the first instance whose id parameter's crn:value text equals idValue exactly, case
     * included. Returns null if none matches.
     */
    public Element getInstanceByIDValue(NodeList instanceList, String idValue)
    {
        Element instance = null;
        for(int i = 0; i < instanceList.getLength(); i++)
        {
            instance = (Element)instanceList.item(i);
            Element paramElem =  this.getChildElement(instance, "crn:parameter", "id");
            if(paramElem != null)
            {
                Element valueElem =  this.getChildElement( paramElem, "crn:value", null);
                if(valueElem.getTextContent().equals(idValue))
                {
                    return instance;
                }
            }
        }
        return null;
    }
    
    /**
     * Each call adds another Configuration node under the root, so two calls give two
     * Configuration entries.
     */
    private void createApacheHostNode(String hostname)
    {
        // build a new level in information tree merely containing Configuration/ApacheDS/Host
        Node rootNode = getRoot();
        
        Node confignode = new Node("Configuration", "");
        rootNode.addChild(confignode);
        
        Node apachenode = new Node("ApacheDS", "");
        confignode.addChild(apachenode);
        
        Node hostnode = new Node("host", hostname);
        apachenode.addChild(hostnode);
    }
    
    protected void createExternalDispatcherNodes(Node parentNode, String urlvalue)
    {
        String dispScheme = ""; 
        String dispHostName = ""; 
        int dispPort = -1; 
        
        try
        {
            // On a parse failure none of the three nodes is added. The raw externalDispatcher node
            // added by the caller remains.
            URI uri = new URI(urlvalue);
            dispScheme  = uri.getScheme();
            dispHostName = uri.getHost();
            dispPort = uri.getPort();
        }
        catch(Exception e)
        {
            log.error("createExternalDispatcherNodes - invalid externalDispatcher Uri '{}'", urlvalue, e);
            return;
        }
        
        Node schemenode = new Node("externalDispatcherScheme", dispScheme);
        parentNode.addChild(schemenode); 
        
        Node hostnode = new Node("externalDispatcherHost", dispHostName);
        parentNode.addChild(hostnode);
        
        Node portnode = new Node("externalDispatcherPort", dispPort);
        parentNode.addChild(portnode);
 
        log.debug("createExternalDispatcherNodes - add 3 nodes for scheme = '{}', host = '{}', port = '{}'", dispScheme,  dispHostName, dispPort );
    }

    /**
     * Recursively maps one crn:parameter, crn:instances or crn:instance element onto parentNode.
     */
    private void constructHierarchyForParam(Node parentNode, Element param) 
    {
        /*
		 * Sample XML. The purpose of this function is essentially to strip out that
		 * information as shown below.
		 * 
		 * <parameter name="namespace">
		 *     <value xsi:type="cfg:string">Content Manager</value>
		 * </parameter>
		 * <parameter name="isConfigured">
		 *     <value xsi:type="cfg:boolean">true</value>
		 * </parameter>
		 */
        String paramName = param.getAttribute("name");
        String parentNodeName = parentNode.getName();
        Node paramNode = null;
        // get element name of param e.g. crn:parameter
        String eName = param.getNodeName();
        
        Element value;
        if(eName.equals("crn:parameter"))
        {
        	// Takes the first crn:value among all descendants in document order, not only among
        	// direct children.
        	value = (Element) param.getElementsByTagName("crn:value").item(0);
	    	String opaque = param.getAttribute("opaque");
	        if(opaque != null && opaque.equalsIgnoreCase("true"))
	        {
	            // The loop below still walks the opaque value's children, so its nested elements
	            // are also added as a tree next to the serialized string.
	            this.processOpaqueParameter(parentNode, value, paramName);
	        }
	        else
	        {
	 	        // fix up any paths that are relative
	 	        this.fixupPath(value);
	            // fixupPath runs before the loop so the node built from the value text carries the
	            // absolute path. The sensitivity check only adds a marker; the value itself is
	            // still added below.
	            this.markSensitiveValueElem(value, paramName, parentNode);
	        	
	        }
        }
        else
        {
        	// crn:instances and crn:instance elements are walked as their own value.
        	value = param;
        }
        
        // Traverse recursively to handle item elements, e.g. note crn:value below,
        // which has already been extracted by the preceding code
        /*
         <parameter name="namespace">
            <value xsi:type="cfg:string">Norbevia</value>
         </parameter>
         <parameter name="localeSetting">
           <value xsi:type="cfg:string">en_US</value>
         </parameter>
         <parameter name="ignoreLocaleOSCall">
            <value xsi:type="cfg:boolean">false</value>
         </parameter>
         <parameter name="useOverrideSettings">
            <value xsi:type="cfg:boolean">false</value>
         </parameter>
         <parameter name="applicationDirectories">
            <value xsi:type="cfg:folderList">
               ...
               <item>
                 <value xsi:type="cfg:folderPath">configuration</value>
               </item>
               ...
             </value>
         </parameter>
			...
		 */

        // Obtain all the children of our value node.
        NodeList l = value.getChildNodes();

        // Iterate through the children of the value node.
        for (int j = 0; j < l.getLength(); j++) 
        {
            org.w3c.dom.Node w3cNode = l.item(j);

            // Whitespace-only text is skipped. Each remaining text node, CDATA included, becomes
            // its own node named after the parameter.
            if (w3cNode instanceof Text) 
            {
                Text data = (Text) w3cNode;
                String text = data.getData().trim();
                if (! text.isEmpty())// do not add child for empty texts
                {
                    Node node = new Node(paramName, text);
                    parentNode.addChild(node);
                    if(paramName.equals("externalDispatcher"))
                    {
                    	// Adds the scheme, host and port nodes beside the plain externalDispatcher
                    	// node.
                    	this.createExternalDispatcherNodes(parentNode,  text);
                    }
                }
            } 
            else if (w3cNode instanceof Element) 
            {
                if(isDisabled((Element)w3cNode)) continue;
                
                String nodeName = w3cNode.getNodeName();

                if (nodeName.equals("crn:item")) 
                {
                    // Every list item becomes a sibling under the same key, so a list reads back
                    // as repeated values. Only the item's direct text is used.
                    Node node = new Node(paramName, getText(w3cNode));
                    parentNode.addChild(node);
                } 
               
                else if ( nodeName.equals("crn:parameter") || 
                		nodeName.equals("crn:instances") ||
                		nodeName.equals("crn:instance")) 

                {
                	// The container node is created once, at the first structural child, and
                	// shared by all later ones. A parameter with no structural children gets no
                	// container.
                	if(paramNode == null) 
                	{
                		// Applies only when walking an instance directly under the authProvider
                		// node.
                		if(parentNodeName != null && 
                				parentNodeName.equals("authProvider") &&
                				eName.equals("crn:instance")
                		) 
                		{
                			/* instead of clobbering all authProviders and just end up with one,
                			   get the ID for the authProvider and use it as the name 
                			 */
                			paramName = getChildIdValue(paramName, param);
                		}
                		
            			// A leading dot gets a prefix, e.g. ".x" becomes "ARCHNODE.x".
            			if(paramName.startsWith(".")) 
            			{
            				paramName = "ARCHNODE" + paramName;
            			}

            			paramNode = new Node(paramName);
            			parentNode.addChild(paramNode);
                	}
                    if(paramNode != null) 
                    {
                        constructHierarchyForParam(paramNode, (Element) w3cNode);
                    }
                }
            }
        }
    } 

    /*
		<parameter name="authProvider">
			<instances name="authProvider">
				<instance name="anything"> // this value is generated use 'id' name instead
   					<parameter name="id">     //LDAP1 AD
   						<value xsi:type="cfg:name">LDAP1</value>
   					</parameter>
				</instance>
			</instances>
		</parameter>
	*/	
    private String getChildIdValue( String paramName, Element instanceElem)
    {
        // Falls back to paramName when there is no id parameter or no crn:value under it. The id
        // text is used as is, untrimmed.
        String value = paramName;
        Element paramElem = this.getChildElement(instanceElem, "crn:parameter", "id");
        if (paramElem != null) 
        {
            Element valueElem = this.getChildElement(paramElem, "crn:value", null);
            if(valueElem != null)
            {
                value = valueElem.getTextContent();      
            }
        }
        return value;
    }

    /*
    <Parameter name="connection">
        <value xsi:type="cfg:system Password">password</value>  // cfg:systemPassword
     </parameter>
    */
    private void markSensitiveValueElem(Element valueElement, String paramName, Node parentNode)
    {
        // Adds an empty _NOSENSDATA marker beside the parameter. The value itself is still added
        // unchanged by the caller.
        if( this.isValueSensitiveData(valueElement) )
        {
            Node node = new Node(paramName + "_NOSENSDATA",  "");
            parentNode.addChild(node);
            sensitiveConfigEntries.put(paramName, paramName + "_NOSENSDATA");
        }
    }
    
    /*
     * Fetches the text value of the given node. In some implementations, the call to Text.getData()
     * does not return all the data; this function is necessary to traverse all Text children to
     * get the full value.
     */
    private String getText(org.w3c.dom.Node w3cNode)
    {
    	// Concatenates only direct Text children, CDATA included, untrimmed. Returns an empty
    	// string when there are none.
    	StringBuffer buffer = new StringBuffer();
    	NodeList nodeList = w3cNode.getChildNodes();
    	for (int i = 0; i < nodeList.getLength(); i++)
    	{
    		org.w3c.dom.Node node = nodeList.item(i);
    		if (node instanceof Text)
    		{
    			Text data = (Text)node;
    			buffer.append(data.getData());
    		}
    	}
    	return buffer.toString();
    }

    /*
     * return the CM and AAA entries which have no sensitive data entry yet, 
     * each mapped to the name of its _NOSENSDATA entry. 
     */
    public HashMap<String, String> getGlobalSensDataEntry()
    {
        // Call only after a document has been parsed; before that, sensitiveConfigEntries is null.
        // Only CM and AAA are considered.
        HashMap<String, String> globalEntries = new HashMap<String, String>();
        final String const_AAA_NOSENSDATA = "AAA" + "_NOSENSDATA";
        final String const_CM_NOSENSDATA = "CM" + "_NOSENSDATA";
        
        // store CM/AAA only if no sensitive data entry was created for them  
        if(this.sensitiveConfigEntries.get("CM") == null )
        {
            globalEntries.put("CM", const_CM_NOSENSDATA);
        }
        
        if(this.sensitiveConfigEntries.get("AAA") == null )
        {
            globalEntries.put("AAA", const_AAA_NOSENSDATA);
        }
        return globalEntries;
    }
}
