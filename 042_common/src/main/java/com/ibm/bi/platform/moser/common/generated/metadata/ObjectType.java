package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.bi.platform.moser.common.utils.MoserObjectUtils;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields are bound directly, without the accessors, and propOrder fixes the XML element order. The
 * lists below map to repeated elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "objectType", propOrder = {
		"identifier",
		"description",
		"label",
		"comment",
		"screenTip",
		"hidden",
		"property",
		"propertyOverride",
		"editMode"
})
@XmlSeeAlso({
		// Listing subclasses here lets JAXB bind them when an objectType element is marshalled or
		// unmarshalled.
		ItemType.Folder.class,
		CalculatedMemberType.class,
		MemberType.class,
		SqlQueryType.class,
		DrillGroup.Segment.class,
		LocalRefType.class,
		FolderType.class,
		ItemNormalizationGroupType.class,
		ProjectedItemType.class,
		DefLinkType.class,
		Module.class,
		Prompt.class,
		ParameterValueSet.class,
		ItemHierarchy.class,
		DrillGroup.class,
		ParameterMap.class,
		Relationship.class,
		SecurityFilter.class,
		Filter.class,
		BaseQueryItemType.class,
		QuerySubject.class
})
public class ObjectType extends BaseObjectType {

	@XmlElement(required = true)
	protected String identifier;
	protected String description;
	protected String label;
	protected String comment;
	protected String screenTip;
	@XmlElement(defaultValue = "false")
	protected Boolean hidden;
	protected List<PropertyType> property;
	protected List<String> propertyOverride;
	@XmlElement(defaultValue = "RW")
	@XmlSchemaType(name = "NMTOKEN")
	protected EditModeType editMode;

