/*
 * Keeps a metadata module consistent when an object's identifier changes, and also builds split
 * children of query items and maintains item-normalization groups. updateModuleReference is the
 * entry point for a rename: the object type picks which string references get rewritten, among
 * folder trees, relationship ends and links, ref lists, drill segments, sort items and split
 * definitions. It then recomputes idForExpression values, which are dot-joined identifier paths,
 * and rewrites the expressions of dependent objects through ItemScanner.replaceIdForExpr and the
 * JSON operand lists kept in the "_MUI_expr" property. The collectCandidates methods fill four
 * parallel lists of objects, expressions, types and idForExpressions that share indices;
 * expression rewriting and buildSpec both read them. Split handling clones items from a source
 * query subject or query item under a target query item, and updateSplitRef clears and rebuilds
 * those children. All methods are static and change the module in place.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.bi.platform.moser.common.utils.ItemScanner;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Handle some cascade referential change and validation due to ID change
 *
 */
public class PropertySetter {
	
	/**
	 * Cascades a rename from oldValue to value through the module that owns obj. Nothing happens
	 * when either value is null or both are equal, except that a null new value clears
	 * obj.idForExpression. An object type other than Calculation, Filter, QuerySubject or
	 * QueryItem changes nothing.
	 */
	public static void updateModuleReference(ObjectType obj, String oldValue, String value) {
		if ((oldValue != null) && (value != null) && (!value.equals(oldValue))) {
			String objType = obj.getObjectType();
			if ("Calculation".equals(objType) || "Filter".equals(objType)) {
				Module module = MoserObject.getModuleObject(obj);
				if (module == null) {
					return;
				}

				// With no enclosing query subject the calculation or filter sits at module level,
				// so its idForExpression is just its bare identifier and only folder refs and
				// module-level expressions need rewriting.
				if (getParentQuerySubject(obj) == null) { 
					//Global Calc/Filter
					updateMDTVReference(module.basicGetMetadataTreeView(), oldValue, value);
					obj.idForExpression = value;
					updateExpressionForGlobalCalculationFilter(module, obj, oldValue, value);
				} else {
					//QuerySubject Calc/Filter
					Filter f = (Filter) obj;
					String oldIdForExpr = f.basicGetIdForExpression();
					String newIdForExpr = null;
					// The old idForExpression ends with the old identifier, so cutting that suffix
					// keeps the parent path: "Sales.Amt" with oldValue "Amt" and value "Total"
					// becomes "Sales." + "Total" = "Sales.Total". If the old path is unset or not
					// longer than oldValue, newIdForExpr stays null.
					if ((oldIdForExpr != null) && (oldIdForExpr.length() > oldValue.length())) {
						newIdForExpr = oldIdForExpr.substring(0, oldIdForExpr.length()-oldValue.length()) + value;
						f.idForExpression = newIdForExpr;
					}
					updateExpressionForQueryItem(module, obj, oldIdForExpr, newIdForExpr);
				}
			
			} else if ("QuerySubject".equals(objType)) {
				// change Parents/children/Refs/Relationships/Links/FolderItem/JoinOperation
				Module module = MoserObject.getModuleObject(obj);
				if (module == null) {
					return;
				}

				// Each of these three walks matches the bare subject identifier, which is how
				// folder items, relationship ends and other subjects' ref, join and split lists
				// point at a query subject.
				updateMDTVReference(module.basicGetMetadataTreeView(), oldValue, value);
				updateRelationshipListReference(module.basicGetRelationship(), oldValue, value);
				updateQuerySubjectListReference(module.basicGetQuerySubject(), oldValue, value);

				QuerySubject qs = (QuerySubject) obj;
				// A subject's idForExpression is its identifier, so every nested query item and
				// filter path has to be rebuilt under the new prefix.
				qs.idForExpression = value;
				updateIdForExpression(qs.basicGetItem(), value);
				
				// oldValue is passed because the subject's idForExpression already holds the new
				// value at this point, and candidate collection must still find subjects that
				// reference the old one.
				updateExpressionForQuerySubject(module, obj, oldValue, value);
			}
			
			// Handle change in QueryItem
			// Handle update for queryItem
			// 1) QuerySubject.ItemNormalization
			// 2) Module.DrillGroup
			// 3) Relationship (left/right)
			// 4) QuerySubject.Item
			// 5) QuerySubject.Item.Item.Item (recursive)
			// 6) QuerySubject.Item.FacetDefinition.SOrtList.SortItem
			// 7) Module.QuerySubject.Item.Item...
			else if ("QueryItem".equals(objType)) {
				// oldValue can't be null
				QuerySubject qs = getParentQuerySubject(obj);
				String qsId = null;
				Module module = MoserObject.getModuleObject(qs);
				if (module == null) {
					return;
				}
			
				if (qs != null) {
					qsId = qs.identifier;
					QueryItem qi = (QueryItem) obj;
					String oldIdForExpr = qi.basicGetIdForExpression();
					String newIdForExpr = null;
					// Same suffix swap as the calculation branch: "Orders.Status" renamed from
					// "Status" to "State" gives "Orders.State".
					if ((oldIdForExpr != null) && (oldIdForExpr.length() > oldValue.length())) {
						newIdForExpr = oldIdForExpr.substring(0, oldIdForExpr.length()-oldValue.length()) + value;
						qi.idForExpression = newIdForExpr;
					}
					
					// Item-normalization keys and attributes refer to items by bare identifier, so
					// oldValue/value are used here rather than the full paths.
					updateItemNormalization(qs.getItemNormalization(), oldValue, value);
					List<DrillGroup> drills = module.drillGroup;
					// Drill segments hold the full idForExpression, so they can only be rewritten
					// when a new path was computed above.
					if ((newIdForExpr != null) && (drills != null)) {
						for (DrillGroup dg : drills) {
							if (dg.segment == null) {
								continue;
							}
							for (DrillGroup.Segment sg : dg.segment) {
								if (oldIdForExpr.equals(sg.ref)) {
									sg.ref = newIdForExpr;
								}
							}
						}
					}
					
					// Sort items inside facet definitions use the bare identifier and are searched
					// only within this query subject's item tree.
					updateItemTypeListQueryItemReference(qs.basicGetItem(), oldValue, value);
					
					// Link refs hold bare item identifiers and only mean something relative to the
					// subject named by the relationship end; when the left end names this subject
					// the right end is not examined.
					List<Relationship> relationships = module.relationship;
					if (relationships != null) {
						for (Relationship r : relationships) {
							List<Relationship.Link> links = r.link;
							if ((links == null) || links.isEmpty()) {
								continue;
							}
							
							CardinalityType left = r.left;
							CardinalityType right = r.right;
							
							if (qsId.equals(left.ref)) {
								for (Relationship.Link l : links) {
									if (oldValue.equals(l.leftRef)) {
										l.leftRef = value;
									}
								}
							} else if (qsId.equals(right.ref)) {
								for (Relationship.Link l : links) {
									if (oldValue.equals(l.rightRef)) {
										l.rightRef = value;
									}
								}
							}
						}
					}
					
					// Split definitions in any subject point at a source query item by its full
					// idForExpression.
					if ((newIdForExpr != null) && (module.querySubject != null)) {
						// update split references to this query item
						for (QuerySubject aQS : module.querySubject) {
							updateItemTypeListReference(aQS.basicGetItem(), oldIdForExpr, newIdForExpr);
						}
					}					
					if (newIdForExpr != null) {
						updateExpressionForQueryItem(module, obj, oldIdForExpr, newIdForExpr);
					}

				}
			}
		} else if (value == null){
			obj.idForExpression = null;
		}
	}
	
	/**
	 * Replaces the old bare identifier in every group key and attribute; a missing normalization
	 * or group list is a no-op.
	 */
	private static void updateItemNormalization(ItemNormalizationType itemNorm, String oldId, String newId) {
		if (itemNorm == null) {
			return;
		}
		List<ItemNormalizationGroupType> groups = itemNorm.basicGetItemNormalizationGroup();
		if (groups == null) {
			return;
		}
		for (ItemNormalizationGroupType grp : groups) {
			if ((grp.key != null) && (grp.key.itemRef != null) && (grp.key.itemRef.equals(oldId))) {
				grp.key.itemRef = newId;
			}
			if (grp.attribute == null) {
				continue;
			}
			for (ItemNormalizationGroupType.Attribute attr : grp.attribute) {
				if ((attr.itemRef != null) && (attr.itemRef.equals(oldId))) {
					attr.itemRef = newId;
				}
			}
		}		
	}
	
	/**
	 * Walks a list of items, descending into query-item children and folder contents.
	 */
	private static void updateItemTypeListQueryItemReference(List<ItemType> itemTypes, String oldId, String newId) {
		if (itemTypes == null) {
			return;
		}
		for (ItemType itemType : itemTypes) {
			updateItemTypeQueryItemReference(itemType, oldId, newId);
		}
	}	
	
