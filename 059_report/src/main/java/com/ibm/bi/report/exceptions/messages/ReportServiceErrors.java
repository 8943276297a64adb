/*
 * Binds each report-service error to an identifier from ErrorIDs and a message key from
 * ReportServiceMessageKeys, so one constant yields both the code string and the text to localize.
 * getId unwraps the ErrorIDs constant to its string, for example INTERNAL_ERROR gives the code
 * held by MSG_ERR_001.
 */
package com.ibm.bi.report.exceptions.messages;

import com.ibm.bi.platform.commons.messages.IMessageKey;

public enum ReportServiceErrors implements IErrorCode<ReportServiceErrors>
{	
	INTERNAL_ERROR(ErrorIDs.MSG_ERR_001, ReportServiceMessageKeys.INTERNAL_ERROR),
	MISSING_FIELD(ErrorIDs.MSG_ERR_002, ReportServiceMessageKeys.MISSING_FIELD),
	INVALID_FIELD(ErrorIDs.MSG_ERR_003, ReportServiceMessageKeys.INVALID_FIELD),
	FAILED_RETRIEVING_CONFIGURATION(ErrorIDs.MSG_ERR_004, ReportServiceMessageKeys.FAILED_RETRIEVING_CONFIGURATION),
	FAILED_RETRIEVING_USERCAPABILITIES(ErrorIDs.MSG_ERR_005, ReportServiceMessageKeys.FAILED_RETRIEVING_USERCAPABILITIES),
	FAILED_RETRIEVING_CMPROPERTIES(ErrorIDs.MSG_ERR_006, ReportServiceMessageKeys.FAILED_RETRIEVING_CMPROPERTIES);
	
	private final ErrorIDs id;
	private final IMessageKey nls_key;
	
	ReportServiceErrors(ErrorIDs id, IMessageKey nls_key)
	{
		this.id=id;
		this.nls_key=nls_key;		
	}
	
	@Override
	public String getId()
	{
		return id.getId();
	}
	
	@Override
	public IMessageKey getMessageKey()
	{
		return nls_key;
	}

	@Override
	public Enum<ReportServiceErrors> value()
	{
		// Returns the constant itself, so callers holding only the IErrorCode interface can
		// recover the concrete enum value.
		return this;
	}
}
