/*
 * Checks that JCAMService answers every key-sync request with the same 202 "accepted" JSON
 * attachment, whatever keyid is posted and whether or not the sync succeeds. RecordingSyncer notes
 * each key it is asked for and can be switched to throw. The post helper runs a JSON body through
 * invoke on a fresh MessageContext, and attachment reads the first response attachment back as
 * text. All posts except the last share one service and syncer in order, so the recorded list
 * follows that sequence.
 */
package com.ibm.bi.jcamservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class JCAMServiceTest {

	/** Records the keys asked for; fails when told to. */
	static class RecordingSyncer extends CSKSyncer {
		/**
		 * Filled in call order: "current" marks a syncCurrentCSK call, and any other entry is the
		 * keyid passed to syncCSKWithId.
		 */
		final List<String> synced = new ArrayList<>();
		/**
		 * Set part-way through the test, so later calls still record their key and then throw.
		 */
		boolean fail;

		@Override
		public synchronized void syncCurrentCSK() throws CAMCryptoException {
			synced.add("current");
			if (fail) {
				throw new CAMCryptoException("no key");
			}
		}

		@Override
		public synchronized void syncCSKWithId(String keyid) throws CAMCryptoException {
			synced.add(keyid);
			if (fail) {
				throw new CAMCryptoException("no key");
			}
		}
	}

	private static MessageContext post(JCAMService service, String body) throws Exception {
		MessageContext mc = new MessageContext();
		// The request is handed to the service as two properties: an empty envelope and the UTF-8
		// body as a stream.
		mc.setProperty("request.envelope", new BIBusEnvelope());
		mc.setProperty("request.body", new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
		service.invoke(mc);
		return mc;
	}

	private static String attachment(MessageContext mc) throws Exception {
		// Only the first attachment is read; the expected text holds both the header line and the
		// JSON body.
		Iterator<?> attachments = (Iterator<?>) mc.getProperty("jcamresponse.attachments");
		return new String(((InputStream) attachments.next()).readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	void keySyncIsAcceptedWhateverTheKey() throws Exception {
		RecordingSyncer syncer = new RecordingSyncer();
		JCAMService service = new JCAMService(syncer);
		String digest = Base64.getEncoder().encodeToString(new byte[] { 1, 2, 3 });

		MessageContext current = post(service, "{\"keyid\":\"csk\"}");
		MessageContext byDigest = post(service, "{\"keyid\":\"" + digest + "\"}");
		// From here on the syncer throws, so the next post checks that a failed sync still gets
		// the same accepted answer.
		syncer.fail = true;
		MessageContext failed = post(service, "{\"keyid\":\"csk\"}");
		// A body without keyid records nothing, as the expected list shows.
		MessageContext none = post(service, "{}");
		// Uses a separate plain CSKSyncer, so this call cannot add to the recorded list.
		MessageContext notBase64 = post(new JCAMService(new CSKSyncer()), "{\"keyid\":\"not base64!\"}");

		// Trace: "csk" becomes "current", the Base64 digest is passed through unchanged, and the
		// failing "csk" still records "current" before it throws; the empty body adds nothing,
		// giving three entries.
		assertEquals(List.of("current", digest, "current"), syncer.synced);
		for (MessageContext mc : List.of(current, byDigest, failed, none, notBase64)) {
			assertEquals("jcamresponse", mc.getResponseName());
			assertEquals("202", mc.getProperty("jcamresponse.status_code"));
			assertEquals("Content-Type: application/json; charset=utf-8\r\n\r\n{\"status\": \"accepted\"}", attachment(mc));
		}
	}
}
