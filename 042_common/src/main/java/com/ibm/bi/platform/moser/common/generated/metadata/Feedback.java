package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}data"/>
 *         &lt;element ref="{}msg" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
	    "data",
	    "msg"
	})
@XmlRootElement(name = "feedback")
public class Feedback extends MoserObject {

    @XmlElement(required = true)
    protected Feedback.Data data;
    @XmlElement(required = true)
    protected List<Feedback.Msg> msg;

    /**
     * Gets the value of the data property.
     * 
     * @return
     *     possible object is
     *     {@link Feedback.Data }
     *     
     */
    public Feedback.Data getData() {
        return data;
    }

    /**
     * Sets the value of the data property.
     * 
     * @param value
     *     allowed object is
     *     {@link Feedback.Data }
     *     
     */
    public void setData(Feedback.Data value) {
    	// The old value is read before the assignment so the notification carries both the
    	// previous and the new Data. If this ran after the field was set, oldValue would equal
    	// value.
    	Feedback.Data oldValue = this.data;
        this.data = value;
        // Object-valued features pass true here and true as the third createFeature argument in
        // getFeatureList. Msg's String features pass false in both places.
        setAndNotify(Features.DATA, oldValue, value, true, false);
    }

    /**
     * Gets the value of the msg property.
     * 
     * 
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the msg property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getMsg().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Feedback.Msg }
     * 
     * 
     */
    public List<Feedback.Msg> getMsg() {
        // The list is created on first access, so getMsg never returns null. Calling it on an
        // empty object therefore leaves an empty list behind.
        if (msg == null) {
            msg = new ArrayList<Feedback.Msg>();
        }
        return this.msg;
    }

    // This returns the raw field, which is null until getMsg, setList or an add has run. It lets a
    // caller tell an unset list from an empty one without creating it.
    public List<Feedback.Msg> basicGetMsg() {
		return msg;
	}

	// The feature list is built from the new instance, and a non-null factory is passed so every
	// entry carries its element class.
	public static Feedback fromJSON(JSONObject json, ObjectFactory factory) {
		Feedback result =  factory.createFeedback();
		List<FeatureObject> featureList = result.getFeatureList(factory);
		fromJSONHelper(result, featureList, json, factory);
		return result;
	}
	
	// getMsg() is called first so the list exists before the insert. position must lie between 0
	// and the current size.
	public void addMsgAt(int position, Feedback.Msg item) {
		addAtAndNotify(getMsg(), position, item, Features.MSG, true, false);
	}

	// This appends by inserting at the current size, so it reports the same notification as
	// addMsgAt.
	public void addMsg(Feedback.Msg item) {
		addMsgAt(getMsg().size(), item);
	}

	public void removeMsgAt(int position) {
		removeAtAndNotify(getMsg(), position, Features.MSG, true);
	}

	// This removes only the first element equal to item. If none is found, nothing happens and no
	// notification is sent.
	public void removeMsg(Feedback.Msg item) {
		int i = getMsg().indexOf(item);
		if (i >= 0) {
			removeMsgAt(i);
		}
	}
	
	@Override
	public String getObjectType() {
		return "Feedback";
	}

	@Override
	public List<FeatureObject> getFeatureList(ObjectFactory factory) {
		// Factory instances are created here only to read their runtime class. With a null
		// factory, every class stays null.
		List<FeatureObject> featureList = new ArrayList<FeatureObject>();
		
		Class<?> clazz = null;
		if(factory != null) {  clazz = factory.createFeedbackData().getClass(); }
		featureList.add(createFeature(false, false, true, Features.DATA, "data", clazz));
		
		if(factory != null) {  clazz = factory.createFeedbackMsg().getClass(); }
		featureList.add(createFeature(true, false, true, Features.MSG, "msg", clazz));
		
		// This class's own features are listed before the inherited ones, giving the order data,
		// msg and then those from the superclass.
		featureList.addAll(super.getFeatureList(factory));
		return featureList;
	}
	
