package com.ibm.bi.platform.moser.common.validation;

import com.ibm.bi.platform.moser.common.generated.metadata.MoserObject;
import com.ibm.bi.platform.moser.common.generated.metadata.ValidationMessage;

/**
 * Diagnostic objects hold a validation message for a model object, together with a label and the
 * feature ID it refers to.
 */
public class Diagnostic
{
	/**
	 * Setters compare these codes numerically, so their order must follow severity.
	 */
	public static final int OK = 0;
	public static final int INFO = 1;
	public static final int WARNING = 2;
	public static final int ERROR = 4;

	private int severity = 0;
	private String label;
	private int featureID;
	private MoserObject object;
	private ValidationMessage validationMessage;

	/**
	 * Maps a severity name to its code; unknown names map to OK.
	 */
	private static int getSeverityCode(String severity)
	{
		if ("ok".equals(severity))
		{
			return OK;
		}
		if ("error".equals(severity))
		{
			return ERROR;
		}
		if ("warning".equals(severity))
		{
			return WARNING;
		}
		if ("info".equals(severity))
		{
			return INFO;
		}
		return OK;
	}

	public int getSeverity()
	{
		return severity;
	}

	/**
	 * Stores the message; the severity only ever rises to the message's severity.
	 */
	public void setValidationMessage(ValidationMessage message)
	{
		validationMessage = message;
		// The message must not be null. Names match case-sensitively, so "Error" counts as OK.
		int msgSeverity = getSeverityCode(message.getSeverity());
		// Codes rise OK < INFO < WARNING < ERROR, so a milder later message keeps the earlier
		// severity: ERROR (4) then INFO (1) stays 4.
		if (severity < msgSeverity)
		{
			severity = msgSeverity;
		}
	}

	public ValidationMessage getValidationMessages()
	{
		return validationMessage;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public String getLabel()
	{
		return label;
	}

	public void setFeatureID(int featureID)
	{
		this.featureID = featureID;
	}

	public int getFeatureID()
	{
		return featureID;
	}
	
	public MoserObject getObject()
	{
		return object;
	}
	
	public void setObject(MoserObject obj)
	{
		this.object = obj;
	}
	
	public void setProperties(MoserObject object, String data, ValidationMessage message, int featureId)
	{
		// A null message throws here, leaving label, feature ID and object unchanged.
		setValidationMessage(message);
		setLabel(data);
		setFeatureID(featureId);
		setObject(object);
	}
}
