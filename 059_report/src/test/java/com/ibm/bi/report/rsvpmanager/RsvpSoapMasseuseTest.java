/*
 * Builds small SOAP envelopes with a bus header, lets RsvpSoapMasseuse add the passport, session
 * ID and tracking context, and checks the serialized XML. addCAMInfo takes the passport and the
 * session ID, and addTackingInfo takes the request context and the passport.
 */
package com.ibm.bi.report.rsvpmanager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** What a request sent straight to the rsvp process gets from the caller's session: the CAM passport and tracking. */
class RsvpSoapMasseuseTest {

	/**
	 * The cam argument is pasted as raw XML into biBusHeader, so each test picks what the request
	 * already carries; an empty string leaves the header empty.
	 */
	private static RsvpSoapMasseuse request(String cam) throws Exception {
		String soap = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><SOAP-ENV:Header><bus:biBusHeader>" + cam
				+ "</bus:biBusHeader></SOAP-ENV:Header><SOAP-ENV:Body><run/></SOAP-ENV:Body></SOAP-ENV:Envelope>";
		return RsvpSoapMasseuse.getInstance(new ByteArrayInputStream(soap.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void theCookiesPassportIsAddedUnlessTheRequestNamesOne() throws Exception {
		RsvpSoapMasseuse none = request("");
		none.addCAMInfo("101:cookie-passport", "s1");
		none.addTackingInfo("r1", "101:cookie-passport");
		String sent = none.getSoapXmlAsString();
		// The patterns use (?s) so that . also matches newlines, and they allow attributes and
		// whitespace around the values in the serialized output.
		assertTrue(sent.matches("(?s).*<CAMPassport[^>]*>\\s*<id[^>]*>101:cookie-passport</id>.*"), sent);
		assertTrue(sent.matches("(?s).*<userSessionID[^>]*>s1</userSessionID>.*"), sent);
		// The new tracking holds the request context r1 and, after it, a conversationContext
		// element.
		assertTrue(sent.matches("(?s).*<requestContext[^>]*>r1</requestContext>.*conversationContext>.*"), sent);

		RsvpSoapMasseuse own = request("<CAM><CAMPassport><id>101:own</id></CAMPassport></CAM>");
		// The session ID is null here; the passport that the request already carries wins, and the
		// cookie passport is not added at all.
		own.addCAMInfo("101:cookie-passport", null);
		String kept = own.getSoapXmlAsString();
		assertTrue(kept.contains("101:own"), kept);
		assertFalse(kept.contains("cookie-passport"), kept);
	}

	@Test
	void aTrackingTheRequestHasGetsTheNewRequestContext() throws Exception {
		RsvpSoapMasseuse tracked = request("<bus:tracking><requestContext>old</requestContext><sessionContext>s1</sessionContext></bus:tracking>");
		tracked.addTackingInfo("r2", "101:cookie-passport");
		String sent = tracked.getSoapXmlAsString();
		// An existing tracking element keeps its sessionContext; only its requestContext value is
		// replaced, and the two stay adjacent in that order.
		assertTrue(sent.matches("(?s).*<requestContext>r2</requestContext>\\s*<sessionContext>s1</sessionContext>.*"), sent);

		RsvpSoapMasseuse noBusHeader = RsvpSoapMasseuse.getInstance(new ByteArrayInputStream(("<SOAP-ENV:Envelope xmlns:SOAP-ENV="
				+ "\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Header/><SOAP-ENV:Body><run/></SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8)));
		noBusHeader.addTackingInfo("r1", "101:cookie-passport");
		// Without a biBusHeader element, the call adds no tracking and does not fail.
		assertFalse(noBusHeader.getSoapXmlAsString().contains("tracking"));
	}
}
