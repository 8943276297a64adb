package com.ibm.bi.platform.moser.common.generated.analytics;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for analyticsObject complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained
 * within
 * this class.
 *
 * <pre>
 * &lt;complexType name="analyticsObject">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="identifier" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="label" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="description" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="comment" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="screenTip" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="hidden" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "analyticsObject", propOrder = { "identifier", "label",
		"description", "comment", "screenTip",
		"hidden" })
@XmlSeeAlso({ AnalyticsContent.class, AnalyticsFeature.class,
		Analytics.class })
public class AnalyticsObject {

	// These fields marshal before any subclass element, in this propOrder. XmlSeeAlso registers
	// the three subclasses with any context that binds this class. Required affects only the
	// schema; a null identifier is simply omitted.
	@XmlElement(required = true)
	protected String identifier;
	// Optional strings stay null when their element is absent, and null values are not written
	// out.
	protected String label;
	protected String description;
	protected String comment;
	protected String screenTip;
	// The Boolean wrapper keeps an absent element (null) apart from an explicit false. The default
	// applies to an element that is present but empty, not to an absent one.
	@XmlElement(defaultValue = "false")
	protected Boolean hidden;

	/**
	 * Gets the value of the identifier property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * Sets the value of the identifier property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setIdentifier(String value) {
		this.identifier = value;
	}

	/**
	 * Gets the value of the label property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Sets the value of the label property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setLabel(String value) {
		this.label = value;
	}

	/**
	 * Gets the value of the description property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the value of the description property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setDescription(String value) {
		this.description = value;
	}

	/**
	 * Gets the value of the comment property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * Sets the value of the comment property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setComment(String value) {
		this.comment = value;
	}

	/**
	 * Gets the value of the screenTip property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getScreenTip() {
		return screenTip;
	}

	/**
	 * Sets the value of the screenTip property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setScreenTip(String value) {
		this.screenTip = value;
	}

	/**
	 * Gets the value of the hidden property.
	 *
	 * @return possible object is {@link Boolean }
	 *
	 */
	public Boolean isHidden() {
		// May return null. Unboxing the result directly into a boolean throws NullPointerException
		// when hidden was never set or was absent.
		return hidden;
	}

	/**
	 * Sets the value of the hidden property.
	 *
	 * @param value
	 *            allowed object is {@link Boolean }
	 *
	 */
	public void setHidden(Boolean value) {
		this.hidden = value;
	}
}
