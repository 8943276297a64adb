package com.ibm.bi.config.startupbridge;

import com.ibm.bi.config.ConfigConstants;
import com.ibm.bi.config.util.ConfigurationUtils;
import com.ibm.bi.config.util.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads and edits cogstartup.xml. Only the AAA parameter can be updated.
 */
public class StartupXML extends ConfigConstants {
    private static final Logger LOG = LoggerFactory.getLogger(StartupXML.class);
    
    private static final String COGSTARTUP_FILENAME = "configuration/cogstartup.xml"; //cogstartup filename
    
    private static StartupXML _instance = null;
    private String m_cogstartupFullPath = "";
    
    public static synchronized StartupXML getInstance() {
        if (_instance == null)
            _instance = new StartupXML();
        return _instance;
    }
    
    public StartupXML() {
        m_cogstartupFullPath = ConfigurationUtils.resolvePath(COGSTARTUP_FILENAME);
    }
    
    /**
     * Updates startup XML file with given configuration parameter based on the config setting name.
     * 
     * @param configname
     *            config setting name
     * @param configstr
     *            config setting value, an XML string.
     */
    public synchronized void updateCogStartup(String configname, String configstr) {
        
        
        // All instances, including those built with the public constructor, share one
        // class-level lock, so file updates do not overlap.
        synchronized (StartupXML.class) {
        if (StringUtils.isBlank(configname)) {
            LOG.error("updateCogStartup - config name is empty, no update will be done in cogstartup.xml.");
            return;
        }
        
        File cogstartupFile = new File(this.m_cogstartupFullPath);
        Document cogstartupdoc = XMLUtils.load(cogstartupFile);
        
        if(cogstartupdoc == null){    	
            LOG.error("updateCogStartup - Unable to load cogstartup.xml file, failed updating cogstartup.xml file.");
            return;
        }
        
        // The name is compared ignoring case. Any other name falls through to the error log and
        // leaves the file untouched.
        if(configname.equalsIgnoreCase("AAA")){
            LOG.info("updateCogStartup - start updating cogstartup.xml for config setting {}",configname);
        	  // The document is changed in memory first, then the unchanged file is copied, then
        	  // it is overwritten. The && chain stops the write when the backup fails.
        	  if  (updateAAAInfo(cogstartupdoc, configstr) && backupFile(cogstartupFile) && XMLUtils.serialize(cogstartupdoc, cogstartupFile)) {
                  LOG.info("updateCogStartup - cogstartup.xml is updated for config setting {}.",configname);
                  return;
              }
        }
        
        LOG.error("updateCogStartup - The cogstartup.xml is not updated for config setting {}.",configname);
        }

    }
    
    
    /**
     * Extract authProviders part from the given AAA parameter XML string
     * @param aaaparamstr
     * @return the serialized authProvider instances, or null if the input is not valid
     */
    public String getAuthProviders(String aaaparamstr){
    	
    	Element orginputaaaElem = XMLUtils.getDocElementFromXMLString(aaaparamstr);
    	if(orginputaaaElem == null){
    		LOG.error("getAuthProviders - the input AAA param string is not valid.");
    		return null;
    	}
    	
    	Element valueElem = XMLUtils.getChildElement(orginputaaaElem, "crn:value", null);
    	if(valueElem != null){
    		Element providersElem = XMLUtils.getChildElement(valueElem, "crn:instances", "authProvider"); 
    		if(providersElem != null){
    			return XMLUtils.serializeToString(providersElem);
    		}
    	}
    	
    	LOG.error("getAuthProviders - the input AAA value string is not valid.");
    	return null;
    	
    }
    
    /**
     * Wrap the given AAA value XML string into an AAA parameter element
     * @param aaavaluestr
     * @return the AAA parameter XML string, or null if the input is not valid
     */
    public String buildAAAsettings(String aaavaluestr){
    	// The parsed element serves only as a check. The input text itself is concatenated
    	// unchanged.
    	String openElemStr = "<crn:parameter name=\"AAA\" opaque=\"true\">"; 
    	String closeElemStr = "</crn:parameter>";
    	
    	Element orginputValueElem = XMLUtils.getDocElementFromXMLString(aaavaluestr);
    	if(orginputValueElem == null){
    		LOG.error("buildAAAsettings - the input AAA value string is not valid.");
    		return null;
    	}
    	
    	return openElemStr+aaavaluestr+closeElemStr;
    	
    }
    
    /***
     * Delete the authProvider with given namesapce ID from the provided AAA value document.
     * @param aaaparamstr
     * @param nsid
     * @return the updated AAA XML string, or null if nothing was deleted
     */
    public String deleteAuthProviders(String aaaparamstr, String nsid){
    	
    
    	
    	Element orginputaaaElem = XMLUtils.getDocElementFromXMLString(aaaparamstr);
    	if(orginputaaaElem == null){
    		LOG.error("deleteAuthProviders - the input AAA string is not valid.");
    		return null;
    	}
    	
    	Element valueElem = XMLUtils.getChildElement(orginputaaaElem, "crn:value", null);
    	if(valueElem == null){
    		LOG.error("deleteAuthProviders - the input AAA value string is not valid.");
    		return null;
    	}
    	
    	Element authProviderElem =  XMLUtils.getChildElement(valueElem, "crn:instances", "authProvider");
    	if(authProviderElem == null){
    		LOG.error("deleteAuthProviders - the input AAA crn:instances is not valid or empty.");
    		return null;
    	}
    	
    	// getElementsByTagName also returns nested matches, which are not auth providers and are
    	// treated as not found.
    	NodeList instanceList = authProviderElem.getElementsByTagName("crn:instance");
    	boolean bFound = false;
    	// Only the first instance with this id is removed. Later duplicates stay.
    	Element nsElem = getInstanceByIDValue(instanceList, nsid);
    	if(nsElem != null && nsElem.getParentNode() == authProviderElem){
    		bFound = true;
    		authProviderElem.removeChild(nsElem);
    	}
    	
		// Null covers both invalid input and an unknown id.
		if (!bFound){
			return null;
		}
		else {
			return XMLUtils.serializeToString(orginputaaaElem);
		}
	
	}
    
