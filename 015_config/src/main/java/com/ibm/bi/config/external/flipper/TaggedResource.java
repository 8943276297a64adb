/*
 * Pairs a resource with a string tag and a mutable changed flag, which starts false; the tag can
 * be read raw or wrapped in double quotes.
 */
package com.ibm.bi.config.external.flipper;

import org.apache.commons.lang.StringUtils;

public class TaggedResource<ResourceType> {

	private final ResourceType resource;

	private final String tag;

	private boolean changed;

	public TaggedResource(ResourceType resource, String tag) {
		this.resource = resource;
		this.tag = tag;
	}

	public ResourceType getResource() {
		return this.resource;
	}

	public String getTag() {
		return this.tag;
	}

	public String getTagAsEtag() {
		StringBuilder sb = new StringBuilder();

		// Quotes are added only on a side that lacks one, so abc and "abc" both give "abc"; a null
		// tag gives "null" inside quotes.
		if (!StringUtils.startsWith(this.tag, "\""))
			sb.append('"');
		sb.append(this.tag);
		if (!StringUtils.endsWith(this.tag, "\""))
			sb.append('"');

		return sb.toString();
	}

	public void setChanged(boolean value) {
		this.changed = value;
	}

	public boolean isChanged() {
		return this.changed;
	}
}
