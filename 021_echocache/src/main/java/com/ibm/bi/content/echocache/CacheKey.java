/*
 * Identifies a cached item by content id plus passport id, so one content id stored under two
 * passports gives two distinct entries.
 */
package com.ibm.bi.content.echocache;

import java.util.Objects;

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
			return Objects.equals(contentId, other.contentId) && Objects.equals(passportId, other.passportId);
		}
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		// XOR of the two field hashes; either field may be null, which Objects.hashCode maps to 0.
		return Objects.hashCode(contentId) ^ Objects.hashCode(passportId);
	}

	@Override
	public String toString() {
		return super.toString() + ", contentId: " + contentId + ", passportId: " + passportId;
	}
}
