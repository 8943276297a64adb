/*
 * Test helpers that read a JSON file from a path or the system classpath and parse it into a
 * JSONObject.
 */
package com.ibm.bi.predict.test;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class TestUtils {

  public static JSONObject loadJson(Path filePath) {
    String s;
    try {
      s = new String(Files.readAllBytes(filePath));
      return new JSONObject(s);
    } catch (IOException | JSONException e) {
      e.printStackTrace();
    }
    // I/O and parse failures only print a stack trace, so callers get null.
    return null;
  }

  public static JSONObject loadTestJson(String fileName) {
    try {
      // The resource is resolved through the system class loader.
      Path p = Paths.get(ClassLoader.getSystemResource(fileName).toURI());
      return loadJson(p);
    } catch (URISyntaxException e) {
      e.printStackTrace();
    }
    return null;
  }
}
