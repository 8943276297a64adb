/*
 * Checks that Subscription.setRecipient fills the delivery's recipient list with the owner's
 * search path and refuses any recipient given in the request. The SUBSCRIPTION stub overrides
 * createAccount with an Account whose search path is always ME, so no REST call is made and the
 * tests can pass a null client.
 */
package com.ibm.bi.platform.scheduling.models;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.options.Delivery;
import com.ibm.bi.platform.scheduling.models.options.Options;
import com.ibm.bi.platform.scheduling.rest.Account;
import com.ibm.bi.rest.RESTClient;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class SubscriptionTest {

	private static final String ME = "CAMID(\"BI:u:me\")";

	/** A subscription whose account is ME, without the REST service. */
	private static final Subscription SUBSCRIPTION = new Subscription() {
		@Override
		protected Account createAccount(RESTClient rclient) {
			return new Account(null) {
				@Override
				public String getSearchPath() {
					return ME;
				}
			};
		}
	};

	/**
	 * Builds the Delivery through Options so the channel object is parsed the way a request body
	 * would be.
	 */
	private static Delivery delivery(String channel, JsonObject options) throws ScheduleException {
		return new Options(new JsonObject().set("delivery", new JsonObject().set(channel, options))).getDelivery();
	}

	/**
	 * Each address becomes an entry of the form {address: ...}, the shape the recipient lists
	 * hold.
	 */
	private static JsonArray users(String... addresses) {
		JsonArray users = new JsonArray();
		for (String address : addresses) {
			users.add(new JsonObject().set("address", address));
		}
		return users;
	}

	@Test
	void aSubscriptionIsDeliveredToItsOwnerOnly() throws ScheduleException {
		Delivery email = delivery("email", new JsonObject().set("subject", "Sales"));
		SUBSCRIPTION.setRecipient(null, email);
		// For email the owner ends up as the first entry of the to list.
		assertEquals(ME, email.getEmail().toJSON().getArray("to").getObject(0).getString("address"));

		Delivery mobile = delivery("mobile", new JsonObject());
		SUBSCRIPTION.setRecipient(null, mobile);
		// For mobile the whole to list is compared, so it must hold the owner and nobody else.
		assertArrayEquals(new Object[] { ME }, mobile.getMobile().toJSON().getArray("to").stream().map(u -> ((JsonObject) u).getString("address")).toArray());
	}

	@Test
	void aRecipientOfItsOwnIsRefusedWithTheListItIsIn() {
		// Each email list is tried alone, and the message must name the list that held the
		// recipient.
		for (String list : new String[] { "to", "cc", "bcc" }) {
			ScheduleException e = assertThrows(ScheduleException.class,
					() -> SUBSCRIPTION.setRecipient(null, delivery("email", new JsonObject().set(list, users("someone@example.com")))));
			assertEquals("A subscription is delivered to its owner only; the recipient list " + list + " must be empty.",
					e.getLocalizedMessage(Locale.ENGLISH));
		}
		// Even the owner's own path is refused when given in the request, so any non-empty list
		// fails.
		assertThrows(ScheduleException.class, () -> SUBSCRIPTION.setRecipient(null, delivery("mobile", new JsonObject().set("to", users(ME)))));
	}
}
