package com.ibm.bi.collaboration.utilities;

import java.io.StringReader;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Parse an encrypted credential into a decrypted string.
 * 
 * The following shows what an encrypted credential looks like. 
 * <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
 * <credential type="anonymous">
 * <encryptedValue>ENCRYPTED_VALUE_PLACEHOLDER</encryptedValue>
 * </credential>
 * 
 * And this is what a decrypted value looks like
 * <credential>AccessToken=ACCESS_TOKEN_PLACEHOLDER;BibusUrl=http://cm-host.example:9300;Server=server-name;UpdateTime=01-01-2000 00:00:00.000; Valid=True</credential>
 * 
 */
public class CMCredentialParser { 
	
	/**
	 * Unwraps the outer XML, decrypts its encryptedValue text, then parses the decrypted XML and
	 * returns the text of its credential element. For the decrypted example above, that is the
	 * "AccessToken=...; Valid=True" string.
	 */
	public String parse(String credentialStr) throws Exception { 
		if ( credentialStr == null ) { 
			throw new IllegalArgumentException("Credential is null");
		} else if ( credentialStr.isEmpty() ) { 
			throw new IllegalArgumentException("Credential is empty");
		} 
		
		String encryptedCredential = getEncryptedCredential(credentialStr);
		String decryptedCredential = getCAMEncrypter().decrypt(encryptedCredential);
		String decryptedValue = extractValue(decryptedCredential);
		
		return decryptedValue;
	}
	
	private String getEncryptedCredential(String credentialStr) throws DocumentException, SAXException {
		Document document = parseXml(credentialStr);
		// The path matches credential elements at any depth. If there are several encryptedValue
		// elements, only the first is used.
		List<Node> nodeList = document.selectNodes("//credential/encryptedValue");
		if(nodeList.isEmpty()) {
			throw new IllegalArgumentException("Unexpected encrypted credential: " + credentialStr);
		}
		Node encryptedValueNode = nodeList.get(0); 
		return encryptedValueNode.getText();
	}

	private String extractValue(String decryptedCredential) throws DocumentException, SAXException { 
		Document decryptedDocument = parseXml(decryptedCredential); 
		Node credentialNode = decryptedDocument.selectSingleNode("//credential"); 
		// The root element is expected to be <credential>; anything else is rejected.
		if(credentialNode == null) {
			throw new IllegalArgumentException("Unexpected decrypted credential: " + decryptedCredential);
		} 
	    return credentialNode.getText(); 
	}

	// Parses XML without resolving external entities or DTDs.
	private Document parseXml(String xml) throws DocumentException, SAXException {
		// A new reader is built per call, so the feature settings below apply to every parse.
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return reader.read(new StringReader(xml));
	}
	
	/**
	 * A new encrypter is used for each parse. Package-private so a subclass in this package can
	 * replace it.
	 */
	CAMEncrypter getCAMEncrypter() { 
		return new CAMEncrypter(); 
	}

}
