/*
 * Drives FileManagerResource.delete against a temporary install directory. install.dir is set once
 * before all tests so that the resource finds the datasets under the temporary folder. resource
 * builds an instance whose request is a proxy that answers the internal-request attribute,
 * injected by reflection. dir creates a dataset directory holding a given number of one-byte
 * files.
 */
package com.ibm.bi.content.apps.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.shared.BIResource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Dataset file delete: the directories named id_version_timestamp of the given ids go, for internal requests only. */
class FileManagerResourceTest {

	@TempDir
	static Path install;

	@BeforeAll
	static void installDir() {
		// the dataset directory defaults to <install.dir>/data/datasets
		System.setProperty("install.dir", install.toString());
	}

	private static FileManagerResource resource(boolean internal) throws Exception {
		// The proxy returns "true" only for getAttribute of INTERNAL_REQUEST_ATTRIBUTE, and only
		// when internal is set. Every other call returns null.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(FileManagerResourceTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(p, m, a) -> "getAttribute".equals(m.getName()) && BIResource.INTERNAL_REQUEST_ATTRIBUTE.equals(a[0]) && internal ? "true" : null);
		FileManagerResource resource = new FileManagerResource();
		// The field is declared in BIResource, so it must be looked up on that class and made
		// accessible before it is set.
		Field field = BIResource.class.getDeclaredField("httpServletRequest");
		field.setAccessible(true);
		field.set(resource, request);
		return resource;
	}

	private static File dir(String name, int files) throws Exception {
		// A name with a slash makes a nested directory, as in d3_1_100/sub.
		File dir = install.resolve("data/datasets/" + name).toFile();
		dir.mkdirs();
		for (int i = 0; i < files; i++) {
			Files.write(new File(dir, "part" + i).toPath(), new byte[] { 1 });
		}
		return dir;
	}

	@Test
	void internalRequestsDeleteTheDirectoriesOfTheIds() throws Exception {
		// d1 has two versions, and d10 starts with the same characters as d1 but is a different
		// id.
		File d1 = dir("d1_1_100", 2);
		File d1Older = dir("d1_0_50", 0);
		File d2 = dir("d2_3_100", 1);
		File kept = dir("d10_1_100", 1);
		JsonObject ids = new JsonObject().set("objectIds", new JsonArray("d1", "d2"));

		// A request that is not internal gets 403 and leaves the files in place.
		assertEquals(403, resource(false).delete(ids).getStatus());
		assertTrue(d1.exists());

		Response response = resource(true).delete(ids);
		// The count is 2 files in d1_1_100 plus 1 in d2_3_100 (d1_0_50 is empty), plus the three
		// directories.
		assertEquals(200, response.getStatus());
		// 3 files and 3 directories
		assertEquals(6, ((JsonObject) response.getEntity()).get("deleted"));
		assertFalse(d1.exists() || d1Older.exists() || d2.exists());
		// d10_1_100 survives, so an id must match the whole first part of the name, not a prefix.
		assertTrue(kept.exists());

		// A body with "ids" instead of "objectIds" is answered with 400.
		assertEquals(400, resource(true).delete(new JsonObject().set("ids", new JsonArray("d10"))).getStatus());

		// a sub-directory of a matching directory: its files, itself and the matching directory all go
		File d3 = dir("d3_1_100", 1);
		dir("d3_1_100/sub", 1);
		// 4 = the file in d3_1_100, the file in sub, sub itself, and d3_1_100.
		response = resource(true).delete(new JsonObject().set("objectIds", new JsonArray("d3")));
		assertEquals(4, ((JsonObject) response.getEntity()).get("deleted"));
		assertFalse(d3.exists());
		assertTrue(kept.exists());
	}
}
