package com.ibm.bi.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.TreeSet;

import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;

import org.junit.jupiter.api.Test;

class JsonTest
{
	@Test
	void parsesNestedValuesAndWritesThemBack() throws IOException
	{
		String text = "{ \"s\" : \"q\\\"b\\\\n\\n\\u00e9\\u0001/\", \"a\": [1, -2.5e1, true, null, {\"big\": 12345678901234567890}], \"o\": {} }";
		JsonObject json = JsonObject.parseString(text, false);

		assertEquals("q\"b\\n\n\u00e9\u0001/", json.getString("s"));
		JsonArray a = json.getArray("a");
		assertEquals(Long.valueOf(1), a.get(0));
		assertEquals(Double.valueOf(-25.0), a.get(1));
		assertEquals(Boolean.TRUE, a.get(2));
		assertNull(a.get(3));
		assertTrue(a.getObject(4).get("big") instanceof Double);
		assertTrue(json.getObject("o").isEmpty());

		String written = json.toString();
		assertEquals("{\"s\":\"q\\\"b\\\\n\\n\u00e9\\u0001/\",\"a\":[1,-25.0,true,null,{\"big\":1.2345678901234567E19}],\"o\":{}}", written);
		assertEquals(json, JsonObject.parseString(written, false));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new JsonWriter(true).write(out, new JsonObject().set("k", new JsonArray("v")));
		assertEquals("{\n  \"k\": [\n    \"v\"\n  ]\n}", out.toString(StandardCharsets.UTF_8.name()));
	}

	@Test
	void malformedOrWrongTextThrowsIOException()
	{
		for (String bad : new String[] { "", "  ", "{\"a\":1} x", "{\"a\":\"open}", "{\"a\" 1}", "[1,]", "{'a':1}", "-", "{a:}", "{a b:1}", "\"\\q\"" })
			assertThrows(IOException.class, () -> new JsonParser().parse(new StringReader(bad)), bad);
		assertThrows(IOException.class, () -> JsonObject.parseString("[1]", true));
		assertThrows(IOException.class, () -> JsonArray.parseString("{}", true));
		assertThrows(IOException.class, () -> JsonObject.parseString(null, true));
	}

	@Test
	void bareWordsReadAsNamesAndStrings() throws IOException
	{
		JsonObject map = JsonObject.parseString("{r: {name:read, access:grant}, on:true, none:null, n:-1.5}", false);
		assertEquals("grant", map.getObject("r").getString("access"));
		assertEquals(Boolean.TRUE, map.getBoolean("on"));
		assertTrue(map.containsKey("none") && map.get("none") == null);
		assertEquals(-1.5, ((Number) map.get("n")).doubleValue());
	}

	@Test
	void providerReadsAndWritesJsonEntities() throws IOException
	{
		JsonProvider provider = new JsonProvider();
		assertTrue(provider.isReadable(JsonObject.class, JsonObject.class, null, MediaType.APPLICATION_JSON_TYPE));
		assertTrue(provider.isWriteable(JsonArray.class, JsonArray.class, null, MediaType.WILDCARD_TYPE));

		@SuppressWarnings({ "unchecked", "rawtypes" })
		Class<Object> type = (Class) JsonObject.class;
		Object read = provider.readFrom(type, type, null, MediaType.APPLICATION_JSON_TYPE, null,
				new ByteArrayInputStream("{\"name\":\"\u00e9t\u00e9\"}".getBytes(StandardCharsets.UTF_8)));
		assertEquals(new JsonObject().set("name", "\u00e9t\u00e9"), read);
		assertNull(provider.readFrom(type, type, null, MediaType.APPLICATION_JSON_TYPE, null, new ByteArrayInputStream(new byte[0])));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		provider.writeTo(read, JsonObject.class, JsonObject.class, null, MediaType.APPLICATION_JSON_TYPE, null, out);
		assertEquals("{\"name\":\"\u00e9t\u00e9\"}", out.toString(StandardCharsets.UTF_8.name()));

		// a model class of a service is read as its own class; a collection declared of JSON values is written as an array,
		// one of unknown or other elements is left to another writer
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Class<Object> modelType = (Class) Model.class;
		assertTrue(provider.isReadable(Model.class, Model.class, null, MediaType.APPLICATION_JSON_TYPE));
		Object model = provider.readFrom(modelType, modelType, null, MediaType.APPLICATION_JSON_TYPE, null,
				new ByteArrayInputStream("{\"a\":1}".getBytes(StandardCharsets.UTF_8)));
		assertEquals(Model.class, model.getClass());
		assertEquals(Long.valueOf(1), ((Model) model).getLong("a"));
		Type strings = new GenericType<TreeSet<String>>() { }.getType();
		assertTrue(provider.isWriteable(TreeSet.class, strings, null, MediaType.APPLICATION_JSON_TYPE));
		assertFalse(provider.isWriteable(TreeSet.class, TreeSet.class, null, MediaType.APPLICATION_JSON_TYPE));
		assertFalse(provider.isWriteable(TreeSet.class, new GenericType<TreeSet<Thread>>() { }.getType(), null, MediaType.APPLICATION_JSON_TYPE));
		out.reset();
		provider.writeTo(new TreeSet<>(Arrays.asList("b", "a")), TreeSet.class, strings, null, MediaType.APPLICATION_JSON_TYPE, null, out);
		assertEquals("[\"a\",\"b\"]", out.toString(StandardCharsets.UTF_8.name()));
	}

	static class Model extends JsonObject
	{
		private static final long serialVersionUID = 1L;
	}
}
