/*
 * Checks three rule sets used by the lookup resources. PathResource turns path parameters into
 * search paths, SearchPathResource.isValid accepts or refuses search paths, and BaseModuleEtag
 * parses and builds module entity tags from If-None-Match. ifNoneMatch builds a request proxy
 * whose only non-null answer is that header's value.
 */
package com.ibm.bi.content.apps.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/** The rules the look-ups and the module caches rest on: paths to search paths, search path checks, module entity tags. */
class LookupRulesTest {

	@Test
	void namePathsBecomeSearchPathsFromTheirRootAlias() {
		// .public_folders becomes /content, and the empty segment and trailing slash are dropped.
		// %20 and + decode to spaces. A name that holds a double quote is put in single quotes,
		// and other names in double quotes.
		assertEquals("/content/*[@name=\"Sales Reports\"]/*[@name='Q1 \"final\"']",
				new PathResource().buildSearchPathFromPathParm("/.public_folders//Sales%20Reports/Q1+%22final%22/"));
		// A first segment that is not an alias becomes a storeID, and %2F decodes to a slash
		// within one name rather than splitting segments.
		assertEquals("storeID(\"i1\")/*[@name=\"a/b\"]", new PathResource().buildSearchPathFromPathParm("i1/a%2Fb"));
	}

	@Test
	void searchPathsMayNotSearchDescendantsOrEndInAWildcard() {
		SearchPathResource resource = new SearchPathResource();
		// // inside a quoted name is allowed; only // as a step is refused.
		assertTrue(resource.isValid("/content/folder[@name='a//b']/report"));
		assertFalse(resource.isValid("/content//report"));
		assertFalse(resource.isValid("/content/folder/*"));
	}

	@Test
	void moduleTagsCarryTheValidatorAndTheModuleIdOfASupportedTag() {
		// The tag splits at | into validator 41-abc and object id i1, and toETag rebuilds the same
		// quoted tag.
		BaseModuleEtag etag = new BaseModuleEtag(ifNoneMatch("\"41-abc|i1\""));
		assertEquals("41-abc", etag.getCacheValidator());
		assertEquals("i1", etag.getObjectId());
		assertEquals("\"41-abc|i1\"", etag.toETag().toString());

		// With 43- in place of 41-, no object id is taken from the tag.
		assertNull(new BaseModuleEtag(ifNoneMatch("\"43-abc|i1\"")).getObjectId());
		// An unquoted tag without | gives no validator. toETag still gives null after both fields
		// are set with the validator NOT_SUPPORTED.
		BaseModuleEtag unsupported = new BaseModuleEtag(ifNoneMatch("41-abc"));
		assertNull(unsupported.getCacheValidator());
		unsupported.setObjectId("i2");
		unsupported.setCacheValidator("NOT_SUPPORTED");
		assertNull(unsupported.toETag());
	}

	private static HttpServletRequest ifNoneMatch(String value) {
		return (HttpServletRequest) Proxy.newProxyInstance(LookupRulesTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(p, m, a) -> "getHeader".equals(m.getName()) && "If-None-Match".equals(a[0]) ? value : null);
	}
}
