package com.ibm.bi.platform.moser.common.utils;

import com.ibm.bi.platform.moser.common.generated.metadata.Calculation;
import com.ibm.bi.platform.moser.common.generated.metadata.Filter;
import com.ibm.bi.platform.moser.common.generated.metadata.FolderItemType;
import com.ibm.bi.platform.moser.common.generated.metadata.FolderType;
import com.ibm.bi.platform.moser.common.generated.metadata.ItemNormalizationGroupType;
import com.ibm.bi.platform.moser.common.generated.metadata.ItemNormalizationType;
import com.ibm.bi.platform.moser.common.generated.metadata.ItemType;
import com.ibm.bi.platform.moser.common.generated.metadata.Module;
import com.ibm.bi.platform.moser.common.generated.metadata.MoserObject;
import com.ibm.bi.platform.moser.common.generated.metadata.ObjectType;
import com.ibm.bi.platform.moser.common.generated.metadata.PropertyType;
import com.ibm.bi.platform.moser.common.generated.metadata.QueryItem;
import com.ibm.bi.platform.moser.common.generated.metadata.QuerySubject;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers over the generated metadata model. The unchecked warning is suppressed because
 * getList returns a raw List that callers assign to typed lists.
 */
@SuppressWarnings("unchecked")
public class MoserObjectUtils {

	/**
	 * Joins a feature name and an item name into one override key: feature name "f" and item name
	 * "Sales" give "f.Sales".
	 */
	protected static final String ID_SEPARATOR = "."; //$NON-NLS-1$

	private MoserObjectUtils(){
		//private constructor
	}

	/**
	 * Records a property override keyed by feature name plus item name. Nothing happens for a null
	 * or non-ObjectType object, an object without a module, a module not in override mode, or an
	 * item with a null name. Item must be non-null once those checks pass.
	 */
	public static void propertyOverrideForPropertyType(MoserObject objType, PropertyType item){
		if (objType == null){
			return;
		}
		if (objType instanceof ObjectType){
			ObjectType obj = (ObjectType)objType;
			Module module = MoserObject.getModuleObject(objType);
			if(module == null){
				return;
			}

			if (module.isOverrideMode()){
				if(item.getName() != null){
					setPropertyOverride(obj.getFeatureName(87) + ID_SEPARATOR + item.getName(), obj);
				}
			}
		}
	}

	/**
	 * Like propertyOverrideForPropertyType, but the key is the bare feature name with no item
	 * suffix.
	 */
	public static void propertyOverrideForLocalRef(MoserObject itemHierarchy){
		if (itemHierarchy == null){
			return;
		}
		if (itemHierarchy instanceof ObjectType){
			ObjectType obj = (ObjectType)itemHierarchy;
			Module module = MoserObject.getModuleObject(itemHierarchy);
			if(module == null){
				return;
			}
			if (module.isOverrideMode()){
				setPropertyOverride(obj.getFeatureName(73), obj);
			}
		}
	}

	/**
	 * Marks the override on the nearest ObjectType at or above the given object. No module or
	 * override-mode check is made here; a null object or no ObjectType ancestor does nothing.
	 */
	public static void propertyOverrideForTaxonomyType(MoserObject taxonomyObj){
		ObjectType objType = getObjectTypeParent(taxonomyObj);
		if (objType != null)
			MoserObject.updatePropertyOverride(objType, objType, 246, false);

	}

	public static void propertyOverrideForFacetType(MoserObject facetObj){
		ObjectType objType = getObjectTypeParent(facetObj);
		if (objType != null)
			MoserObject.updatePropertyOverride(objType, objType, 249, false);
	}

	/**
	 * Climbs parents until an ObjectType is found; a null parent ends the climb with null.
	 */
	private static ObjectType getObjectTypeParent(MoserObject obj){
		if (obj == null){
			return null;
		}
		if (obj instanceof ObjectType){
			return (ObjectType)obj;
		}
		else {
			return getObjectTypeParent(obj.getParent());
		}
	}

	/**
	 * Adds the key at most once. If the list already holds "NEW", nothing is added at all. A null
	 * override list counts as empty.
	 */
	private static void setPropertyOverride(String featureName, ObjectType obj){
    	List<String> overrideList = getList(obj.basicGetPropertyOverride());
    	for(String override : overrideList){
    		if(override.equals(featureName)){
    			return;
    		}
    		if("NEW".equals(override)){
    			return;
    		}
    	}
    	obj.addPropertyOverride(featureName);
	}

