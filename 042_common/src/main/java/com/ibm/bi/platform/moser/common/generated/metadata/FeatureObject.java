/*
 * Describes one feature of a model object with a numeric ID, a name, a value class and three flags
 * marking list, enum and modelled-object-list features; it only stores values through paired
 * setters and getters, with no checks.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

public class FeatureObject {
	
	private Class<?> type;
	/**
	 * Holds 0, like the flags false and the references null, until its setter is called.
	 */
	private int featureID;
	private boolean isList;
	private boolean isEnum;
    private boolean isModelledObjList;
	private String featureName;
	
	public void setType(Class<?> pType) {
		this.type = pType;
	}
	
	public Class<?> getType() {
		return type;
	}
	
	public void setFeatureID(int pFeatureID) {
		this.featureID = pFeatureID;
	}
	
	public int getFeatureID() {
		return featureID;
	}
	
	public void setIsList(boolean pIsList) {
		this.isList = pIsList;
	}
	
	public boolean getIsList() {
		return isList;
	}
	
	public void setIsEnum(boolean pIsEnum) {
		this.isEnum = pIsEnum;
	}
	
	public boolean getIsEnum() {
		return isEnum;
	}
	
    public void setIsModelledObjList(boolean pIsModelledObjList) {
        this.isModelledObjList = pIsModelledObjList;
    }
    
    public boolean getIsModelledObjList() {
        return isModelledObjList;
    }
	
	public void setFeatureName(String pFeatureName) {
		this.featureName = pFeatureName;
	}
	
	public String getFeatureName() {
		return featureName;
	}

}