	/**
	 * An item is handled as a query item if it has one, otherwise as a folder; other item kinds
	 * are ignored.
	 */
	private static void updateItemTypeQueryItemReference(ItemType itemType, String oldId, String newId) {
		QueryItem qi = itemType.getQueryItem();
		if (qi != null) {
			if ((qi.facetDefinition != null) && (qi.facetDefinition.sortList != null) &&
				(qi.facetDefinition.sortList.sortItem != null)) {
				for (SortListType.SortItem s : qi.facetDefinition.sortList.sortItem) {
					if (oldId.equals(s.ref)) {
						s.ref = newId;
					}
				}
			}
			updateItemTypeListQueryItemReference(qi.basicGetItem(), oldId, newId);
			return;
		}
		ItemType.Folder folder = itemType.getFolder();
		if (folder != null) {
			updateItemTypeListQueryItemReference(folder.basicGetItem(), oldId, newId);
			return;
		}
	}
	/**
	 * Climbs the parent chain, skipping folders and query items, until it meets a query subject;
	 * reaching a Module or the top of the tree yields null.
	 */
	public static QuerySubject getParentQuerySubject(MoserObject moserObj) {
		if (moserObj == null) {
			return null;
		}
		MoserObject parent = moserObj.getParent();
		if (parent == null) {
			return null;
		}
		String objType = parent.getObjectType();
		if ("QuerySubject".equals(objType)) {
			return ((QuerySubject)parent);
		} else if ("Module".equals(objType)) {
			return null;
		} else {
			return getParentQuerySubject(parent);
		}
	}
	
	/**
	 * Rewrites folder-item refs equal to oldId in each folder of the list, including folders
	 * nested inside folder items.
	 */
	private static void updateMDTVReference(List<FolderType> mdtv, String oldId, String newId) {
		if (mdtv == null) {
			return;
		}
		for (FolderType folderType : mdtv) {
			updateFolderTypeReference(folderType, oldId, newId);
		}
	}
	
	/**
	 * A folder item can hold both a ref and a nested folder, so the ref is checked before
	 * recursing.
	 */
	private static void updateFolderTypeReference(FolderType folderType, String oldId, String newId) {
		List<FolderItemType> folderItemTypes = folderType.basicGetFolderItem();
		if (folderItemTypes == null) {
			return;
		}
		for (FolderItemType folderItemType : folderItemTypes) {
			String ref = folderItemType.getRef();
			if (oldId.equals(ref)) {
				folderItemType.ref = newId;
			}
			FolderType nestedFolder = folderItemType.getFolder();
			if (nestedFolder == null) {
				continue;
			}
			updateFolderTypeReference(nestedFolder, oldId, newId);
		}
	}

	/**
	 * Rewrites the left and right end refs of each relationship in the list.
	 */
	private static void updateRelationshipListReference(List<Relationship> relationships, String oldId, String newId) {
		if (relationships == null) {
			return;
		}
		for (Relationship relationship : relationships) {
			updateRelationshipReference(relationship, oldId, newId);
		}
	}
	
	private static void updateRelationshipReference(Relationship relationship, String oldId, String newId) {
		updateCardinalityTypeReference(relationship.getLeft(), oldId, newId);
		updateCardinalityTypeReference(relationship.getRight(), oldId, newId);
	}
	
	/**
	 * Only an exact match on the end's ref is replaced.
	 */
	private static void updateCardinalityTypeReference(CardinalityType cardinality, String oldId, String newId) {
		String ref = cardinality.getRef();
		if (oldId.equals(ref)) {
			cardinality.ref = newId;
		}
	}
	
	/**
	 * Applies the subject-ID rename inside every query subject of the list.
	 */
	private static void updateQuerySubjectListReference(List<QuerySubject> querySubjects, String oldId, String newId) {
		if (querySubjects == null) {
			return;
		}
		for (QuerySubject querySubject : querySubjects) {
			updateQuerySubjectReference(querySubject, oldId, newId);
		}
	}
	
	/**
	 * Covers ref, original ref, query-operation refs, join refs and join relationships, then split
	 * definitions inside the item tree.
	 */
	private static void updateQuerySubjectReference(QuerySubject querySubject, String oldId, String newId) {
		List<String> ref = querySubject.basicGetRef();
		updateRefList(ref, oldId, newId);
		
		List<String> orgRef = querySubject.basicGetOriginalRef();
		updateRefList(orgRef, oldId, newId);
		
		QuerySubject.QueryOperation queryOp = querySubject.getQueryOperation();
		if (queryOp != null) {
			updateRefList(queryOp.basicGetQueryRef(), oldId, newId);
		}
		
		QuerySubject.JoinOperation joinOp = querySubject.getJoinOperation();
		if (joinOp != null) {
			updateRefList(joinOp.basicGetQueryRef(), oldId, newId);
			updateRelationshipListReference(joinOp.basicGetRelationship(), oldId, newId);
		}
		
		updateItemTypeListReference(querySubject.basicGetItem(), oldId, newId);
		
	}
	
	/**
	 * Uses index-based set so the list is changed in place and keeps its order; several equal
	 * entries are all replaced.
	 */
	private static void updateRefList(List<String> ref, String oldId, String newId) {
		if (ref == null) {
			return;
		}
		for (int i = 0; i < ref.size(); i++) {
			if (oldId.equals(ref.get(i))) {
				ref.set(i, newId);
			}
		}
	}
	
	/**
	 * Replaces split-definition refs across a nested item tree.
	 */
	private static void updateItemTypeListReference(List<ItemType> itemTypes, String oldId, String newId) {
		if (itemTypes == null) {
			return;
		}
		for (ItemType itemType : itemTypes) {
			updateItemTypeReference(itemType, oldId, newId);
		}
	}
	
	/**
	 * Split refs live on query items; children of query items and folder contents are searched
	 * recursively.
	 */
	private static void updateItemTypeReference(ItemType itemType, String oldId, String newId) {
		QueryItem qi = itemType.getQueryItem();
		if (qi != null) {
			List<SplitType> splits = qi.basicGetSplitDefinition();
			if (splits != null) {
				for (SplitType split : splits) {
					String ref = split.getRef();
					if (oldId.equals(ref)) {
						split.ref = newId;
					}
				}
			}
			updateItemTypeListReference(qi.basicGetItem(), oldId, newId);
			return;
		}
		ItemType.Folder folder = itemType.getFolder();
		if (folder != null) {
			updateItemTypeListReference(folder.basicGetItem(), oldId, newId);
			return;
		}
	}
	
	/**
	 * recursively update ILE of all queryItem/filter
	 * @param items : ItemType list
	 * @param parentIdForExpr: ILE of the parent item or query subject
	 */
	public static void updateIdForExpression(List<ItemType> items, String parentIdForExpr) {
		// Rebuilds paths top-down: with parent "Sales", query item "Amt" becomes "Sales.Amt" and
		// its child "Cur" becomes "Sales.Amt.Cur". Folders add no segment, and filters get a path
		// but have no children walked.
		if (items == null) {
			return;
		}
		String newIdforExpr;
		for (ItemType itm : items) {
			QueryItem qi = itm.getQueryItem();
			if (qi != null) {
				newIdforExpr = parentIdForExpr + "." + qi.getIdentifier();
				qi.idForExpression = newIdforExpr;
				
				updateIdForExpression(qi.basicGetItem(), newIdforExpr);
			} else {
				Filter flt = itm.getFilter();
				if (flt != null) {
					newIdforExpr = parentIdForExpr + "." + flt.getIdentifier();
					flt.idForExpression = newIdforExpr;
				} else {
					ItemType.Folder folder = itm.getFolder();
					if (folder != null) {
						updateIdForExpression(folder.basicGetItem(), parentIdForExpr);
					}
				}
			}
		}
	}
	
	/**
	 * when a queryItem/filter is deleted from Model, lots of cross reference clean up needs to be done.
	 */
	public static void resetReferencedObject(Module module, String qiId, String qiIdForExpression, String qsId) {
						
		// Detaches resolved link and drill-segment targets that pointed at the deleted item, by
		// setting the referenced object to null; the stored ref strings are left as they are.
		List<Relationship> relationships = module.relationship;
		if (relationships != null) {
			for (Relationship r : relationships) {
				List<Relationship.Link> links = r.link;
				if ((links == null) || links.isEmpty()) {
					continue;
				}
				
				CardinalityType left = r.left;
				CardinalityType right = r.right;
				
				// Link refs are bare item identifiers, so the relationship end must name the
				// item's subject before a link matches; the right end is examined only when the
				// left does not match.
				if (qsId.equals(left.ref)) {
					for (Relationship.Link l : links) {
						if (qiId.equals(l.leftRef)) {
							l.setReferencedObjectLeft(null);
						}
					}
				} else if (qsId.equals(right.ref)) {
					for (Relationship.Link l : links) {
						if (qiId.equals(l.rightRef)) {
							l.setReferencedObjectRight(null);
						}
					}
				}
			}
		}
		
		List<DrillGroup> drills = module.drillGroup;
		// Drill segments are matched by the full idForExpression, so this part is skipped when
		// that value is null.
		if ((qiIdForExpression != null) && (drills != null)) {
			for (DrillGroup dg : drills) {
				List<DrillGroup.Segment> segs = dg.segment;
				if (segs == null) {
					continue;
				}
				for (DrillGroup.Segment sg : segs) {
					if (qiIdForExpression.equals(sg.ref)) {
						sg.setReferencedObject(null);
					}
				}
			}			
		}
		
	}
	
