package com.ibm.bi.platform.moser.common.generated.analytics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for analytics complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained
 * within
 * this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;extension base="{}analyticsObject">
 *       &lt;sequence>
 *         &lt;element name="container" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="analyticsContents" type="{}analyticsContent" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "container",
		"analyticsContents" })
@XmlRootElement(name = "analytics")
public class Analytics extends AnalyticsObject {

	// Required only in the generated schema. With field access, a null container is left out of
	// the marshalled XML unless a schema is set on the marshaller for validation.
	@XmlElement(required = true)
	protected String container;
	// Null until getAnalyticsContents is first called. An empty list and a null field both marshal
	// to no analyticsContents elements.
	protected List<AnalyticsContent> analyticsContents;

	/**
	 * Gets the value of the container property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getContainer() {
		return container;
	}

	/**
	 * Sets the value of the container property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setContainer(String value) {
		this.container = value;
	}

	/**
	 * Gets the value of the analyticsContents property.
	 *
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot.
	 * Therefore any modification you make to the returned list will be
	 * present
	 * inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the
	 * analyticsContents property.
	 *
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getAnalyticsContents().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link AnalyticsContent }
	 *
	 *
	 */
	public List<AnalyticsContent> getAnalyticsContents() {
		// Creating the list lazily means this getter never returns null, so callers test for
		// emptiness rather than null.
		if (analyticsContents == null) {
			analyticsContents = new ArrayList<>();
		}
		return this.analyticsContents;
	}
}