	@Override
	public void set(int featureID, Object value) {
		// Only DATA can be set here. MSG is a list and is changed through setList, add, addAt,
		// remove or removeAt, so passing MSG throws.
		switch(featureID) {
		case Features.DATA:
			setData((Feedback.Data)value);
			break;
		default:
			throw new RuntimeException("The feature " + featureID + " is not valid.");
		}
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected void setList(int featureID, Object value) {
		switch(featureID) {
		case Features.MSG:
			// The given list becomes the field as is, without setAndNotify, so no change is
			// reported. Its elements are not checked against Feedback.Msg.
			msg = (List<Feedback.Msg>)value;
			break;
		default:
			throw new RuntimeException("The feature " + featureID + " is not valid.");
		}
	}
	
	@Override
	public Object get(int featureID) {
		switch(featureID) {
		case Features.MSG:
			return getMsg();
		case Features.DATA:
			return getData();
		default:
			throw new RuntimeException("The feature " + featureID + " is not valid.");
		}
	}
	
	// For MSG this may return null, unlike get, which creates the list. DATA has no lazy state, so
	// both methods return the field.
	@Override
	public Object basicGet(int featureID) {
		switch(featureID) {
		case Features.MSG:
			return basicGetMsg();
		case Features.DATA:
			return getData();
		default:
			throw new RuntimeException("The feature " + featureID + " is not valid.");
		}
	}
	
	@Override
	public void addAt(int featureID, int position, Object value) {
		switch(featureID) {
		case Features.MSG:
			addMsgAt(position, (Feedback.Msg)value);
			break;
		default:
			throw new RuntimeException("The feature " + featureID + " is not valid.");
		}
	}
	
	@Override
	public void add(int featureID, Object value) {
		switch(featureID) {
		case Features.MSG:
			addMsg((Feedback.Msg)value);
			break;
		default:
			throw new RuntimeException("The feature " + featureID + " is not valid.");
		}
	}
	
	@Override
	public void removeAt(int featureID, int position) {
		switch(featureID) {
		case Features.MSG:
			removeMsgAt(position);
			break;
		default:
			throw new RuntimeException("The feature " + featureID + " is not valid.");
		}
	}
	
	@Override
	public void remove(int featureID, Object item) {
		switch(featureID) {
		case Features.MSG:
			removeMsg((Feedback.Msg)item);
			break;
		default:
			throw new RuntimeException("The feature " + featureID + " is not valid.");
		}
	}
	/**
	 * <p>Java class for anonymous complex type holding the validation messages.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {
	    "validationMessage"
	})
	public static class Data extends MoserObject {

	    // Unlike data and msg in Feedback, this has no required XmlElement annotation, so the
	    // element may be absent.
	    protected List<ValidationMessage> validationMessage;

	    /**
	     * Gets the value of the validationMessage property.
	     * 
	     * 
	     * This accessor method returns a reference to the live list,
	     * not a snapshot. Therefore any modification you make to the
	     * returned list will be present inside the JAXB object.
	     * This is why there is not a <CODE>set</CODE> method for the validationMessage property.
	     * 
	     * <p>
	     * For example, to add a new item, do as follows:
	     * <pre>
	     *    getValidationMessage().add(newItem);
	     * </pre>
	     * 
	     * 
	     * <p>
	     * Objects of the following type(s) are allowed in the list
	     * {@link ValidationMessage }
	     * 
	     * 
	     */
	    public List<ValidationMessage> getValidationMessage() {
	        // The list is created on first access, just as getMsg does, so callers never receive
	        // null.
	        if (validationMessage == null) {
	            validationMessage = new ArrayList<ValidationMessage>();
	        }
	        return this.validationMessage;
	    }
	    
	    public List<ValidationMessage> basicGetValidationMessage() {
			return validationMessage;
		}
	    
		public static Data fromJSON(JSONObject json, ObjectFactory factory) {
			Data result =  factory.createFeedbackData();
			List<FeatureObject> featureList = result.getFeatureList(factory);
			fromJSONHelper(result, featureList, json, factory);
			return result;
		}
		
		public void addValidationMessageAt(int position, ValidationMessage item) {
			addAtAndNotify(getValidationMessage(), position, item, Features.VALIDATION_MESSAGE, true, false);
		}

		public void addValidationMessage(ValidationMessage item) {
			addValidationMessageAt(getValidationMessage().size(), item);
		}

		public void removeValidationMessageAt(int position) {
			removeAtAndNotify(getValidationMessage(), position, Features.VALIDATION_MESSAGE, true);
		}

		public void removeValidationMessage(ValidationMessage item) {
			// This removes only the first equal element, and does nothing if item is absent.
			int i = getValidationMessage().indexOf(item);
			if (i >= 0) {
				removeValidationMessageAt(i);
			}
		}
		
		@Override
		public String getObjectType() {
			return "Data";
		}

		@Override
		public List<FeatureObject> getFeatureList(ObjectFactory factory) {
			List<FeatureObject> featureList = new ArrayList<FeatureObject>();
			
			Class<?> clazz = null;
			if(factory != null) {  clazz = factory.createValidationMessage().getClass(); }
			featureList.add(createFeature(true, false, true, Features.VALIDATION_MESSAGE, "validationMessage", clazz));
			
			featureList.addAll(super.getFeatureList(factory));
			return featureList;
		}
		
		@Override
		public void set(int featureID, Object value) {
			// Data has no single-valued features, so set throws for every ID, including
			// VALIDATION_MESSAGE.
			switch(featureID) {
			default:
				throw new RuntimeException("The feature " + featureID + " is not valid.");
			}
		}
		
		@Override
		@SuppressWarnings("unchecked")
		protected void setList(int featureID, Object value) {
			switch(featureID) {
			case Features.VALIDATION_MESSAGE:
				validationMessage = (List<ValidationMessage>)value;
				break;
			default:
				throw new RuntimeException("The feature " + featureID + " is not valid.");
			}
		}
		
		@Override
		public Object get(int featureID) {
			switch(featureID) {
			case Features.VALIDATION_MESSAGE:
				return getValidationMessage();
			default:
				throw new RuntimeException("The feature " + featureID + " is not valid.");
			}
		}
		
		@Override
		public Object basicGet(int featureID) {
			switch(featureID) {
			case Features.VALIDATION_MESSAGE:
				return basicGetValidationMessage();
			default:
				throw new RuntimeException("The feature " + featureID + " is not valid.");
			}
		}
		
		@Override
		public void addAt(int featureID, int position, Object value) {
			switch(featureID) {
			case Features.VALIDATION_MESSAGE:
				addValidationMessageAt(position, (ValidationMessage)value);
				break;
			default:
				throw new RuntimeException("The feature " + featureID + " is not valid.");
			}
		}
		
		@Override
		public void add(int featureID, Object value) {
			switch(featureID) {
			case Features.VALIDATION_MESSAGE:
				addValidationMessage((ValidationMessage)value);
				break;
			default:
				throw new RuntimeException("The feature " + featureID + " is not valid.");
			}
		}
		
		@Override
		public void removeAt(int featureID, int position) {
			switch(featureID) {
			case Features.VALIDATION_MESSAGE:
				removeValidationMessageAt(position);
				break;
			default:
				throw new RuntimeException("The feature " + featureID + " is not valid.");
			}
		}
		
		@Override
		public void remove(int featureID, Object item) {
			switch(featureID) {
			case Features.VALIDATION_MESSAGE:
				removeValidationMessage((ValidationMessage)item);
				break;
			default:
				throw new RuntimeException("The feature " + featureID + " is not valid.");
			}
		}

	    
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {
	    "severity",
	    "text"
	})
	public static class Msg extends MoserObject {

