package com.ibm.bi.userprofile.utilities;

import com.ibm.bi.json.JsonObject;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses a credential as CAM and the Content Manager hand it out:
 * <pre>
 * &lt;credential&gt;&lt;encryptedValue&gt;ENCRYPTED&lt;/encryptedValue&gt;&lt;/credential&gt;
 * </pre>
 * where ENCRYPTED decrypts to the credential itself, for example
 * <pre>
 * &lt;credential&gt;&lt;access_token&gt;...&lt;/access_token&gt;&lt;token_type&gt;Bearer&lt;/token_type&gt;&lt;/credential&gt;
 * </pre>
 * parse gives the child elements of the decrypted credential as JSON members ({"access_token": "...", ...}).
 */
public class CAMCredentialParser {

	private static final String CREDENTIAL = "credential";
	private static final String ENCRYPTED_VALUE = "encryptedValue";

	private CryptoUtils cryptoUtils = new CryptoUtils();

	public void setCryptoUtilsForTest(CryptoUtils cryptoUtils) {
		this.cryptoUtils = cryptoUtils;
	}

	/**
	 * Decrypts a credential and returns its values.
	 *
	 * @param credentialStr the credential, with its value encrypted
	 * @return the child elements of the decrypted credential, name to text
	 */
	public JsonObject parse(String credentialStr) throws Exception {
		if (credentialStr == null || credentialStr.isEmpty()) {
			throw new IllegalArgumentException("Credential is null or empty");
		}
		String encryptedValue = getEncryptedCredential(credentialStr);
		if (encryptedValue == null) {
			throw new IllegalArgumentException("Unexpected encrypted credential: " + credentialStr);
		}
		Element credential = parseCredential(cryptoUtils.decrypt(encryptedValue));
		JsonObject result = new JsonObject();
		for (Node n = credential.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				result.put(n.getNodeName(), n.getTextContent());
			}
		}
		return result;
	}

	/**
	 * @param credentialStr a credential as the Content Manager stores it
	 * @return the text of its first credential/encryptedValue element, or null if it has none
	 * @throws IllegalArgumentException if the text is not a credential element
	 */
	public static String getEncryptedCredential(String credentialStr) {
		NodeList values = parseCredential(credentialStr).getElementsByTagName(ENCRYPTED_VALUE);
		return values.getLength() == 0 ? null : values.item(0).getTextContent().trim();
	}

	/** The credential root element of an XML text, read without DTDs or external entities. */
	private static Element parseCredential(String xml) {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setExpandEntityReferences(false);
			root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new IllegalArgumentException("Unexpected credential: " + e.getMessage(), e);
		}
		if (!CREDENTIAL.equals(root.getNodeName())) {
			throw new IllegalArgumentException("Unexpected credential element: " + root.getNodeName());
		}
		return root;
	}
}
