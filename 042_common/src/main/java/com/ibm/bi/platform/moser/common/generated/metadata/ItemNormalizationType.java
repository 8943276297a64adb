package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for itemNormalizationType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "itemNormalizationType", propOrder = {
    "itemNormalizationGroup"
})
public class ItemNormalizationType
    extends MoserObject
{

    // This stays null until getItemNormalizationGroup is first called, setList assigns it, or
    // unmarshalling fills it.
    protected List<ItemNormalizationGroupType> itemNormalizationGroup;

    /**
	 * Gets the value for the itemNormalizationGroup feature.
	 * To modify the feature, act on the returned List.
	 * 
	 * Gets the value of the itemNormalizationGroup property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the itemNormalizationGroup property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getItemNormalizationGroup().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ItemNormalizationGroupType }
     * 
	 * 
	 */
	public List<ItemNormalizationGroupType> getItemNormalizationGroup() {
		if (itemNormalizationGroup == null) {
			itemNormalizationGroup = new ArrayList<ItemNormalizationGroupType>();
		}
		return itemNormalizationGroup;
	}

	/**
	 * Returns the value of the 'Item Normalization Group' reference list without creating it.
	 * The list contents are of type {@link ItemNormalizationGroupType}.
	 * @return the value of the 'Item Normalization Group' reference list, possibly null.
	 */
	public List<ItemNormalizationGroupType> basicGetItemNormalizationGroup() {
		return itemNormalizationGroup;
	}
	
	/**
     * Return the model specific representation of an ItemNormalizationType.
     * @param json The JSON object to be converted.
     * @param factory The ObjectFactory for model specific objects.
     * @return The model representation of an ItemNormalizationType
     */
	public static ItemNormalizationType fromJSON(JSONObject json, ObjectFactory factory) {
        ItemNormalizationType itemNormalizationType = factory.createItemNormalizationType();
        List<FeatureObject> featureList = itemNormalizationType.getFeatureList(factory);
        fromJSONHelper(itemNormalizationType, featureList, json, factory);
        return itemNormalizationType;
	}

	/**
	 * Adds a value to the 'Item Normalization Group' reference list.
     * @param index The index at which the value will be inserted.
	 * @param itemNormalizationGroup The value to be added to the 'Item Normalization Group' reference list.
	 */
	public void addItemNormalizationGroupAt(int index,
			ItemNormalizationGroupType itemNormalizationGroup) {
		// ID 175 must match getFeatureList and every switch below. The flag after the value is
		// true, matching the third createFeature argument for this feature.
		addAtAndNotify(getItemNormalizationGroup(), index, itemNormalizationGroup, 175, true, true);
	}

	/**
	 * Adds a value to the 'Item Normalization Group' reference list.
	 * @param itemNormalizationGroup The value to be added to the 'Item Normalization Group' reference list.
	 */
	public void addItemNormalizationGroup(
			ItemNormalizationGroupType itemNormalizationGroup) {
		addItemNormalizationGroupAt(getItemNormalizationGroup().size(), itemNormalizationGroup);
	}

	/**
	 * Removes a value from the 'Item Normalization Group' reference list.
     * @param index The index of the value to be removed.
     */
	public void removeItemNormalizationGroupAt(int index) {
		removeAtAndNotify(getItemNormalizationGroup(), index, 175, true);
	}

	/**
	 * Removes a value from the 'Item Normalization Group' reference list.
	 * @param itemNormalizationGroup The value to be removed from the 'Item Normalization Group' reference list.
	 */
	public void removeItemNormalizationGroup(
			ItemNormalizationGroupType itemNormalizationGroup) {
		// Only the first entry equal to the argument is removed, and a group not in the list is
		// ignored. Calling this on an unset list still creates an empty one.
		int index = getItemNormalizationGroup().indexOf(itemNormalizationGroup);
		if (index >= 0) {
			removeItemNormalizationGroupAt(index);
		}
	}

	@Override
    public String getObjectType() {
        return "ItemNormalizationType";
    }
    
    /**
     * Gets the list of features associated with this class, followed by those
     * of the parent class.
     * @param factory The ObjectFactory for model specific objects.
     * @return A list of the features associated with this class
     */
    @Override
    public List<FeatureObject> getFeatureList(ObjectFactory factory) {
      @SuppressWarnings("rawtypes")
	  Class clazz = null;
      List<FeatureObject> retVal = new ArrayList<FeatureObject>();
      // With a null factory this feature is registered with a null class. Otherwise a group is
      // created only to read its runtime class, so factory subclasses are recorded.
      if (factory != null) {
          clazz = factory.createItemNormalizationGroupType().getClass();
      }
      retVal.add(createFeature(true, false, true, 175,
    		  "itemNormalizationGroup", clazz));
      retVal.addAll(super.getFeatureList(factory));
      return retVal;
    }
    
    /**
     * Sets the value for the feature based on the feature's ID. This class has
     * no non-list features, so every ID is rejected.
     * @param featureID The feature ID associated with the value to be set.
     * @param value The value to be associated with the feature.
     */
	@Override
    public void set(int featureID, Object value) {
    	switch (featureID) {
		default:
			throw new RuntimeException("The feature " + featureID + " is not valid.");
		}
    }
	
	@SuppressWarnings("unchecked")
	@Override
	protected void setList(int featureID, Object list) {
		// The given list becomes the live field with no notification. Since the cast is unchecked,
		// a list with the wrong element type is accepted here and fails only when an element is
		// read as ItemNormalizationGroupType.
		switch (featureID) {
		case 175:
			this.itemNormalizationGroup = (List<ItemNormalizationGroupType>)list;
			return;
		default:
			throw new RuntimeException("The feature " + featureID + " is not valid.");
		}
	}

    /**
     * Gets the value for the feature based on the feature's ID.
     * Missing lists are created.
     * @param featureID The feature ID associated with the value to be obtained.
     * @return The value of the feature
     */
	@Override
    public Object get(int featureID) {
    	// Unknown IDs throw here rather than being passed to MoserObject, so 175 is the only ID
    	// this class answers.
    	switch (featureID) {
		case 175:
			return getItemNormalizationGroup();
		default:
			throw new RuntimeException("The feature " + featureID + " is not valid.");
		}
    }

    /**
     * Gets the value for the feature based on the feature's ID.
     * List features are returned without being created.
     * @param featureID The feature ID associated with the value to be obtained.
     * @return The value of the feature
     */
    @Override
    public Object basicGet(int featureID) {
    	// This returns null when the list has never been created, whereas get would create it.
    	switch (featureID) {
		case 175:
			return basicGetItemNormalizationGroup();
		default:
			throw new RuntimeException("The feature " + featureID + " is not valid.");
		}
    }
    
    /**
     * Adds the value to the list feature at the given index.
     * @param featureID The ID of the list feature to which the values is to be added.
     * @param index The index at which the value will be inserted.
     * @param value The value to add to the list attribute.
     */
    @Override
    public void addAt(int featureID, int index, Object value) {
    	// The cast throws ClassCastException when the value is not an ItemNormalizationGroupType.
    	switch (featureID) {
		case 175:
			addItemNormalizationGroupAt(index, (ItemNormalizationGroupType)value);
			break;
		default:
			throw new RuntimeException("The feature " + featureID + " is not valid.");
		}
    }

    /**
     * Adds the value to the list feature.
     * @param featureID The ID of the list feature to which the values is to be added.
     * @param value The value to add to the list attribute.
     */
    @Override
    public void add(int featureID, Object value) {
    	switch (featureID) {
		case 175:
			addItemNormalizationGroup((ItemNormalizationGroupType)value);
			break;
		default:
			throw new RuntimeException("The feature " + featureID + " is not valid.");
		}
    }

    /**
     * Removes the value from the list feature at an index.
     * @param featureID The ID of the list feature from which the values is to be removed.
     * @param index The index of the item to be removed.
     */
    @Override
    public void removeAt(int featureID, int index) {
    	switch (featureID) {
		case 175:
			removeItemNormalizationGroupAt(index);
			break;
		default:
			throw new RuntimeException("The feature " + featureID + " is not valid.");
		}
    }

    /**
     * Removes the value from the list feature.
     * @param featureID The ID of the list feature from which the values is to be removed.
     * @param value The value to be removed from the list attribute.
     */
    @Override
    public void remove(int featureID, Object value) {
    	switch (featureID) {
		case 175:
			removeItemNormalizationGroup((ItemNormalizationGroupType)value);
			break;
		default:
			throw new RuntimeException("The feature " + featureID + " is not valid.");
		}
    }

}
