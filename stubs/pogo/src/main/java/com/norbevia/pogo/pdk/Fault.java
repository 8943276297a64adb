/*
 * Stand-in for the dispatcher plug-in API (pogo): a SOAP fault a plug-in answers with. The dispatcher stand-in
 * writes it as SOAP-ENV:Fault with the code as faultstring and each detail as a message of the bus exception.
 */
package com.norbevia.pogo.pdk;

import java.util.ArrayList;
import java.util.List;

public class Fault {

	private final String code;
	private final List<String> details = new ArrayList<>();

	public Fault(String code) {
		this.code = code;
	}

	public void addDetail(String detail) {
		details.add(detail);
	}

	public String getCode() {
		return code;
	}

	public List<String> getDetails() {
		return details;
	}
}
