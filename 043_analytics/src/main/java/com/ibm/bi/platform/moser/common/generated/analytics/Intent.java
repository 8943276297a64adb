package com.ibm.bi.platform.moser.common.generated.analytics;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for intent complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained
 * within
 * this class.
 *
 * <pre>
 * &lt;complexType name="intent">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="intentKeywords" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="contextKeywords" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="acceptCount" type="{http://www.w3.org/2001/XMLSchema}integer" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "intent", propOrder = { "intentKeywords",
		"contextKeywords", "acceptCount" })
public class Intent {

	// Both keyword fields are optional and stay null when absent. Each is a single string, not a
	// list.
	protected String intentKeywords;
	protected String contextKeywords;
	// xs:integer has no bounds, so BigInteger holds any count without overflow. It is null when
	// the element is absent.
	protected BigInteger acceptCount;

	/**
	 * Gets the value of the intentKeywords property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getIntentKeywords() {
		return intentKeywords;
	}

	/**
	 * Sets the value of the intentKeywords property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setIntentKeywords(String value) {
		this.intentKeywords = value;
	}

	/**
	 * Gets the value of the contextKeywords property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getContextKeywords() {
		return contextKeywords;
	}

	/**
	 * Sets the value of the contextKeywords property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setContextKeywords(String value) {
		this.contextKeywords = value;
	}

	/**
	 * Gets the value of the acceptCount property.
	 *
	 * @return possible object is {@link BigInteger }
	 *
	 */
	public BigInteger getAcceptCount() {
		// May return null. Check before calling intValue or similar conversions.
		return acceptCount;
	}

	/**
	 * Sets the value of the acceptCount property.
	 *
	 * @param value
	 *            allowed object is {@link BigInteger }
	 *
	 */
	public void setAcceptCount(BigInteger value) {
		this.acceptCount = value;
	}
}
