package com.ibm.bi.cos.model;

import com.ibm.bi.json.JsonObject;
import com.ibm.cloud.objectstorage.services.s3.model.Bucket;
import com.ibm.cloud.objectstorage.services.s3.model.Owner;

import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * A <code>COSBucket</code> is a place to store COS Objects. It provide some properties of an COS
 * Bucket and is used to represent {@link Bucket} objects.
 * 
 */
public class COSBucket extends JsonObject {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 899175862002467290L;
	/**
	 * FastDateFormat is thread-safe, so one shared instance serves all buckets; GMT keeps the text
	 * independent of the server time zone.
	 */
	private static FastDateFormat fdf =
		FastDateFormat.getInstance("EEE, d MMM yyyy HH:mm:ss z", TimeZone.getTimeZone("GMT"));

	/**
	 * constructor
	 * 
	 * @param s3Bucket
	 */
	public COSBucket(Bucket s3Bucket) {
		put("name", s3Bucket.getName());
		// The creation date must be non-null. "creationDate" holds epoch milliseconds; "created"
		// holds the same instant as GMT text.
		put("creationDate", s3Bucket.getCreationDate().getTime());
		put("created", fdf.format(s3Bucket.getCreationDate()));

		JsonObject owner = new JsonObject();
		Owner bucketOwner = s3Bucket.getOwner();
		// A bucket may have no owner; empty strings keep both owner keys present.
		String displayName = "";
		String ownerId = "";
		if (bucketOwner != null) {
			displayName = bucketOwner.getDisplayName();
			ownerId = bucketOwner.getId();
		}
		owner.put("displayName", displayName);
		owner.put("id", ownerId);
		put("owner", owner);

	}
}
