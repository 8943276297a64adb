/*
 * Enumerates the service's error identifiers; each constant carries one fixed code string, which
 * getId returns unchanged.
 */
package com.ibm.bi.report.exceptions.messages;

public enum ErrorIDs
{
	MSG_ERR_001("CON-ERR-001"),
	MSG_ERR_002("CON-ERR-002"),
	MSG_ERR_003("CON-ERR-003"),
	MSG_ERR_004("CON-ERR-004"),
	MSG_ERR_005("CON-ERR-005"),
	MSG_ERR_006("CON-ERR-006");
		
	private final String id;
	
	ErrorIDs(String id)
	{
		this.id=id;		
	}
	
	public String getId()
	{
		return id;
	}

}