	/**
	 * for cases of References and Expression of local calculation/fiter, Split Target QueryItem/Filter,
	 * the idForExpression may not match the content of corresponding references/multiple identifiers in Expression.
	 * In that case, idForExpression needs to be adjusted so that it can be used for matching reference/
	 * Identifiers inside the Expression.
	 * @param obj
	 */
	public static void resolveIdForExpression(BaseObjectType obj) {
		// Works only in override mode. For a query item or filter the path is rebuilt from
		// identifiers walking up: the own identifier, then each query-item ancestor, stopping at a
		// query subject (included) or a Module. Folders add nothing. A filter "F" under item "A"
		// under subject "S" collects [F, A, S] and gives "S.A.F". An empty identifier anywhere
		// leaves idForExpression unchanged.
		if (obj == null) {
			return;
		}
		Module module = MoserObject.getModuleObject(obj);
		if ((module == null) ||(!module.isOverrideMode())) {
			return;
		}
		
		String objType = obj.getObjectType();
		if ("QuerySubject".equals(objType)) {
			obj.idForExpression = ((QuerySubject)obj).identifier;
		} else if ("Calculation".equals(objType)) {
			obj.idForExpression = ((Calculation)obj).identifier;
		} else if ("QueryItem".equals(objType) || "Filter".equals(objType)) {
			String id = ((ObjectType)obj).identifier;
			if ((id == null) || id.isEmpty()) {
				return;
			}
			List<String> parts = new ArrayList<String>();
			parts.add(id);
			MoserObject parent = obj.getParent();
			while (parent != null) {
				objType = parent.getObjectType();
				if ("Module".equals(objType)) {
					break;
				} else if ("QuerySubject".equals(objType)) {
					id = ((QuerySubject)parent).identifier;
					if ((id == null) || id.isEmpty()) {
						return;
					}
					parts.add(id);
					break;
				} else if ("QueryItem".equals(objType)) {
					id = ((QueryItem)parent).identifier;
					if ((id == null) || id.isEmpty()) {
						return;
					}
					parts.add(id);
				}
				parent = parent.getParent();
			}
			StringBuilder sb = new StringBuilder();
			// Parts were collected child-first, so they are joined in reverse with dots.
			int s = parts.size()-1;
			for (int i = s; i >= 0; i--) {
				if (i != s) {
					sb.append(".");
				}
				sb.append(parts.get(i));
			}
			obj.idForExpression = sb.toString();
		}
	}
	
	public static boolean isEmptyRef(String v) {
		// Treats null, empty and the three spellings of "none" as no reference.
		return (v == null) || v.isEmpty() || ("none".equals(v)) || ("None".equals(v)) || ("NONE".equals(v));
	}
	
	/**
	 * Flattens folders but does not descend into query-item children, so only items at the top of
	 * the folder structure are returned.
	 */
	public static List<QueryItem> getAllQueryItemsInItems(List<ItemType> items) {
		List<QueryItem> qItems = new ArrayList<QueryItem>();
		if (items == null) {
			return qItems;
		}
		for (ItemType item : items) {
			if (item.queryItem != null) {
				qItems.add(item.queryItem);
			} else if (item.folder != null) {
				qItems.addAll(getAllQueryItemsInItems(item.folder.item));
			}
		}
		return qItems;
	}
	
	public static List<QueryItem> getAllQueryItemsInQuerySubject(QuerySubject qs) {
		return getAllQueryItemsInItems(qs.item);
	}
	
	/**
	 * Reset Reference QueryItem of Split on Source QueryItem
	 * @param module
	 * @param srcQI : split source
	 * @param bset : should Be false when the srcQI will be deleted
	 */
	protected static void resetSplitToQueryItem(Module module, QueryItem srcQI, boolean bset) {
		// Finds every other query item whose first split definition refers to srcQI's
		// idForExpression, clears its children, and rebuilds them from srcQI when bset is true. A
		// source without idForExpression matches nothing, so the method returns early.
		String idForExpr = srcQI.idForExpression;
		List<SplitType> sp;
		
		if ((idForExpr == null) || (idForExpr.isEmpty())) {
			return;
		}
		// Split definitions beyond the first are not examined.
		for (QuerySubject aQS : module.querySubject) {
			for (QueryItem aQI : getAllQueryItemsInQuerySubject(aQS)) {
				if (srcQI.equals(aQI)) {
					continue;
				}
				sp = aQI.splitDefinition; 
				if ((sp != null) && (!sp.isEmpty()) && (idForExpr.equals(sp.get(0).ref))) {
					
					if (aQI.item!=null) {
						aQI.item.clear();
					}
					if (bset) {
						addQueryItemsForSplit(srcQI, aQI);
					}
				}
			}
		}

		
	}
	/**
	 * Implement cascade changes of Split Reference
	 * @param obj : hopefully a SplitType
	 * @param oldValue
	 * @param newValue
	 */
	protected static void updateSplitRef(MoserObject obj, String oldValue, String newValue) {
		// Empty-like values are normalised first, so a change between null and "None" counts as no
		// change.
		boolean bOldEmpty = isEmptyRef(oldValue);
		boolean bNewEmpty = isEmptyRef(newValue);

		if ((bOldEmpty && bNewEmpty) || ((!bOldEmpty) && (!bNewEmpty) && (newValue.equals(oldValue)))) {
			return;
		}
		
		SplitType splitDef = (SplitType) obj;
		
		// Only reference-style split definitions trigger a rebuild.
		if (!InstanceType.REFERENCE.equals(splitDef.instanceType)) {
			return;
		}
		
		Module module = MoserObject.getModuleObject(splitDef); 
		if ((module == null) || (!module.isOverrideMode())) {
			return;
		}

		// parent should be a QueryItem
		MoserObject parent = splitDef.getParent();
		if ((parent == null) || (!"QueryItem".equals(parent.getObjectType()))) {
			return;
		}
		String[] parts;
		
		QueryItem targetQueryItem = (QueryItem) parent;
		// The label and the target's children are reset before either branch, so a failed lookup
		// below leaves the target with no split children and a null label.
		splitDef.folderLabel = null;
		
		if (targetQueryItem.item != null) {
			targetQueryItem.item.clear(); //Split will recreate the structure
		}
		
		// Going from a value to none: if the old value was a bare subject ID, other splits that
		// copied this item's children are emptied without being rebuilt.
		if (bNewEmpty) {				
			if (!bOldEmpty) { //from value to None
				parts = oldValue.split("\\.");
				if (parts.length == 1) {
					//Reset Reference QueryItem of other Split on this QueryItem
					resetSplitToQueryItem(module, targetQueryItem, false);
				} 
			}
			return;
		} 

		// One part means a query subject identifier; more parts mean a query item path whose first
		// part names its subject, so "Orders.Status" looks up subject "Orders".
		parts = newValue.split("\\.");
		if (parts.length == 1) {
			// the new Reference is a QuerySubject ID
			splitDef.folderLabel = splitToQuerySubject(targetQueryItem, splitDef, module, parts[0]);
				
			//Reference QueryItem of other Split is cleared. They need to be reset;
			resetSplitToQueryItem(module, targetQueryItem, true);
				
		} else {
			splitDef.folderLabel = splitToComparableQueryItem(targetQueryItem, splitDef, module, parts[0], newValue);				
		}
	
	}

	/**
	 * Returns the first subject whose identifier or idForExpression equals id, or null.
	 */
	protected static QuerySubject getQuerySubjectById(Module module, String id) {
		if (module.querySubject == null) {
			return null;
		}
		for (QuerySubject qs : module.querySubject) {
			if (id.equals(qs.identifier) || id.equals(qs.idForExpression)) {
				return qs;
			}
		}
		return null;
	}
	
	/**
	 * Assign missing idForExpression values of query items/filters and collect the query items by idForExpression
	 * @param parentId
	 * @param items
	 * @param allQueryItems
	 */
	public static void ensureIdForExpression(String parentId, List<ItemType> items, HashMap<String, QueryItem> allQueryItems) {
		// Fills only missing paths; existing idForExpression values are kept even when they differ
		// from parentId + "." + identifier. The map is keyed by idForExpression, so a later
		// duplicate path overwrites an earlier one. Folders pass the parent path through
		// unchanged; filters are given paths but not put in the map.
		if (items == null) {
			return;
		}
		for (ItemType itm : items) {
			if (itm.queryItem != null) {
				if (itm.queryItem.idForExpression == null) {
					itm.queryItem.idForExpression = parentId + "." + itm.queryItem.identifier;
				}
				
				allQueryItems.put(itm.queryItem.idForExpression, itm.queryItem);
				
				if (itm.queryItem.item != null) {
					ensureIdForExpression(itm.queryItem.idForExpression, itm.queryItem.item, allQueryItems);
				}
			} else if (itm.filter != null) {
				if (itm.filter.idForExpression == null) {
					itm.filter.idForExpression = parentId + "." + itm.filter.identifier;
				}
			} else if (itm.folder != null) {
				ensureIdForExpression(parentId, itm.folder.item, allQueryItems);
			}
		}
	}

