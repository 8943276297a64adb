package com.ibm.bi.platform.moser.common.generated.analytics;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.ibm.bi.platform.moser.common.generated.analytics package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Create a new AnalyticsContent object.
	 *
	 * @return the AnalyticsContent
	 */
	public AnalyticsContent createAnalyticsContent() {
		// JAXBContext.newInstance on this package finds this class through XmlRegistry. Each
		// factory method returns a fresh instance with every field null, and lists appear only on
		// first getter call.
		return new AnalyticsContent();
	}

	/**
	 * Create a new Analytics object.
	 *
	 * @return the Analytics
	 */
	public Analytics createAnalytics() {
		return new Analytics();
	}

	/**
	 * Create a new AnalyticsObject object.
	 *
	 * @return the AnalyticsObject
	 */
	public AnalyticsObject createAnalyticsObject() {
		return new AnalyticsObject();
	}

	/**
	 * Create a new AnalyticsFeature object.
	 *
	 * @return the AnalyticsFeature
	 */
	public AnalyticsFeature createAnalyticsFeature() {
		return new AnalyticsFeature();
	}

	/**
	 * Create a new Intent object.
	 *
	 * @return the Intent
	 */
	public Intent createIntent() {
		return new Intent();
	}

	/**
	 * Create a new FeatureProperty object.
	 *
	 * @return the FeatureProperty
	 */
	public FeatureProperty createFeatureProperty() {
		return new FeatureProperty();
	}

	/**
	 * Create a new RefType object.
	 *
	 * @return the RefType
	 */
	public AnalyticsContent.RefType createAnalyticsContentRefType() {
		// The nested anonymous-type classes get their own factory methods. Adding a bound class to
		// the package means adding a method here too.
		return new AnalyticsContent.RefType();
	}

	/**
	 * Create a new Feedback object.
	 *
	 * @return the Feedback
	 */
	public AnalyticsContent.Feedback createAnalyticsContentFeedback() {
		return new AnalyticsContent.Feedback();
	}

}
