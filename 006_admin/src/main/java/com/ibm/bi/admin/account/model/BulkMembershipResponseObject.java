/*
 * Carries the result for one input of a bulk membership action: the input text, a message, a
 * status flag and the object id that the response lists use as their lookup key.
 */
package com.ibm.bi.admin.account.model;

public class BulkMembershipResponseObject {
	private String inputString;

	private String bulkcActionMessage;
	/**
	 * A boxed Boolean, so it stays null until set; unboxing it before a setter runs throws
	 * NullPointerException.
	 */
	private Boolean importStatus;
	private String objId;
	

	public String getInputString() {
		return inputString;
	}


	public void setInputString(String inputString) {
		this.inputString = inputString;
	}


	public String getBulkcActionMessage() {
		return bulkcActionMessage;
	}


	public void setBulkcActionMessage(String message) {
		this.bulkcActionMessage = message;
	}


	public Boolean getImportStatus() {
		return importStatus;
	}


	public void setImportStatus(Boolean importStatus) {
		this.importStatus = importStatus;
	}


	public String getObjId() {
		return objId;
	}


	public void setObjId(String objId) {
		this.objId = objId;
	}
}
