/*
 * Models an item hierarchy as three ordered lists on top of ObjectType: string refs (feature 36),
 * calculated members (72) and local refs (73). Each list is reachable through typed add, remove
 * and get methods, and through generic feature-ID dispatch that falls back to the superclass for
 * any other ID. The getters create the lists lazily, while the basicGet variants report null until
 * then. Adding a local ref also runs MoserObjectUtils.propertyOverrideForLocalRef on this object
 * after the insertion. fromJSON builds an instance from the factory and fills it through the
 * inherited helper, driven by getFeatureList.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.bi.platform.moser.common.utils.MoserObjectUtils;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ref",
    "calculatedMember",
    "localRef"
})
@XmlRootElement(name = "itemHierarchy")
public class ItemHierarchy
    extends ObjectType
{

	protected List<String> ref;
	protected List<CalculatedMemberType> calculatedMember;
	protected List<LocalRefType> localRef;
	

	
	// Creates the list on first access. The returned list is the stored field, so direct edits to
	// it skip addAtAndNotify.
	public List<String> getRef() {
		
		if(ref == null) { 
			     	ref = new ArrayList<String>(); 
			} 
	
		return this.ref;
	}
	
	// Returns null until a getter or setList has created the list; this method never allocates
	// one.
	public List<String> basicGetRef() { 
	if(ref != null) { 
		return ref; 
	} else { 
		return null; 
	} 
	}
	

	
	public List<CalculatedMemberType> getCalculatedMember() {
		
		if(calculatedMember == null) { 
			     	calculatedMember = new ArrayList<CalculatedMemberType>(); 
			} 
	
		return this.calculatedMember;
	}
	
	public List<CalculatedMemberType> basicGetCalculatedMember() { 
	if(calculatedMember != null) { 
		return calculatedMember; 
	} else { 
		return null; 
	} 
	}
	

	
	public List<LocalRefType> getLocalRef() {
		
		if(localRef == null) { 
			     	localRef = new ArrayList<LocalRefType>(); 
			} 
	
		return this.localRef;
	}
	
	public List<LocalRefType> basicGetLocalRef() { 
	if(localRef != null) { 
		return localRef; 
	} else { 
		return null; 
	} 
	}
	

	 // objectFactory must be non-null, since it creates the instance and supplies the element
	 // classes for the calculatedMember and localRef features.
	 public static ItemHierarchy fromJSON(JSONObject data,ObjectFactory objectFactory) { 
		ItemHierarchy result = objectFactory.createItemHierarchy();
		List<FeatureObject> featureList = result.getFeatureList(objectFactory);
		fromJSONHelper( result,featureList,data,objectFactory) ; 
		return result;
	
	}
	    

	
	public void addRefAt(int position, String item) { 
		addAtAndNotify(getRef(), position, item, 36, false, false); 
	}
	
	public void addRef(String item) {
		addRefAt(getRef().size(), item); 
	}	
	
	public void removeRefAt(int position) { 
		removeAtAndNotify(getRef(), position, 36, false); 
	}
	
	// Strings are compared with equals, so removing "a" from ["a","b","a"] drops only index 0.
	public void removeRef(String item) { 
		int i = getRef().indexOf(item); 
		if(i >= 0){ 
			removeRefAt(i);
		} 
	}		
	
	public void addCalculatedMemberAt(int position, CalculatedMemberType item) { 
		addAtAndNotify(getCalculatedMember(), position, item, 72, true, true); 
	}
	
	public void addCalculatedMember(CalculatedMemberType item) {
		addCalculatedMemberAt(getCalculatedMember().size(), item); 
	}	
	
	public void removeCalculatedMemberAt(int position) { 
		removeAtAndNotify(getCalculatedMember(), position, 72, true); 
	}
	
	public void removeCalculatedMember(CalculatedMemberType item) { 
		int i = getCalculatedMember().indexOf(item); 
		if(i >= 0){ 
			removeCalculatedMemberAt(i);
		} 
	}		
	
	public void addLocalRefAt(int position, LocalRefType item) { 
		addAtAndNotify(getLocalRef(), position, item, 73, true, false); 
		// Runs only after the item is already in the list, so the helper sees it. Removals and
		// setList make no such call.
		MoserObjectUtils.propertyOverrideForLocalRef(this);
	}
	
	public void addLocalRef(LocalRefType item) {
		// Goes through addLocalRefAt at the end position, so the helper call also happens for
		// plain appends.
		addLocalRefAt(getLocalRef().size(), item); 
	}	
	
	public void removeLocalRefAt(int position) { 
		removeAtAndNotify(getLocalRef(), position, 73, true); 
	}
	
	public void removeLocalRef(LocalRefType item) { 
		int i = getLocalRef().indexOf(item); 
		if(i >= 0){ 
			removeLocalRefAt(i);
		} 
	}		
	
	public String getObjectType() { 
		return "ItemHierarchy"; 
	}

	@Override
	public List<FeatureObject> getFeatureList( ObjectFactory objectFactory) { 
		List<FeatureObject> featureList = new ArrayList<FeatureObject>(); 
		
				// ref is registered with a null element class regardless of the factory.
				featureList.add(createFeature(true,false,false,36, "ref",null));
						
	 		
		Class clazz = null;
		if(objectFactory != null) { 
			clazz = objectFactory.createCalculatedMemberType().getClass(); 
		}
		
		featureList.add(createFeature(true,false,true,72, "calculatedMember",clazz));
						
	 		
		clazz = null;
		if(objectFactory != null) { 
			clazz = objectFactory.createLocalRefType().getClass(); 
		}
		
		featureList.add(createFeature(true,false,true,73, "localRef",clazz));
						
	 				
		featureList.addAll(super.getFeatureList(objectFactory)); 
		return featureList;
	}
	
	// Has no cases of its own, because all three features here are lists. Every ID goes to the
	// superclass, and list replacement happens in setList.
	public void set(int featureID, Object value) { 
		switch (featureID) { 
			
						
	default: super.set(featureID, value); 
	} 
	} 
	
	
	// Swaps in the given list object directly for IDs 36, 72 and 73, without addAtAndNotify or the
	// local-ref helper. The cast checks only that the value is a List.
	protected void setList(int featureID, Object value) {  
		switch (featureID) { 
		case 36: 
			this.ref = (List<String>)value;
			return; 
			
						
		case 72: 
			this.calculatedMember = (List<CalculatedMemberType>)value;
			return; 
			
						
		case 73: 
			this.localRef = (List<LocalRefType>)value;
			return; 
			
						
	default: super.setList(featureID, value); 
	} 
	}
	
	// Goes through the lazy getters, so reading any of the three IDs creates an empty list if none
	// exists.
	public Object get(int featureID) { 
		switch (featureID) { 
					
							case 36: 
									return getRef(); 
									
										
							case 72: 
									return getCalculatedMember(); 
									
										
							case 73: 
									return getLocalRef(); 
									
										
	default: return super.get(featureID); 
	} 
	}
	
	// Uses the basicGet variants, so an unset list comes back as null instead of being created.
	public Object basicGet(int featureID) { 
		switch (featureID) { 
					
							case 36: 
									return basicGetRef(); 
									
										
							case 72: 
									return basicGetCalculatedMember(); 
									
										
							case 73: 
									return basicGetLocalRef(); 
									
										
	default: return super.basicGet(featureID); 
	} 
	}
	
	
	public void addAt(int featureID,int position, Object value) { 
		switch (featureID) { 
			case 36: 
				addRefAt(position,(String)value);
				return; 
			
						
			case 72: 
				addCalculatedMemberAt(position,(CalculatedMemberType)value);
				return; 
			
						
			case 73: 
				// Routed through addLocalRefAt, so generic adds also trigger the local-ref helper.
				addLocalRefAt(position,(LocalRefType)value);
				return; 
			
						
	default: super.addAt(featureID,position, value); 
	} 
	}
	
	public void add(int featureID, Object value) { 
		switch (featureID) { 
			case 36: 
				addRef((String)value);
				return; 
			
						
			case 72: 
				addCalculatedMember((CalculatedMemberType)value);
				return; 
			
						
			case 73: 
				addLocalRef((LocalRefType)value);
				return; 
			
						
	default: super.add(featureID, value); 
	} 
	}	
	
	public void removeAt(int featureID,int position) { 
		switch (featureID) { 
			case 36: 
				removeRefAt(position); 
				return; 
		 			
			case 72: 
				removeCalculatedMemberAt(position); 
				return; 
		 			
			case 73: 
				removeLocalRefAt(position); 
				return; 
		 			
						
	default: super.removeAt(featureID,position); 
	} 
	} 
	
	// Casts the item to the feature's element type first, so an item of the wrong type throws
	// ClassCastException even when it is not in the list.
	public void remove(int featureID, Object item) { 
		switch (featureID) { 
			case 36: 
				removeRef((String)item); 
				return; 
		 			
			case 72: 
				removeCalculatedMember((CalculatedMemberType)item); 
				return; 
		 			
			case 73: 
				removeLocalRef((LocalRefType)item); 
				return; 
		 			
						
	default: super.remove(featureID, item); 
	} 
	} 	
		
	
	

}
