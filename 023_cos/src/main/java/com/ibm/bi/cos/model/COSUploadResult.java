/*
 * Holds the outcome of one upload. Bucket and key are always set, and eTag and version are set
 * when the object is built from an SDK upload result. Callers may attach an event id, bus handle,
 * payload and public URL afterwards. asJson exposes only bucket, key, version and public URL.
 */
package com.ibm.bi.cos.model;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.cloud.objectstorage.services.s3.transfer.model.UploadResult;

/**
 * A <code>COSUploadResult</code> contains result of the upload operation.
 * 
 */
public class COSUploadResult {

	private String bucketName;
	private String key;
	private String eTag = null;
	private String versionId = null;
	private String eventID = null;
	private BiBus bibus = null;
	/**
	 * Starts as an empty object rather than null, so getPayload returns an object until setPayload
	 * replaces it.
	 */
	private JsonObject payload = new JsonObject();
	private String publicUrl = null;

	/**
	 * constructor
	 * 
	 * @param bucketName
	 * @param key
	 */
	public COSUploadResult(String bucketName, String key) {
		// This form leaves eTag and versionId null, so asJson carries a null version.
		this.bucketName = bucketName;
		this.key = key;
	}

	/**
	 * constructor.
	 * 
	 * @param s3Result
	 */
	public COSUploadResult(UploadResult s3Result) {
		this.bucketName = s3Result.getBucketName();
		this.key = s3Result.getKey();
		this.eTag = s3Result.getETag();
		this.versionId = s3Result.getVersionId();
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getKey() {
		return key;
	}

	public String getETag() {
		return eTag;
	}

	public String getVersionId() {
		return versionId;
	}

	public JsonObject getPayload() {
		return payload;
	}

	public void setPayload(JsonObject payload) {
		this.payload = payload;
	}

	public String getEventID() {
		return eventID;
	}

	public void setEventID(String eventID) {
		this.eventID = eventID;
	}

	public BiBus getBiBus() {
		return bibus;
	}

	public void setBiBus(BiBus bibus) {
		this.bibus = bibus;
	}

	public void setPublicUrl(String publicUrl) {
		this.publicUrl = publicUrl;
	}

	public JsonObject asJson() {
		// The eTag, event id, bus and payload are not included in this JSON.
		return new JsonObject()
				.set("bucket", bucketName)
				.set("key", key)
				.set("versionId", versionId)
				.set("publicUrl", publicUrl);
	}

}
