package com.ibm.bi.platform.moser.common.generated.analytics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for analyticsContent complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained
 * within
 * this class.
 *
 * <pre>
 * &lt;complexType name="analyticsContent">
 *   &lt;complexContent>
 *     &lt;extension base="{}analyticsObject">
 *       &lt;sequence>
 *         &lt;element name="ref" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="refType"> (anonymous type, see {@link RefType})
 *         &lt;element name="feedback" minOccurs="0"> (anonymous type, see {@link Feedback})
 *         &lt;element name="properties" type="{}featureProperty" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="analyticsFeatures" type="{}analyticsFeature" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "analyticsContent", propOrder = { "ref", "refType",
		"feedback", "properties", "analyticsFeatures" })
public class AnalyticsContent extends AnalyticsObject {

	// Required for the schema only. A null ref is left out on marshalling, and the output still
	// follows propOrder after the inherited base elements.
	@XmlElement(required = true)
	protected String ref;
	// RefType is a nested static class because the schema type is anonymous. It is static so JAXB
	// can create it without an enclosing AnalyticsContent.
	@XmlElement(required = true)
	protected RefType refType;
	// Optional, so this is null when the element is absent. An empty feedback element yields a
	// Feedback whose intent list is empty.
	protected Feedback feedback;
	// Field access binds this field by its own name, so renaming it changes the element name. Any
	// new field must also be added to propOrder, or building the JAXB context fails.
	protected List<FeatureProperty> properties;
	protected List<AnalyticsFeature> analyticsFeatures;

	/**
	 * Gets the value of the ref property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getRef() {
		return ref;
	}

	/**
	 * Sets the value of the ref property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setRef(String value) {
		this.ref = value;
	}

	/**
	 * Gets the value of the refType property.
	 *
	 * @return possible object is
	 *         {@link AnalyticsContent.RefType }
	 *
	 */
	public RefType getRefType() {
		return refType;
	}

	/**
	 * Sets the value of the refType property.
	 *
	 * @param value
	 *            allowed object is
	 *            {@link AnalyticsContent.RefType }
	 *
	 */
	public void setRefType(RefType value) {
		this.refType = value;
	}

	/**
	 * Gets the value of the feedback property.
	 *
	 * @return possible object is
	 *         {@link AnalyticsContent.Feedback }
	 *
	 */
	public Feedback getFeedback() {
		return feedback;
	}

	/**
	 * Sets the value of the feedback property.
	 *
	 * @param value
	 *            allowed object is
	 *            {@link AnalyticsContent.Feedback }
	 *
	 */
	public void setFeedback(Feedback value) {
		this.feedback = value;
	}

	/**
	 * Gets the value of the properties property.
	 *
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot.
	 * Therefore any modification you make to the returned list will be
	 * present
	 * inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the properties
	 * property.
	 *
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getProperties().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link FeatureProperty }
	 *
	 *
	 */
	public List<FeatureProperty> getProperties() {
		// Lazily created so this getter never returns null. Merely calling it does not add an
		// element, because an empty list marshals to nothing.
		if (properties == null) {
			properties = new ArrayList<>();
		}
		return this.properties;
	}

	/**
	 * Gets the value of the analyticsFeatures property.
	 *
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot.
	 * Therefore any modification you make to the returned list will be
	 * present
	 * inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the
	 * analyticsFeatures property.
	 *
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getAnalyticsFeatures().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link AnalyticsFeature }
	 *
	 *
	 */
	public List<AnalyticsFeature> getAnalyticsFeatures() {
		// Same lazy rule as properties. The returned list is the live field, so changes made
		// through it are marshalled.
		if (analyticsFeatures == null) {
			analyticsFeatures = new ArrayList<>();
		}
		return this.analyticsFeatures;
	}

	/**
	 * <p>
	 * Java class for anonymous complex type.
	 *
	 * <p>
	 * The following schema fragment specifies the expected content contained
	 * within
	 * this class.
	 *
	 * <pre>
	 * &lt;complexType>
	 *   &lt;complexContent>
	 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
	 *       &lt;sequence>
	 *         &lt;element name="intent" type="{}intent" maxOccurs="unbounded" minOccurs="0"/>
	 *       &lt;/sequence>
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 *
	 *
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "intent" })
	public static class Feedback {

		// Feedback has no setter for this list, so the only way to fill it is through getIntent.
		// It is null until that first call.
		protected List<Intent> intent;

		/**
		 * Gets the value of the intent property.
		 *
		 * <p>
		 * This accessor method returns a reference to the live list, not a
		 * snapshot.
		 * Therefore any modification you make to the returned list will be
		 * present
		 * inside the JAXB object.
		 * This is why there is not a <CODE>set</CODE> method for the intent
		 * property.
		 *
		 * <p>
		 * For example, to add a new item, do as follows:
		 *
		 * <pre>
		 * getIntent().add(newItem);
		 * </pre>
		 *
		 *
		 * <p>
		 * Objects of the following type(s) are allowed in the list
		 * {@link Intent }
		 *
		 *
		 */
		public List<Intent> getIntent() {
			// Never returns null. Absent feedback content and an empty intent list cannot be told
			// apart after unmarshalling.
			if (intent == null) {
				intent = new ArrayList<>();
			}
			return this.intent;
		}
	}

	/**
	 * <p>
	 * Java class for anonymous complex type.
	 *
	 * <p>
	 * The following schema fragment specifies the expected content contained
	 * within
	 * this class.
	 *
	 * <pre>
	 * &lt;complexType>
	 *   &lt;complexContent>
	 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
	 *       &lt;sequence>
	 *         &lt;element name="module" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
	 *         &lt;element name="querySubject" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
	 *         &lt;element name="table" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
	 *       &lt;/sequence>
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 *
	 *
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "module", "querySubject",
			"table" })
	public static class RefType {

		// All three are optional and stay null when their element is absent. When present, they
		// are written in the order module, querySubject, table.
		protected String module;
		protected String querySubject;
		protected String table;

		/**
		 * Gets the value of the module property.
		 *
		 * @return possible object is {@link String }
		 *
		 */
		public String getModule() {
			return module;
		}

		/**
		 * Sets the value of the module property.
		 *
		 * @param value
		 *            allowed object is {@link String }
		 *
		 */
		public void setModule(String value) {
			this.module = value;
		}

		/**
		 * Gets the value of the querySubject property.
		 *
		 * @return possible object is {@link String }
		 *
		 */
		public String getQuerySubject() {
			return querySubject;
		}

		/**
		 * Sets the value of the querySubject property.
		 *
		 * @param value
		 *            allowed object is {@link String }
		 *
		 */
		public void setQuerySubject(String value) {
			this.querySubject = value;
		}

		/**
		 * Gets the value of the table property.
		 *
		 * @return possible object is {@link String }
		 *
		 */
		public String getTable() {
			return table;
		}

		/**
		 * Sets the value of the table property.
		 *
		 * @param value
		 *            allowed object is {@link String }
		 *
		 */
		public void setTable(String value) {
			this.table = value;
		}
	}
}