    /***
     * Find the instance element whose id value is idValue from given instances nodelist
     * @param instanceList
     * @param idValue
     * @return the matching instance element, or null if none matches
     */
    public Element getInstanceByIDValue(NodeList instanceList, String idValue){
    	
    	Element instance = null;
    	
	    for (int i = 0; i < instanceList.getLength(); i++) {
			instance = (Element) instanceList.item(i);
			Element paramElem = XMLUtils.getChildElement(instance, "crn:parameter", "id");
			if (paramElem != null) {
				Element valueElem = XMLUtils.getChildElement(paramElem, "crn:value", null);
				// Exact, case-sensitive match on all text under the value element. A null idValue
				// never matches.
				if (valueElem != null && valueElem.getTextContent().equals(idValue)) {
					return instance;
				}
			}
		}
    	
		return null;
    }
    
    
    
    /**
     * Replace the whole AAA tag in cogstartup.xml document with the AAA information in newAAAsettings XML string.
     * @param cogdoc
     * @param newAAAsettings
     * @return true for successful operation
     */
private boolean replaceAAAWithXMLString(Document cogdoc, String newAAAsettings){
        
        LOG.debug("replaceAAAWithXMLString - start...");
        
        Element orginputAAAElem = XMLUtils.getDocElementFromXMLString(newAAAsettings);
        Element inputAAAElem = null;
        if( orginputAAAElem== null){
             LOG.error("replaceAAAWithXMLString - new AAA setting string is invalid, return false.");
             return false;  
        }
        
        // The parsed element belongs to another Document. Without importNode, appendChild would
        // throw WRONG_DOCUMENT_ERR.
        inputAAAElem = (Element) cogdoc.importNode(orginputAAAElem, true);
        Element rootParamElem = cogdoc.getDocumentElement();
 
        if(rootParamElem == null){
            LOG.debug("replaceAAAWithXMLString - invalid cogstartup doc, return false.");
            return false;
        }    
        // Only a direct child of the root is replaced. The new AAA is appended last, so its
        // position among siblings can change.
        Element aaaParamElem = XMLUtils.getChildElement(rootParamElem, "crn:parameter", "AAA");
        if(aaaParamElem != null){
            LOG.debug("replaceAAAWithXMLString - remove original AAA ");
            rootParamElem.removeChild(aaaParamElem);
        }
        rootParamElem.appendChild(inputAAAElem);
        LOG.debug("replaceAAAWithXMLString - append new AAA, return true.");
        return true;
                     
    }


    
    /**
     * Update AAA information in given cogstartup XML document with the provided XML string
     * 
     * @param cogdoc - cogstartup document
     * @param AAAinfo - AAA information
     * @return true for successful operation  
     */
    
    private boolean updateAAAInfo(Document cogdoc, String AAAinfo){
    	    
     return replaceAAAWithXMLString(cogdoc, AAAinfo);

     }
    
    
    /**
     * Back up the given xml file with suffix of current time stamp.
     * 
     * @param file
     *            - xml file to backup
     * @return true for successful operation.
     */
    public boolean backupFile(File file) {
        
        // The pattern gives 14 digits. "kk" is hour 1–24, so the midnight hour prints as 24.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddkkmmss");
        String timeStamp = formatter.format(new Date());
        String curfilename = file.getAbsolutePath();
        if (file.exists()) { // Make sure file exists
            // The backup sits beside the original, as in cogstartup.xml_ followed by 14 digits.
            // Two backups within one second overwrite each other because of REPLACE_EXISTING.
            String newfilename = curfilename + "_" + timeStamp;
            File backupFile = new File(newfilename);
            try {
                Files.copy(file.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return true;
            } catch (IOException e) {
                LOG.error("Unable to back up file '" + curfilename + "'. - " + e.toString());
                return false;
            }
        }
        else {
            LOG.error("Unable to back up. The file '" + curfilename + "' doesn't exist.");
            return false;
        }
    }
    
   
    
    /**
     * validate input XML string to make sure it's valid norbevia AAA extension format
     * 
     * @param AAAsettings
     * @return true for valid
     */
    
    public boolean validateAAAXMLString(String AAAsettings ){
    	
    	
    	Element inputaaaElem = XMLUtils.getDocElementFromXMLString(AAAsettings);
    	if(inputaaaElem == null){
    		LOG.error("validateAAAXMLString - the input AAA param string is not valid.");
    		return false;
    	}
    	
    	String rootname = inputaaaElem.getTagName();
    	String nameattr = inputaaaElem.getAttribute("name");
    	// The root tag only has to contain "parameter", in any namespace prefix. The name must be
    	// exactly "AAA", and a crn:value child must exist.
    	if(StringUtils.contains(rootname, "parameter") && StringUtils.equals(nameattr, "AAA")){
    		Element  valueElem = XMLUtils.getChildElement(inputaaaElem, "crn:value", null);
    		if(valueElem == null){
    			LOG.error("validateAAAXMLString - the input AAA xml string is not valid, no value element. ");
    			return false;
    		}
    		return true;
    	}
    	
    	LOG.error("validateAAAXMLString - the input AAA xml string is not valid with tagname={}, name attribute={}",rootname,nameattr);	
        return false;
    }
   

}
