package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DO NOT EDIT THIS CLASS!
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "location",
    "errorCode",
    "msg",
    "severity",
    "ruleId",
    "detailMsg",
    "errorData",
    "type"
})
@XmlRootElement(name = "validationMessage")
public class ValidationMessage extends MoserObject {

			@XmlElement(required = true)
	        protected String location;
			@XmlElement(required = true)
	        protected String errorCode;
			@XmlElement(required = true)
	        protected String msg;
			@XmlElement(required = true)
	        protected String severity;
			@XmlElement(required = true)
	        protected String ruleId;
	    	protected String detailMsg;
	    	protected ValidationMessage.ErrorData errorData;
			@XmlElement(required = true)
	        protected String type;

		    /**
			 *Gets the value of the location property.
			 */
			public String getLocation() {
				return location;
			}
	
			/**
			 * Sets the value of the location property.
			 */
			public void setLocation(String value) {

	            String oldValue = this.location;
	            location = value;
	            setAndNotify(13, oldValue, value, false, false);
			}	
		    /**
			 *Gets the value of the errorCode property.
			 */
			public String getErrorCode() {
				return errorCode;
			}
	
			/**
			 * Sets the value of the errorCode property.
			 */
			public void setErrorCode(String value) {

	            String oldValue = this.errorCode;
	            errorCode = value;
	            setAndNotify(12, oldValue, value, false, false);
			}	
		    /**
			 *Gets the value of the msg property.
			 */
			public String getMsg() {
				return msg;
			}
	
			/**
			 * Sets the value of the msg property.
			 */
			public void setMsg(String value) {

	            String oldValue = this.msg;
	            msg = value;
	            setAndNotify(9, oldValue, value, false, false);
			}	
		    /**
			 *Gets the value of the severity property.
			 */
			public String getSeverity() {
				return severity;
			}
	
			/**
			 * Sets the value of the severity property.
			 */
			public void setSeverity(String value) {

	            String oldValue = this.severity;
	            severity = value;
	            setAndNotify(10, oldValue, value, false, false);
			}	
		    /**
			 *Gets the value of the ruleId property.
			 */
			public String getRuleId() {
				return ruleId;
			}
	
			/**
			 * Sets the value of the ruleId property.
			 */
			public void setRuleId(String value) {

	            String oldValue = this.ruleId;
	            ruleId = value;
	            setAndNotify(14, oldValue, value, false, false);
			}	
		    /**
			 *Gets the value of the detailMsg property.
			 */
			public String getDetailMsg() {
				return detailMsg;
			}
	
			/**
			 * Sets the value of the detailMsg property.
			 */
			public void setDetailMsg(String value) {

	            String oldValue = this.detailMsg;
	            detailMsg = value;
	            setAndNotify(11, oldValue, value, false, false);
			}	
		    /**
			 *Gets the value of the errorData property.
			 */
			public ValidationMessage.ErrorData getErrorData() {
				return errorData;
			}
	
			/**
			 * Sets the value of the errorData property.
			 */
			public void setErrorData(ValidationMessage.ErrorData value) {

	            ValidationMessage.ErrorData oldValue = this.errorData;
	            errorData = value;
	            setAndNotify(16, oldValue, value, true, false);
			}	
		    /**
			 *Gets the value of the type property.
			 */
			public String getType() {
				return type;
			}
	
			/**
			 * Sets the value of the type property.
			 */
			public void setType(String value) {

	            String oldValue = this.type;
	            type = value;
	            setAndNotify(15, oldValue, value, false, false);
			}	

		    /**
		     * Returns an instance of this class read from the JSONObject inputStream
		     */
			public static ValidationMessage fromJSON(JSONObject inputStream, ObjectFactory factory) {
		        ValidationMessage result = factory.createValidationMessage();
		        List<FeatureObject> featureList = result.getFeatureList(factory);		        
		       	// Read fields and set value with JSON
		        fromJSONHelper(result, featureList, inputStream, factory);
		        return result;
			}

		    /**
		     * Returns the object type of the generated class
		     */
		    public String getObjectType() {
		    	return "ValidationMessage";
		    }	

			/**
			 * Returns the list of the features for the generated class (including the inherited ones)
			 */
	        public List<FeatureObject> getFeatureList(ObjectFactory factory) {
	        	List<FeatureObject> featureList = new java.util.ArrayList<FeatureObject>();

				featureList.add(createFeature(false, false, false, 13, "location", null));
				featureList.add(createFeature(false, false, false, 12, "errorCode", null));
				featureList.add(createFeature(false, false, false, 9, "msg", null));
				featureList.add(createFeature(false, false, false, 10, "severity", null));
				featureList.add(createFeature(false, false, false, 14, "ruleId", null));
				featureList.add(createFeature(false, false, false, 11, "detailMsg", null));
				Class<?> errorDataClass = null;
				if (factory != null) {
					errorDataClass = factory.createValidationMessageErrorData().getClass();
				}
				featureList.add(createFeature(false, false, true, 16, "errorData", errorDataClass));
				featureList.add(createFeature(false, false, false, 15, "type", null));
	        	featureList.addAll(super.getFeatureList(factory));
	        	return featureList;
	        }

