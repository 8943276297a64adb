package com.ibm.bi.content.echocache;

/**
 * Identifies a cached item by its content id plus the passport of the session that stored it. A
 * lookup matches only when both parts are equal.
 */
public class CacheKey {
	private final String contentId;
	private final String passportId;

	CacheKey(String contentId, String passportId) {
		this.contentId = contentId;
		this.passportId = passportId;
	}

	public String getContentId() {
		return contentId;
	}

	public String getPassportId() {
		return passportId;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof CacheKey) {
			CacheKey other = (CacheKey) o;
			return contentId.equals(other.contentId) && passportId.equals(other.passportId);
		}
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		return contentId.hashCode() ^ passportId.hashCode();
	}

	@Override
	public String toString() {
		return super.toString() + ", contentId: " + contentId + ", passportId: " + passportId;
	}
}
