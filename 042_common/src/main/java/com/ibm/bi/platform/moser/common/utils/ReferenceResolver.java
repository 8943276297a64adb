/*
 * Turns the string references in a Module's metadata into direct object links. It walks the
 * module's query subjects, metadata tree view, drill groups and relationships, and looks each
 * target up by identifier or by idForExpression. resolve switches override mode off and then runs
 * five passes in a fixed order: item hierarchy local refs, the tree view, drill segments,
 * relationships and facet definitions. The tree-view pass sets referenced objects, builds dotted
 * idForExpression values and caches a flattened object list on the module. Cardinality and segment
 * lookups later fall back on the defLinks that pass resolved. The lookup helpers search item trees
 * depth first and return the first match, and bindMoserObject chains them to bind a dotted id.
 */
package com.ibm.bi.platform.moser.common.utils;

import com.ibm.bi.platform.moser.common.generated.metadata.BaseObjectType;
import com.ibm.bi.platform.moser.common.generated.metadata.BaseQueryItemType;
import com.ibm.bi.platform.moser.common.generated.metadata.Calculation;
import com.ibm.bi.platform.moser.common.generated.metadata.CardinalityType;
import com.ibm.bi.platform.moser.common.generated.metadata.DefLinkType;
import com.ibm.bi.platform.moser.common.generated.metadata.DrillGroup;
import com.ibm.bi.platform.moser.common.generated.metadata.FacetType;
import com.ibm.bi.platform.moser.common.generated.metadata.Filter;
import com.ibm.bi.platform.moser.common.generated.metadata.FolderItemType;
import com.ibm.bi.platform.moser.common.generated.metadata.FolderType;
import com.ibm.bi.platform.moser.common.generated.metadata.InstanceType;
import com.ibm.bi.platform.moser.common.generated.metadata.ItemHierarchy;
import com.ibm.bi.platform.moser.common.generated.metadata.ItemType;
import com.ibm.bi.platform.moser.common.generated.metadata.LocalRefType;
import com.ibm.bi.platform.moser.common.generated.metadata.Module;
import com.ibm.bi.platform.moser.common.generated.metadata.MoserObject;
import com.ibm.bi.platform.moser.common.generated.metadata.NamedSet;
import com.ibm.bi.platform.moser.common.generated.metadata.ObjectType;
import com.ibm.bi.platform.moser.common.generated.metadata.QueryItem;
import com.ibm.bi.platform.moser.common.generated.metadata.QuerySubject;
import com.ibm.bi.platform.moser.common.generated.metadata.Relationship;
import com.ibm.bi.platform.moser.common.generated.metadata.SortListType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Static-only utility: the private constructor blocks instances, and all state lives in the Module
 * objects passed in, which every pass changes in place.
 */
public class ReferenceResolver {
	
	/**
	 * Splits qualified ids at the first occurrence (getFirstPart/getSecondPart) and joins prefixes
	 * in resolveShortenedRootMember and bindMoserObject; other joins below write "." literally.
	 */
	public static final String ID_SEPARATOR = ".";
    /**
     * In resolveSegment, a ref starting with "ES." has this leading part stripped when the segment
     * identifier is written in bracket form.
     */
    public static final String EMBEDDED_MODULE_ALIAS = "ES";
    public static final String MODULE_ALIAS_PREFIX = "M";
    public static final String RESOLVED_BASE_MODULE_ALIAS_PREFIX = "__Base";
    public static final String IMPORT_ALL = "*";
    
	public static final String PROP_NEW = "NEW";
	public static final String PROP_LABEL = "label";
	public static final String PROP_COMMENT = "comment";
	public static final String PROP_DESCRIPTION = "description";
	public static final String PROP_LOCALREF = "localRef";
	public static final String PROP_PROPERTY_DOT = "property.";
	public static final String PROP_SCREENTIP = "screenTip";
	public static final String PROP_ISHIDDEN = "hidden";
	public static final String PROP_FORMAT = "format";
	public static final String PROP_TAXONOMY = "taxonomy";
	public static final String PROP_USAGE = "usage";
	public static final String PROP_REGULARAGGREGATE = "regularAggregate";
	public static final String PROP_FACETDEFINITION = "facetDefinition";
	public static final String PROP_IMPORTED = "Imported";


    private ReferenceResolver() {
        // do not instantiate
    }
    
    /**
     * Resolve Moser object references from the module specified.
     * 
     * @param module the module to be resolved.
     */
    static public void resolve(Module module) {
    	// Turn Off override mode when we re-resolve the references.  Restore when we're done.
    	if (module == null) {
    		return;
    	}
    	// Saved so the caller's setting comes back after the passes; every setter called below
    	// (setReferencedObject, setIdForExpression, setLabel, setRootMember, setRef) runs with
    	// override mode off.
    	boolean overrideMode = module.isOverrideMode();
    	module.setOverrideMode(false);
    	
        // resolve qisHierarchy/@props="localRef"
        resolveItemHierarchyLocalRef(module);

        // resolve actual references for MDTV
        resolveMDTVReferences(module);

        // resolve actual references for the segments in the drill hierarchies.
        resolveSegmentReferences(module);

        // Cardinalities are resolved first inside each relationship, because the link pass reads
        // the query subjects they point to.
        resolveRelationships(module);
        // Facet refs are matched by plain identifier within the owning query subject, so this pass
        // does not rely on the composed ids.
        resolveFacetDef(module);
        
        // turn back if it was on.
    	module.setOverrideMode(overrideMode);
    }

    /**
     * Covers only query subjects held directly by the module; each one is the lookup scope for
     * every facet definition found under it.
     */
    private static void resolveFacetDef(Module module) {
        if (module == null) {
            return;
        }
        List<QuerySubject> querySubjects = module.basicGetQuerySubject();
        if (querySubjects != null) {
            for (QuerySubject querySubject : querySubjects) {
                resolveFacetDefFromQuerySubject(querySubject);
            }
        }
	}

    /**
     * Each top-level item is walked with this same qs, so a facet's sort and context refs can only
     * bind to items of the query subject that contains the facet.
     */
    private static void resolveFacetDefFromQuerySubject(QuerySubject qs) {
        if (qs == null) {
            return;
        }
        
        // Notes:
        // inner items may have facetDefn too
        
        List<ItemType> queryItemTypeList = qs.basicGetItem();
        if (queryItemTypeList != null) {
        	for (ItemType queryItemType : queryItemTypeList) {
        		resolveFacetDefFromItemType(queryItemType, qs);
        	}
        } // else: null qiList
    }
    
    /**
     * Binds the sort items and context of one item's facet definition by plain identifier
     * (isIdForExprn false) within qs. An item without a facet definition is left as is.
     */
    private static void resolveFacetDefFromQueryItemDirect(QueryItem item, QuerySubject qs) {
        if (item == null) {
            return;
        }
        FacetType ft = item.getFacetDefinition();
        if (ft == null) {
        	return;
        }
    
    	SortListType sl = ft.getSortList();
    	if (sl != null) {
    		List<SortListType.SortItem> sortItems = sl.basicGetSortItem();
    			if (sortItems != null) {
    			for (SortListType.SortItem sortItem : sortItems) {
    				// Only sort items that are still unlinked are looked up, so links from an
    				// earlier run are kept; a ref that is not found leaves the item unlinked and
    				// it is retried on the next resolve.
    				if (sortItem.getReferencedObject() == null) {
    					String ref = sortItem.getRef();
    					BaseQueryItemType qi = getQueryItemByIdAndQuerySubject(ref, qs, false);
    					if (qi != null) {
    						sortItem.setReferencedObject(qi);
    					} // else: not found
    				}
    			} // end of for ...
    		}
    	} // else: no sortlist set
    	
    	// now, check the Context
    	FacetType.Context context = ft.getContext();
    	// The context is also looked up only while unlinked, but unlike the sort items it is
    	// assigned even when the lookup returns null.
    	if (context != null && context.getReferencedObject() == null) {
    		String ref = context.getRef();
			BaseQueryItemType qi = getQueryItemByIdAndQuerySubject(ref, qs, false);
			context.setReferencedObject(qi); // if not found, it will be null, which is ok.
    	}
    } 

    
    
