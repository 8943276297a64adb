/*
 * Reads LDAP settings from the dynamic configuration: the built-in directory's host and port, the
 * schema folder path, and the bind credential used to log in to it. The credential comes from one
 * of two places. One is an encrypted property, which is decrypted and parsed as a small XML
 * document. The other is the XML held in the AAA property, which the nested streaming parser walks
 * down to the LDAP authProvider instance whose id is NorbeviaEx. The result is cached in static
 * fields after the first lookup, so isBuildInLDAPEnabled and every later caller see the same
 * value.
 */
package com.ibm.bi.admin.account.configuration;

import com.ibm.bi.admin.account.model.UserCredential;
import com.ibm.bi.admin.commons.exception.AdminException;
import com.ibm.bi.admin.commons.utilities.Utils;
import com.ibm.bi.admin.crypto.utilities.Crypto;
import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.netflix.config.DynamicIntProperty;
import com.netflix.config.DynamicStringProperty;

import java.io.File;
import java.io.StringReader;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountConfig {
	private static final Logger logger = LoggerFactory.getLogger(AccountConfig.class);
	public static final String CONTEXT_ROOT_FOLDER = "account/rootFolder";
	public static final String LDAP_SCHEMA_FOLDER = "ldapschema";
	private static final String BINDCREDENTIALS_PROP = "AAA.authProvider.NorbeviaEx.bindCredentials";
	private static final String CONFIGURATION_APACHEDS_HOST = "Configuration.ApacheDS.host";
	private static final String CONFIGURATION_APACHEDS_PORT = "Configuration.ApacheDSPort";
	/**
	 * Cached credential; stays null when neither property yields one.
	 */
	private static UserCredential userCredential = null;
	/**
	 * Set after the first lookup even when it found nothing, so a null result is cached too and
	 * the properties are not read again.
	 */
	private static boolean isUserCredentialInitialized = false;
    
    public String getPathOfApacheDSDataAndSchema(){
    	File contextRoot = Utils.getConfigParameterAsFile(CONTEXT_ROOT_FOLDER, LDAP_SCHEMA_FOLDER);
    	// getAbsolutePath resolves a relative folder against the process working directory, so the
    	// returned path is always absolute.
    	File schemaRoot= new File(contextRoot.toString());
        return schemaRoot.getAbsolutePath();
    }
    
	/**
	 * Only tests that the port property is positive; unlike isBuildInLDAPEnabled it ignores the
	 * host and the credential.
	 */
	public final static boolean isBuildInLDAPStarted() {
		DynamicIntProperty portProperty = ConfigurationPropertyFactory.getInstance().getIntProperty(CONFIGURATION_APACHEDS_PORT, 0);
		if(portProperty != null && portProperty.get() > 0)
			return true;
		return false;
	}

	public static boolean isBuildInLDAPEnabled() {
		DynamicStringProperty hostProperty = ConfigurationPropertyFactory.getInstance().getStringProperty(
				CONFIGURATION_APACHEDS_HOST, "");
		DynamicIntProperty portProperty = ConfigurationPropertyFactory.getInstance().getIntProperty(
				CONFIGURATION_APACHEDS_PORT, 0);
		String hostStr = hostProperty.get();
		int port = portProperty.get();
		// Enabled needs a non-empty host, a port in 1..65535 and a bind credential. The credential
		// check runs last and, on the first call, triggers the one-time credential lookup; for
		// example port 70000 returns false without reading any credential.
		if(hostStr.isEmpty() || port <= 0 || port > 65535 || getUserBindingCredentialFromConfig() == null)
			return false;
		return true;
	}

	public static UserCredential getUserBindingCredentialFromConfig() {
		// Both conditions guard the lookup so it runs once per process; later changes to either
		// property are not seen.
		if(userCredential == null && !isUserCredentialInitialized) {
			DynamicStringProperty stringProperty = ConfigurationPropertyFactory.getInstance().getStringProperty(
					AccountConfig.BINDCREDENTIALS_PROP, "");
			String value = stringProperty.get();
			// The bindCredentials property takes priority, and the AAA XML is parsed only when it
			// is empty. A non-empty value that fails to parse leaves the credential null without
			// falling back to AAA.
			if(!value.isEmpty()) {
				userCredential = AAAConfigParser.parseEncryptedCredentials(value);
			}
			else {
				stringProperty = ConfigurationPropertyFactory.getInstance().getStringProperty("AAA", "");
				value = stringProperty.get();
				if(!value.isEmpty()) {
					userCredential = new AAAConfigParser(value).getUserCredential();
				}
			}
			isUserCredentialInitialized = true;
		}
		return userCredential;
	}
	
	public static int getLDAPPortNum()
	{
		// Fallback port kept when the property is empty or not an integer: Integer.valueOf("")
		// throws NumberFormatException, which is logged and leaves 10389.
		int portNum=10389;
		try {
			DynamicStringProperty  strProperty= ConfigurationPropertyFactory.getInstance().getStringProperty(
					CONFIGURATION_APACHEDS_PORT, "");
			String propstr=strProperty.get();
			portNum = Integer.valueOf(propstr);
		}catch (Exception ex) {
			logger.error(ex.getMessage(),ex);
		}			
		return portNum;
	}
	public static String getLDAPServer()
	{
		// Used unless the host property holds a real value; both the empty string and the literal
		// myDefault keep localhost.
		String server = "localhost";
		try {
			DynamicStringProperty  strProperty= ConfigurationPropertyFactory.getInstance().getStringProperty(
					CONFIGURATION_APACHEDS_HOST, "");
			String host=strProperty.get();
			if(!("".equals(host))&&(!"myDefault".equals(host))){
				server= host;
			}
			
		}catch (Exception ex) {
			logger.error(ex.getMessage(),ex);
		}			
		return server;
	}

    /**
     * Pull parser over the AAA configuration XML. One instance wraps one reader and serves a
     * single getUserCredential call, since every helper advances the same shared reader position.
     */
    static class AAAConfigParser {
        private XMLStreamReader reader;

        AAAConfigParser(String aaaString) {
            try {
                XMLInputFactory factory = XMLInputFactory.newInstance();
                // Namespace awareness is off, so prefixed names reach getLocalName as written and
                // are trimmed there; with external entities off, references to outside resources
                // are not resolved.
                factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, false);
                factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                reader = factory.createXMLStreamReader(new StringReader(aaaString));
			} catch (FactoryConfigurationError e) {
				throw new AdminException(e);
			} catch (XMLStreamException e) {
				throw new AdminException(e);
			}
        }

        /**
         * Walks the root, then the authProvider instances element, then its children. It returns
         * the first credential from an LDAP instance that has both the NorbeviaEx id and
         * bindCredentials.
         */
        UserCredential getUserCredential() {
            try {
                // skip <xml>
            	if(reader.nextTag() != XMLStreamReader.START_ELEMENT)
            		return null;
                // skip <namespace>
            	if(!seekAuthProvider())
            		return null;

                // Each iteration sits on a child of the authProvider element; the loop ends at
                // that element's closing tag.
                while(reader.nextTag() == XMLStreamReader.START_ELEMENT) {
                    if(!isLDAP()) {
                        skipElement();
                        continue;
                    }
                    UserCredential cred = null;
                    // match counts two facts in either order: the id equals "NorbeviaEx", and
                    // bindCredentials has been parsed. The credential is returned only when both
                    // are seen, so cred already holds the parsed value if the id comes second.
                    int match = 0;
                    // Visits the parameters of one LDAP instance until its end tag; when the id is
                    // seen first, cred is still null and bindCredentials has yet to come.
                    outer: while(reader.nextTag() == XMLStreamReader.START_ELEMENT) {
                        String name = getParameterName();
                        switch (name) {
                            case "id":
                                String id = parseParameterValue();
                                if("NorbeviaEx".equals(id)) {
                                    if(++match == 2)
                                        return cred;
                                }
                                else {
                                    // not the NorbeviaEx instance: skip the rest of it
                                    skipElement();
                                    break outer;
                                }
                                break;
                            case "bindCredentials":
                                cred = parseBindCredentials();
                                // If bindCredentials has no child element, cred is null here, and
                                // a later matching id still returns that null.
                                if(++match == 2)
                                    return cred;
                                break;
                            default:
                                // Unknown parameters are skipped whole so the next nextTag lands
                                // on the following sibling.
                                skipElement();
                                break;
                        }
                    }
                }
            }
            catch (XMLStreamException e) {
                // Stream errors are logged here instead of thrown.
                logger.error("Unable to parse AAA parameter", e);
            }
            // Reached when no LDAP instance with id NorbeviaEx and bindCredentials exists, or when
            // parsing fails.
            return null;
        }

        /**
         * Reads one bindCredentials parameter starting on its start tag. An encrypted="true"
         * attribute on the first child means that child's text is an encrypted credential
         * document. Otherwise the child must wrap an element holding username and password
         * children.
         */
        private UserCredential parseBindCredentials() throws XMLStreamException {
            // bindCredentials > Type
            if(reader.nextTag() != XMLStreamReader.START_ELEMENT) {
                return null;
            }

            UserCredential result = null;
            // getAttributeValue with a null namespace matches the attribute by local name only.
            if("true".equals(reader.getAttributeValue(null, "encrypted"))) {
                // (getText() only work on leaf element)
                String value = reader.getElementText(); // Type > Value > Type
                result = parseEncryptedCredentials(value);
            }
            // bindCredentials > CredentialEx
            else if(reader.nextTag() == XMLStreamReader.START_ELEMENT) {
                result = parseCredential(reader);
                // Skip Credential.
                // -> previous tag is START_ELEMENT. End should be CredentialEx.
                reader.nextTag(); // Credential > CredentialEx
            }
            reader.nextTag(); // CredentialEx > Type
            return result;
        }

        /**
         * Reads each child of the current element as a tag name plus its text until that element's
         * end tag. Only username and password are kept, and any other child is read and discarded.
         * Never returns null, but a setter is not called when its child is absent.
         */
        private static UserCredential parseCredential(XMLStreamReader credReader) throws XMLStreamException {
            UserCredential result = new UserCredential();
            while(credReader.nextTag() != XMLStreamReader.END_ELEMENT) {
                // < username > -> Value -> char
                String tag = credReader.getLocalName();
                // getElementText needs a text-only element and leaves the reader on its end tag,
                // so the next nextTag moves to the following sibling.
                String value = credReader.getElementText();
                if("username".equals(tag)) {
                    result.setUserName(value);
                }
                else if("password".equals(tag)) {
                    result.setPassword(value);
                }
            }
            return result;
        }

        /**
         * Decrypts the value with Crypto, then parses the plain text as an XML credential
         * document. The first nextTag puts the reader on the root element, whose children
         * parseCredential reads. Malformed XML yields null, logged only at debug level.
         */
        public static UserCredential parseEncryptedCredentials(String value) {
            String decryptedStr = new Crypto().decryptString(value);
            javax.xml.stream.XMLInputFactory factory = javax.xml.stream.XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            javax.xml.stream.XMLStreamReader credReader;
            try {
                credReader = factory.createXMLStreamReader(new StringReader(decryptedStr));
                // Credential > CredentialEx
                credReader.nextTag();
                return parseCredential(credReader);
            } catch (XMLStreamException e) {
                logger.debug(e.getMessage(), e);
                return null;
            }
        }

        /**
         * Scans siblings for an instances element named authProvider, skipping each other subtree
         * whole. Returns false once the enclosing element closes.
         */
        private boolean seekAuthProvider() throws XMLStreamException {
            while(reader.nextTag() == XMLStreamReader.START_ELEMENT) {
                if("instances".equals(getLocalName())) {
                    if("authProvider".equals(getParameterName()))
                        return true;
                }
                skipElement();
            }
            return false;
        }

        /**
         * Returns the text of the parameter's first child element, or null when the parameter has
         * no child element.
         */
        private String parseParameterValue() throws XMLStreamException {
            String result = null;
            if(reader.nextTag() == XMLStreamReader.START_ELEMENT) {
                // Type > Value > Type > Characters
                result = reader.getElementText(); // leaf of parameter > Value
                reader.nextTag(); // Type > Value
            }
            return result;
        }

        /**
         * True only for an instance element whose class attribute is exactly LDAP; the comparison
         * is case-sensitive.
         */
        private boolean isLDAP() throws XMLStreamException {
            if("instance".equals(getLocalName())) {
                return "LDAP".equals(reader.getAttributeValue(null, "class"));
            }
            return false;
        }

        private String getParameterName() {
            // TODO: Specify what the expected return value when there is no 'name'.
            // (may return null)
            return reader.getAttributeValue(null, "name");
        }

        private String getLocalName() {
            // when element starts with "CGP" or something, localname returns with "CGP:" prefix.
            // so need to eliminate localname before ":".
            String localName = reader.getLocalName();
            int index = localName.indexOf(':');
            // Example: "CGP:instance" has ':' at index 3, so substring(4) gives "instance"; a name
            // without ':' is returned unchanged.
            return index == -1 ? localName : localName.substring(index + 1);
        }

        /**
         * Consumes events until the innermost element still open at the current position is
         * closed. Level starts at 1 for that element: from <a> in <a><b/></a>, <b> raises it to 2,
         * </b> lowers it to 1 and </a> to 0, leaving the reader on </a>. It also stops at the end
         * of the stream.
         */
        private void skipElement() throws XMLStreamException {
            int level = 1;
            while(reader.hasNext() && level != 0) {
                int event = reader.next();
                if(event == XMLStreamReader.START_ELEMENT) {
                    level++;
                }
                else if(event == XMLStreamReader.END_ELEMENT) {
                    level--;
                }
            }
        }
    }
}