	/**
	 * Collects all {@link QueryItem} obects contained in the specified list of {@link ItemType} objects.
	 * @param items A List of {@link ItemType} objects.
	 * @return The list of {@link QueryItem} objects.
	 */
	public static List<QueryItem> getQueryItems(List<ItemType> items){
		List<QueryItem> qItems = new ArrayList<>();
		if (items == null){
			return qItems;
		}
		// An entry with a query item is not searched further; only folders are descended into,
		// depth first, so order follows the tree.
		for (ItemType item : items){
			if (item.getQueryItem() != null){
				qItems.add(item.getQueryItem());
			}
			else if (item.getFolder() != null){
				qItems.addAll(getQueryItems(item.getFolder().basicGetItem()));
			}
		}
		return qItems;
	}

	/**
	 * Collects all {@link QueryItem} obects contained in the specified {@link QuerySubject} object.
	 * @param qs QuerySubject for which we return the query items
	 * @return The list of {@link QueryItem} objects.
	 */
	public static List<QueryItem> getQueryItems(QuerySubject qs){
		// qs must be non-null.
		return getQueryItems(qs.basicGetItem());
	}
	
	/**
	 * Same walk as getQueryItems, collecting filters; never returns null.
	 */
	public static List<Filter> getFilters(List<ItemType> items){
		List<Filter> filters = new ArrayList<>();
		if (items == null){
			return filters;
		}
		for (ItemType item : items){
			if (item.getFilter() != null){
				filters.add(item.getFilter());
			}
			else if (item.getFolder() != null){
				filters.addAll(getFilters(item.getFolder().basicGetItem()));
			}
		}
		return filters;
	}
	
	/**
	 * Collects all {@link Filter} objects contained in the specified QuerySubject.
	 * @param qs QuerySubject to parse.
	 * @return The list of {@link Filter} objects.
	 */
	public static List<Filter> getFilters(QuerySubject qs){
		return getFilters(qs.basicGetItem());
	}

	/**
	 * Recursively extracts {@link FolderType} objects from the given {@link Module}
	 * @param module The Module whose FolderType objects will be returned.
	 * @return The list of nested FolderType objects.
	 */
	public static List<FolderType> getFolderTypes(Module module){
		// module must be non-null. Each folder is listed before its nested folders (pre-order).
		List<FolderType> qFolders = new ArrayList<>();
		List<FolderType> folders = module.basicGetMetadataTreeView();
		if(folders != null){
			for (FolderType folder : folders){
				qFolders.add(folder);
				collectFolderTypes(qFolders,folder.basicGetFolderItem());
			}
		}
		return qFolders;
	}

	/**
	 * Recursively collects all {@link FolderType} objects found in the given {@link FolderItemType} list.
	 * @param qFolders The list into which to add the folders
	 * @param folderItems The list of {@link FolderItemType} objects to process.
	 */
	private static void collectFolderTypes(List<FolderType>qFolders, List<FolderItemType> folderItems){
		if (folderItems != null){
			for (FolderItemType folderItem :folderItems){
				FolderType folder = folderItem.getFolder();
				if (folder != null){
					qFolders.add(folder);
					collectFolderTypes(qFolders,folder.basicGetFolderItem());
				}
			}
		}
	}

	/**
	 * Recursively collects the item children for the given object.
	 * This method supports QueryItems, QuerySubjects and Folders.
	 * @param obj The object to process.
	 * @return The List of child objects.
	 */
	public static List<ObjectType> getItems(ObjectType obj){
		// Dispatch is on the getObjectType string, so each cast relies on that string matching the
		// class. Any other type yields an empty list.
		List<ObjectType> qItems = new ArrayList<>();
		String objectType = obj.getObjectType();
		if("QuerySubject".equals(objectType)){
			collectItems(qItems, ((QuerySubject)obj).basicGetItem());
		}
		else if ("QueryItem".equals(objectType)){
			collectItems(qItems, ((QueryItem)obj).basicGetItem());
		}
		else if ("Folder".equals(objectType)){
			collectItems(qItems, ((ItemType.Folder)obj).basicGetItem());
		}
		return qItems;
	}

