/*
 * Renders exceptions as JSON errors and looks up one message key, checking the filled-in text. The
 * tests ask for German and French but expect English text, so they hold only while those locales
 * have no entries of their own.
 */
package com.ibm.bi.report.exceptions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.report.exceptions.messages.ReportServiceMessageKeys;
import com.ibm.bi.report.exceptions.messages.ReportServiceMessages;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/** The service's errors and messages come from its bundles, in the asked locale or else the default one. */
class ReportMessagesTest {

	@Test
	void anErrorRendersTheEntriesItsBundleHasWithItsParameters() {
		JsonObject error = new ObjectNotFoundException("i42").renderMessages(Locale.GERMAN);
		assertEquals("404", error.getString("code"));
		assertEquals("The object was not found.", error.getString("message"));
		assertEquals("There is no object with the ID \"i42\".", error.getString("description"));
		// Keys without a bundle entry are left out of the JSON rather than set to empty; the
		// second check prints the whole object if it fails.
		assertFalse(error.containsKey("more_info"));
		assertFalse(error.containsKey("details"), error.toString());

		// The message key is passed to the exception and comes back unchanged as the message text
		// "unknown_error".
		assertEquals("unknown_error", new InternalErrorException("unknown_error").renderMessages(Locale.ENGLISH).getString("message"));
	}

	@Test
	void aMessageKeyGivesItsTextWithArguments() {
		assertEquals("The properties of storeID(\"x\") could not be retrieved from the content store.",
				ReportServiceMessages.getMessage(ReportServiceMessageKeys.FAILED_RETRIEVING_CMPROPERTIES, Locale.FRENCH, "storeID(\"x\")"));
	}
}