    /**
     * An ItemType can hold a query item, a folder or both, and each is checked; the elements of
     * item lists must be non-null because queryItemType is dereferenced without a check.
     */
    private static void resolveFacetDefFromItemType(ItemType queryItemType, QuerySubject qs) {
        // note: we only resolve FacetDefn if the refObj is NULL
    	
        QueryItem queryItem = queryItemType.getQueryItem();
        if (queryItem != null) {
            resolveFacetDefFromItem(queryItem, qs);
        }

        // check embedded folder
        ItemType.Folder nestedFolder = queryItemType.getFolder();
        if (nestedFolder != null) {
            resolveFacetDefFromFolder(nestedFolder, qs);
        }
    }

    /**
     * The item's own facet definition is handled before its child items, so facets at any depth
     * below a query item are resolved against the same qs.
     */
    private static void resolveFacetDefFromItem(QueryItem item, QuerySubject qs) {
        resolveFacetDefFromQueryItemDirect(item, qs);
        
        List<ItemType> queryItems = item.basicGetItem();
        if (queryItems != null) {
        	for (ItemType queryItemType : queryItems) {
        		resolveFacetDefFromItemType(queryItemType, qs);
        	}
        } // else: null list of Items
	}
    
    /**
     * Folders add no scope of their own: their items resolve against the enclosing query subject.
     */
    private static void resolveFacetDefFromFolder(ItemType.Folder folder, QuerySubject qs) {
        List<ItemType> queryItemTypeList = folder.basicGetItem();
        if (queryItemTypeList != null) {
        	for (ItemType queryItemType : queryItemTypeList) {
        		resolveFacetDefFromItemType(queryItemType, qs);
        	}
        } // else: null reference for folder item list
	}

	/**
	 * Each relationship is resolved against the whole module, so a cardinality can name any module
	 * query subject or tree-view defLink.
	 */
	private static void resolveRelationships(Module module) {
        if (module == null) {
            return;
        }

        List<Relationship> relationships = module.basicGetRelationship();
        if (relationships != null) {
            for (Relationship relationship : relationships) {
                resolveRelationship(relationship, module);
            }
        } // else: list not found
    }

    /**
     * Resolve actual references of querysubjects in both cardinality left/right and the
     * queryitems in link left/right.  If we have references via node refs, like defLink,
     * they will be resolved.
     * 
     * @param relationship
     */
    public static void resolveRelationship(Relationship relationship, Module module) {
    	resolveCardinalityType(relationship.getLeft(), module);
    	resolveCardinalityType(relationship.getRight(), module);
    	resolveRelationshipLink(relationship);
    }

    /**
     * Public so that a single relationship's links can be rebound after its cardinalities already
     * hold resolved query subjects.
     */
    public static void resolveRelationshipLink(Relationship relationship) {

        if (relationship == null) {
            return;
        }
        
        // we may have NULL for getLeft/getRight.
        if ((relationship.getLeft() == null) || (relationship.getRight() == null)) {
            return;
        }

        // get the resolved querysubjects of both sides.
        QuerySubject resolvedObjLeft = (QuerySubject) relationship.getLeft().getReferencedObject();
        QuerySubject resolvedObjRight = (QuerySubject) relationship.getRight().getReferencedObject();

        resolveRelationshipLinkByQuerySubjects(resolvedObjLeft, resolvedObjRight, relationship);
    }
    
    /**
     * Every link is rebound on each call, even one that already holds objects. Refs are matched by
     * plain identifier inside the matching side's query subject, and a null side yields null,
     * which clears that end of the link.
     */
    private static void resolveRelationshipLinkByQuerySubjects(QuerySubject resolvedObjLeft,
			QuerySubject resolvedObjRight, Relationship relationship) {
    		
    	List<Relationship.Link> links = relationship.basicGetLink();
    	if (links == null) {
    		return;
    	}
		for (Relationship.Link link : links) {
			link.setReferencedObjectLeft(getQueryItemByIdAndQuerySubject(link.getLeftRef(), resolvedObjLeft, false));
			link.setReferencedObjectRight(getQueryItemByIdAndQuerySubject(link.getRightRef(), resolvedObjRight, false));
		}
	}

	/**
	 * Looks first for a module query subject whose identifier equals ref, then for a tree-view
	 * defLink whose idForExpression equals ref exactly, and takes that defLink's target. Example:
	 * a defLink "Sales" in a folder "M1" gets idForExpression "M1.Sales", so ref "M1.Sales" binds
	 * to the query subject behind it. When neither matches, null is stored, which replaces any
	 * earlier binding.
	 */
	public static void resolveCardinalityType(CardinalityType cardinality, Module module) {
        if ((cardinality == null) || (module == null)) {
            return;
        }

        String ref = cardinality.getRef();
        MoserObject resolveObj = getQuerySubjectById(ref, module);
        if (resolveObj == null) {
            DefLinkType defLinkType = getDefLinkByIdForExpression(ref, module, false);
            if (defLinkType != null) {
                resolveObj = defLinkType.getReferencedObject(); // a qs resolved from a node ref
            }
        }
        cardinality.setReferencedObject(resolveObj);
    }
    
