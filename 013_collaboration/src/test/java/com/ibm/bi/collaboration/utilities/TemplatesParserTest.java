/*
 * Runs TemplatesParser on class path templates with a JsonObject context of upper-case variables
 * and checks the JSON it produces. Context values decide both the text that is filled in and
 * whether keys appear at all: booleans such as PROVIDER_HIDDEN and SINGLE_WORKSPACE, and the
 * presence of WORKSPACE_LABEL. One parser instance is shared by all three tests.
 */
package com.ibm.bi.collaboration.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import org.junit.jupiter.api.Test;

/**
 * The templates are found under their absolute class path names and give JSON, with the labels the resources escape.
 */
class TemplatesParserTest {

	private final TemplatesParser parser = new TemplatesParser();

	@Test
	void providerInstancesCarryEscapedLabelsFlagsErrorsAndTheWorkspaceOfAFlatEntry() {
		// The label goes through Utils.escape4Json before entering the context, so its quotes and
		// backslash survive the template and the parsed name equals the raw text.
		JsonObject context = new JsonObject().set("PROVIDER_TYPE", "slack").set("PROVIDER_ID", "i1.acme")
				.set("PROVIDER_LABEL", Utils.escape4Json("Acme \"Sales\" \\ 1")).set("PROVIDER_HIDDEN", true).set("PROVIDER_PERMISSION", "read")
				.set("PROVIDER_ERRORS", new JsonArray(new Object[] { "parse_cm_credential" }));
		JsonObject plain = parser.generateJson("/com/ibm/bi/collaboration/resources/provider.instance.json", context);
		assertEquals("Acme \"Sales\" \\ 1", plain.getString("name"));
		assertTrue(plain.getBoolean("hidden"));
		// "disabled" reads false even though the context sets no variable for it.
		assertFalse(plain.getBoolean("disabled"));
		assertEquals("parse_cm_credential", plain.getArray("errors").getString(0));
		// Without WORKSPACE_LABEL the key is left out entirely rather than written empty.
		assertFalse(plain.containsKey("workspaceLabel"));

		// The same context is reused, and only the label is added.
		context.set("WORKSPACE_LABEL", "acme");
		assertEquals("acme", parser.generateJson("/com/ibm/bi/collaboration/resources/provider.instance.json", context).getString("workspaceLabel"));
	}

	@Test
	void aSlackProviderNamesItsWorkspaceOnlyWhenItHasOne() {
		JsonObject context = new JsonObject().set("PROVIDER_TYPE", "slack").set("PROVIDER_ID", "i1").set("PROVIDER_LABEL", "Acme")
				.set("SINGLE_WORKSPACE", true).set("WORKSPACE_ID", "abc");
		String template = "/com/ibm/bi/collaboration/resources/slack/slack.provider.template.json";
		assertEquals("abc", parser.generateJson(template, context).getString("workspaceId"));
		// With SINGLE_WORKSPACE false, the WORKSPACE_ID still present in the context is not
		// written.
		context.set("SINGLE_WORKSPACE", false);
		assertFalse(parser.generateJson(template, context).containsKey("workspaceId"));
	}

	@Test
	void aMissingTemplateGivesAnEmptyObjectAndText() {
		// A path that matches no resource gives an empty object from generateJson and an empty
		// string from generateString, not an exception.
		assertTrue(parser.generateJson("/com/ibm/bi/collaboration/none.json", new JsonObject()).isEmpty());
		assertEquals("", parser.generateString("/com/ibm/bi/collaboration/none.txt", new JsonObject()));
	}
}
