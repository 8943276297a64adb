/*
 * Base for generated model objects: it keeps a parent link, change listeners and attached
 * diagnostics, and gives generic access to features by integer ID. Subclasses describe their
 * features in getFeatureList and handle their own IDs in the get, set, add and remove dispatchers,
 * passing other IDs up to super until this class throws. toJSON, fromJSONHelper, clone and
 * removeDiagnostics walk that feature list to convert, copy or clean whole trees. The add, remove
 * and set helpers keep parent links in step, record property overrides on the enclosing Module
 * when its override mode is on, and raise notifications that bubble from the changed object up
 * through every ancestor.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.bi.platform.moser.common.nativeImpl.NativeImpl;
import com.ibm.bi.platform.moser.common.notify.INotificationListener;
import com.ibm.bi.platform.moser.common.notify.INotifier;
import com.ibm.bi.platform.moser.common.notify.Notification;
import com.ibm.bi.platform.moser.common.validation.Diagnostic;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlTransient;

public class MoserObject implements Cloneable,INotifier
{
	@XmlTransient
	protected MoserObject _parent; // the parent of the MoserObject
	/**
	 * Every listener, recursive or not, is added here, so direct changes reach all of them;
	 * created lazily on the first addListener.
	 */
	@XmlTransient
	protected ArrayList<INotificationListener> _listeners; // the list of listeners which is only notified for this object
	/**
	 * Holds the recursive subset of _listeners; only these hear changes bubbled up from
	 * descendants.
	 */
	@XmlTransient
	protected ArrayList<INotificationListener> _recursiveListeners; // the list of listeners which are also notified for changes in child objects
	@XmlTransient
	private List<Diagnostic> _diagnostics; // the list of Diagnostic objects attached to the MoserObject

	@Override
	@XmlTransient
	public MoserObject getParent() {
		return _parent;
	}

	public void setParent(MoserObject moserObject) {
		_parent = moserObject;
	}

	@Override
	public void addListener(INotificationListener listener, boolean recursive) {
		if (_listeners == null) {
			_listeners = new ArrayList<INotificationListener>();
		}
		_listeners.add(listener);
		if (recursive) {
			if (_recursiveListeners == null) {
				_recursiveListeners = new ArrayList<INotificationListener>();
			}
			_recursiveListeners.add(listener);
		}
	}

	@Override
	public void removeListener(INotificationListener listener) {
		if (_listeners != null) {
			for (int i = 0; i < _listeners.size(); i++) {
				if (_listeners.get(i).equals(listener)) {
					_listeners.remove(i);
					break;
				}
			}
		}
		if (_recursiveListeners != null) {
			for (int i = 0; i < _recursiveListeners.size(); i++) {
				if (_recursiveListeners.get(i).equals(listener)) {
					_recursiveListeners.remove(i);
					return;
				}
			}
		}
	}

	@Override
	public void notify(Notification notification, boolean isChild) {
		if (isChild && _recursiveListeners != null) {
			for (INotificationListener listener : _recursiveListeners) {
				listener.notifyChanged(notification);
			}
		}
		else if (!isChild && _listeners != null) {
			for (INotificationListener listener : _listeners) {
				listener.notifyChanged(notification);
			}
		}
		if (_parent != null) {
			_parent.notify(notification, true);
		}
	}

	/**
	 * The new value, if a MoserObject, becomes a child of this object. With isObjectType true this
	 * object must be an ObjectType, and the changed feature's name is recorded as an override when
	 * the enclosing Module is in override mode.
	 */
	protected void setAndNotify(int featureID, Object oldValue, Object newValue, boolean isMoserObject, boolean isObjectType) {
		if (isMoserObject && newValue != null) {
			((MoserObject) newValue)._parent = this;
		}
		if(isObjectType){
			updatePropertyOverride((ObjectType)this, this, featureID, false);
		}
		// event type 3: set
		Notification notification = new Notification(3, this, featureID, oldValue, newValue, -1);
		notify(notification, false);
	}

	/**
	 * Throws IndexOutOfBoundsException before any change when indexTo is out of range. The removed
	 * object loses its parent link before listeners hear of it, and the notification carries its
	 * old index.
	 */
	protected void removeAtAndNotify(List list, int indexTo, int featureID, boolean isMoserObject) {
		Object oldObject = list.get(indexTo);
		list.remove(indexTo);
		if (isMoserObject && oldObject != null) {
			((MoserObject) oldObject)._parent = null;
		}
		// event type 2: remove
		Notification notification = new Notification(2, this, featureID, oldObject, null, indexTo);
		notify(notification, false);
	}

	protected void addAtAndNotify(List list, int indexTo, Object newObject, int featureID, boolean isMoserObject, boolean isObjectType) {
		list.add(indexTo, newObject);
		// The parent link is set before updatePropertyOverride so the search for the Module can
		// climb from the new object through this container.
		if (isMoserObject && newObject != null) {
			((MoserObject) newObject)._parent = this;
			if(isObjectType){
				updatePropertyOverride((ObjectType)newObject, this, featureID, true);
			}
		}
		// event type 1: add
		Notification notification = new Notification(1, this, featureID, null, newObject, indexTo);
		notify(notification, false);
	}

	public String getObjectType() {
		return MoserObjectTypes.MOSER_OBJECT;
	}

	public List<FeatureObject> getFeatureList(ObjectFactory factory) {
		return new ArrayList<FeatureObject>();
	}

	/**
	 * Fallback for the ID dispatchers: each subclass handles its own IDs and passes the rest to
	 * super, so an ID no class in the chain handles ends here, e.g. "The feature 999 is not
	 * valid.".
	 */
	public void set(int featureID, Object value)
	{
		switch (featureID)
		{
			default:
				throw new RuntimeException("The feature " + featureID + " is not valid.");
		}
	}

	/**
	 * Replaces a whole list field with no notification or parent change; clone uses it to install
	 * copied lists.
	 */
	protected void setList(int featureID, Object value)
	{
		switch (featureID)
		{
			default:
				throw new RuntimeException("The feature " + featureID + " is not valid.");
		}
	}

	public Object get(int featureID)
	{
		switch (featureID)
		{
			default:
				throw new RuntimeException("The feature " + featureID + " is not valid.");
		}
	}

	/**
	 * Unlike get, which may create an empty list on first access, this returns the raw field,
	 * possibly null; toJSON and clone use it so reading creates nothing.
	 */
	public Object basicGet(int featureID)
	{
		switch (featureID)
		{
			default:
				throw new RuntimeException("The feature " + featureID + " is not valid.");
		}
	}

	public void addAt(int featureID, int indexFrom, Object object)
	{
		switch (featureID)
		{
			default:
				throw new RuntimeException("The feature " + featureID + " is not valid.");
		}
	}

	public void add(int featureID, Object object)
	{
		switch (featureID)
		{
			default:
				throw new RuntimeException("The feature " + featureID + " is not valid.");
		}
	}

	public void removeAt(int featureID, int indexFrom)
	{
		switch (featureID)
		{
			default:
				throw new RuntimeException("The feature " + featureID + " is not valid.");
		}
	}

	public void remove(int featureID, Object object)
	{
		switch (featureID)
		{
			default:
				throw new RuntimeException("The feature " + featureID + " is not valid.");
		}
	}

	public void addDiagnostic(Diagnostic diagnostic) {
		if (_diagnostics == null) {
			_diagnostics = new ArrayList<Diagnostic>();
		}
		_diagnostics.add(diagnostic);
	}

	/**
	 * When none are attached, a new empty list is returned and not stored, so adding to it
	 * attaches nothing.
	 */
	public List<Diagnostic> getDiagnostics() {
		if (_diagnostics == null) {
			return new ArrayList<Diagnostic>();
		}
		return _diagnostics;
	}

	public void clearDiagnostics() {
		_diagnostics = null;
	}

	public FeatureObject createFeature(boolean isList, boolean isEnum, boolean isModelledObjList, int featureID, String featureName, Class<?> type)
	{
		FeatureObject feature = new FeatureObject();
		feature.setType(type);
		feature.setFeatureID(featureID);
		feature.setIsList(isList);
		feature.setIsEnum(isEnum);
		feature.setIsModelledObjList(isModelledObjList);
		feature.setFeatureName(featureName);
		return feature;
	}

	/**
	 * The feature list is built with a null factory since only names and IDs are read. Names are
	 * the declared ones such as clazz, not the JSON keys; 0 is returned when none match.
	 */
	public int getFeatureID(String featureName) {
		List<FeatureObject> featureList = getFeatureList(null);
		int featureID = 0;
		for (int i = 0; i < featureList.size(); i++) {
			FeatureObject feature = featureList.get(i);
			if (feature.getFeatureName().equals(featureName)) {
				featureID = feature.getFeatureID();
				break;
			}
		}
		return featureID;
	}

	public String getFeatureName(int featureID) {
		List<FeatureObject> featureList = getFeatureList(null);
		String featureName = null;
		for (int i = 0; i < featureList.size(); i++) {
			FeatureObject feature = featureList.get(i);
			if (feature.getFeatureID() == featureID) {
				featureName = feature.getFeatureName();
				break;
			}
		}
		return featureName;
	}
	
	/**
	 * Clears this object's diagnostics, then recursively those of each MoserObject child held
	 * singly or in a list feature. It reads through get, which may create empty lists.
	 */
	public void removeDiagnostics(){
		this.clearDiagnostics();
		List<FeatureObject> featureList = getFeatureList(null);
		for(int i=0; i<featureList.size(); i++){
			FeatureObject feature = featureList.get(i);
			Object obj = get(feature.getFeatureID());
			if(obj != null){
				if(feature.getIsList()){
					List<Object> fieldList = (List) obj;
					for(int j=0; j<fieldList.size(); j++){
						Object field = fieldList.get(j);
						if(field != null){
							if(field instanceof MoserObject){
								MoserObject child = (MoserObject)field;
								child.removeDiagnostics();
							}
						}
					}
				}
				else if(obj instanceof MoserObject){
					MoserObject child = (MoserObject)get(feature.getFeatureID());
					if(child != null){
						child.removeDiagnostics();
					}
				}
			}
		}
	}

	/**
	 * Null features and empty lists are left out and null list elements skipped; child
	 * MoserObjects become nested objects, enums the result of their value method, other values go
	 * in as they are. Example: a Multiset with two table items gives {"tableItem":[{...},{...}]}
	 * plus its inherited features.
	 */
	public JSONObject toJSON()
	{
		JSONObject result = new JSONObject();
		List<FeatureObject> featureList = getFeatureList(null);
		for (int i = 0; i < featureList.size(); i++)
		{
			FeatureObject feature = featureList.get(i);
			String featureName = feature.getFeatureName();
			if ("clazz".equals(featureName))
			{
				featureName = "class";
			}
			else if ("dbFunction".equals(featureName))
			{
				featureName = "function";
			}
			Object obj = basicGet(feature.getFeatureID());
			if (obj != null)
			{
				if (feature.getIsList())
				{
					List<Object> fieldList = (List) obj;
					if (!fieldList.isEmpty())
					{
						JSONArray refArray = new JSONArray();
						result.put(featureName, refArray);
						for (int j = 0; j < fieldList.size(); j++)
						{
							Object field = fieldList.get(j);
							if (field != null)
							{
								if (field instanceof MoserObject)
								{
									MoserObject child = (MoserObject) field;
									refArray.add(child.toJSON());
								}
								else
								// check the case when the Object is a String, Boolean or Long
								{
									refArray.add(field);
								}
							}
						}
					}
				}
				else if (feature.getIsEnum())
				{
					Class<?> clazz = feature.getType();
					Object value = NativeImpl.invokeMethodByReflection(clazz, "value", obj, null, null);
					result.put(featureName, value);
				}
				else
				{
					if (obj instanceof MoserObject)
					{
						MoserObject child = (MoserObject) obj;
						if (child != null)
						{
							result.put(featureName, child.toJSON());
						}
					}
					else if (obj != null)
					{
						result.put(featureName, obj);
					}
				}
			}
		}
		return result;
	}

	public String toString() // overridden to print a JSON string representation of the object
	{
		return toJSON().toString();
	}

	/**
	 * The feature list must be built with a non-null factory: values that are not MoserObject,
	 * String, Boolean or Long are converted by the static fromJSON of the feature type, and enums
	 * by fromValue. Override mode on the enclosing Module is off while loading, so these sets and
	 * adds record no property overrides.
	 */
	public static void fromJSONHelper(MoserObject result, List<FeatureObject> featureList, JSONObject json, ObjectFactory factory)
	{
		Module module = getModuleObject(result);
		boolean oldOverrideModeValue = false;
		if(module != null){
			oldOverrideModeValue = module.isOverrideMode();
			module.setOverrideMode(false);
		}
		for (int i = 0; i < featureList.size(); i++)
		{
			FeatureObject feature = featureList.get(i);
			String featureName = feature.getFeatureName();
			if ("clazz".equals(featureName))
			{
				featureName = "class";
			}
			else if ("dbFunction".equals(featureName))
			{
				featureName = "function";
			}
			if (feature.getIsList())
			{
				JSONArray jsonArray = (JSONArray) json.get(featureName);
				if (jsonArray != null)
				{
					if (jsonArray.size() == 0) {
						// the getter creates the empty list
						result.get(feature.getFeatureID());
					}
					// Element j goes to index j, so JSON order is kept when the list starts empty.
					for (int j = 0; j < jsonArray.size(); j++)
					{
						Object obj = jsonArray.get(j);
						if (obj != null)
						{
							if (obj instanceof MoserObject || obj instanceof String || obj instanceof Boolean || obj instanceof Long)
							{
								result.addAt(feature.getFeatureID(), j, obj);
							}
							else
							{
								Class<?> clazz = feature.getType();
								Object value = NativeImpl.invokeMethodByReflection(clazz, "fromJSON", null, obj, factory);
								result.addAt(feature.getFeatureID(), j, value);
							}
						}
					}
				}
			}
			else if (feature.getIsEnum())
			{
				String enumValue = (String) json.get(featureName);
				if (enumValue != null)
				{
					Class<?> clazz = feature.getType();
					Object value = NativeImpl.invokeMethodByReflection(clazz, "fromValue", null, enumValue, null);
					result.set(feature.getFeatureID(), value);
				}
			}
			else
			{
				Object obj = json.get(featureName);
				if (obj != null)
				{
					if (obj instanceof MoserObject || obj instanceof String || obj instanceof Boolean || obj instanceof Long)
					{
						result.set(feature.getFeatureID(), obj);
					}
					else
					{
						Class<?> clazz = feature.getType();
						Object value = NativeImpl.invokeMethodByReflection(clazz, "fromJSON", null, obj, factory);
						result.set(feature.getFeatureID(), value);
					}
				}
			}
		}
		if(module != null){
			module.setOverrideMode(oldOverrideModeValue);
		}
	}

	/**
	 * Returns moserObj itself if it reports the Module type, otherwise the nearest such ancestor,
	 * or null when the parent chain ends without one.
	 */
	public static Module getModuleObject(MoserObject moserObj){
		if(moserObj == null){
			return null;
		}
		if(moserObj.getObjectType().equals(MoserObjectTypes.MODULE)){
			return (Module)moserObj;
		}
		else{
			MoserObject parent = moserObj.getParent();
			if(parent != null){
				return getModuleObject(parent);
			}
			else{
				return null;
			}
		}
	}

	/**
	 * Looks for the Module first from objType, then from moserObj, and records only when one is
	 * found in override mode. A set records the feature name looked up on moserObj; an add records
	 * "NEW".
	 */
	public static void updatePropertyOverride(ObjectType objType, MoserObject moserObj, int featureID, boolean isAdd){
		// featureID 166 is excluded from being recorded as a property override
		if (featureID == 166)
		{
			return;
		}
		// check if the ModelElement is contained by a Module
		Module module = getModuleObject( objType );
		if(module == null){
			module = getModuleObject(moserObj);
		}
		if(module != null && module.isOverrideMode()){
			String featureName = moserObj.getFeatureName(featureID);
			if(!isAdd){
				objType.addPropertyOverride(featureName);
			}
			else{
				objType.addPropertyOverride("NEW");
			}
		}
	}

	/**
	 * Starts from a shallow clone with listeners, parent and diagnostics cleared. A Module's
	 * override mode is off while features are copied so the copying sets record nothing, then
	 * restored to the original's value.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		MoserObject cloned = (MoserObject) super.clone();
		cloned._recursiveListeners = null;
		cloned._parent = null;
		cloned._listeners = null;
		cloned._diagnostics = null;
		if(MoserObjectTypes.MODULE.equals(this.getObjectType())){
			((Module)cloned).setOverrideMode(false);
		}

		List<FeatureObject> featureList = getFeatureList(null);
		for (int i = 0; i < featureList.size(); i++)
		{
			FeatureObject feature = featureList.get(i);
			String featureName = feature.getFeatureName();
			if ("clazz".equals(featureName))
			{
				featureName = "class";
			}
			else if ("dbFunction".equals(featureName))
			{
				featureName = "function";
			}
			Object obj = basicGet(feature.getFeatureID());
			if (obj != null)
			{
				if (feature.getIsList())
				{
					// Lists must be ArrayLists. The shallow copy is installed first; a modelled
					// object list is then emptied and refilled with deep clones parented to the
					// copy, dropping nulls, while other lists keep shared elements.
					Object clonedObj =  ((ArrayList<Object>)obj).clone();
					cloned.setList(feature.getFeatureID(), clonedObj);
					if(feature.getIsModelledObjList()){
						ArrayList<Object> fieldList = (ArrayList<Object>) obj;
						ArrayList<Object> cloneObjList = (ArrayList<Object>) clonedObj;
						cloneObjList.clear();
						for (int j = 0; j < fieldList.size(); j++)
						{
							MoserObject field = (MoserObject)fieldList.get(j);
							if (field != null)
							{
								MoserObject clonedField = (MoserObject)field.clone();
								clonedField._parent = cloned;
								cloneObjList.add(clonedField);
							}
						}
					}
				}
				else
				{
					// Single MoserObject features are deep-cloned; other non-list values stay
					// shared through the shallow clone.
					if (obj instanceof MoserObject)
					{
						Object clonedObj = ((MoserObject)obj).clone();
						cloned.set(feature.getFeatureID(), clonedObj);
					}
				}
			}
		}
		if(MoserObjectTypes.MODULE.equals(this.getObjectType())){
			((Module)cloned).setOverrideMode(((Module)this).isOverrideMode());
		}		
		return cloned;
	}
}
