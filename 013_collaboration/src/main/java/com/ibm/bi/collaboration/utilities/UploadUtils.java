package com.ibm.bi.collaboration.utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.wink.common.model.multipart.InMultiPart;
import org.apache.wink.common.model.multipart.InPart;

/**
 * Upload Utilities.
 * Common Utilities used by services that handle uploads
 */
public class UploadUtils {

	private UploadUtils() { 
		// intentionally empty
	}


	/** Parses a multipart input stream and returns a list of the Objects found in the multipart */
	public static List<Object> parseMultipart(InMultiPart inMultiPart) throws IOException {
		List<Object> results = new ArrayList<>(); 
		while (inMultiPart.hasNext()) {
			InPart part = inMultiPart.next();
			// The content type must match exactly, so "text/plain; charset=UTF-8" falls through
			// and is read as bytes. Empty text parts are dropped. The list mixes String and byte[]
			// entries in part order.
			if ("text/plain".equals(part.getContentType())) {
				String body = part.getBody(String.class, String.class);
				if((body != null) && !body.isEmpty()) { 
					results.add(body);
				}
			} else {
				results.add(IOUtils.toByteArray(part.getInputStream()));
			}
		}
		return results;
	}

}