	/**
	 * Determine if a queryItem needs to be replicated: true when the query subject has a
	 * UNIQUE, INDEPENDENT Key whose query item has a data type compatible with the given queryItem
	 * @param qi
	 * @param qs
	 * @param allQueryItems
	 * @return
	 */
	private static boolean needCloneQueryItem(QueryItem qi, QuerySubject qs, HashMap<String, QueryItem> allQueryItems) {
		// Looks up each unique, independent key by the subject identifier plus the key's item ref,
		// e.g. "Orders" + "." + "OrderId" = "Orders.OrderId", and answers true for the first one
		// whose data type is compatible with qi.
		if (qs.itemNormalization == null) {
			return false;
		}
		if (qs.itemNormalization.itemNormalizationGroup == null) {
			return false;
		}
		QueryItem foundQI;
		String idforexpr;

		for (ItemNormalizationGroupType g : qs.itemNormalization.itemNormalizationGroup) {
			if (g.key == null) {
				continue;
			}
			if ((g.key.getKeyConstraint() == KeyConstraintType.UNIQUE) && 
				(g.key.getKeyComposition() == KeyCompositionType.INDEPENDENT)) {
				idforexpr = qs.identifier + "." + g.key.itemRef; 
				foundQI = allQueryItems.get(idforexpr);
				if ((foundQI != null) && compatibleDT(qi, foundQI)) {
					// found a query item that is the key of a unique group and compatible with the source query item
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Compatible pairs are string with string, integer or decimal with either, and date or
	 * datetime with either; every other pair, or any null type, gives false.
	 */
	protected static boolean compatibleDT(QueryItem qi, QueryItem foundQI) {
		if ((qi.highlevelDatatype != null) && (foundQI.highlevelDatatype != null)) {
			if ((qi.highlevelDatatype == HighLevelDataType.STRING) && (foundQI.highlevelDatatype == HighLevelDataType.STRING)){
				return true;
			} else {
				if ((qi.highlevelDatatype == HighLevelDataType.INTEGER) || (qi.highlevelDatatype == HighLevelDataType.DECIMAL)) {
					return ((foundQI.highlevelDatatype == HighLevelDataType.INTEGER) || (foundQI.highlevelDatatype == HighLevelDataType.DECIMAL));				
				} else if ((qi.highlevelDatatype == HighLevelDataType.DATE) || (qi.highlevelDatatype == HighLevelDataType.DATETIME)) {
					return ((foundQI.highlevelDatatype == HighLevelDataType.DATE) || (foundQI.highlevelDatatype == HighLevelDataType.DATETIME));
				}
			}
		}

		return false;
	}
	
	/**
	 * split a query item based on a query subject. All child items of the query subject
	 * will be replicated to target queryItem
	 * @param targetQueryItem
	 * @param splitDef
	 * @param module
	 * @param qsId
	 * @return
	 */
	public static String splitToQuerySubject(QueryItem targetQueryItem, SplitType splitDef, Module module, String qsId) {
		// Copies the source subject's filters, and its query items when cloning is needed, under
		// the target query item. It returns the subject's label for the split's folder label, or
		// null when the subject is missing or has no items.
		QuerySubject sourceQuerySubject = getQuerySubjectById(module, qsId);
		if (sourceQuerySubject == null) {
			return null;
		}
		
		if ((sourceQuerySubject.item == null) || sourceQuerySubject.item.isEmpty()) {
			return null;
		}
		
	
		
		HashMap<String, QueryItem> allQueryItems = new HashMap<String, QueryItem>(); 
		// Makes sure every source item has a path, because copied query items use that path as
		// their new expression.
		ensureIdForExpression(sourceQuerySubject.identifier, sourceQuerySubject.item, allQueryItems);
		
		ItemType newItm;
		
		String parentIdForExpr = targetQueryItem.getIdForExpression();
		// Decides once for all items whether query items are copied or whether only filters are
		// carried over.
		boolean bNeedCloneQueryItem = needCloneQueryItem(targetQueryItem, sourceQuerySubject, allQueryItems);  
		
		for (ItemType itm : sourceQuerySubject.item) {
			try {
				newItm = (ItemType) itm.clone();
				// b[0] records that something was converted and b[1] that something must be left
				// out; flags are per top-level item, so one query item left out inside a folder
				// drops that whole folder.
				boolean[] b = new boolean[]{false, false};
				adjustExpressionOfQueryItemFilter(newItm, b, parentIdForExpr, bNeedCloneQueryItem);
				if ((b[0]) && (!b[1])) {
					//adjusted item is added to the target query item
					if (targetQueryItem.item == null) {
						targetQueryItem.item = new ArrayList<ItemType>();
					}
					targetQueryItem.item.add(newItm);
					// Re-parents the clone so parent walks from it reach the target query item.
					newItm._parent = targetQueryItem;
				}
			} catch (CloneNotSupportedException e) {
				// this shall never happen
			}
		}
		return sourceQuerySubject.label;
	}
	
	/**
	 * filter an ItemType of Query Subject, rewrite the ILE of the filter/queryItem to match the ILE of target QueryItem
	 * @param item
	 * @param b[0]: indicates the item is converted
	 * @param b[1]: indicates nameset/hierarchy should be omitted
	 * @param pId target queryItem ILE
	 * @param bNeedCloneQueryItem 
	 */
	protected static void adjustExpressionOfQueryItemFilter(ItemType item, boolean[] b, String pId, boolean bNeedCloneQueryItem) {
		// A kept query item becomes a reference whose expression is the source path and whose path
		// sits under pId: source "Orders.Status" under target "Sales.Split" gives expression
		// "Orders.Status" and idForExpression "Sales.Split.Status". Named sets and hierarchies are
		// always left out.
		if ( (item.namedSet != null) || (item.itemHierarchy != null) || ((!bNeedCloneQueryItem) && (item.queryItem != null))
			) {
			b[1] = true;
		} else {
			if (item.queryItem != null) {
				b[0] = true;
				item.queryItem.expression = item.queryItem.idForExpression;
				item.queryItem.idForExpression = pId +"."+item.queryItem.identifier;
				item.queryItem.instanceType = InstanceType.REFERENCE;
				
				if (item.queryItem.item != null) {
					for (ItemType t : item.queryItem.item) {
						// Children are placed under the rewritten path of their parent query item.
						adjustExpressionOfQueryItemFilter(t, b, item.queryItem.idForExpression, bNeedCloneQueryItem);
					}
				}
				
			} else  if (item.filter != null){
				b[0] = true;
				item.filter.idForExpression = pId+"."+item.filter.identifier;
				item.filter.instanceType = InstanceType.REFERENCE;
			} else if ((item.folder != null) && (item.folder.item != null)){
				for (ItemType t : item.folder.item) {
					adjustExpressionOfQueryItemFilter(t, b, pId, bNeedCloneQueryItem);
				}
			}
		}
	}
	
	/**
	 * make a refernce to a QueryItem, or clone a queryItem to target queryItem as split
	 * @param targetQueryItem
	 * @param splitDef
	 * @param module
	 * @param qsId
	 * @param idforexprSrcQueryItem
	 * @return
	 */
	public static String splitToComparableQueryItem(QueryItem targetQueryItem, SplitType splitDef, Module module, String qsId, String idforexprSrcQueryItem) {
		// A split that refers to the target query item itself produces nothing.
		String idforexprTarget = targetQueryItem.getIdForExpression();
		if (idforexprSrcQueryItem.equals(idforexprTarget)) {
			return null;
		}
		
		QuerySubject srcQuerySubject = getQuerySubjectById(module, qsId);
		if (srcQuerySubject == null) {
			return null;
		}
		
		HashMap<String, QueryItem> allQueryItems = new HashMap<String, QueryItem>(); 
		// The map gives a path lookup over the source subject's query items, filling any missing
		// paths first.
		ensureIdForExpression(srcQuerySubject.identifier, srcQuerySubject.item, allQueryItems);
		
		QueryItem srcQueryItem = allQueryItems.get(idforexprSrcQueryItem);
		if (srcQueryItem == null) {
			return null;
		}
		return addQueryItemsForSplit(srcQueryItem, targetQueryItem);
		
	}
	
	/**
	 * Turns each filter under the source query item into a query item under the target. A
	 * top-level item holding a query item, named set or hierarchy anywhere is skipped as a whole.
	 * Returns the source label, or null when the source has no children.
	 */
	protected static String addQueryItemsForSplit(QueryItem srcQueryItem, QueryItem targetQueryItem) {
		if ((srcQueryItem.item == null) || srcQueryItem.item.isEmpty()) {
			return null;
		}
		try {
			// The stripped clone is a template, so generated query items don't inherit the
			// target's children or split definitions.
			QueryItem targetQIClone = (QueryItem) targetQueryItem.clone();
			targetQIClone.item = null;
			targetQIClone.splitDefinition = null;
			
			ItemType newItm;
			for (ItemType itm : srcQueryItem.item) {
				newItm = (ItemType) itm.clone();
				boolean[] b = new boolean[]{false, false};
				adjustExpressionFromFilterToQueryItem(newItm, b, targetQIClone, srcQueryItem);
				if ((b[0]) && (!b[1])) {
					//filter converted to query item
					if (targetQueryItem.item == null) {
						targetQueryItem.item = new ArrayList<ItemType>();
					}
					targetQueryItem.item.add(newItm);
					newItm._parent = targetQueryItem;
				}
			}
		} catch (CloneNotSupportedException e) {
			// this shall never happen
		}
		return srcQueryItem.label;

	}
	
	/**
	 * convert a filter from srcQueryItem to the queryItem of targetQI
	 * @param item
	 * @param b[0]: indicates the item is converted
	 * @param b[1]: indicates nameset/hierarchy should be omitted
	 * @param targetQI
	 * @param srcQueryItem
	 */
	protected static void adjustExpressionFromFilterToQueryItem(ItemType item, boolean[] b,
			QueryItem targetQI, QueryItem srcQueryItem) {
		// Each filter is replaced in place by a query item cloned from the template: filter "High"
		// under target "Amount" gets label "High [Amount]", path target path + ".High", and a case
		// expression built on the filter's idForExpression.
		if ( (item.getNamedSet() != null) || (item.getItemHierarchy() != null) || (item.getQueryItem() != null)
				) {
				b[1] = true;
		} else if (item.filter != null) {
			b[0] = true;
			try {
				QueryItem newQI = (QueryItem) targetQI.clone();
				newQI.identifier = item.filter.identifier;
				newQI.instanceType = InstanceType.REFERENCE;
				if (item.filter.label != null) {
					newQI.label = item.filter.label + " ["+targetQI.label+"]";
				}
				
				newQI.expression = "case when " + item.filter.idForExpression + " then #$_this.parent.idForExpression# end";
				newQI.ref = null;
				newQI.idForExpression = targetQI.idForExpression+"."+newQI.identifier;
				
				// The filter slot is cleared so the item holds only the new query item.
				item.queryItem = newQI;
				newQI._parent = item;
				item.filter = null;
			} catch (CloneNotSupportedException e) {
				//never happens since queryItem implements clonable
			}
		} else  if ((item.folder != null) && (item.folder.item != null)){
			for (ItemType t : item.folder.item) {
				adjustExpressionFromFilterToQueryItem(t, b, targetQI, srcQueryItem);
			}
		}
	}
	
	/**
	 * For each module-level calculation and filter other than obj: without a JSON operand list the
	 * expression text is rewritten directly. With one, only the first operand equal to oldId is
	 * replaced and saved back before the text is rewritten; a candidate whose operands lack oldId
	 * is left untouched.
	 */
	private static void updateExpressionForGlobalCalculationFilter(Module module, ObjectType obj, String oldId, String newId) {	

		ArrayList<ObjectType> candidates = new ArrayList<ObjectType>();
		ArrayList<String> exprs = new ArrayList<String>();
		ArrayList<String> types = new ArrayList<String>();
		ArrayList<String> idforExprs = new ArrayList<String>();
		
		collectCandidatesForGlobaleCalculationFilter(module, obj, candidates, exprs, types, idforExprs);
		for (int i = 0; i < candidates.size(); i++) {
			ObjectType o = candidates.get(i);
			String objType = types.get(i);
			JSONObject jFunc = getJSONFunctionDef(o);
			if ((jFunc == null) || (jFunc.get("elementOperands") == null)) {
				updateExpressionStringForGlobalCalculationFilter(o, objType, exprs.get(i), idforExprs.get(i), oldId, newId);
			} else {
				//General func
				JSONArray ops = (JSONArray) jFunc.get("elementOperands");
				int j;
				boolean b = false;
				for (j = 0; j < ops.size(); j++) {
					if (oldId.equals(ops.get(j))) {
						ops.set(j, newId);
						b = true;
						break;
					}
				}
				if (b) {
					updateJSONFunctionDef(o, jFunc);
					updateExpressionStringForGlobalCalculationFilter(o, objType, exprs.get(i), idforExprs.get(i), oldId, newId);
				}
			}
			
		}
	}

	@SuppressWarnings("unchecked")
	private static void updateExpressionForQuerySubject(Module module, ObjectType obj, String oldId, String newId) {	

		ArrayList<ObjectType> candidates = new ArrayList<ObjectType>();
		ArrayList<String> exprs = new ArrayList<String>();
		ArrayList<String> types = new ArrayList<String>();
		ArrayList<String> idforExprs = new ArrayList<String>();
		
		collectCandidatesForQuerySubject(module, obj, candidates, exprs, types, idforExprs, oldId);
		for (int i = 0; i < candidates.size(); i++) {
			ObjectType o = candidates.get(i);
			String objType = types.get(i);
			JSONObject jFunc = getJSONFunctionDef(o);
			if ((jFunc == null) || (jFunc.get("elementOperands") == null)) {
				updateExpressionStringForQuerySubject(o, objType, exprs.get(i), idforExprs.get(i), oldId, newId);
			} else {
				//General func
				JSONArray ops = (JSONArray) jFunc.get("elementOperands");
				int j;
				boolean b = false;
				String idforexpr; String[] parts;
				for (j = 0; j < ops.size(); j++) {
					idforexpr = (String)ops.get(j);
					// split takes a regex, so the dot is escaped to split on a literal dot.
					parts = idforexpr.split("\\.");
					if ((parts.length <= 1) || (!oldId.equals(parts[0]))) {
						continue;
					}
					parts[0] = newId;
					StringBuilder sb = new StringBuilder();
					String newElem;
					for (int k = 0; k < parts.length; k++) {
						if (k != 0) {
							sb.append(".");
						}
						sb.append(parts[k]);
					}
					newElem = sb.toString();
					ops.set(j, newElem);
					b = true;
					break;
				}
				if (b) {
					updateJSONFunctionDef(o, jFunc);
					updateExpressionStringForQuerySubject(o, objType, exprs.get(i), idforExprs.get(i), oldId, newId);
				}
			}
			
		}
	
	}

	/**
	 * Same flow as for a query subject, but operands are compared with the whole old path and
	 * replaced by the whole new path.
	 */
	private static void updateExpressionForQueryItem(Module module, ObjectType obj, String oldIdforExpr, String newIdforExpr) {
		
		ArrayList<ObjectType> candidates = new ArrayList<ObjectType>();
		ArrayList<String> exprs = new ArrayList<String>();
		ArrayList<String> types = new ArrayList<String>();
		ArrayList<String> idforExprs = new ArrayList<String>();
		
		// null makes the collector use the subject's current idForExpression to find referencing
		// subjects.
		collectCandidatesForQuerySubject(module, obj, candidates, exprs, types, idforExprs, null);
		for (int i = 0; i < candidates.size(); i++) {
			ObjectType o = candidates.get(i);
			String objType = types.get(i);
			JSONObject jFunc = getJSONFunctionDef(o);
			if ((jFunc == null) || (jFunc.get("elementOperands") == null)) {
				updateExpressionStringForQueryItem(o, objType, exprs.get(i), idforExprs.get(i), oldIdforExpr, newIdforExpr);
			} else {
				//General func
				JSONArray ops = (JSONArray) jFunc.get("elementOperands");
				int j;
				boolean b = false;
				for (j = 0; j < ops.size(); j++) {
					if (oldIdforExpr.equals(ops.get(j))) {
						ops.set(j, newIdforExpr);
						b = true;
						break;
					}
				}
				if (b) {
					updateJSONFunctionDef(o, jFunc);
					updateExpressionStringForQueryItem(o, objType, exprs.get(i), idforExprs.get(i), oldIdforExpr, newIdforExpr);
				}
			}
			
		}
	
	}
	
	/**
	 * The function definition is the JSON stored in the "_MUI_expr" property.
	 */
	private static JSONObject getJSONFunctionDef(ObjectType o) {
		return getJSONPropertyValue(o, "_MUI_expr");
	}
	
	@SuppressWarnings("unchecked")
	private static JSONObject getJSONPropertyValue(ObjectType o, String propName) {
		List<PropertyType> props = o.basicGetProperty();
		if (props == null) {
			return null;
		}
		JSONObject jFunc = null;
		
		String funcStr;
		for (PropertyType p : props) {
			if (propName.equals(p.getName())) {
				funcStr = p.getValue();
				if (funcStr != null) {
					try {
						jFunc = (JSONObject) JSONObject.parse(funcStr);
					} catch (Exception e) {
						//skip
					}
				}
				break;
			}
		}
		
		return jFunc;
		
	}

	/**
	 * Writes the serialized JSON into the first "_MUI_expr" property; if serialization fails the
	 * old value stays.
	 */
	private static void updateJSONFunctionDef(ObjectType o, JSONObject j) {
		List<PropertyType> props = o.basicGetProperty();
		if (props == null) {
			return;
		}
		
		for (PropertyType p : props) {
			if ("_MUI_expr".equals(p.getName())) {
				try {
					p.value = j.serialize();
				} catch (Exception e) {
					//skip;
				}
				break;
			}
		}		
	}
	
	/**
	 * A null result from the scanner leaves the expression as it is.
	 */
	private static void updateExpressionStringForGlobalCalculationFilter(ObjectType targetObj, String targetObjType,
			String targetExpr, String targetIdforExpr, String oldId, String newId) {
		String newExpr = ItemScanner.replaceIdForExpr(targetObjType, targetExpr, targetIdforExpr, 
					"Calculation", oldId, newId);
	
		if (newExpr != null) {
			if ("Calculation".equals(targetObjType)) {
				((Calculation)targetObj).expression = newExpr;
			} else {
				((Filter)targetObj).expression = newExpr;
			}
		}
		
	}
	
	/**
	 * The cast uses the object's real type, because the candidate lists record subject-level
	 * filters under the type "QueryItem".
	 */
	private static void updateExpressionStringForQuerySubject(ObjectType targetObj, String targetObjType,
			String targetExpr, String sameQS, String oldId, String newId) {
		
		String newExpr = ItemScanner.replaceIdForExpr(targetObjType, targetExpr, sameQS, 
				"QuerySubject", oldId, newId);
		if (newExpr != null) {
			String realObjType = targetObj.getObjectType(); 
			if ("Calculation".equals(realObjType)) {
				((Calculation)targetObj).expression = newExpr;
			} else if ("Filter".equals(realObjType)) {
				((Filter)targetObj).expression = newExpr;
			} else if ("QueryItem".equals(realObjType)) {
				((QueryItem)targetObj).expression = newExpr;
			}
		}
		
	}
	
	/**
	 * Same rewrite for a query item path change; the real object type again picks the cast.
	 */
	private static void updateExpressionStringForQueryItem(ObjectType targetObj, String targetObjType,
			String targetExpr, String targetIdforExpr, String oldIdforExpr, String newIdforExpr) {
		String newExpr = ItemScanner.replaceIdForExpr(targetObjType, targetExpr, targetIdforExpr, "QueryItem", oldIdforExpr, newIdforExpr);
		if (newExpr != null) {
			String realObjType = targetObj.getObjectType(); 
			if ("Calculation".equals(realObjType)) {
				((Calculation)targetObj).expression = newExpr;
			} else if ("Filter".equals(realObjType)) {
				((Filter)targetObj).expression = newExpr;
			} else if ("QueryItem".equals(realObjType)) {
				((QueryItem)targetObj).expression = newExpr;
			}
		}
	}
	
	/**
	 * Applies new expressions precomputed per idForExpression to the collected candidates and only
	 * then sets the identifier, so candidate collection still sees the pre-rename state. A null
	 * map skips straight to the identifier change.
	 */
	public static void setIdentifier(ObjectType obj, String value, HashMap<String, String> idforExprToNewExpr) {
		if (idforExprToNewExpr != null) {
			ArrayList<ObjectType> candidates = new ArrayList<ObjectType>();
			ArrayList<String> exprs = new ArrayList<String>();
			ArrayList<String> types = new ArrayList<String>();
			ArrayList<String> idforExprs = new ArrayList<String>();
			collectCandidates(obj, candidates, exprs, types, idforExprs);
			
			String newExpr;
			for (int i = 0; i < candidates.size(); i++) {
				newExpr = idforExprToNewExpr.get(idforExprs.get(i));
				if (newExpr != null) {
					String objType = types.get(i);
					if ("Calculation".equals(objType)) {
						Calculation c = (Calculation)candidates.get(i);
						c.setExpression(newExpr);
					} else if ("Filter".equals(objType)) {
						Filter f = (Filter)candidates.get(i);
						f.setExpression(newExpr);
					} else if ("QueryItem".equals(objType)) {
						QueryItem qi = (QueryItem)candidates.get(i);
						qi.setExpression(newExpr);
					}
				}
			}
		}
		
		obj.setIdentifier(value);
	}


	/**
	 * Returns the JSON request built by buildSpec, or null when there is no module, no current
	 * identifier or path, no change, or no candidate expression.
	 */
	public static String getExtractIdentifiersSpec(ObjectType obj, String value) {
		String oldIdForExpr = obj.idForExpression;
		String oldValue = obj.identifier;
		Module module = MoserObject.getModuleObject(obj); 
		if ((module == null) || (oldValue == null) || (oldIdForExpr == null)) {
			return null;
		}
		if (oldValue.equals(value)) {
			return null;
		}
		
		String objType = obj.getObjectType();
		ArrayList<ObjectType> candidates = new ArrayList<ObjectType>();
		ArrayList<String> exprs = new ArrayList<String>();
		ArrayList<String> types = new ArrayList<String>();
		ArrayList<String> idforExprs = new ArrayList<String>();
		
		collectCandidates(obj, candidates, exprs, types, idforExprs);
		if (candidates.isEmpty()) {
			return null;
		}
		return buildSpec(oldIdForExpr, objType, value, exprs, types, idforExprs);
	}
	
	/**
	 * Dispatches on object type; other types, or an object outside a module, leave the lists
	 * empty.
	 */
	protected static void collectCandidates(ObjectType obj, ArrayList<ObjectType> candidates, 
			ArrayList<String> exprs, ArrayList<String> types, ArrayList<String> idforExprs) {
		 
		Module module = MoserObject.getModuleObject(obj);
		if (module == null) {
			return;
		}

		String objType = obj.getObjectType();
		if ("Calculation".equals(objType) || "Filter".equals(objType)) {
			collectCandidatesForGlobaleCalculationFilter(module, obj, candidates, exprs, types, idforExprs);
		} else if ("QuerySubject".equals(objType)) {
			collectCandidatesForQuerySubject(module, obj, candidates, exprs, types, idforExprs, null);
		} else if ("QueryItem".equals(objType)) {
			collectCandidatesForQuerySubject(module, obj, candidates, exprs, types, idforExprs, null);
		}
	}

	/**
	 * A candidate needs both a non-empty expression and a non-empty path.
	 */
	protected static boolean objectWithExpr(String expr, String idForExpr) {
		return ((expr != null) && (!expr.isEmpty()) && (idForExpr != null) && (!idForExpr.isEmpty()));
	}
	
	/**
	 * Adds module-level calculations and filters that have expressions, leaving out obj itself.
	 */
	protected static void collectCandidatesForGlobaleCalculationFilter(Module module, ObjectType obj, 
			ArrayList<ObjectType> candidates, ArrayList<String> exprs, ArrayList<String> types, ArrayList<String> idforExprs) {
		List<Calculation> calcs = module.basicGetCalculation(); 
		if (calcs != null) {
			for (Calculation c : calcs) {
				if ((c.equals(obj)) || (!objectWithExpr(c.expression, c.idForExpression))) {
					continue;
				}
				candidates.add(c);
				exprs.add(c.expression);
				types.add("Calculation");
				idforExprs.add(c.idForExpression);
			}
		}
		List<Filter> filters = module.basicGetFilter();
		if (filters != null) {
			for (Filter f : filters) {
				if ((f.equals(obj)) || (!objectWithExpr(f.expression, f.idForExpression))) {
					continue;
				}
				candidates.add(f);
				exprs.add(f.expression);
				types.add("Filter");
				idforExprs.add(f.idForExpression);
			}
		}
	}

	/**
	 * Returns query-item and filter entries, flattening folders; children of query items are not
	 * included.
	 */
	public static List<ItemType> getItemsWithQueryItemFilter(List<ItemType> items) {
		List<ItemType> rtItems = new ArrayList<ItemType>();
		if (items == null) {
			return rtItems;
		}
		for (ItemType item : items) {
			if ((item.getQueryItem() == null) && (item.getFilter() == null)) {
				if (item.getFolder() != null) {
					rtItems.addAll(getItemsWithQueryItemFilter(item.getFolder().basicGetItem()));
				}
			} else {
				rtItems.add(item);
			}
		}
		
		return rtItems;
	}
	
	/**
	 * Gathers expressions that could mention the renamed object: other items and filters of the
	 * same subject, the subject's own filters, non-calculated query items of subjects that
	 * reference this subject, and every module calculation and filter. oldQSId overrides the
	 * subject path when the subject's idForExpression has already been changed.
	 */
	protected static void collectCandidatesForQuerySubject(Module module, ObjectType obj, 
			ArrayList<ObjectType> candidates, ArrayList<String> exprs, ArrayList<String> types, ArrayList<String> idforExprs, String oldQSId) {
		String tp = obj.getObjectType();
		QuerySubject qs = null;
		String oldQSIdforExpr = null;
		if ("QuerySubject".equals(tp)) {
			qs = (QuerySubject) obj;
			if (oldQSId != null) {
				oldQSIdforExpr = oldQSId;
			} else {
				oldQSIdforExpr = qs.idForExpression;
			}
		} else if ("QueryItem".equals(tp) || "Filter".equals(tp)) {
			qs = getParentQuerySubject(obj);
			oldQSIdforExpr = qs.idForExpression;
		} else {
			return;
		}
		
		// Without a subject path nothing can be matched, so no candidate is collected.
		if (oldQSIdforExpr == null) {
			return;
		}
		for (ItemType item : getItemsWithQueryItemFilter(qs.basicGetItem())) {
			QueryItem qi = item.getQueryItem();
			if (qi != null) {
				if ((qi.equals(obj)) || (!objectWithExpr(qi.expression, qi.idForExpression))) {
					continue;
				}
				candidates.add(qi);
				exprs.add(qi.expression);
				types.add("QueryItem");
				idforExprs.add(qi.idForExpression);
				
			} else {
				Filter df = item.getFilter(); 
				// Item-level filters are recorded under the type "QueryItem".
				if ((!df.equals(obj)) && objectWithExpr(df.expression, df.idForExpression)) {
					candidates.add(df);
					exprs.add(df.expression);
					types.add("QueryItem");
					idforExprs.add(df.idForExpression);
				}
			}
		}
		
		//check Filter
		List<Filter> embeddedFilters = qs.basicGetFilter(); 
		if (embeddedFilters != null) {
			for (Filter ef : embeddedFilters) {
				if ((objectWithExpr(ef.expression, ef.idForExpression))) {
					candidates.add(ef);
					exprs.add(ef.expression);
					types.add("QueryItem");
					idforExprs.add(ef.idForExpression);
				}
			}
		}
		
		//Check reference QueryItem of other QuerySubjects excluding calculated column
		
		List<QuerySubject> allQSs = module.basicGetQuerySubject();
		if (allQSs != null) {
			for (QuerySubject aQS : allQSs) {
				// Only subjects that reference this one by ref list or join ref can mention its
				// items in their query-item expressions.
				if ((!aQS.equals(qs)) && (hasReference(aQS, qs, oldQSIdforExpr))) {
					for (ItemType item : getItemsWithQueryItemFilter(aQS.basicGetItem())) {
						QueryItem qi = item.getQueryItem(); 
						if ((qi != null)  && (qi.regularAggregate != RegularAggregateType.CALCULATED)){
							if (objectWithExpr(qi.expression, qi.idForExpression)) {
								candidates.add(qi);
								exprs.add(qi.expression);
								types.add("QueryItem");
								idforExprs.add(qi.idForExpression);
							}
						}
					}
				}
			}
		}
		
		//Check reference query item of all Calculation/Filter within Module
		List<Calculation> calcs = module.basicGetCalculation(); 
		if (calcs != null) {
			for (Calculation c : calcs) {
				if (objectWithExpr(c.expression, c.idForExpression)) {
					candidates.add(c);
					exprs.add(c.expression);
					types.add("Calculation");
					idforExprs.add(c.idForExpression);
					
				}
			}
		}
		
		List<Filter> filters = module.basicGetFilter();
		if (filters != null) {
			for (Filter f : filters) {
				if ((objectWithExpr(f.expression, f.idForExpression))) {
					candidates.add(f);
					exprs.add(f.expression);
					types.add("Filter");
					idforExprs.add(f.idForExpression);
				}
			}
		}
		
	}
	
	/**
	 * Checks plain refs and join-operation refs for the old subject path; original refs and
	 * query-operation refs are not consulted.
	 */
	protected static boolean hasReference(QuerySubject aQS, QuerySubject qs, String oldQSId) {
		List<String> refs = aQS.basicGetRef(); 
		if (refs != null) {
			if (refs.contains(oldQSId)) {
				return true;
			}
		}
		
		QuerySubject.JoinOperation joinOp = aQS.getJoinOperation();
		if (joinOp != null) {
			refs = joinOp.basicGetQueryRef();
			if (refs != null) {
				if (refs.contains(oldQSId)) {
					return true;
				}
			}
		
		}
		return false;
	}
	

	/**
	 * Produces {"moserFunctionType":"extractIdentifiers","expressions":[...],"feedback":"..."}
	 * where feedback is a string holding a JSON object with escaped quotes.
	 */
	public static String buildSpec(String oldIdForExpr, String objType, String newId, 
			ArrayList<String> exprs, ArrayList<String> types, ArrayList<String> idforExprs) {
		
		// {"moserFunctionType":"extractIdentifiers", "expressions" :[], "feedback":{}}
		return "{"+wrapQuote("moserFunctionType")+":"+wrapQuote("extractIdentifiers")+","+
				buildExpressions(exprs)+"," +
				buildFeedback(oldIdForExpr, objType, newId, types, idforExprs) +"}";
	}
	
	/**
	 * Each expression becomes a quoted element of the "expressions" array, in candidate order.
	 */
	private static String buildExpressions(ArrayList<String> exprs) {
		StringBuilder sb1 = new StringBuilder();
		int i;
	
		for (i = 0; i < exprs.size(); i++) {
			if (i > 0) {
				sb1.append(",");
			}
			sb1.append(wrapQuote(exprs.get(i)));
		}
		return wrapQuote("expressions") +":["+sb1.toString()+"]";
	}

	/**
	 * Lists each candidate's path and type inside the feedback string, after the renamed object's
	 * old path, type and new identifier.
	 */
	private static String buildFeedback(String oldIdForExpr, String objType, String newId, ArrayList<String> types, ArrayList<String> idforExprs) {
		
		StringBuilder sb1 = new StringBuilder();
		int i;

		for (i = 0; i < idforExprs.size(); i++) {
			if (i > 0) {
				sb1.append(",");
			}
			sb1.append("{");
			sb1.append(wrapSlashQuote("idForExpression"));
			sb1.append(":");
			sb1.append(wrapSlashQuote(idforExprs.get(i)));
			sb1.append(",");
			sb1.append(wrapSlashQuote("type"));
			sb1.append(":");
			sb1.append(wrapSlashQuote(types.get(i)));
			sb1.append("}");
		}
		
		return wrapQuote("feedback")+":"+wrapQuote(
				"{"+wrapSlashQuote("idForExpression")+":"+wrapSlashQuote(oldIdForExpr)+","+
				   wrapSlashQuote("type")+":"+wrapSlashQuote(objType)+","+
				   wrapSlashQuote("newIdentifier")+":"+wrapSlashQuote(newId)+","+
				   wrapSlashQuote("expressions")+":["+sb1.toString()+"]"+
                "}");
	}
	
	/**
	 * Adds quotes around the value as given; the content is not escaped.
	 */
	private static String wrapQuote(String s) {
		return "\"" + s + "\"";
	}

	/**
	 * Produces \" on each side, so the text can sit inside the quoted feedback string.
	 */
	private static String wrapSlashQuote(String s) {
		return "\\\"" + s + "\\\"";
	}

	/**
	 * return "dirty" flag
	 * @param qs
	 * @param existingQI
	 * @return
	 */
	public static boolean cleanQuerySubjectItemNormalization(QuerySubject qs, List<String> existingQI) {
		// Drops normalization attributes and groups that refer to items not in existingQI, and
		// returns true when anything was removed.
		ItemNormalizationType itemNorm = qs.itemNormalization;
		if (itemNorm == null) {
			return false;
		}
		
		List<ItemNormalizationGroupType> grps = itemNorm.itemNormalizationGroup;
		if ((grps == null) || (grps.isEmpty())) {
			return false;
		}
		// No surviving items means no group can survive either, so the whole normalization is
		// dropped.
		if (existingQI.isEmpty()) {
			//All can be removed
			qs.itemNormalization = null;
			return true;
		}
		boolean bChanged = false;
		// Iterates over a copy because groups are removed from grps inside the loop.
		ArrayList<ItemNormalizationGroupType> lst = new ArrayList<ItemNormalizationGroupType>();
		for (ItemNormalizationGroupType g : grps) {
			lst.add(g);
		}
		boolean bDelGrp;
		String gpId;
		List<String> paranetGrps, otherParanetGrps;
		for (ItemNormalizationGroupType ag : lst) {
			bDelGrp = false;
			List<ItemNormalizationGroupType.Attribute> attrs = ag.attribute;
			ItemNormalizationGroupType.Key k = ag.key;
			if ((attrs != null) && (!attrs.isEmpty())) {
				int sz = attrs.size();
				// Removes from the end so the indices still to visit stay valid.
				for (int i = sz-1; i >= 0; i--) {
					if (!existingQI.contains(attrs.get(i).itemRef)) {
						bChanged = true;
						attrs.remove(i);
					}
				}
			}
			// A group with a key goes when its key item is gone; a keyless group goes only when it
			// has no attributes left.
			if (k != null) {
				bDelGrp = (!existingQI.contains(k.itemRef));
			} else {
				bDelGrp = ((attrs == null) || (attrs.isEmpty()));	
			}
			
			if (bDelGrp) {
				// group needs to be removed
				bChanged = true;
				gpId = ag.identifier;
				paranetGrps = ag.parentGroupRef;
				
				int idx = grps.indexOf(ag);
				if (idx >= 0) {
					grps.remove(idx);
				}
				// Children of a removed group inherit its parents without duplicates: with A
				// parent of B and B parent of C, removing B leaves C with parent A.
				for (ItemNormalizationGroupType otherGrp : grps) {
					otherParanetGrps = otherGrp.parentGroupRef;
					if ((otherParanetGrps != null) && (!otherParanetGrps.isEmpty()) && otherParanetGrps.contains(gpId)) {
						idx = otherParanetGrps.indexOf(gpId);
						if (idx >= 0) {
							otherParanetGrps.remove(idx);
						}
						if (paranetGrps != null) {
							for (String sg : paranetGrps) {
								if (!otherParanetGrps.contains(sg)) {
									otherParanetGrps.add(sg);
								}
							}
						}
					}
				}
			} 
		}
		// Removing every group leaves nothing to keep, so the normalization itself is removed.
		if (grps.isEmpty()) {
			bChanged = true;
			qs.itemNormalization = null;
		}
		return bChanged;
	}
	
	/**
	 * Places a new visible, non-calculated query item with a "_MUI_expr" definition into an
	 * item-normalization group. With a simple primary-key group it is added there unless already
	 * present; otherwise it joins the first group that covers every item the definition refers to.
	 */
	public static void addQueryItemToItemNormalization(QuerySubject qs, QueryItem queryItem, ObjectFactory objectFactory) {
		if ((queryItem.hidden != null) && queryItem.hidden) {
			return;
		}
		
		if (qs.itemNormalization == null) {
			return;
		}
		if ((qs.itemNormalization.itemNormalizationGroup == null) || qs.itemNormalization.itemNormalizationGroup.isEmpty()) {
			return;
		}
		
		JSONObject jFunc = getJSONFunctionDef(queryItem);
		if (jFunc == null) {
			return;
		}
		
		if (RegularAggregateType.CALCULATED== queryItem.regularAggregate) {
			return;
		}
		
		ItemNormalizationGroupType pkGrp = getSimplePrimaryKeyGroup(qs.itemNormalization.itemNormalizationGroup);
		
		if (pkGrp != null) {
			if (queryItem.identifier.equals(pkGrp.key.itemRef)) {
				return;
			}
			if (pkGrp.attribute != null) {
				for (ItemNormalizationGroupType.Attribute attr : pkGrp.attribute) {
					if (queryItem.identifier.equals(attr.itemRef)) {
						return;
					}
				}
			}
			
			//Simple primary key
			addNewAttributeToGroup(objectFactory, pkGrp, queryItem);
		} else {
			//APply DMR logic if inferable
			String func = (String)jFunc.get("func");
			// Custom calculations take their item IDs from the expression text; split items use
			// the "_MUI_splitOrigin" definition when it exists.
			boolean bGetIdsFromExpr = "customCalculation".equals(func);
			if ("split".equals(func)) {
				JSONObject jP = getJSONPropertyValue(queryItem, "_MUI_splitOrigin");
				if (jP != null) {
					jFunc = jP;
				}
			}
			HashMap<String, String> allIds = new HashMap<String, String>();
			ArrayList<String> idList = new ArrayList<String>();
				
			if (!bGetIdsFromExpr) {
				// Any reference that is not "item" or "subject.item" for this subject stops the
				// method without change.
				if (!getIdsFromPropertyJSONValue(idList, allIds, jFunc, qs.getIdentifier())) {
					return;
				}
			} else {
					
				List<String[]> ids = ItemScanner.collectIdentifiers(queryItem.getExpression());
				for (String[] id : ids) {
					if (!addQueryItemIdParts(idList, id, allIds, qs.getIdentifier())) {
						return;
					} 
				}
			}
			
			if (idList.size() == 0) {
				return;
			}
			
			int n;
			for (ItemNormalizationGroupType grp : qs.itemNormalization.itemNormalizationGroup) {
				n = 0;
				if ((grp.key != null) && (grp.key.itemRef != null) && (allIds.containsKey(grp.key.itemRef))) {
					n++;
				}
				if ((grp.attribute != null) && (!grp.attribute.isEmpty())) {
					for (ItemNormalizationGroupType.Attribute a : grp.attribute) {
						if ((a.itemRef != null) && (allIds.containsKey(a.itemRef))) {
							n++;
						}
					}
				}
				// n counts group refs found in the ID set; with IDs {A, B}, a group keyed on A
				// with attribute B gives n = 2 = size, so the item joins it.
				if (n == idList.size()) {
					addNewAttributeToGroup(objectFactory, grp, queryItem);
					return;
				}
			}
		}
		
		return;
	}
	
	/**
	 * The new attribute refers to the item by bare identifier and uses the MINIMUM operator.
	 */
	protected static void addNewAttributeToGroup(ObjectFactory objectFactory, ItemNormalizationGroupType pkGrp,
			QueryItem queryItem) {
		ItemNormalizationGroupType.Attribute newAttr = objectFactory.createItemNormalizationGroupTypeAttribute();
		newAttr.itemRef = queryItem.identifier;
		newAttr.sqlOperator = SqlOperatorType.MINIMUM;
		pkGrp.addAttribute(newAttr);

	}
	
	/**
	 * With one group, it qualifies when its key is unique. With several, every group needs an
	 * identifier and a key, exactly one key must be unique and not independent with parents,
	 * non-unique groups must have no attributes, and the unique group's single-parent chain must
	 * cover all groups. Three groups chained PK→B→C give nChain = 3 and qualify.
	 */
	protected static ItemNormalizationGroupType getSimplePrimaryKeyGroup(List<ItemNormalizationGroupType> grps) {

		if (grps.size() == 1) {
			ItemNormalizationGroupType g = grps.get(0);
			if (g.key == null) {
				return null;
			}
			if (g.key.getKeyConstraint() == KeyConstraintType.UNIQUE) {
				return g;
			} else {
				return null;
			}
		} else {
			ItemNormalizationGroupType pkGrp = null;
			HashMap<String, ItemNormalizationGroupType> idToGrp = new HashMap<String, ItemNormalizationGroupType>();
			
			for (ItemNormalizationGroupType g : grps) {
				if (g.identifier == null) {
					return null;
				}
				if (g.key == null) {
					return null;
				}
				if (g.key.getKeyConstraint() == KeyConstraintType.UNIQUE) {
					if ((g.parentGroupRef != null) && (!g.parentGroupRef.isEmpty()) && (g.key.getKeyComposition() == KeyCompositionType.INDEPENDENT)) {
						return null;
					}
					if (pkGrp != null) {
						return null;
					}
					pkGrp = g;
				} else if (!((g.attribute == null) || g.attribute.isEmpty())) {
					return null;
				}
				idToGrp.put(g.identifier, g);
			}
			
			if (pkGrp != null) {
				int nChain = 1;
				List<String> parentGrps = pkGrp.parentGroupRef; 
				while ((parentGrps != null) && (!parentGrps.isEmpty())) {
					if (parentGrps.size() > 1) {
						return null;
					}
					nChain++;
					// Follows the single parent link up one level per pass.
					parentGrps = idToGrp.get(parentGrps.get(0)).parentGroupRef;
				}
				if (nChain != grps.size()) {
					return null;
				}
			}
			return pkGrp;
		}
	}
	
	/**
	 * retrieve DMR JSON, return list and map of ids ref by expression
	 * @param idList
	 * @param allIds
	 * @param jFunc
	 * @param qsId
	 * @return
	 */
	@SuppressWarnings("unchecked")
	protected static boolean getIdsFromPropertyJSONValue(ArrayList<String> idList, HashMap<String, String> allIds, JSONObject jFunc, String qsId) {
		// Collects IDs from "basedOnMoserObjectId", "basedOnMoserObject", "elementOperands" and
		// "originalColumnIdentifier", in that order. Returns false as soon as one is not of this
		// subject's form, or when jFunc is null; empty operand strings are skipped.
		if (jFunc == null) {
			return false;
		}
		String basedObjId = (String) jFunc.get("basedOnMoserObjectId");
		if ((basedObjId != null) && !basedObjId.isEmpty()) {
			if (!addQueryItemId(idList, basedObjId, allIds, qsId)) {
				return false;
			}
		}
		
		String basedObj = (String) jFunc.get("basedOnMoserObject");
		if ((basedObj != null) && !basedObj.isEmpty()) {
			if (!addQueryItemId(idList, basedObj, allIds, qsId)) {
				return false;
			}
		}
		
		JSONArray operands = (JSONArray) jFunc.get("elementOperands");
		if (operands != null) {
			String sId;
			for (Object o : operands) {
				sId = (String) o;
				if (!sId.isEmpty() && !addQueryItemId(idList, sId, allIds, qsId)) {
					return false;
				}
			}
		}
		
		String orgId = (String) jFunc.get("originalColumnIdentifier");
		if ((orgId != null) && !orgId.isEmpty()) {
			if (!addQueryItemId(idList, orgId, allIds, qsId)) {
				return false;
			}
		}
		
		return true;
		
	}
	
	/**
	 * Splits on a literal dot and hands the parts on.
	 */
	protected static boolean addQueryItemId(ArrayList<String> idList, String basedObj, HashMap<String, String> allIds, String qsId) {
		String[] parts = basedObj.split("\\.");
		return addQueryItemIdParts(idList, parts, allIds, qsId);
	}
	
	/**
	 * add the query item id of "itemId" or "qsId.itemId" parts; false for any other form
	 * @param idList
	 * @param parts
	 * @param allIds
	 * @param qsId
	 * @return
	 */
	protected static boolean addQueryItemIdParts(ArrayList<String> idList, String[] parts, HashMap<String, String> allIds, String qsId) {
		// With qsId "Orders": "Status" and "Orders.Status" both add "Status", while "Other.Status"
		// or three parts give false. IDs are added once, and idList keeps first-seen order.
		if (parts.length == 1) {
			if (!allIds.containsKey(parts[0])) {
				allIds.put(parts[0], parts[0]);
				idList.add(parts[0]);
			}
		} else 	if ((parts.length == 2) && parts[0].equals(qsId)) {
			if (!allIds.containsKey(parts[1])) {
				allIds.put(parts[1], parts[1]);
				idList.add(parts[1]);
			}
		} else {
			return false;
		}
		return true;
	}

}
