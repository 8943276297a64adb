package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * DO NOT EDIT THIS CLASS!
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "valueType", propOrder = {
    "operator",
    "use",
    "display",
    "use2",
    "display2"
})
public class ValueType extends MoserObject {

			@XmlElement(required = true)
			@XmlSchemaType(name = "string")
	        protected ValueOperatorType operator;
	    	protected String use;
	    	protected String display;
	    	protected String use2;
	    	protected String display2;

		    /**
			 *Gets the value of the operator property.
			 */
			public ValueOperatorType getOperator() {
				return operator;
			}
	
			/**
			 * Sets the value of the operator property.
			 */
			public void setOperator(ValueOperatorType value) {

	            ValueOperatorType oldValue = this.operator;
	            operator = value;
	            setAndNotify(206, oldValue, value, false, false);
			}	
		    /**
			 *Gets the value of the use property.
			 */
			public String getUse() {
				return use;
			}
	
			/**
			 * Sets the value of the use property.
			 */
			public void setUse(String value) {

	            String oldValue = this.use;
	            use = value;
	            setAndNotify(130, oldValue, value, false, false);
			}	
		    /**
			 *Gets the value of the display property.
			 */
			public String getDisplay() {
				return display;
			}
	
			/**
			 * Sets the value of the display property.
			 */
			public void setDisplay(String value) {

	            String oldValue = this.display;
	            display = value;
	            setAndNotify(182, oldValue, value, false, false);
			}	
		    /**
			 *Gets the value of the use2 property.
			 */
			public String getUse2() {
				return use2;
			}
	
			/**
			 * Sets the value of the use2 property.
			 */
			public void setUse2(String value) {

	            String oldValue = this.use2;
	            use2 = value;
	            setAndNotify(204, oldValue, value, false, false);
			}	
		    /**
			 *Gets the value of the display2 property.
			 */
			public String getDisplay2() {
				return display2;
			}
	
			/**
			 * Sets the value of the display2 property.
			 */
			public void setDisplay2(String value) {

	            String oldValue = this.display2;
	            display2 = value;
	            setAndNotify(205, oldValue, value, false, false);
			}	

		    /**
		     * Returns an instance of this class read from the JSONObject inputStream
		     */
			public static ValueType fromJSON(JSONObject inputStream, ObjectFactory factory) {
		        ValueType result = factory.createValueType();
		        List<FeatureObject> featureList = result.getFeatureList(factory);		        
		       	// Read fields and set value with JSON
		        fromJSONHelper(result, featureList, inputStream, factory);
		        return result;
			}

		    /**
		     * Returns the object type of the generated class
		     */
		    public String getObjectType() {
		    	return "ValueType";
		    }	

			/**
			 * Returns the list of the features for the generated class (including the inherited ones)
			 */
	        public List<FeatureObject> getFeatureList(ObjectFactory factory) {
	        	List<FeatureObject> featureList = new java.util.ArrayList<FeatureObject>();

				featureList.add(createFeature(false, true, false, 206, "operator", ValueOperatorType.class));
				featureList.add(createFeature(false, false, false, 130, "use", null));
				featureList.add(createFeature(false, false, false, 182, "display", null));
				featureList.add(createFeature(false, false, false, 204, "use2", null));
				featureList.add(createFeature(false, false, false, 205, "display2", null));
	        	featureList.addAll(super.getFeatureList(factory));
	        	return featureList;
	        }

		   /**
		    * Sets the value of the feature defined by his featureID as argument
		    */
	    	public void set(int featureID, Object value) {
	    		switch (featureID) {
					case 206:
						setOperator((ValueOperatorType) value);
						break;
					case 130:
						setUse((java.lang.String) value);
						break;
					case 182:
						setDisplay((java.lang.String) value);
						break;
					case 204:
						setUse2((java.lang.String) value);
						break;
					case 205:
						setDisplay2((java.lang.String) value);
						break;
					default:
						throw new RuntimeException("The feature " + featureID + " is not valid.");
	    		}
	    	}

    	/**
    	 * Returns the value of the feature defined by his featureID, or throws an exception if non existing
    	 */
	 	public Object get(int featureID) {
	   		switch (featureID) {
					case 206:
						return getOperator();
					case 130:
						return getUse();
					case 182:
						return getDisplay();
					case 204:
						return getUse2();
					case 205:
						return getDisplay2();
	   			default:
				throw new RuntimeException("The feature " + featureID + " is not valid.");
	   		}
	   	}

    	/**
    	 * Returns the value of the feature defined by his featureID, or throws an exception if non existing
    	 */
	 	public Object basicGet(int featureID) {
	   		switch (featureID) {
					case 206:
						return getOperator();
					case 130:
						return getUse();
					case 182:
						return getDisplay();
					case 204:
						return getUse2();
					case 205:
						return getDisplay2();
	   			default:
				throw new RuntimeException("The feature " + featureID + " is not valid.");
	   		}
	   	}

}
