/*
 * Checks ScheduleException against the scheduling message keys and its JSON error body. Every
 * public field of SchedulingMessageKeys must resolve to an English message that shows its argument
 * exactly when the key takes one. The error body must carry the message, the cause's text and the
 * status.
 */
package com.ibm.bi.platform.scheduling.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.scheduling.utils.SchedulingMessageKeys;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class ScheduleExceptionTest {

	@Test
	void everyKeyHasItsMessageWithItsArgument() throws Exception {
		int keys = 0;
		// getFields returns public fields only, and each is read statically with get(null); every
		// one is expected to be a message key.
		for (Field field : SchedulingMessageKeys.class.getFields()) {
			Object key = field.get(null);
			// A key that is not Param1 is cast to Param0, so a key of any other kind fails here
			// with ClassCastException.
			ScheduleException e = key instanceof IMessageKey.Param1 ? new ScheduleException((IMessageKey.Param1) key, "ARG")
					: new ScheduleException((IMessageKey.Param0) key);
			String message = e.getLocalizedMessage(Locale.ENGLISH);
			// The test treats a message holding "Can't find" or the field's own name as a key with
			// no text in the bundle.
			assertFalse(message.contains("Can't find") || message.contains(field.getName()), field.getName() + ": " + message);
			assertEquals(key instanceof IMessageKey.Param1, message.contains("ARG"), field.getName() + ": " + message);
			keys++;
		}
		// The count pins the number of keys, so adding or removing a key means changing 36.
		assertEquals(36, keys);
	}

	@Test
	void theErrorBodyCarriesTheMessageTheCauseAndTheStatus() {
		ScheduleException e = new ScheduleException(SchedulingMessageKeys.subscription_create_failed, new IOException("no route"), "i1234");
		JsonObject json = e.toJson(Locale.ENGLISH);
		assertEquals("The subscription to i1234 could not be created.", json.getString(ScheduleException.ERROR_PROP));
		assertEquals("no route", json.getString(ScheduleException.CAUSE_PROP));
		assertEquals(500, e.getStatusCode());

		ScheduleException rest = new ScheduleException(SchedulingMessageKeys.cm_rest_failed, 404, "gone");
		// The cause is added after construction with the status given directly.
		rest.addProperty(ScheduleException.CAUSE_PROP, "ignored");
		assertEquals(404, rest.getStatusCode());
		// The later addProperty does not replace it; the cause stays "Unexpected fault".
		assertEquals("Unexpected fault", rest.getProperty(ScheduleException.CAUSE_PROP));
		assertTrue(rest.toJson(Locale.ENGLISH).getString(ScheduleException.ERROR_PROP).endsWith("gone"));
	}
}
