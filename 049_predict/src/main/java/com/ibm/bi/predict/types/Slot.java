/*
 * Represents a slot or use: a named place filled by one or more data item ids, with a slot type
 * and a role. fromJSON builds it from request JSON and rejects empty item lists and unknown type
 * or role strings with BadParametersException, while toJSON writes back only the non-null fields
 * using the lower-case names of the type and role. Equality and hashing cover all four fields.
 */
package com.ibm.bi.predict.types;

import com.ibm.bi.predict.exceptions.BadParametersException;
import com.ibm.bi.predict.utils.JsonUtils;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Slot {

	private static final Logger LOGGER = PredictLoggerFactory.getLogger(DataItem.class);

	/**
	 * The label of this slot.
	 */
	@NotNull(message = "name")
	private String name;

	/**
	 * Holds data item ids, not DataItem objects; validation requires at least one.
	 */
	@NotNull
	@Size(min=1, message = "dataItems")
	private List<String> dataItems;

	@NotNull(message = "type")
	private SlotType type;

	@Valid @NotNull(message = "role")
	private RoleType role;

	public Slot() {}

	public Slot(String name, List<String> dataItems, SlotType type, RoleType role) {
		this.name = name;
		this.dataItems = dataItems;
		this.type = type;
		setRole(role);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getDataItems() {
		return dataItems;
	}

	public void setDataItems(List<String> dataItems) {
		this.dataItems = dataItems;
	}

	public SlotType getType() {
		return type;
	}

	public void setType(SlotType type) {
		this.type = type;
	}

	public RoleType getRole() {
		return role;
	}

	public void setRole(RoleType role) {
		this.role = role;
	}

	@Override
	public String toString() {
		return String.format(
				"[ name: %s, type: %s, role: %s, dataItems: %s ]",
				name, type, role, dataItems.toString());
	}

	@Override
	public int hashCode(){
		return new HashCodeBuilder().append(name).append(type).append(role).append(dataItems).toHashCode();
	}


	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof Slot))
			return false;
		Slot other = Slot.class.cast(obj);
		return new EqualsBuilder().append(name, other.name)
				.append(type, other.type).append(role, other.role)
				.append(dataItems, other.dataItems).isEquals();
	}

	/**
	 * Type and role are written through toString, giving the lower-case literals such as
	 * categorical or response that fromString reads back. A JSONException is logged and the partly
	 * filled object returned.
	 */
	public JSONObject toJSON() {
		JSONObject o = new JSONObject();
		try {
			if(name != null)
				o.put("name", name);
			if(dataItems != null)
				o.put("dataItems", new JSONArray(dataItems));
			if (type != null)
				o.put("type", type.toString());
			if (role != null)
				o.put("role", role.toString());
		} catch (JSONException e) {
			LOGGER.warn("Serialization error in DataItem.toJSON", e);
		}
		return o;
	}

	/**
	 * Checks run in order: name, non-empty dataItems, type, then role, so the first problem found
	 * is the one reported. Type matching ignores case and accepts * as ANY; role matching also
	 * ignores case.
	 */
	public static Slot fromJSON(JSONObject o) {
		String name = JsonUtils.getRequiredString(o, "name");
		List<String> dataItems = JsonUtils.getStringArray(o, "dataItems");
		if(dataItems.isEmpty())
			throw new BadParametersException("The 'dataItems' of a slot or use must have at least one entry");
		String s = JsonUtils.getRequiredString(o, "type");
		SlotType type = SlotType.fromString(s);
		if(type == null)
			throw new BadParametersException("Unknown slot or use 'type' '" + s + "'");
		s = JsonUtils.getRequiredString(o, "role");
		RoleType role = RoleType.fromString(s);
		if(role == null)
			throw new BadParametersException("Unknown slot or use 'role' '" + s + "'");
		return new Slot(name, dataItems, type, role);
	}
}
