/*
 * Stand-in for the bus client library (ccl4j): a cam_passport cookie, read as the program's SOAP layer reads it
 * (062_soap's CAMCookie), and its passport as the CAM element of a biBusHeader:
 * <bus:CAM xsi:type="bus:CAM"><CAMPassport xsi:type="bus:CAMPassport"><id xsi:type="xsd:string">ID</id></CAMPassport></bus:CAM>
 * (no CAMPassport when the cookie names no passport).
 */
package com.norbevia.ccl4j.bibus;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public final class CAMCookie {

	private static final Namespace BUS = Namespace.get("bus", "http://developer.norbevia.com/schemas/bibus/3/");
	private static final QName XSI_TYPE = QName.get("type", Namespace.get("xsi", "http://www.w3.org/2001/XMLSchema-instance"));

	private final String passportID;

	CAMCookie(String cookieValue) {
		passportID = com.ibm.bi.soap.services.CAMCookie.createCookie(cookieValue).getPassportID();
	}

	public String getPassportID() {
		return passportID;
	}

	public Element asXML() {
		Element cam = DocumentHelper.createElement(QName.get("CAM", BUS));
		cam.addAttribute(XSI_TYPE, "bus:CAM");
		if (passportID != null) {
			Element passport = cam.addElement("CAMPassport").addAttribute(XSI_TYPE, "bus:CAMPassport");
			passport.addElement("id").addAttribute(XSI_TYPE, "xsd:string").setText(passportID);
		}
		return cam;
	}
}
