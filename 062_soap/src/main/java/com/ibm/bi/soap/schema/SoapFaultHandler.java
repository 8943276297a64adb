package com.ibm.bi.soap.schema;

import com.ibm.bi.soap.services.SoapException;

import javax.xml.stream.XMLStreamException;

/**
 * Turns a SOAP fault into an exception. Called with the reader on the start tag of the Fault
 * element; returning normally means the fault carried nothing to report.
 */
public interface SoapFaultHandler {

  void parseFault(DeserializationContext dc) throws XMLStreamException, SoapException;

}
