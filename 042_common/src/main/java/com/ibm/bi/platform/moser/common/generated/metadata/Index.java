/*
 * Holds an index description, a nullable uniqueness flag plus an ordered list of indexed columns,
 * on top of PhysicalObjectType. Both are reachable through typed accessors and through generic
 * dispatch by feature ID: 33 for isUnique and 34 for indexedColumn. The generic set, get, add and
 * remove methods route each ID to the typed methods and hand any other ID to the superclass, so
 * these numbers must match the ones registered in getFeatureList. fromJSON creates an instance
 * from the factory and lets the inherited helper fill it using that feature list. The nested
 * IndexedColumn repeats the pattern for a column name and a sort order.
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
    "isUnique",
    "indexedColumn"
})
@XmlRootElement(name = "index")
public class Index
    extends PhysicalObjectType
{

	// Stays null until set, and isIsUnique returns it unchanged, so callers must handle null as
	// well as true and false.
	protected Boolean isUnique;
	protected List<IndexedColumn> indexedColumn;
	

	public Boolean isIsUnique() {
		return isUnique;
	}
	
	// The previous value is captured before the assignment so that both the old and the new value
	// reach the inherited setAndNotify under feature ID 33.
	public void setIsUnique(Boolean value) { 
		Boolean oldValue = isUnique;
		isUnique = value; 
		setAndNotify(33, oldValue, value, false, false); 
	}
	
	
	// Creates the list on first access, so this never returns null. The returned list is the
	// stored field itself, so edits made directly on it bypass addAtAndNotify.
	public List<IndexedColumn> getIndexedColumn() {
		
		if(indexedColumn == null) { 
			     	indexedColumn = new ArrayList<IndexedColumn>(); 
			} 
	
		return this.indexedColumn;
	}
	
	// Unlike getIndexedColumn, this returns null when no list exists yet and never allocates one.
	public List<IndexedColumn> basicGetIndexedColumn() { 
	if(indexedColumn != null) { 
		return indexedColumn; 
	} else { 
		return null; 
	} 
	}
	

	 // objectFactory must be non-null, because it supplies the new instance and, through
	 // getFeatureList, the element class for indexed columns.
	 public static Index fromJSON(JSONObject data,ObjectFactory objectFactory) { 
		Index result = objectFactory.createIndex();
		List<FeatureObject> featureList = result.getFeatureList(objectFactory);
		fromJSONHelper( result,featureList,data,objectFactory) ; 
		return result;
	
	}
	    

	
	// Inserts through the inherited addAtAndNotify under feature ID 34 rather than calling
	// List.add.
	public void addIndexedColumnAt(int position, Index.IndexedColumn item) { 
		addAtAndNotify(getIndexedColumn(), position, item, 34, true, false); 
	}
	
	public void addIndexedColumn(Index.IndexedColumn item) {
		// Uses the current size as the position, so with three columns already present the new
		// item lands at index 3.
		addIndexedColumnAt(getIndexedColumn().size(), item); 
	}	
	
	public void removeIndexedColumnAt(int position) { 
		removeAtAndNotify(getIndexedColumn(), position, 34, true); 
	}
	
	public void removeIndexedColumn(Index.IndexedColumn item) { 
		// indexOf compares with equals, so only the first matching entry is removed, and an absent
		// item leaves the list unchanged.
		int i = getIndexedColumn().indexOf(item); 
		if(i >= 0){ 
			removeIndexedColumnAt(i);
		} 
	}		
	
	public String getObjectType() { 
		return "Index"; 
	}

	@Override
	public List<FeatureObject> getFeatureList( ObjectFactory objectFactory) { 
		List<FeatureObject> featureList = new ArrayList<FeatureObject>(); 
		
				featureList.add(createFeature(false,false,false,33, "isUnique",null));
						
	 		
		Class clazz = null;
		// With a null factory the element class stays null, but the feature is still registered.
		if(objectFactory != null) { 
			clazz = objectFactory.createIndexIndexedColumn().getClass(); 
		}
		
		featureList.add(createFeature(true,false,true,34, "indexedColumn",clazz));
						
	 				
		featureList.addAll(super.getFeatureList(objectFactory)); 
		return featureList;
	}
	
	public void set(int featureID, Object value) { 
		switch (featureID) { 
			case 33: 
				setIsUnique((Boolean)value); 
				return; 
						
	default: super.set(featureID, value); 
	} 
	} 
	
	
	// Replaces the whole list reference for ID 34 without going through addAtAndNotify. The cast
	// checks only that the value is a List, not the type of its elements.
	protected void setList(int featureID, Object value) {  
		switch (featureID) { 
		case 34: 
			this.indexedColumn = (List<Index.IndexedColumn>)value;
			return; 
			
						
	default: super.setList(featureID, value); 
	} 
	}
	
	public Object get(int featureID) { 
		switch (featureID) { 
					
							case 33: 
									return isIsUnique(); 
									
										
							case 34: 
									return getIndexedColumn(); 
									
										
	default: return super.get(featureID); 
	} 
	}
	
	// Same as get, except that ID 34 goes to basicGetIndexedColumn, so it can return null and does
	// not create the list.
	public Object basicGet(int featureID) { 
		switch (featureID) { 
					
							case 33: 
									return isIsUnique(); 
									
										
							case 34: 
									return basicGetIndexedColumn(); 
									
										
	default: return super.basicGet(featureID); 
	} 
	}
	
	
	public void addAt(int featureID,int position, Object value) { 
		switch (featureID) { 
			case 34: 
				addIndexedColumnAt(position,(Index.IndexedColumn)value);
				return; 
			
						
	default: super.addAt(featureID,position, value); 
	} 
	}
	
	public void add(int featureID, Object value) { 
		switch (featureID) { 
			case 34: 
				addIndexedColumn((Index.IndexedColumn)value);
				return; 
			
						
	default: super.add(featureID, value); 
	} 
	}	
	
	public void removeAt(int featureID,int position) { 
		switch (featureID) { 
			case 34: 
				removeIndexedColumnAt(position); 
				return; 
		 			
						
	default: super.removeAt(featureID,position); 
	} 
	} 
	
	public void remove(int featureID, Object item) { 
		switch (featureID) { 
			case 34: 
				removeIndexedColumn((Index.IndexedColumn)item); 
				return; 
		 			
						
	default: super.remove(featureID, item); 
	} 
	} 	
	

	

	// Describes one column of the index by name and sort order, using feature IDs 219 and 237.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {
	    "columnName",
	    "sortOrder"
	})
	static public class IndexedColumn
	    extends MoserObject
	{

		protected String columnName;
		protected String sortOrder;
		

		public String getColumnName() {
			return columnName;
		}
		
		public void setColumnName(String value) { 
			String oldValue = columnName;
			columnName = value; 
			setAndNotify(219, oldValue, value, false, false); 
		}
		
		
		public String getSortOrder() {
			return sortOrder;
		}
		
		public void setSortOrder(String value) { 
			String oldValue = sortOrder;
			sortOrder = value; 
			setAndNotify(237, oldValue, value, false, false); 
		}
		

		 public static Index.IndexedColumn fromJSON(JSONObject data,ObjectFactory objectFactory) { 
			Index.IndexedColumn result = objectFactory.createIndexIndexedColumn();
			List<FeatureObject> featureList = result.getFeatureList(objectFactory);
			fromJSONHelper( result,featureList,data,objectFactory) ; 
			return result;
		
		}
		
		
		public String getObjectType() { 
			return "IndexedColumn"; 
		}

		@Override
		public List<FeatureObject> getFeatureList( ObjectFactory objectFactory) { 
			List<FeatureObject> featureList = new ArrayList<FeatureObject>(); 
			
					featureList.add(createFeature(false,false,false,219, "columnName",null));
									
 				
				featureList.add(createFeature(false,false,false,237, "sortOrder",null));
									
 				
			featureList.addAll(super.getFeatureList(objectFactory)); 
			return featureList;
		}
		
		// Unlike the outer class, unknown IDs throw RuntimeException here instead of being passed
		// up to MoserObject.
		public void set(int featureID, Object value) { 
			switch (featureID) { 
						case 219: 
				setColumnName((String)value); 
				return; 
								
			case 237: 
				setSortOrder((String)value); 
				return; 
								
						
	default: throw new RuntimeException("The feature " + featureID + " is not valid."); 
	} 
	} 
	
	
		public Object get(int featureID) { 
			switch (featureID) { 
						
			case 219: 
			return getColumnName(); 
								  
							
			case 237: 
			return getSortOrder(); 
								  
							
	default: throw new RuntimeException("The feature " + featureID + " is not valid."); 
	} 
	}
	
	
		// Identical to get, since neither feature is a lazily created list.
		public Object basicGet(int featureID) { 
			switch (featureID) { 
						
			case 219: 
			return getColumnName(); 
								  
							
			case 237: 
			return getSortOrder(); 
								  
							
	default: throw new RuntimeException("The feature " + featureID + " is not valid."); 
	} 
	}
	
	}
	

}
