/*
 * Printer object that adds an address field; equality and hash code use only the id, so two
 * printers with the same id but different addresses count as equal, and a null id throws
 * NullPointerException.
 */
package com.ibm.bi.admin.account.model;

public class CMPrinter extends CMBaseObject {

	private String printerAddress;

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CMPrinter && getId().equals(((CMPrinter) obj).getId());
	}

	@Override
	public int hashCode() {
		return getId().hashCode();
	}

	public String getPrinterAddress() {
		return printerAddress;
	}

	public void setPrinterAddress(String printerAddress) {
		this.printerAddress = printerAddress;
	}

}
