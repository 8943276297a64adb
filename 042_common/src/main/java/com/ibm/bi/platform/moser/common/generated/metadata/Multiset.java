/*
 * Multiset adds one modelled list feature, ID 165 named tableItem, holding TableItemType children,
 * to what PhysicalObjectType provides. Its ID dispatchers handle 165 and pass every other ID to
 * super. List changes go through the base helpers, so children get parent links and listeners hear
 * of each add and remove; fromJSON creates one from the factory and fills it through
 * fromJSONHelper.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "tableItem"
})
@XmlRootElement(name="multiset")
public class Multiset extends PhysicalObjectType
{
	protected List<TableItemType> tableItem;

	// Creates the list on first call, so this never returns null, unlike basicGetTableItem.
	public List<TableItemType> getTableItem()
	{
		if (tableItem == null)
		{
			tableItem = new ArrayList<TableItemType>();
		}
		return this.tableItem;
	}

	public List<TableItemType> basicGetTableItem()
	{
		return tableItem;
	}

	public static Multiset fromJSON(JSONObject json, ObjectFactory factory)
	{
		Multiset result = factory.createMultiset();

		List<FeatureObject> featureList = result.getFeatureList(factory);
		fromJSONHelper(result, featureList, json, factory);

		return result;
	}

	public void addTableItemAt(int indexTo, TableItemType tableItem)
	{
		// isObjectType is false here, so direct adds of table items record no property override.
		addAtAndNotify(getTableItem(), indexTo, tableItem, 165, true, false);
	}

	public void addTableItem(TableItemType tableItem)
	{
		addTableItemAt(getTableItem().size(), tableItem);
	}

	public void removeTableItemAt(int indexTo)
	{
		removeAtAndNotify(getTableItem(), indexTo, 165, true);
	}

	// Removes only the first equal element; does nothing when the item is absent.
	public void removeTableItem(TableItemType tableItem)
	{
		int i = getTableItem().indexOf(tableItem);
		if (i >= 0)
		{
			removeTableItemAt(i);
		}
	}

	public String getObjectType()
	{
		return MoserObjectTypes.MULTISET;
	}

	// Own feature comes first, then the inherited ones. With a null factory the type is null,
	// which suffices for name and ID lookups but not for fromJSON.
	public List<FeatureObject> getFeatureList(ObjectFactory factory)
	{
		List<FeatureObject> featureList = new ArrayList<FeatureObject>();
		Class<?> clazz = null;

		if (factory != null)
		{
			clazz = factory.createTableItemType().getClass();
		}
		featureList.add(createFeature(true, false, true, 165, "tableItem", clazz));

		featureList.addAll(super.getFeatureList(factory));
		return featureList;
	}

	public void set(int featureID, Object value)
	{
		switch (featureID)
		{
			default:
				super.set(featureID, value);
				break;
		}
	}

	// Replaces the list wholesale with no notification or parent change, as clone needs.
	protected void setList(int featureID, Object value)
	{
		switch (featureID)
		{
			case 165:
				tableItem = (List) value;
				break;
			default:
				super.setList(featureID, value);
				break;
		}
	}

	public Object get(int featureID)
	{
		switch (featureID)
		{
			case 165:
				return getTableItem();
			default:
				return super.get(featureID);
		}
	}

	public Object basicGet(int featureID)
	{
		switch (featureID)
		{
			case 165:
				return basicGetTableItem();
			default:
				return super.basicGet(featureID);
		}
	}

	public void addAt(int featureID, int indexFrom, Object object)
	{
		switch (featureID)
		{
			case 165:
				addTableItemAt(indexFrom, (TableItemType) object);
				break;
			default:
				super.addAt(featureID, indexFrom, object);
				break;
		}
	}

	public void add(int featureID, Object object)
	{
		switch (featureID)
		{
			case 165:
				addTableItem((TableItemType) object);
				break;
			default:
				super.add(featureID, object);
				break;
		}
	}

	public void removeAt(int featureID, int indexTo)
	{
		switch (featureID)
		{
			case 165:
				removeTableItemAt(indexTo);
				break;
			default:
				super.removeAt(featureID, indexTo);
				break;
		}
	}

	public void remove(int featureID, Object object)
	{
		switch (featureID)
		{
			case 165:
				removeTableItem((TableItemType) object);
				break;
			default:
				super.remove(featureID, object);
				break;
		}
	}
}
