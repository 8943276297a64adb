/*
 * Turns an AAA settings XML string into JSON: an authentication object built from the
 * crn:parameter children of the root's crn:value, and an authProviders array built from each
 * crn:instance under the crn:instances child named "authProvider". The constructor does all
 * parsing. Each provider is also indexed by its "id" value, both as JSON and as its DOM element,
 * so removeAuthProvider can drop one and rebuild the XML string. Values are converted by their
 * xsi:type. Encrypted values and credentials are decrypted through getDecryptValue only when the
 * object is built with toDecrypt true.
 */
package com.ibm.bi.config.util;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigAAAXML2JsonConvertor
{
    private static final Logger LOG = LoggerFactory.getLogger( ConfigAAAXML2JsonConvertor.class );
    
    private JsonObject authenticationJson;
    private JsonArray authProviders;
    /**
     * Keyed by the provider's "id" value; a later provider with the same id replaces the earlier
     * entry here, but both stay in authProviders.
     */
    private Map<String, JsonObject> listOfProviders = new HashMap<String, JsonObject>();
    /**
     * Holds the DOM instance element for each id, which removeAuthProvider detaches from
     * instancesElem.
     */
    private Map<String, Element> listOfInstanceElem = new HashMap<String, Element>();
    private Element rootElem;
    private Element instancesElem;
    /**
     * Stays false with the one-argument constructor; then encrypted values and credentials are
     * returned as their raw text.
     */
    private boolean shouldDecrypt = false;
    
    
    public ConfigAAAXML2JsonConvertor(String aaaSettings) throws ConfigurationException {
    	parse( aaaSettings );
    }
    
    public ConfigAAAXML2JsonConvertor(String aaaSettings, boolean toDecrypt) throws ConfigurationException {
    	shouldDecrypt = toDecrypt;
    	parse( aaaSettings );
    }
    
    private void parse(String aaaSettings) throws ConfigurationException {
        try{
            rootElem = XMLUtils.getAAARoot( aaaSettings );
            parseAAA( rootElem );
        }catch(Exception e){
        	LOG.error("XML parsing error:", e );
            // Only the message of the cause is carried into the ConfigurationException; the full
            // exception appears only in the log.
            throw new ConfigurationException("XML parsing error: " + e.getMessage());
        }		
    }
    
    public boolean shouldDecrypt() {
		return shouldDecrypt;
	}
    

    /**
     * return JsonArray of authProviders array object
     * @return JsonArray
     */
    public JsonArray getAuthProviders() {
    	return authProviders;
    }
    
    /**
     * return JsonObject of authentication
     * @return JsonObject
     */
    public JsonObject getAuthentication() {
    	return authenticationJson;
    }
    
    /**
     * Get corresponding authProvider json object with the given provider id (aka namespace id)
     * @param id
     * @return JsonObject
     */
    public JsonObject getAuthProvider(String id) {
    	return listOfProviders.get( id );
    }
    
    public Set<String> getListOfProviderIDs(){
      // A live view of the map, so ids removed later by removeAuthProvider disappear from it too.
      return listOfProviders.keySet();
    }
    
    
    /**
     *    <crn:parameter name="aaaSettings>
     *          <crn:value xsi:type="cfg:aaaSettings">
     *              <crn:parameter name="authentication">
     *              </crn:parameter>
     *              <crn:parameter name="authProviders">
     *              </crn:parameter>
     *          </crn:value>
     *     </crn:parameter>
     * @param param
     */
    private void parseAAA( Element param ) {
        String eName = param.getNodeName();
        // If the root is not a crn:parameter, nothing is parsed and getAuthentication and
        // getAuthProviders return null.
        if(eName.equals("crn:parameter")){
            // getElementsByTagName searches all descendants, so this takes the first crn:value
            // anywhere below the root in document order.
            Element  value = (Element)param.getElementsByTagName("crn:value").item(0);
            extractAAAParameters(value);
        }
    }

    /**
     * This function read <crn:value> of AAA
     * @param valueElem
     */
    private void extractAAAParameters( Element valueElem ) {
    	// Both steps read the same value element; authentication takes every direct crn:parameter
    	// child, including the one holding the providers.
    	setAuthenticationNode( valueElem );
    	setAuthProvidersNode( valueElem );
    }
    
    private void setAuthProvidersNode( Element valueElem ) {
    	authProviders = getAuthProviders(valueElem);
    }
    
    private JsonArray getAuthProviders( Element valueElem ) {
    	
            // Stored in a field because removeAuthProvider removes instance children from this
            // element.
            instancesElem = getChildElement( valueElem, "crn:instances", "authProvider" );

            JsonArray providerList = new JsonArray();
            if ( instancesElem != null )
            {
                // Matches crn:instance elements at any depth below crn:instances, not just direct
                // children.
                NodeList instanceList = instancesElem.getElementsByTagName( "crn:instance" );
                for ( int i = 0; i <= instanceList.getLength(); i++ )
                {
                    Node instanceNode = instanceList.item( i );
                    if ( instanceNode instanceof Element )
                    {
                    	JsonObject provider = getOneProvider( (Element)instanceNode );
                    	providerList.add( provider );
                    	listOfProviders.put( provider.getString( "id" ), provider );
                    	listOfInstanceElem.put( provider.getString( "id" ), (Element)instanceNode );
                    }
                }
            }
    	
    	return providerList;
    	
    }
    
    private JsonObject getOneProvider( Element instanceElem )
    {
    	JsonObject provider = new JsonObject();
    	// getAttribute gives an empty string when the attribute is absent, so "name" and "class"
    	// are always present.
    	provider.put( "name", instanceElem.getAttribute( "name" ) );
    	provider.put( "class", instanceElem.getAttribute( "class" ) );
    	
    	//get parameter of given provider
    	NodeList params = instanceElem.getChildNodes();
    	// Only direct crn:parameter children count here, unlike getArrayValue, which gathers
    	// descendants.
    	for ( int i = 0; i < params.getLength(); i++ )
    	{
    		Node node = params.item(i);
    		if ( node instanceof Element )
    		{
    			Element parmElem = (Element)params.item(i);
    			if ( parmElem.getTagName().equals( "crn:parameter" ) )
    			{
    				addParameter( provider, parmElem );
    			}
    		}
    	}
    	return provider;
    }
    
    /**
     * Sets a parameter to the given json object 
     * @param jsonObj
     * @param parmElem
     */
    private void addParameter( JsonObject jsonObj, Element parmElem )
    {
    	String nodeattrname = parmElem.getAttribute( "name" );
		Object value = getValue( parmElem );
		// A repeated parameter name overwrites the earlier value in the same object.
		jsonObj.put( nodeattrname, value );
    }
    
    private void setAuthenticationNode( Element valueElem ) {
    	authenticationJson = getAuthenticationJson( valueElem );
    }
    
    private JsonObject getAuthenticationJson( Element valueElem )
    {
    	JsonObject authenticationObj = new JsonObject();
    	if ( valueElem != null )
		{
			NodeList childList = valueElem.getChildNodes();
			for ( int j = 0; j < childList.getLength(); j++ )
			{
				Node w3cNode = childList.item( j );
				if ( w3cNode instanceof Element )
				{
					Element parmElem = (Element)w3cNode;
					if ( parmElem.getTagName().equals( "crn:parameter" ) )
					{
						addParameter( authenticationObj, parmElem );
					}
				}
			}
		}
    	
    	return authenticationObj;
    }		
    

    private Object getValue( Element parentNode )
    {
    	// Uses the first direct crn:value child of the parameter.
    	final Element valueElem = getChildElement( parentNode, "crn:value", null );
        final String type = getType( valueElem );
        Object value;
        final String encryptedAttr = valueElem.getAttribute( "encrypted" );
        // Any non-blank value of the encrypted attribute marks the value as encrypted.
        final boolean isEncrypted = (!StringUtils.isBlank(encryptedAttr));
        
        // Decryption is checked before the type, so an encrypted value of any type, cfg:credential
        // included, becomes a plain decrypted string. Without shouldDecrypt, encrypted values go
        // through the normal type handling.
        if (shouldDecrypt && isEncrypted) {
        	String encrypted = valueElem.getTextContent();
        	value = getDecryptValue( encrypted );
        }
        else if ( type.startsWith( "xsd:" ) ) {
        	value = valueElem.getTextContent();
        }
        else if ( type.equals( "cfg:tenancyInfo" ) ) {
        	value = getTenancyInfo( valueElem );
        }
        else if ( type.equals( "cfg:array" ) ) {
        	value = getArrayValue( valueElem );
        }
        else if (type.equals("cfg:credential"))
        {
            value = getCredentialValue( valueElem );
        }
        else {
        	value = valueElem.getTextContent();
        }
        return value;
    }
    
    /**
     * This function decrypts the given string. Sub-classes can override this function.
     * @param encrypted encrypted string to be decrypted.
     * @return the decrypted string
     */
    protected String getDecryptValue (String encrypted) {
		return AAAUtils.decryptString( encrypted );
    }
    
    private Object getCredentialValue( Element valueElem )
    {   
    	Object value = valueElem.getTextContent();
    	// With decryption on, the text is decrypted and parsed as credential XML; a non-credential
    	// result gives null.
    	if (shouldDecrypt && value!=null) {
            String decryptedXML = getDecryptValue( value.toString() );
            value = getCredentialJson( decryptedXML );
        }
    	
    	return value;
    	
    }
    
    /**
     * This function will convert the decrypted xml string into json.
     * @param decryptedXML decrypted xml string.
     * @return a json object with username and password, or null if the xml is not a credential
     */
    public static Object getCredentialJson( String decryptedXML ) {
    	// For example, <credential><username>u</username><password>p</password></credential> gives
    	// {"username":"u","password":"p"}; any other root element gives null.
    	Element rootElem = XMLUtils.getDocElementFromXMLString(decryptedXML);
    	JsonObject value = null;
    	
    	if ( rootElem != null && rootElem.getTagName().equals( AAAUtils.CREDENTIAL ))
        {
    		value = new JsonObject();
            Element userName = XMLUtils.getChildElement( rootElem, AAAUtils.USERNAME, null );
            value.put( "username", userName.getTextContent() );
            Element password = XMLUtils.getChildElement( rootElem, AAAUtils.PASSWORD, null );
            value.put( "password", password.getTextContent() );
        }

    	return value;
    }
    
    
    private JsonObject getArrayValue( Element valueElem )
    {
    	JsonObject settings = new JsonObject();
    	// Collects every descendant crn:parameter, nested ones included, as keys of one flat
    	// object.
    	NodeList params = valueElem.getElementsByTagName( "crn:parameter" );
    	for ( int i = 0; i < params.getLength(); i++ )
    	{
    		// getElementsByTagName returns only elements, so this cast always holds.
    		Element parmElem = (Element)params.item( i );
    		addParameter( settings, parmElem );
    	}
    	return settings;
    }
    
    
    private JsonObject getTenancyInfo( Element valueElem )
    {
    	JsonObject value = new JsonObject();
    	// Only the first crn:item child is kept; for example, <crn:item name="x">y</crn:item>
    	// gives {"x":"y"}.
    	Element itemElem = getChildElement( valueElem, "crn:item", null );
    	value.put( itemElem.getAttribute( "name" ), itemElem.getTextContent() );
    	return value;
    }
    
    private String getType( Element valueElem )
    {
    	// Looked up by the literal qualified name, so the attribute must use the exact prefix
    	// "xsi".
    	return valueElem.getAttribute( "xsi:type" );
    }	
    
    /**
     * Returns the first direct child element whose node name equals nodeName and, when attrName is
     * given, whose name attribute equals it; otherwise it returns null.
     */
    private Element getChildElement( Element currentElement, String nodeName, String attrName )
    {
        if ( currentElement != null )
        {
            NodeList childList = currentElement.getChildNodes();
            for ( int j = 0; j < childList.getLength(); j++ )
            {
                Node w3cNode = childList.item( j );
                if ( w3cNode instanceof Element )
                {
                    String nodetagname = w3cNode.getNodeName();
                    if ( nodetagname != null && nodetagname.equals( nodeName ) )
                    {
                        if ( attrName == null )
                        {
                            return (Element)w3cNode;
                        }
                        else
                        {
                            final String nodeattrname = ((Element)w3cNode).getAttribute( "name" );
                            if ( nodeattrname != null && nodeattrname.equals( attrName ) )
                            {
                                return (Element)w3cNode;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * this function will remove a provider element corresponding to the given namespaceId, and return a
     * whole new AAASetting string.
     */
    public String removeAuthProvider( String nsid )
    {
        if ( rootElem == null ) 
        	throw new IllegalArgumentException("ConfigAAAXML2JsonConvertor is not initialized properly.");
            
        // The DOM node is detached first; then the JSON is removed from the array before the map
        // entry, because getAuthProvider reads that map.
        Element instanceElem = listOfInstanceElem.get( nsid );
        instancesElem.removeChild( instanceElem );
        authProviders.remove( getAuthProvider( nsid ) );
        listOfProviders.remove( nsid );
        
        // Serializes the whole tree from the root, so the result is the full settings string
        // without the removed provider.
        String aaaSettings = XMLUtils.serializeToString( rootElem );
        
        return aaaSettings;
    }
    
}