	/**
	 * Gets the value of the identifier property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 *         
	 */
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * Sets the value of the identifier property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link String }
	 */
	public void setIdentifier(String value) {
		// The old value is captured before assignment because both the notification and the module
		// reference update need the previous identifier.
		String oldValue = identifier;
		identifier = value;
		// Feature ID 38 must match the ID used for identifier in getFeatureList, set and get.
		setAndNotify(38, oldValue, value, false, true);
		// This runs after the field holds the new identifier, and only when the identifier is set
		// through this setter.
		PropertySetter.updateModuleReference(this, oldValue, value);
	}

	/**
	 * Gets the value of the description property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 *         
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the value of the description property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link String }
	 */
	public void setDescription(String value) {
		String oldValue = description;
		description = value;
		setAndNotify(7, oldValue, value, false, true);
	}

	/**
	 * Gets the value of the label property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 *         
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Sets the value of the label property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link String }
	 */
	public void setLabel(String value) {
		String oldValue = label;
		label = value;
		setAndNotify(169, oldValue, value, false, true);
	}

	/**
	 * Gets the value of the comment property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 *         
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * Sets the value of the comment property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link String }
	 */
	public void setComment(String value) {
		String oldValue = comment;
		comment = value;
		setAndNotify(168, oldValue, value, false, true);
	}

	/**
	 * Gets the value of the screenTip property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 *         
	 */
	public String getScreenTip() {
		return screenTip;
	}

	/**
	 * Sets the value of the screenTip property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link String }
	 */
	public void setScreenTip(String value) {
		String oldValue = screenTip;
		screenTip = value;
		setAndNotify(170, oldValue, value, false, true);
	}

	/**
	 * Gets the value of the hidden property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link Boolean }
	 *         
	 */
	public Boolean isHidden() {
		return hidden;
	}

	/**
	 * Sets the value of the hidden property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link Boolean }
	 */
	public void setHidden(Boolean value) {
		Boolean oldValue = hidden;
		hidden = value;
		setAndNotify(8, oldValue, value, false, true);
	}

	/**
	 * Gets the value of the property property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the property property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getProperty().add(newItem);
	 * </pre>
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link PropertyType }
	 * 
	 * 
	 */
	public List<PropertyType> getProperty() {
		// The list is created lazily, so this getter never returns null. basicGetProperty still
		// returns null until this or setList has run.
		if (property == null) {
			property = new ArrayList<PropertyType>();
		}
		return this.property;
	}

	/**
	 * Gets the value of the propertyOverride property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the propertyOverride property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getPropertyOverride().add(newItem);
	 * </pre>
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link String }
	 * 
	 * 
	 */
	public List<String> getPropertyOverride() {
		if (propertyOverride == null) {
			propertyOverride = new ArrayList<String>();
		}
		return this.propertyOverride;
	}

	/**
	 * Gets the value of the editMode property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link EditModeType }
	 *         
	 */
	public EditModeType getEditMode() {
		return editMode;
	}

	/**
	 * Sets the value of the editMode property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link EditModeType }
	 */
	public void setEditMode(EditModeType value) {
		EditModeType oldValue = editMode;
		editMode = value;
		setAndNotify(167, oldValue, value, false, true);
	}

	/**
	 * The returned list may be referenced directly by other code.
	 * 
	 * @return the property list, or null if it was never created
	 */
	public List<PropertyType> basicGetProperty() {
		// Unlike getProperty, this never creates the list, so callers must handle null.
		return property;
	}
	
	
	/**
	 * The returned list may be referenced directly by other code.
	 * 
	 * @return the propertyOverride list, or null if it was never created
	 */
	public List<String> basicGetPropertyOverride() {
		return propertyOverride;
	}


	/**
	 * Tells whether this object, or the nearest query subject or folder above it,
	 * is marked as imported.
	 */
	public boolean isImported() {
		// check self-propertyOverride list
		// if item has an imported propertyOverride, then imported
		// else if NEW, return false

		if (this.propertyOverride != null) {
			// Own markers decide before any parent is looked at. "Imported" is tested first, so a
			// list holding both "Imported" and "NEW" counts as imported.
			if (this.propertyOverride.contains("Imported"))
				return true;
			else if (this.propertyOverride.contains("NEW"))
				return false;
		}

		// check whether any parents are imported.  any parent import makes item imported
		MoserObject myParen = this._parent;
		while (myParen != null) {
			// Only QuerySubject, Folder and FolderType ancestors are consulted. Other ancestors
			// are passed over, but the walk still climbs through them, and the nearest consulted
			// ancestor with either marker decides.
			if ("QuerySubject".equals(myParen.getObjectType()) ||
					"Folder".equals(myParen.getObjectType()) ||
					"FolderType".equals(myParen.getObjectType())) {
				// basicGetPropertyOverride is used so that checking a parent never creates an
				// empty list on it.
				List<String> parentPO = ((ObjectType) myParen).basicGetPropertyOverride();
				if (parentPO != null) {
					if (parentPO.contains("Imported"))
						return true;
					else if (parentPO.contains("NEW"))
						return false;
				}
			}
			myParen = myParen.getParent();
		}

		// No marker on this object or on any consulted ancestor means the object is not imported.
		return false;
	}


	public static ObjectType fromJSON(JSONObject json, ObjectFactory of) {
		// The object comes from the factory so a factory-chosen subclass is filled, and the
		// features filled are exactly those from getFeatureList.
		ObjectType obj = of.createObjectType();

		List<FeatureObject> fos = obj.getFeatureList(of);
		fromJSONHelper(obj, fos, json, of);
		return obj;
	}

	/**
	 * Add the type at list location position.
	 *
	 * @param position position of element in list, from 0-(size-1)
	 * @param item PropertyType to add to the list.
	 */
	public void addPropertyAt(int position, PropertyType item) {
		// The item is in the list, and its event has fired, before the property override utility
		// sees it.
		this.addAtAndNotify(getProperty(),position, item, 87, true, false);
		// Adding a property also runs the override utility for it. Removing one does not.
		MoserObjectUtils.propertyOverrideForPropertyType(this, item);
	}

	/**
	 * Appends the type to the end of the list.
	 *
	 * @param item PropertyType to add to the list.
	 */
	public void addProperty(PropertyType item) {
		// Appending is insertion at the current size; for a list of 3 that is position 3.
		this.addPropertyAt(getProperty().size(), item);
	}

	/**
	 * Removes the type at list location position.
	 * 
	 * @param position
	 *            position of element in list, from 0-(size-1)
	 */
	public void removePropertyAt(int position) {
		this.removeAtAndNotify(getProperty(), position,87, true);
	}

	/**
	 * Removes the given type from the list, if present.
	 * 
	 * @param item PropertyType to remove.
	 */
	public void removeProperty(PropertyType item) {
		// indexOf matches by equals, so only the first equal item is removed. A missing item is a
		// no-op with no event.
		int i = getProperty().indexOf(item);
		if (i >= 0) {
			this.removePropertyAt(i);
		}
	}

	/**
	 * Adds the type at list location position.
	 * 
	 * @param position
	 *            position of element in list, from 0-(size-1)
	 */
	public void addPropertyOverrideAt(int position, String item) {
		
		// If the override is already present, or NEW is present, don't add it and don't send an event
		boolean send = true;
		// The scan covers the whole list. Once "NEW" is present, no further override can be added,
		// and a duplicate is never added twice.
		List<String> underlyingPropertyOverrideList = getPropertyOverride();
		// A skipped add changes nothing and sends no event, whatever position was asked for.
		for (int i=0; i<underlyingPropertyOverrideList.size(); i++) {
			String str = underlyingPropertyOverrideList.get(i); 
			if (str.equals(item) ||  str.equals("NEW")) {
				send = false;
				break;
			}
		}
			
		if (send) {
			// Feature ID 166 is shared with removePropertyOverrideAt, setList, get and
			// getFeatureList.
			addAtAndNotify(getPropertyOverride(), position, item, 166, false, false);
		}
	}

	/**
	 * Appends the override to the end of the list.
	 * 
	 * @param item
	 *            the override to add
	 */
	public void addPropertyOverride(String item) {
		this.addPropertyOverrideAt(getPropertyOverride().size(), item);
	}

	/**
	 * Removes the type at list location position.
	 * 
	 * @param position
	 *            position of element in list, from 0-(size-1)
	 */
	public void removePropertyOverrideAt(int position) {
		// Removal has no "NEW" guard, so overrides can always be removed, including "NEW" itself.
		this.removeAtAndNotify(getPropertyOverride(), position,166, false);
	}

	/**
	 * Removes the given override from the list, if present.
	 * 
	 * @param item
	 *            the override to remove
	 */
	public void removePropertyOverride(String item) {
		// Only the first equal entry is removed. That is enough as long as entries are added only
		// through addPropertyOverrideAt, which never stores duplicates.
		int i = getPropertyOverride().indexOf(item);
		if (i >= 0) {
			this.removePropertyOverrideAt(i);
		}
	}

	/**
	 * Returns this type name.
	 *
	 * @return the type name.
	 */
	@Override
	public String getObjectType() {
		// isImported compares this name as a string against parent names, so subclasses rely on
		// their own overrides returning the expected name.
		return "ObjectType";
	}

	/**
	 * Return a list of the structural features of the type
	 *
	 * @param objectFactory The object factory to use
	 *
	 * @return List of FeatureObject
	 */
	@Override
	public List<FeatureObject> getFeatureList(ObjectFactory objectFactory) {
		// Each ID here must match the IDs used in the setters and in the switch statements below.
		// This type's features come first, then the superclass's.
		List<FeatureObject> featureList = new ArrayList<FeatureObject>();

		featureList.add(createFeature(false, false, false, 38, "identifier", null));
		featureList.add(createFeature(false, false, false, 7, "description", null));
		featureList.add(createFeature(false, false, false, 169, "label", null));
		featureList.add(createFeature(false, false, false, 168, "comment", null));
		featureList.add(createFeature(false, false, false, 170, "screenTip", null));
		featureList.add(createFeature(false, false, false, 8, "hidden", null));

		Class<?> objectClass = null;
		// Without a factory, the element class for the property feature stays null.
		if (objectFactory != null) {
			objectClass = objectFactory.createPropertyType().getClass();
		}
		featureList.add(createFeature(true, false, true, 87, "property", objectClass));

		featureList.add(createFeature(true, false, false, 166, "propertyOverride", null));
		featureList.add(createFeature(false, true, false, 167, "editMode", EditModeType.class));

		featureList.addAll(super.getFeatureList(objectFactory));
		return featureList;
	}

	/**
	 * Set a value into the object for the given feature.
	 *
	 * @param featureID
	 *            The feature ID to set
	 * @param value
	 *            The value to set
	 */
	@Override
	public void set(int featureID, Object value) {
		// List features 87 and 166 are not handled here; they go to the superclass. Whole lists
		// are replaced through setList instead.
		switch (featureID) {
			case 7:
				this.setDescription((String) value);
				break;
			case 8:
				this.setHidden((Boolean) value);
				break;
			case 38:
				this.setIdentifier((String) value);
				break;
			case 167:
				this.setEditMode((EditModeType) value);
				break;
			case 168:
				this.setComment((String) value);
				break;
			case 169:
				this.setLabel((String) value);
				break;
			case 170:
				this.setScreenTip((String) value);
				break;
			default:
				super.set(featureID, value);
		}
	}

	/**
	 * Set a list of values into the object for the given feature.
	 *
	 * @param featureID
	 *            The feature ID
	 * @param value
	 *            The list of values to set
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void setList(int featureID, Object value) {
		switch (featureID) {
			case 87:
				// Replacing a list this way sends no notification and does not run the property
				// override utility for its items.
				this.property = (List<PropertyType>) value;
				break;
			case 166:
				this.propertyOverride = (List<String>) value;
				break;
			default:
				super.setList(featureID, value);
		}
	}

	/**
	 * Get the value of the an feature in the object
	 *
	 * @param featureID
	 *            The feature ID to get
	 *
	 * @return An object that is the value of the feature.
	 */
	@Override
	public Object get(int featureID) {
		switch (featureID) {
			case 7:
				return this.getDescription();
			case 8:
				return this.isHidden();
			case 38:
				return this.getIdentifier();
			case 87:
				// Through get, an unset list comes back empty instead of null. basicGet keeps the
				// null.
				return this.getProperty();
			case 166:
				return this.getPropertyOverride();
			case 167:
				return this.getEditMode();
			case 168:
				return this.getComment();
			case 169:
				return this.getLabel();
			case 170:
				return this.getScreenTip();
			default:
				return super.get(featureID);
		}
	}

	/**
	 * Get the value of the given feature.  If a proxy, it is returned.
	 *
	 * @param featureID
	 *            The feature ID
	 *
	 * @return An object that is the value of the feature.
	 */
	@Override
	public Object basicGet(int featureID) {
		switch (featureID) {
			case 7:
				return this.getDescription();
			case 8:
				return this.isHidden();
			case 38:
				return this.getIdentifier();
			case 87:
				// Returning null keeps an untouched list unset, which get would not.
				return this.basicGetProperty();
			case 166:
				return this.basicGetPropertyOverride();
			case 167:
				return this.getEditMode();
			case 168:
				return this.getComment();
			case 169:
				return this.getLabel();
			case 170:
				return this.getScreenTip();
			default:
				return super.basicGet(featureID);
		}
	}

	/**
	 * Add a value into the object at a given position in the specified list feature.
	 *
	 * @param featureID
	 *            The feature ID
	 * @param position
     *            The position in the feature list at which to add the value
	 * @param value
	 *            The value to add
	 */
	@Override
	public void addAt(int featureID, int position, Object value) {
		switch (featureID) {
			case 87:
				// Routing through addPropertyAt keeps the override utility step for generic adds.
				this.addPropertyAt(position, (PropertyType) value);
				break;
			case 166:
				// Generic adds keep the duplicate and "NEW" skip of addPropertyOverrideAt.
				this.addPropertyOverrideAt(position, (String) value);
				break;
			default:
				super.addAt(featureID, position, value);
		}
	}

	/**
	 * Add a value into the object for the given feature.
	 *
	 * @param featureID
	 *            The feature ID
	 * @param value
	 *            The value to add
	 */
	@Override
	public void add(int featureID, Object value) {
		switch (featureID) {
			case 87:
				this.addProperty((PropertyType) value);
				break;
			case 166:
				this.addPropertyOverride((String) value);
				break;
			default:
				super.add(featureID, value);
		}
	}

	/**
	 * Remove value from the object for a given feature at a position. Only valid for list valued features
	 *
	 * @param featureID
	 *            The feature ID
	 * @param position
     *            The position in the feature list at which to remove the value
	 */
	@Override
	public void removeAt(int featureID, int position) {
		switch (featureID) {
			case 87:
				this.removePropertyAt(position);
				break;
			case 166:
				this.removePropertyOverrideAt(position);
				break;
			default:
				super.removeAt(featureID, position);
		}
	}

	/**
	 * Remove value from the object for a given feature.  Only valid for list valued features.
	 *
	 * @param featureID
	 *            The feature ID
	 * @param item
     *            The item to be removed from the feature list
	 */
	@Override
	public void remove(int featureID, Object item) {
		switch (featureID) {
			case 87:
				this.removeProperty((PropertyType) item);
				break;
			case 166:
				this.removePropertyOverride((String) item);
				break;
			default:
				super.remove(featureID, item);
		}
	}

}