	/**
	 * Collects all the nested objects of the given {@link ItemType} list (from Folder, Calculation and QueryItem objects)
	 * @param allItems The current list of collected children
	 * @param items New list of ItemTypes to process
	 */
	private static void collectItems(List<ObjectType> allItems, List<ItemType> items){
		// The first non-null member of an entry wins. Only folders, calculations and query items
		// are descended into; each is added before its own children.
		if(items != null){
			for(ItemType item : items){
				if(item.getFilter() != null){
					allItems.add(item.getFilter());
				}
				else if (item.getFolder() != null){
					ItemType.Folder f = item.getFolder();
					allItems.add(f);
					collectItems(allItems, f.basicGetItem());
				}
				else if (item.getItemHierarchy() != null){
					allItems.add(item.getItemHierarchy());
				}
				else if (item.getNamedSet() != null){
					allItems.add(item.getNamedSet());
				}
				else if (item.getCalculation() != null){
					Calculation calc = item.getCalculation();
					allItems.add(calc);
					collectItems(allItems, calc.basicGetItem());
				}
				else if (item.getQueryItem() != null){
					QueryItem qi = item.getQueryItem();
					allItems.add(qi);
					collectItems(allItems, qi.basicGetItem());
				}
			}
		}
	}

	/**
	 * Recursively removes a query item from a list of items
	 * @param items The list of items to process
	 * @param qi The query item to remove
	 */
	private static void removeQueryItem(List<ItemType> items,  QueryItem qi){
		if (items == null){
			return;
		}
		String id = qi.getIdentifier();
		// Walks backwards so removing index i does not shift entries still to be visited. Matching
		// is by identifier, and each query item reached must have a non-null identifier.
		for (int i = items.size() -1; i >= 0; i--){
			ItemType item = items.get(i);
			QueryItem qitem = item.getQueryItem();
			if (qitem != null){
				if (qitem.getIdentifier().equals(id)){
					items.remove(i);
					// The first match ends the loop at this level, so lower-index entries, folders
					// included, are not searched.
					break;
				}
			}
			// A folder left with no items, or already empty, is removed from this list.
			if (item.getFolder() != null){
				removeQueryItem(item.getFolder().basicGetItem(), qi);
				List<ItemType> folderItems = item.getFolder().basicGetItem();
				if (null == folderItems || folderItems.isEmpty()){
					items.remove(i);
				}
			}
		}
	}
	
	/**
	 * Recursively removes a queryItem from the specified QuerySubject
	 * @param qs The QuerySubject in which the item will be removed.
	 * @param qi The QueryItem to remove.
	 */
	public static void removeQueryItem(QuerySubject qs, QueryItem qi){
		removeQueryItem(qs.basicGetItem(), qi);
	}
	
	/**
	 * Recursively collects {@link QueryItem} objects, including those nested in query items and folders
	 * @param items List of items in which to extract the measures.
	 * @return The list of measures contained in the specified items.
	 */
	public static List<QueryItem> getMeasures(List<ItemType> items){
		// Unlike getQueryItems, this also descends into each query item's own nested items, adding
		// the parent before its children.
		List<QueryItem> qItems = new ArrayList<>();
		if (items == null){
			return qItems;
		}
		for (ItemType item : items){
			if (item.getQueryItem() != null){
				qItems.add(item.getQueryItem());
				qItems.addAll(getMeasures(item.getQueryItem().basicGetItem()));
			}
			else if (item.getFolder() != null){
				qItems.addAll(getMeasures(item.getFolder().basicGetItem()));
			}
		}
		return qItems;
	}

	/**
	 * Extracts the measures recursively from the specified QuerySubject.
	 * @param qs The QuerySubject in which the measures will be searched.
	 * @return The list of {@link QueryItem} found.
	 */
	public static List<QueryItem> getMeasures(QuerySubject qs){
		return getMeasures(qs.basicGetItem());
	}

	

	
	public static List<ItemNormalizationGroupType> getItemNormalizationGroups(QuerySubject qs){
		// Returns a new list, so adding or removing entries here leaves the model's group list
		// unchanged; the group objects themselves are shared.
		List<ItemNormalizationGroupType> rt = new ArrayList<>();
		ItemNormalizationType itemNormalization = qs.getItemNormalization();
		if (itemNormalization == null){
			return rt;
		}
		List<ItemNormalizationGroupType> grps = itemNormalization.basicGetItemNormalizationGroup();
		if (grps != null){
			rt.addAll(grps);
		}
		return rt;
	}

	/**
	 * Return the specified list if not null. Return an empty list otherwise.
	 * @param lst The specified list.
	 * @return The original list if not null. An empty list if null.
	 */
	public static List getList(List lst){
		// A non-null argument is returned as the same instance, so changes through the result
		// reach the caller's list. Only the empty list made for null is detached.
		List rt = lst;
		if (rt == null){
			rt = new ArrayList();
		}
		return rt;
	}

}
