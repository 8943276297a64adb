/*
 * Checks that LogonResource.login parses a URL-encoded form given as the text body and hands every
 * field to formLogin.
 */
package com.ibm.bi.userprofile.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.bi.userprofile.utilities.LoginSoapContext.CAMAction;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

/**
 * POST /login with form data sent as the text body.
 */
class LogonResourceTest {

	@Test
	void aFormInTheTextBodyLogsOnWithAllItsFields() throws Exception {
		Map<String, List<String>> form = new HashMap<>();
		// formLogin is overridden to record the fields instead of logging on, so the parsed form
		// can be checked without a real logon.
		new LogonResource(null, null, null, null) {
			@Override
			Response formLogin(Map<String, List<String>> fields, CAMAction logonAction, boolean redirect) {
				form.putAll(fields);
				return null;
			}
		}.login("CAMNamespace=BI&CAMUsername=admin&CAMPassword=admin", null, null);

		assertEquals(Arrays.asList("BI"), form.get("CAMNamespace"));
		assertEquals(Arrays.asList("admin"), form.get("CAMUsername"));
		assertEquals(Arrays.asList("admin"), form.get("CAMPassword"));
	}
}
