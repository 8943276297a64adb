/*
 * Checks that a SOAP action built in the Baltic format with an affinity set parses back from its
 * string form to the same service and affinity.
 */
package com.ibm.bi.soap.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BibusSoapActionTest {

	@Test
	void balticActionWithAffinityReadsBackWhatFormatWrites() {
		BibusSoapAction written = new BibusSoapAction(BibusSoapAction.Format.Baltic, "reportService", "3");
		written.setAffinity("server");
		BibusSoapAction read = new BibusSoapAction(written.toString());
		assertEquals("reportService", read.getService());
		assertEquals("server", read.getAffinity());
	}
}