		   /**
		    * Sets the value of the feature defined by his featureID as argument
		    */
	    	public void set(int featureID, Object value) {
	    		switch (featureID) {
					case 13:
						setLocation((java.lang.String) value);
						break;
					case 12:
						setErrorCode((java.lang.String) value);
						break;
					case 9:
						setMsg((java.lang.String) value);
						break;
					case 10:
						setSeverity((java.lang.String) value);
						break;
					case 14:
						setRuleId((java.lang.String) value);
						break;
					case 11:
						setDetailMsg((java.lang.String) value);
						break;
					case 16:
						setErrorData((ValidationMessage.ErrorData) value);
						break;
					case 15:
						setType((java.lang.String) value);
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
					case 13:
						return getLocation();
					case 12:
						return getErrorCode();
					case 9:
						return getMsg();
					case 10:
						return getSeverity();
					case 14:
						return getRuleId();
					case 11:
						return getDetailMsg();
					case 16:
						return getErrorData();
					case 15:
						return getType();
	   			default:
				throw new RuntimeException("The feature " + featureID + " is not valid.");
	   		}
	   	}

    	/**
    	 * Returns the value of the feature defined by his featureID, or throws an exception if non existing
    	 */
	 	public Object basicGet(int featureID) {
	   		switch (featureID) {
					case 13:
						return getLocation();
					case 12:
						return getErrorCode();
					case 9:
						return getMsg();
					case 10:
						return getSeverity();
					case 14:
						return getRuleId();
					case 11:
						return getDetailMsg();
					case 16:
						return getErrorData();
					case 15:
						return getType();
	   			default:
				throw new RuntimeException("The feature " + featureID + " is not valid.");
	   		}
	   	}

		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = {
		    "line",
		    "character"
		})
		public static class ErrorData extends MoserObject {

					@XmlElement(required = true)
			        protected String line;
					@XmlElement(required = true)
			        protected String character;

				    /**
					 *Gets the value of the line property.
					 */
					public String getLine() {
						return line;
					}
			
					/**
					 * Sets the value of the line property.
					 */
					public void setLine(String value) {
			
			            String oldValue = this.line;
			            line = value;
			            setAndNotify(148, oldValue, value, false, false);
					}	
				    /**
					 *Gets the value of the character property.
					 */
					public String getCharacter() {
						return character;
					}
			
					/**
					 * Sets the value of the character property.
					 */
					public void setCharacter(String value) {
			
			            String oldValue = this.character;
			            character = value;
			            setAndNotify(149, oldValue, value, false, false);
					}	
		
				    /**
				     * Returns an instance of this class read from the JSONObject inputStream
				     */
					public static ValidationMessage.ErrorData fromJSON(JSONObject inputStream, ObjectFactory factory) {
				        ValidationMessage.ErrorData result = factory.createValidationMessageErrorData();
				        List<FeatureObject> featureList = result.getFeatureList(factory);		        
				       	// Read fields and set value with JSON
				        fromJSONHelper(result, featureList, inputStream, factory);
				        return result;
					}
		
				    /**
				     * Returns the object type of the generated class
				     */
				    public String getObjectType() {
				    	return "ErrorData";
				    }	
		
					/**
					 * Returns the list of the features for the generated class (including the inherited ones)
					 */
			        public List<FeatureObject> getFeatureList(ObjectFactory factory) {
			        	List<FeatureObject> featureList = new java.util.ArrayList<FeatureObject>();
		
						featureList.add(createFeature(false, false, false, 148, "line", null));
						featureList.add(createFeature(false, false, false, 149, "character", null));
			        	featureList.addAll(super.getFeatureList(factory));
			        	return featureList;
			        }
		
				   /**
				    * Sets the value of the feature defined by his featureID as argument
				    */
			    	public void set(int featureID, Object value) {
			    		switch (featureID) {
							case 148:
								setLine((java.lang.String) value);
								break;
							case 149:
								setCharacter((java.lang.String) value);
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
							case 148:
								return getLine();
							case 149:
								return getCharacter();
				   			default:
							throw new RuntimeException("The feature " + featureID + " is not valid.");
				   		}
				   	}

			    	/**
			    	 * Returns the value of the feature defined by his featureID, or throws an exception if non existing
			    	 */
				 	public Object basicGet(int featureID) {
				   		switch (featureID) {
							case 148:
								return getLine();
							case 149:
								return getCharacter();
				   			default:
							throw new RuntimeException("The feature " + featureID + " is not valid.");
				   		}
				   	}
	
			}

		}