    /**
     * Get a defLink item from MDTV
     * 
     * @param id the idForExpression of the defLink to be searched in MDTV
     * @param module
     * @return the defLink if found; null otherwise.
     */
    private static DefLinkType getDefLinkByIdForExpression(String id, Module module, boolean isIdForQueryItem) {
        if (module == null) {
            return null;
        }
        DefLinkType result = null;
        List<FolderType> mdtv = module.basicGetMetadataTreeView();
        if (mdtv != null) {
            for (FolderType folderType : mdtv) {
                result = getFolderTypeReferences(id, folderType, module, isIdForQueryItem);
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Depth first: for each folder item, its nested folder is searched before that item's own
     * defLink. With isIdForQueryItem, a defLink also matches when id begins with its id plus the
     * separator. Example: "M1.Sales.Revenue" matches defLink "M1.Sales", but a defLink "M1.Sal"
     * does not match, because the "." that is appended stops a partial-word match.
     */
    private static DefLinkType getFolderTypeReferences(String id, FolderType folderType, Module module, boolean isIdForQueryItem) {
        if (module == null) {
            return null;
        }

        DefLinkType result = null;
        List<FolderItemType> folderItemTypes = folderType.basicGetFolderItem();

        if (folderItemTypes != null) {

            for (FolderItemType folderItemType : folderItemTypes) {

                // check if the folder contains other folder type
                FolderType nestedFolder = folderItemType.getFolder();
                if (nestedFolder != null) {
                    result = getFolderTypeReferences(id, nestedFolder, module, isIdForQueryItem);
                	if (result != null) {
                		break;
                	}
                }

                DefLinkType defLinkType = folderItemType.getDefLink();
                if (defLinkType != null) {
                    // This is the id stored by setResolvedObject during the tree-view pass; a
                    // defLink that has none yet is skipped.
                    String defLinkId = defLinkType.basicGetIdForExpression();
					if (defLinkId != null) 
					{	
						// we need to search for both the non-qualified (for qs, calcs, etc.) and qualified names (for query item)
						if ((defLinkId.equals(id) || (isIdForQueryItem && id.indexOf(defLinkId + ID_SEPARATOR) == 0))) {
							result = defLinkType;
							break;
						} // else: not match
					} // else: null id4e, should be impossible
                } // else: no defLink
            } // end of for
        } // else: null FolderItem
        return result;
    }


    /**
     * Resolve the segment references of the drill groups.
     * 
     * @param module
     */
    @SuppressWarnings("unchecked")
    private static void resolveSegmentReferences(Module module) {
        if (module == null) {
            return;
        }

        List<DrillGroup> drillGroups = module.basicGetDrillGroup();
        if (drillGroups != null) {
            for (DrillGroup drillGroup : drillGroups) {
                List<DrillGroup.Segment> segments = drillGroup.basicGetSegment();
                if (segments != null) {
                    for (DrillGroup.Segment segment : segments) {
                        resolveSegment(segment, module);
                    }
                }
            }
        }
    }

    /**
     * Both the segment's ref and its identifier must be non-null, because each is dereferenced
     * before any check.
     */
    public static void resolveSegment(DrillGroup.Segment segment, Module module) {
        if ((segment == null) || (module == null)) {
            return;
        }

        String ref = segment.getRef();
        
        // make sure we do not handle the embedded refs 
        String id = segment.getIdentifier();
         
        // check if the Identifier has shorthand notation[xyz]
         if ((id.indexOf("[") == 0) && (id.indexOf("]") == (id.length() - 1))) {
         // Only segments whose identifier is in bracket form, such as "[Year]", are rewritten; the
         // first "]" has to be the last character. Example: ref "ES.Sales.Year" becomes
         // "Sales.Year" and is written back to the segment.
         if (ref.indexOf(EMBEDDED_MODULE_ALIAS + ID_SEPARATOR) == 0) {
         // The ref starts with "ES." here, so idx is 2 and the test that follows holds.
         int idx = ref.indexOf(ID_SEPARATOR);
         if (idx > -1) {
         ref = ref.substring(idx + 1);
         segment.setRef(ref);
    	        }
    	    }
    	}
        
        // Splits at the first ".": for "Sales.Year", query subject "Sales" is searched for an item
        // with identifier "Year".
        BaseQueryItemType queryItem = getQueryItemById(ref, module);
        if (queryItem == null) {
            DefLinkType defLinkType = getDefLinkByIdForExpression(ref, module, true);
            if (defLinkType != null) {
                MoserObject obj = defLinkType.getReferencedObject();
                if (obj instanceof QuerySubject) {
                    // The fallback matches the full ref against the items' idForExpression, which
                    // the tree-view pass built as the defLink id followed by the item identifiers,
                    // for example "M1.Sales.Year".
                    queryItem = getQueryItemByIdAndQuerySubject(ref, (QuerySubject) obj, true);
                }
            }
        }
        // Stored even when null, so a ref that no longer resolves clears the old binding.
        segment.setReferencedObject(queryItem);
    }

    /**
     * Get the flattened list of QuerySubjects referenced from the metadata tree view. 
     * 
     * @param module
     * @return
     */
    public static List<QuerySubject> getFlattenedQuerySubjectList(Module module) {

        List<QuerySubject> qsFlatList = new ArrayList<QuerySubject>();
        if (module == null) {
            // return empty list
            return qsFlatList;
        }

        List<BaseObjectType> otFlatList = getFlattenedBaseObjectTypeList(module);
        if (otFlatList != null) {
            for (BaseObjectType obj : otFlatList) {
                if (obj instanceof QuerySubject) {
                    qsFlatList.add((QuerySubject) obj);
                } // else: skip
            }
        }
        return qsFlatList;
    }

    /**
     * Same filtering as the query subject variant, keeping only Filter entries of the
     * defLink-based flat list; a null module gives an empty list.
     */
    public static List<Filter> getFlattenedFilterList(Module module) {

        List<Filter> filterFlatList = new ArrayList<Filter>();
        if (module == null) {
            // return empty list
            return filterFlatList;
        }

        List<BaseObjectType> otFlatList = getFlattenedBaseObjectTypeList(module);
        if (otFlatList != null) {
            for (BaseObjectType obj : otFlatList) {
                if (obj instanceof Filter) {
                    filterFlatList.add((Filter) obj);
                } // else: skip
            }
        }

        return filterFlatList;
    }

    /**
     * Same filtering, keeping only Calculation entries; a null module gives an empty list.
     */
    public static List<Calculation> getFlattenedCalculationList(Module module) {

        List<Calculation> calcFlatList = new ArrayList<Calculation>();
        if (module == null) {
            // return empty list
            return calcFlatList;
        }

        List<BaseObjectType> otFlatList = getFlattenedBaseObjectTypeList(module);
        if (otFlatList != null) {
            for (BaseObjectType obj : otFlatList) {
                if (obj instanceof Calculation) {
                    calcFlatList.add((Calculation) obj);
                } // else: skip
            }
        }

        return calcFlatList;
    }

    /**
     * Uses the module's cached list when there is one, and otherwise runs the tree-view pass to
     * fill a new list. When the tree view has no defLinks the list stays empty and is not stored,
     * so every call repeats the pass and returns an empty list.
     */
    private static List<BaseObjectType> getFlattenedBaseObjectTypeList(Module module) {
        if (module == null) {
            return null;
        }
        // do not use basicGet, since we resolve and set on the fly
        List<BaseObjectType> otFlatList = module.getFlattenedBaseObjectTypeList();
        if (otFlatList == null) {
            otFlatList = new ArrayList<BaseObjectType>();
            resolveMDTVReferences(module, otFlatList);
        }
        return otFlatList;
    }

    // ---- end of qsFlatList ----

    public static void resolveMDTVReferences(Module module) {
        if (module == null) {
            return;
        }

        List<BaseObjectType> otFlatList = new ArrayList<BaseObjectType>();
        resolveMDTVReferences(module, otFlatList);
    }
    
    
    /**
     * Top-level folders start with no inherited folder id, so a defLink placed directly in one
     * takes that folder's own identifier as its prefix.
     */
    public static void resolveMDTVReferences(Module module, List<BaseObjectType> otFlatList) {
        if (module == null) {
            return;
        }

        List<FolderType> mdtv = module.basicGetMetadataTreeView();
        if (mdtv != null) {
            for (FolderType folderType : mdtv) {
                resolveFolderTypeReferences(null, folderType, module, otFlatList);
            }
        }

        // An empty list is not stored, which leaves any previously cached list in place.
        if ((otFlatList != null) && !otFlatList.isEmpty()) {
            module.setFlattenedBaseObjectTypeList(otFlatList);
        }

    }

    /**
     * A folder with no identifier passes on its ancestor's id. Ids are not chained, though: a
     * folder "A" holding folder "B" holding defLink "X" gives "B.X", while an unnamed folder under
     * "A" gives "A.X". Folder item refs are resolved only while unlinked, but defLinks are
     * resolved again on every pass.
     */
    private static void resolveFolderTypeReferences(String ancestorFolderTypeId, FolderType folderType,
            Module module, List<BaseObjectType> otFlatList) {
        if (module == null) {
            return;
        }

        String folderTypeId = folderType.getIdentifier();
        if (folderTypeId == null) {
            folderTypeId = ancestorFolderTypeId;
        }
        List<FolderItemType> folderItemTypes = folderType.basicGetFolderItem();

        if (folderItemTypes != null) {
            for (FolderItemType folderItemType : folderItemTypes) {
                String ref = folderItemType.getRef();
                if ((ref != null) && (folderItemType.getReferencedObject() == null)) {
                    resolveByRef(null, ref, folderItemType, module, otFlatList);
                }

                // check if the folder contains other folder type
                FolderType nestedFolder = folderItemType.getFolder();
                if (nestedFolder != null) {
                    resolveFolderTypeReferences(folderTypeId, nestedFolder, module, otFlatList);
                }

                DefLinkType defLinkType = folderItemType.getDefLink();
                if (defLinkType != null) {
                    // A defLink without an identifier passes a null prefix, so its target and the
                    // defLink get a null idForExpression, and the target's items fall back to the
                    // query subject identifier.
                    String idToPrepend = null;

                    if (defLinkType.getIdentifier() != null) {
                        idToPrepend = defLinkType.getIdentifier();
                        if (folderTypeId != null) {
                            idToPrepend = folderTypeId + "." + idToPrepend;
                        } // else: defLink is not enclosed by a folder type
                    } // else: no identifier
                    resolveByRef(idToPrepend, defLinkType.getRef(), defLinkType, module, otFlatList);
                } // else: null defLink
            } // end of for
        } // else: null FolderItem
    }

    /**
     * Checks query subjects, calculations, filters and named sets in that order, and the first
     * type with a matching identifier wins, so an identifier shared with a query subject always
     * binds the query subject. When nothing matches, scope is left untouched.
     */
    private static void resolveByRef(String idToPrepend, String ref, MoserObject scope, Module module, List<BaseObjectType> otFlatList)
    {
        if (module == null) {
            return;
        }

        // first check QuerySubject
        QuerySubject qs = getQuerySubjectById(ref, module);
        if (qs != null) {
            setResolvedObject(idToPrepend, scope, qs, otFlatList);
            return;
        }

        // then check Calculation
        Calculation calc = getCalculationById(ref, module);
        if (calc != null) {
            setResolvedObject(idToPrepend, scope, calc, otFlatList);
            return;
        }

        // then check Filter
        Filter filter = getFilterById(ref, module);
        if (filter != null) {
            setResolvedObject(idToPrepend, scope, filter, otFlatList);
            return;
        }

        // then check Named Set
        NamedSet namedSet = getNamedSetById(ref, module);
        if (namedSet != null) {
            setResolvedObject(idToPrepend, scope, namedSet, otFlatList);
            return;
        }
    }

    /**
     * Copies the label only when it is non-empty and differs from the current one, so an empty
     * defLink label never clears an existing query subject label.
     */
    private static void updateQSLabel(QuerySubject qs, String label) {
        if ((label != null) && !label.isEmpty() && !label.equals(qs.getLabel())) {
            qs.setLabel(label);
        } // else: no label to be updated
    }
    
    /**
     * A folder item only stores the link. A defLink also stamps the composed id on itself and on
     * the target, adds the target to the flat list, and for a query subject prefixes shortened
     * root members and copies the label. Then, for any query subject that is not MISSING, the ids
     * of its items are composed.
     */
    private static void setResolvedObject(String composedIdForExprn,
            MoserObject scope, BaseObjectType resolvedObj, List<BaseObjectType> otFlatList) {
    	boolean isPackage = false;
        if (scope instanceof FolderItemType) {
            // Notes:
            // - the resolved object does not need to have the identifierForExpression set,
            // - the ref on folder item is not required to be the same identifier or qualified id
            //   of the object it references
            ((FolderItemType) scope).setReferencedObject(resolvedObj);
        } else if (scope instanceof DefLinkType) {
            isPackage = true;
            DefLinkType defLink = (DefLinkType) scope;

            // The target's own idForExpression is overwritten, so when several defLinks reference
            // one object, the last one processed decides its id.
            resolvedObj.setIdForExpression(composedIdForExprn);
            defLink.setReferencedObject(resolvedObj);
            defLink.setIdForExpression(composedIdForExprn);

            // update the cached flattened list only for defLinks
            if (otFlatList != null) {
                // Added once per defLink, so an object reached through two defLinks appears twice
                // in the flat list.
                otFlatList.add(resolvedObj);
            }

            // update the label only when defLink/@label is not empty
            if (resolvedObj instanceof QuerySubject) {
                QuerySubject qs = (QuerySubject) resolvedObj;
                resolveShortenedRootMember(qs, defLink.getIdForExpression());
                updateQSLabel(qs, defLink.getLabel());
            } // else: not a qs
        }

        // skip the MISSING query subjects
        if ((resolvedObj instanceof QuerySubject) && (((QuerySubject) resolvedObj).getInstanceType() != InstanceType.MISSING)) {
            // make sure idForExprn of the embedded QSIs is set.
            String idForExprn = composedIdForExprn;
            // With no composed id (folder item scope, or a defLink without an identifier) the
            // query subject identifier becomes the prefix: qs "Sales" with item "Revenue" gives
            // "Sales.Revenue".
            if ((idForExprn == null) || (idForExprn.length() == 0)) {
                idForExprn = ((QuerySubject) resolvedObj).getIdentifier();
            }
            setQuerySubjectIdForExprn(idForExprn, (QuerySubject) resolvedObj, isPackage);
        }
    }

    /**
     * Top-level query items are composed only while they have no stored id, and their whole
     * subtree is skipped otherwise. Hierarchies get prefix "." identifier when unset. Folder
     * contents are composed unconditionally. Example: prefix "M1.Sales" and hierarchy "Time" give
     * "M1.Sales.Time".
     */
    private static void setQuerySubjectIdForExprn(String idToPrepend,
            QuerySubject querySubject, boolean isPackage) {

        List<ItemType> itemTypeList = querySubject.basicGetItem();

        if (itemTypeList != null) {
		    for (ItemType itemType : itemTypeList) {

		        QueryItem queryItem = itemType.getQueryItem();
		        if (queryItem != null) {
		            if (queryItem.basicGetIdForExpression() == null) {
		                setQueryItemIdForExprn(queryItem, idToPrepend);
		            }
		        } // else: check next one first
		
		        ItemHierarchy itemHierarchy = itemType.getItemHierarchy();
		        if (itemHierarchy != null) {
		            if (itemHierarchy.basicGetIdForExpression() == null) {
		                itemHierarchy.setIdForExpression(idToPrepend + "."
		                        + itemHierarchy.getIdentifier());
		            } // else: has basicGet
		        } // else: check next one first
		
		        ItemType.Folder folder = itemType.getFolder();
		        if (folder != null) {
	                setFolderIdForExprn(folder, idToPrepend);
		        } // else: check next one
		    }
        }
    }

    /**
     * Resolve the local refs of the item hierarchies in the module's query subjects.
     * 
     * @param module
     */
    private static void resolveItemHierarchyLocalRef(Module module) {
        if (module == null) {
            return;
        }

        List<QuerySubject> querySubjectList = module.basicGetQuerySubject();
        if (querySubjectList != null) {
            for (QuerySubject querySubject : querySubjectList) {

                List<ItemType> queryItemTypeList = querySubject.basicGetItem();
                if (queryItemTypeList != null) {
                    for (ItemType queryItemType : queryItemTypeList) {

                        ItemHierarchy hierarchy = queryItemType.getItemHierarchy();
                        if (hierarchy != null) {
                            resolveLocalRef(hierarchy, querySubject);
                        }
                    }
                }
            }
        }

    }

    /**
     * Local refs bind by plain identifier within the query subject. A null ref keeps whatever it
     * was linked to, while an unmatched ref is set to null.
     */
    private static void resolveLocalRef(ItemHierarchy hierarchy, QuerySubject querySubject) {
        if ((hierarchy == null) || (querySubject == null)) {
            return;
        }

        List<LocalRefType> localRefList = hierarchy.basicGetLocalRef();
        if (localRefList != null) {
            for (LocalRefType localRef : localRefList) {
                String ref = localRef.getRef();
                if (ref != null) {
                    BaseQueryItemType qi = getQueryItemByIdAndQuerySubject(ref, querySubject, false);
                    localRef.setReferencedObject(qi);
                } // else: skip
            }
        } // else: null
    }

    /**
     * Folders add no segment of their own: an item "Rev" inside folder "F" under prefix "M1.Sales"
     * gets "M1.Sales.Rev". Unlike top-level items, these are overwritten on every pass.
     */
    private static void setFolderIdForExprn(ItemType.Folder folder, String idToPrepend) {

    	List<ItemType> queryItemTypeList = folder.basicGetItem();
    	if (queryItemTypeList != null) {
		    for (ItemType queryItemType : queryItemTypeList) {
		
		        QueryItem queryItem = queryItemType.getQueryItem();
		        if (queryItem != null) {
		            setQueryItemIdForExprn(queryItem, idToPrepend);
		        }

		        // check to see if there is embedded folder
		        ItemType.Folder nestedFolder = queryItemType.getFolder();
		        if (nestedFolder != null) {
		            setFolderIdForExprn(nestedFolder, idToPrepend);
		        } // else: check next item
		        
		    }
    	}
    }

    /**
     * Each query item gets prefix "." identifier, and its children use that as their prefix:
     * prefix "M1.Sales", item "Geo" and child "City" give "M1.Sales.Geo" and "M1.Sales.Geo.City".
     * A null prefix stays null down the subtree. Named set children are set only when unset;
     * nested folders inherit the item's id.
     */
    private static void setQueryItemIdForExprn(QueryItem item, String idToPrepend) {
        List<ItemType> queryItems = item.basicGetItem();
        String newIdToPrepend = idToPrepend;
        if (newIdToPrepend != null) {
        	newIdToPrepend = newIdToPrepend + "." + item.getIdentifier();
        } // else: alright, ignore it

        if (queryItems != null) {
        	for (ItemType queryItemType : queryItems) {
	            QueryItem queryItem = queryItemType.getQueryItem();
	            if (queryItem != null) {
	                setQueryItemIdForExprn(queryItem, newIdToPrepend);
	            } // else: check next one first
                
                NamedSet namedSet = queryItemType.getNamedSet();
                if (namedSet != null) {
                    if (namedSet.basicGetIdForExpression() == null) {
                        namedSet.setIdForExpression(newIdToPrepend + "." + namedSet.getIdentifier());
                    } // else: already has set, skip it
                } // else: check next one

                // check to see if there is embedded folder
                ItemType.Folder nestedFolder = queryItemType.getFolder();
                if (nestedFolder != null) {
                    setFolderIdForExprn(nestedFolder, newIdToPrepend);
                } // else: check next item
        	}
        }
        // doesn't matter if the item.getItem() is null for now, 
        //  but we still need to set the item id for expression to prepend
        item.setIdForExpression(newIdToPrepend);
    }

    /**
     * A linear scan that returns the first query subject whose identifier equals id. Every listed
     * query subject needs a non-null identifier, and a null id never matches.
     */
    private static QuerySubject getQuerySubjectById(String id, Module module) {
        if (module == null) {
            return null;
        }

        QuerySubject querySubject = null;
        List<QuerySubject> qsList = module.basicGetQuerySubject();
        if (qsList != null) {
            for (QuerySubject qs : qsList) {
                if (qs.getIdentifier().equals(id)) {
                    querySubject = qs;
                    break;
                }
            }
        } // else: qsList = null, ignore it
        return querySubject;
    }

    /**
     * Same first-match scan over the module's calculations; each needs a non-null identifier.
     */
    private static Calculation getCalculationById(String id, Module module) {
        if (module == null) {
            return null;
        }

        Calculation calculation = null;

        List<Calculation> calculations = module.basicGetCalculation();
        if (calculations != null) {
            for (Calculation calc : calculations) {
                if (calc.getIdentifier().equals(id)) {
                    calculation = calc;
                    break;
                }
            }
        } // else: ignore null list
        return calculation;
    }

    /**
     * Same first-match scan over the module's filters.
     */
    private static Filter getFilterById(String id, Module module) {
        if (module == null) {
            return null;
        }

        Filter filter = null;

        List<Filter> filterList = module.basicGetFilter();
        if (filterList != null) {
            for (Filter fltr : filterList) {
                if (fltr.getIdentifier().equals(id)) {
                    filter = fltr;
                    break;
                }
            }
        } // else: null list, ignore

        return filter;
    }

    /**
     * Same first-match scan over the module's named sets.
     */
    private static NamedSet getNamedSetById(String id, Module module) {
        if (module == null) {
            return null;
        }

        NamedSet namedSet = null;
        List<NamedSet> namedSetList = module.basicGetNamedSet();
        if (namedSetList != null) {
            for (NamedSet nSet : namedSetList) {
                if (nSet.getIdentifier().equals(id)) {
                    namedSet = nSet;
                    break;
                }
            }
        } // else: null list, ignore

        return namedSet;
    }
    
    
    /**
     * Same type order as resolveByRef (query subject, calculation, filter, named set), but it only
     * looks the object up and returns it, without linking anything.
     */
    public static ObjectType findRefById(String ref, Module module) {
    	if (module == null) {
    		return null;
    	}
    	
    	ObjectType obj = null;
    	
    	// check querysubject
    	obj = getQuerySubjectById(ref, module);
    	if (obj != null) {
    		return obj;
    	}
    	
    	// check calculations
    	obj = getCalculationById(ref, module);
    	if (obj != null) {
    		return obj;
    	}
    	
    	// check filter
    	obj = getFilterById(ref, module);
    	if (obj != null) {
    		return obj;
    	}
    	
    	// check named set
    	obj = getNamedSetById(ref, module);
    	if (obj != null) {
    		return obj;
    	}
    	
    	return null;
    }
    

    /**
     * Example: "Sales.Revenue" looks in query subject "Sales" for identifier "Revenue".
     * "M1.Sales.Revenue" uses qs "M1" and item id "Sales.Revenue". An id without "." gives an
     * empty first part and returns null.
     */
    private static BaseQueryItemType getQueryItemById(String qualifiedID, Module module) {
        if (module == null) {
            return null;
        }

        BaseQueryItemType queryItem = null;

        String qsId = getFirstPart(qualifiedID);
        if ((qsId != null) && (qsId.length() > 0)) {
            QuerySubject qs = getQuerySubjectById(qsId, module);

            String qiId = getSecondPart(qualifiedID);
            if ((qs != null) && (qiId != null) && (qiId.length() > 0)) {
                queryItem = getQueryItemByIdAndQuerySubject(qiId, qs, false);
            } // else: invalid id format - skip...
        } // else: invalid id format - skip...
        return queryItem;
    }
    
	/**
	 * Indexes every query item and named set under qs at any depth by identifier or
	 * idForExpression, then returns the hits in the order of idExprList. Ids not found are
	 * dropped, repeated ids give repeated entries, and calculations and hierarchies are never
	 * indexed.
	 */
	public static List<BaseQueryItemType> getQueryItemListByIdExprListAndQuerySubject(List<String> idExprList, QuerySubject qs, boolean isIdForExprn) {
		List<BaseQueryItemType> qiList = new ArrayList<BaseQueryItemType>();

		if ((qs == null) || (idExprList == null) || idExprList.isEmpty()) {
			return qiList;
		} // else: non-empty compound list and qiList

		
		// now, step through the itemList
		
		HashMap<String, BaseQueryItemType> idExprMap = new HashMap<String, BaseQueryItemType>();
		List<ItemType> items = qs.basicGetItem();
		if (items == null || items.isEmpty()) {
			return qiList;
		} // else: continue with non-empty itemList

		collectObjectByIdInItemList(items, idExprMap, isIdForExprn);
		
		// finish building the itemCaches, now go collecting corresponding result qiList
		for (String id : idExprList) {
			BaseQueryItemType aQI = idExprMap.get(id);
			if (aQI != null) {
				qiList.add(aQI);
			} //else: not found
		}		
		return qiList;
	}

	/**
	 * Recurses through the items. Because map.put overwrites, when two objects share a key the one
	 * visited later in depth-first order is the one kept.
	 */
	private static void collectObjectByIdInItemList(List<ItemType> items, HashMap<String, BaseQueryItemType> idExprMap, boolean isIdForExprn) {
		if ((items == null) || items.isEmpty()) {
			return;
		} 

		for (ItemType itm : items) {

			collectObjectByIdInItem(itm, idExprMap, isIdForExprn);
			
		} // end of for over upper level item list
	}

	/**
	 * The branches are exclusive: an ItemType is indexed as a query item if it has one, else as a
	 * named set, else as a folder, and only that first kind's children are walked.
	 */
	private static void collectObjectByIdInItem(ItemType itm, HashMap<String, BaseQueryItemType> idExprMap, boolean isIdForExprn) {
		
		QueryItem qi = itm.getQueryItem();

		if (qi != null) {
			updateObjectMap(qi, idExprMap, isIdForExprn);
			
			List<ItemType> childItems = qi.basicGetItem();
			collectObjectByIdInItemList(childItems, idExprMap, isIdForExprn);
			return;
		} // else: not a queryItem...
		
		NamedSet nmSet = itm.getNamedSet();
		if (nmSet != null) {
			updateObjectMap(nmSet, idExprMap, isIdForExprn);

			List<ItemType> childItems = nmSet.basicGetItem();
			collectObjectByIdInItemList(childItems, idExprMap, isIdForExprn);
			return;
		} // not a ns...
		
		ItemType.Folder fld = itm.getFolder();
		if (fld != null) {

			List<ItemType> childItems = fld.basicGetItem();
			collectObjectByIdInItemList(childItems, idExprMap, isIdForExprn);
			return;
		} 
	}

	/**
	 * Objects whose key is null (for example, not yet composed in idForExpression mode) are left
	 * out of the map.
	 */
	private static void updateObjectMap(BaseQueryItemType baseItem,
			HashMap<String, BaseQueryItemType> idExprMap, boolean isIdForExprn) {
		
		String idExpr;
		
		if (isIdForExprn) {
			idExpr = baseItem.basicGetIdForExpression();
		} else {
			idExpr = baseItem.getIdentifier();
		}
		
		if (idExpr != null) {
			idExprMap.put(idExpr, baseItem);
		} // else: not updated
	}
	
    /**
     * Depth-first, first-match search over the qs items, comparing identifier or stored
     * idForExpression depending on isIdForExprn.
     */
    public static BaseQueryItemType getQueryItemByIdAndQuerySubject(String id, QuerySubject qs, boolean isIdForExprn) {
        if (qs == null) {
            return null;
        }
        
        List<ItemType> queryItemTypeList = qs.basicGetItem();
        return getQueryItemFromItemTypeList(id, queryItemTypeList, isIdForExprn);
    }
    
    /**
     * Looks at hierarchies on top-level items and, recursively, inside folders; hierarchies under
     * query items are not reached.
     */
    public static ItemHierarchy getItemHierarchyByIdAndQuerySubject(String id, QuerySubject qs, boolean isIdForExprn) {
        if (qs == null) {
            return null;
        }

        ItemHierarchy itemHierarchy = null;
        List<ItemType> itemTypeList = qs.basicGetItem();
        if (itemTypeList != null) {
        	for (ItemType itemType : itemTypeList) {
	            itemHierarchy = getItemHierarchyFromItemType(id, itemType, isIdForExprn);
	            if (itemHierarchy != null) {
	                break;
	            } // else: check next queryItemType
	        }
	    }
	    return itemHierarchy;
	}

    /**
     * Unlike the hierarchy search, this also descends into the child items of query items.
     */
    public static Filter getItemFilterByIdAndQuerySubject(String id, QuerySubject qs, boolean isIdForExprn) {
        if (qs == null) {
            return null;
        }

        Filter filterItem = null;

        List<ItemType> itemTypeList = qs.basicGetItem();
        if (itemTypeList != null) {
        	for (ItemType itemType : itemTypeList) {
	            filterItem = getFilterFromItemType(id, itemType, isIdForExprn);
	            if (filterItem != null) {
	                break;
	            } // else: check next queryItemType
	        }
	    }
	    return filterItem;
	}

    private static BaseQueryItemType getQueryItemFromItem(String id, BaseQueryItemType item, boolean isIdForExprn)
    {
        // An item with a null identifier is skipped together with its whole subtree, even when its
        // children would match.
        if(item == null || item.getIdentifier() == null)
            return null;

        if(isIdMatch(id, item, isIdForExprn)) // if this is what we're looking for (this can be an object or a folder.
            return item; 

        // if we didn't find it, check to see where there is an embedded folder.
        List<ItemType> queryItems = item.basicGetItem();
        return  getQueryItemFromItemTypeList(id, queryItems, isIdForExprn);
    }
    
    /**
     * An object with a null identifier never matches, even in idForExpression mode, and a null id
     * never matches anything.
     */
    private static boolean isIdMatch(String id, ObjectType obj, boolean isIdForExprn) {
    	
        if ((obj == null) || (obj.getIdentifier() == null)) {
            return false;
        }

        String itemId = isIdForExprn ? obj.basicGetIdForExpression() : obj.getIdentifier();
        if ((id != null) && id.equals(itemId)) {
            return true;
        } // else: not matching
        
        return false;
    }
    
    /**
     * Checks the item's own hierarchy first, then searches its folder.
     */
    private static ItemHierarchy getItemHierarchyFromItemType(String id, ItemType itemType, boolean isIdForExprn) {
        ItemHierarchy itemHierarchy = itemType.getItemHierarchy(); 
        if (itemHierarchy != null) {
            if (isIdMatch(id, itemHierarchy, isIdForExprn)) {
                return itemHierarchy; // found!
            } 
        }

        ItemType.Folder nestedFolder = itemType.getFolder();
        if (nestedFolder != null) {
            ItemHierarchy ih = getItemHierarchyFromFolder(id, nestedFolder, isIdForExprn);
            if (ih != null) {
                return ih;
            } // else: no luck, keep on looking
        }
        return null;
    }

    /**
     * For each item the order is: its own filter, its folder, then the children of its query item.
     */
    private static Filter getFilterFromItemType(String id, ItemType itemType, boolean isIdForExprn) {
        Filter itemFilter = itemType.getFilter(); 
        if (itemFilter != null) {
            if (isIdMatch(id, itemFilter, isIdForExprn)) {
                return itemFilter; // found!
            } 
        }

        ItemType.Folder nestedFolder = itemType.getFolder();
        if (nestedFolder != null) {
        	Filter flt = getFilterFromFolder(id, nestedFolder, isIdForExprn);
            if (flt != null) {
                return flt;
            } // else: no luck, keep on looking
        }
        
        // now check the queryitem with items
        QueryItem queryItem = itemType.getQueryItem();
        if (queryItem != null) {
        	List<ItemType> childItems = queryItem.basicGetItem();
        	if (childItems != null) {
        		for (ItemType cItemType : childItems) {
        			Filter flt = getFilterFromItemType(id, cItemType, isIdForExprn);
        			if (flt != null) {
        				return flt;
        			} // else: no luck
        		}
        	} // else: skip
        }

        return null;
    }

    /**
     * Returns the first hierarchy found in the folder's items, in list order.
     */
    private static ItemHierarchy getItemHierarchyFromFolder(String id, ItemType.Folder folder, boolean isIdForExprn) {
        ItemHierarchy itemHierarchy = null;
        List<ItemType> itemTypeList = folder.basicGetItem();
        if (itemTypeList != null) {
        	for (ItemType itemType : itemTypeList) {
	            itemHierarchy = getItemHierarchyFromItemType(id, itemType, isIdForExprn);
	            if (itemHierarchy != null) {
	                break;
	            } // else: check next item
        	}
        }
        return itemHierarchy;
    }

    /**
     * Returns the first filter found in the folder's items, in list order.
     */
    private static Filter getFilterFromFolder(String id, ItemType.Folder folder, boolean isIdForExprn) {
        Filter filter = null;
        List<ItemType> itemTypeList = folder.basicGetItem();
        if (itemTypeList != null) {
        	for (ItemType itemType : itemTypeList) {
	            filter = getFilterFromItemType(id, itemType, isIdForExprn);
	            if (filter != null) {
	                break;
	            } // else: check next item
        	}
        }
        return filter;
    }

    private static BaseQueryItemType getQueryItemFromFolder(String id, ItemType.Folder folder, boolean isIdForExprn) {
        List<ItemType> queryItemTypeList = folder.basicGetItem();
        return getQueryItemFromItemTypeList(id, queryItemTypeList, isIdForExprn);
    }

    /**
     * A null list yields null; otherwise the first item whose subtree matches wins.
     */
    private static BaseQueryItemType getQueryItemFromItemTypeList(String id, List<ItemType> queryItemTypeList, boolean isIdForExprn) {
        if (queryItemTypeList != null) {
        	for (ItemType queryItemType : queryItemTypeList) {
        		BaseQueryItemType qi = getQueryItemFromItemType(id, queryItemType, isIdForExprn);
	            if (qi != null) {
	                return qi; // found !
	            } // else: check next queryItemType
        	}
        }
        return null;
    }

    /**
     * Within one ItemType the order is: the query item subtree, the calculation subtree, the named
     * set itself (its children are not searched), then the folder.
     */
    private static BaseQueryItemType getQueryItemFromItemType(String id, ItemType queryItemType, boolean isIdForExprn) {
	    QueryItem queryItem = queryItemType.getQueryItem();
	    if (queryItem != null) {
	        BaseQueryItemType qi = getQueryItemFromItem(id, queryItem, isIdForExprn);
	        if (qi != null) {
	            return qi; // found !
	        } // else: continue looking for the qi...
	    }

	    Calculation calc = queryItemType.getCalculation();
	    if (calc != null) {
	    	BaseQueryItemType qi = getQueryItemFromItem(id, calc, isIdForExprn);
	        if (qi != null) {
	            return qi; // found !
	        } // else: continue looking for the qi...
	    }

        // Check namedSet wrapped in itemType 
	    NamedSet namedSet = queryItemType.getNamedSet();
	    if (namedSet != null) {
	        if (namedSet.getIdentifier() != null) {
	        	
	            if (isIdMatch(id, namedSet, isIdForExprn)) {
	                return namedSet; // found!
	            } // else: no match, skip it 
	        } // else: invalid id, skip it
	    } // else: other type of query item type

	    ItemType.Folder nestedFolder = queryItemType.getFolder();
	    if (nestedFolder != null) {
	    	BaseQueryItemType qi = getQueryItemFromFolder(id, nestedFolder, isIdForExprn);
	        if (qi != null) {
	            return qi;
	        } // else: no luck, keep on looking
	    }
		return null;
    }


    /**
     * Searches a calculation's child items with the same depth-first rules as for a query subject.
     */
    private static BaseQueryItemType getQueryItemByIdAndCalculation(String id, Calculation calc, boolean isIdForExprn) {
        if (calc == null) {
            return null;
        }

        List<ItemType> queryItemTypeList = calc.basicGetItem();
        return getQueryItemFromItemTypeList(id, queryItemTypeList, isIdForExprn);
    }

    /**
     * Example: "a.b.c" gives "a". A null input gives null.
     */
    public static String getFirstPart(String qualifiedID) {
        if (qualifiedID == null) {
            return null;
        }
        int pos = qualifiedID.indexOf(ID_SEPARATOR);
        if (pos < 0) {
            // No second part, return empty string
            return "";
        }

        return qualifiedID.substring(0, pos);
    }

    /**
     * Example: "a.b.c" gives "b.c", since the split is at the first separator; "abc" gives "".
     */
    public static String getSecondPart(String qualifiedID) {
        if (qualifiedID == null) {
            return null;
        }
        int pos = qualifiedID.indexOf(ID_SEPARATOR);
        if (pos < 0) {
            // No second part, return empty string
            return "";
        }

        return qualifiedID.substring(pos + 1);
    }

    /**
     * prefix is the defLink's idForExpression. A root member on a top-level query item that starts
     * with neither prefix nor "[prefix]" and counts as shortened gets "prefix." put in front.
     * Example: prefix "M1.Sales" and "[Geo].[Hier]->[Root]" give "M1.Sales.[Geo].[Hier]->[Root]".
     */
    private static void resolveShortenedRootMember(QuerySubject querySubject, String prefix) {
        if (querySubject == null) {
            return;
        }

        List<ItemType> itemList = querySubject.basicGetItem();
        if ((itemList == null) || itemList.isEmpty()) {
            return;
        } // else: we've got some items...

        for (ItemType item : itemList) {
            QueryItem qi = item.getQueryItem();
            if (qi != null) {
                // update the rootMember
                String rootMember = qi.getRootMember();
                if ((rootMember != null) && (rootMember.indexOf(prefix) != 0)
                        && (rootMember.indexOf(squareBracket(prefix)) != 0)) {
                    if (!rootMember.isEmpty() && isShortened(rootMember)) {
                        // add the prefix - namely, module namespace.qs/calc identifier, 
                        // in order to resolve it
                        qi.setRootMember(prefix + ID_SEPARATOR + rootMember);
                    }
                } // else: already starts with the prefix, ignore it
            } // else: skip
        }
    }

    private static String squareBracket(String theString) {
        return "[" + theString + "]";
    }

    /**
     * Shortened means splitting at "." gives exactly two parts and the second holds "]->[" after
     * its first character: "[Geo].[Hier]->[Root]" qualifies, while "a.[b].[c]->[d]" has three
     * parts and does not.
     */
    private static boolean isShortened(String rootMember) {
        String[] mdParts = rootMember.split("\\.");
        if ((mdParts != null) && (mdParts.length == 2)) {
            return mdParts[1].indexOf("]->[") > 0;
        } // else: ignore it

        return false;
    }
    


    /**
     * Get MoserObject by following the id for expression 
     * starting from Metadata Tree View.
     * 
     * @param idForExprn
     * @param module
     * @return
     */
    public static MoserObject getMoserObjectByIdForExpression(String idForExprn, Module module) {

        List<FolderType> mdtv = module.basicGetMetadataTreeView();
        MoserObject moserObject = null;
    	if (mdtv != null) {
			for (FolderType folderType : mdtv) {

		        moserObject = getMoserObjectFromFolderType(idForExprn, folderType);
		
		        if (moserObject != null) {
		            break;
		        }
		    }
    	}
        return moserObject;
    }

    /**
     * For each folder item, the order is its referenced object, then its nested folder, then its
     * defLink's referenced object. Only resolved links are followed, so this finds nothing before
     * the tree-view pass has run.
     */
    private static MoserObject getMoserObjectFromFolderType(String idForExprn, FolderType folderType) {

        List<FolderItemType> folderItemTypes = folderType.basicGetFolderItem();
        MoserObject moserObject = null;
    	if (folderItemTypes != null) {
		        for (FolderItemType folderItemType : folderItemTypes) {
		
		            moserObject = getMoserObjectByIdForExprnAndRefObj(idForExprn, folderItemType.getReferencedObject());
		            
		            if (moserObject != null) {
		                break;
		            }
		
		            FolderType nestedFolder = folderItemType.getFolder();
		            if (nestedFolder != null) {
		
		                moserObject = getMoserObjectFromFolderType(idForExprn, nestedFolder);
		                
		                if (moserObject != null) {
		                    break;
		                }
		            }
		
		            DefLinkType defLinkType = folderItemType.getDefLink();
		            if (defLinkType != null) {
		
		            	moserObject = getMoserObjectByIdForExprnAndRefObj(idForExprn, defLinkType.getReferencedObject());
		                
		                if (moserObject != null) {
		                    break;
		                }
		            }
		        } // end of for
		    
    	} // else: null FolderItem
        return moserObject;
    }

	/**
	 * The linked object matches when its idForExpression equals the id. Inside a query subject,
	 * items are tried first (query items, calculations, named sets), then hierarchies, then
	 * filters, all by idForExpression; a calculation's child items are tried as well.
	 */
	private static MoserObject getMoserObjectByIdForExprnAndRefObj(
			String idForExprn, MoserObject refObj) {
		if (refObj == null) return null;

		if (foundMoserObjectByIdForExprn(idForExprn, refObj)) {
		    return refObj;
		}

		if (refObj instanceof QuerySubject) {
			MoserObject obj = getQueryItemByIdAndQuerySubject(idForExprn, (QuerySubject) refObj, true);
		    if (obj == null) {
		        obj = getItemHierarchyByIdAndQuerySubject(idForExprn, (QuerySubject) refObj, true);
		    }
		    if (obj == null) {
		        obj = getItemFilterByIdAndQuerySubject(idForExprn, (QuerySubject) refObj, true);
		    }
		    return obj;
		}

		if (refObj instanceof Calculation) {
		    return getQueryItemByIdAndCalculation(idForExprn, (Calculation) refObj, true);
		}
		
		return null;
	}

	/**
	 * Uses getIdForExpression rather than the basicGet form used elsewhere for matching.
	 */
	private static boolean foundMoserObjectByIdForExprn(String idForExprn, MoserObject refObj) {
		if ((refObj != null) && (refObj instanceof BaseObjectType)) {
			BaseObjectType baseObjType = (BaseObjectType) refObj;
	        String id = baseObjType.getIdForExpression();
	        if ((id != null) && id.equals(idForExprn)) {
	        	return true;
	        } // else: continue
	    } // else: skip
		return false;
	}
	
	/**
	 * Tries in turn: a tree-view id match, "qs.item" by identifier, a calculation, then any
	 * top-level object. After that it tries each use-spec alias in front ("M1" turns "Sales.Rev"
	 * into "M1.Sales.Rev"). Last, "[M1].Sales.Rev" becomes "M1.Sales.Rev" and recurses when "M1"
	 * names a use spec.
	 */
	public static MoserObject bindMoserObject(Module module, String multiPartID) {
		MoserObject mo = getMoserObjectByIdForExpression(multiPartID, module);
		
		if (mo == null) {
			mo = getQueryItemById(multiPartID, module);
		}
		
		if (mo == null) {
			mo = getCalculationById(multiPartID, module);
		}
		
		if (mo == null) {
			mo = findRefById(multiPartID, module);
		}
		
		if (mo == null) {
			// module.getUseSpec() must return a non-null list; aliases with no identifier are
			// skipped.
			for (Module.UseSpec useSpec : module.getUseSpec()) {
				String alias = useSpec.getIdentifier();
				if (alias == null) {
					continue;
				}
				
				String newID = alias + ID_SEPARATOR + multiPartID;
				mo = getMoserObjectByIdForExpression(newID, module);
				if (mo != null) {
					break;
				}
			}
			
			if (mo == null) {
				// check for more complex scenario with [xyz].abc embedded module ref alias
				String alias = strBetween(multiPartID, "[", "]" + ID_SEPARATOR);
				if (alias != null) {
					
					for (Module.UseSpec useSpec : module.getUseSpec()) {
						if (alias.equals(useSpec.getIdentifier())) {
							String newID = alias + ID_SEPARATOR + strAfter(multiPartID, "]" + ID_SEPARATOR);
							return bindMoserObject(module, newID);
						}
					}
				}
			}
		}
		
		
		return mo;
	}
	
    /** Returns everything after a substring, or "" if the substring is not found. */
    public static String strAfter(String inString, String after) {
        if ((inString == null) || inString.isEmpty()) {
            // nothing to return
            return inString;
        } // else: continue
        if (after == null) {
            return "";
        }

        int pos = inString.indexOf(after);
        if (pos == -1) {
            return "";
        } else {
            return inString.substring(pos + after.length());
        }
    }

    /** Returns the string between two given strings, or null if the strings are not found. */
    public static String strBetween(String inString, String str1, String str2) {
        if ((inString == null) || (str1 == null) || (str2 == null)) {
            return null;
        }

        int idxStr1 = inString.indexOf(str1);
        if (idxStr1 == -1) {
            return null;
        }

        int idxStr2 = inString.indexOf(str2, idxStr1 + str1.length());
        if (idxStr2 == -1) {
            return null;
        }

        return inString.substring(idxStr1 + str1.length(), idxStr2);
    }	

}
