/*
 * Converts a FlipperFolder into a JsonObject holding its name, hash and two arrays, files and
 * folders. Each child entry carries only its own name and hash, so the result is one level deep
 * and subfolder contents are not included.
 */
package com.ibm.bi.flipper.resources.json;

import com.ibm.bi.flipper.FlipperFile;
import com.ibm.bi.flipper.FlipperFolder;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

public class FolderJSONifier {
	
	public static JsonObject asJson(FlipperFolder folder) {

		JsonObject result = new JsonObject();
		
		result.put("name", folder.getName());
		result.put("hash", folder.getHash());
		
		JsonArray jaFiles = new JsonArray();
		result.put("files", jaFiles);
		
		JsonArray jaFolders = new JsonArray();
		result.put("folders", jaFolders);
		
		for (FlipperFolder subFolder : folder.getFolders()) {
			JsonObject jofolder = new JsonObject();
			jofolder.put("name", subFolder.getName());
			jofolder.put("hash", subFolder.getHash());
			jaFolders.add(jofolder);
		}
		
		// Each file becomes a name and hash object in the files array, in the order getFiles
		// returns them.
		for (FlipperFile subFolder : folder.getFiles()) {
			JsonObject jafile = new JsonObject();
			jafile.put("name", subFolder.getName());
			jafile.put("hash", subFolder.getHash());
			jaFiles.add(jafile);
		}
		
		return result;
	}
	
}
