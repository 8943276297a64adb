/*
 * Carries an annotation request: a version, data entries, the slots to use and optional tags, on
 * top of Context. Bean-validation constraints on the fields carry the field name as their message.
 */
package com.ibm.bi.predict.sa.suggestion.api.request;

import com.ibm.bi.predict.data.Context;
import com.ibm.bi.predict.types.Slot;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

public class AnnotationRequest extends Context {

	@NotNull(message = "version")
	private String version;

	@NotNull(message = "data")
	@Valid
	@Size(min = 1, message = "data")
	private List<AnnotationData> data;

	@NotNull(message = "use")
	@Valid
	@Size(min = 1, message = "use")
	private List<Slot> use;

	@Valid
	@Size(min = 1, message = "tags")
	private List<String> tags;


	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<AnnotationData> getData() {
		return data;
	}

	public void setData(List<AnnotationData> data) {
		this.data = data;
	}

	public List<Slot> getUse() {
		return use;
	}

	public void setUse(List<Slot> use) {
		this.use = use;
	}

	public List<String> getTags() { return tags; }

	public void setTags(List<String> tags) { this.tags = tags; }

	@Override
	public String toString()
	{
		// Absent lists print as "null" rather than making the format fail.
		return String.format("[ version: %s, data: %s, use: %s, tags: %s]",
				this.version,
				String.valueOf(this.data),
				String.valueOf(this.use),
				String.valueOf(this.tags));
	}
}
