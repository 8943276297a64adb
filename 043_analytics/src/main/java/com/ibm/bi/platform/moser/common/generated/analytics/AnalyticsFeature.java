package com.ibm.bi.platform.moser.common.generated.analytics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for analyticsFeature complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained
 * within
 * this class.
 *
 * <pre>
 * &lt;complexType name="analyticsFeature">
 *   &lt;complexContent>
 *     &lt;extension base="{}analyticsObject">
 *       &lt;sequence>
 *         &lt;element name="featureProperties" type="{}featureProperty" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "analyticsFeature", propOrder = { "featureProperties" })
public class AnalyticsFeature extends AnalyticsObject {

	// Null until first read. An empty list and an absent element both marshal to no
	// featureProperties elements.
	protected List<FeatureProperty> featureProperties;

	/**
	 * Gets the value of the featureProperties property.
	 *
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot.
	 * Therefore any modification you make to the returned list will be
	 * present
	 * inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the
	 * featureProperties property.
	 *
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getFeatureProperties().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link FeatureProperty }
	 *
	 *
	 */
	public List<FeatureProperty> getFeatureProperties() {
		// Lazily created so callers always get a live, non-null list to add to.
		if (featureProperties == null) {
			featureProperties = new ArrayList<>();
		}
		return this.featureProperties;
	}
}