	    @XmlElement(required = true)
	    protected String severity;
	    @XmlElement(required = true)
	    protected String text;

	    /**
	     * Gets the value of the severity property.
	     * 
	     * @return
	     *     possible object is
	     *     {@link String }
	     *     
	     */
	    public String getSeverity() {
	        return severity;
	    }

	    /**
	     * Sets the value of the severity property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link String }
	     *     
	     */
	    public void setSeverity(String value) {
	    	String oldValue = this.severity;
	        this.severity = value;
	        // false matches the third createFeature argument for these String features in
	        // getFeatureList.
	        setAndNotify(Features.SEVERITY, oldValue, value, false, false);
	    }

	    /**
	     * Gets the value of the text property.
	     * 
	     * @return
	     *     possible object is
	     *     {@link String }
	     *     
	     */
	    public String getText() {
	        return text;
	    }

	    /**
	     * Sets the value of the text property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link String }
	     *     
	     */
	    public void setText(String value) {
	    	String oldValue = this.text;
	        this.text = value;
	        setAndNotify(Features.TEXT, oldValue, value, false, false);
	    }

		public static Msg fromJSON(JSONObject json, ObjectFactory factory) {
			Msg result =  factory.createFeedbackMsg();
			List<FeatureObject> featureList = result.getFeatureList(factory);
			fromJSONHelper(result, featureList, json, factory);
			return result;
		}
		
		@Override
		public String getObjectType() {
			return "Msg";
		}

		@Override
		public List<FeatureObject> getFeatureList(ObjectFactory factory) {
			List<FeatureObject> featureList = new ArrayList<FeatureObject>();
			// Plain String values have no element class, so null is passed whether or not a
			// factory is given.
			featureList.add(createFeature(false, false, false, Features.SEVERITY, "severity", null));
			featureList.add(createFeature(false, false, false, Features.TEXT, "text", null));
			featureList.addAll(super.getFeatureList(factory));
			return featureList;
		}
		
		@Override
		public void set(int featureID, Object value) {
			switch(featureID) {
			case Features.SEVERITY:
				setSeverity((String)value);
				break;
			case Features.TEXT:
				setText((String)value);
				break;
			default:
				throw new RuntimeException("The feature " + featureID + " is not valid.");
			}
		}
		
		@Override
		public Object get(int featureID) {
			switch(featureID) {
			case Features.SEVERITY:
				return getSeverity();
			case Features.TEXT:
				return getText();
			default:
				throw new RuntimeException("The feature " + featureID + " is not valid.");
			}
		}
		
		@Override
		public Object basicGet(int featureID) {
			// These fields have no lazy initialisation, so basicGet returns exactly what get does.
			switch(featureID) {
				case Features.SEVERITY:
					return getSeverity();
				case Features.TEXT:
					return getText();
				default:
					throw new RuntimeException("The feature " + featureID + " is not valid.");
			}
		}

	}

}
