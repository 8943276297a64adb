/*
 * JAXB model of the root element "monitorServiceSpecification" for a monitor query. It has the
 * same namespace attributes, filters, sort, summary and pageSize handling as EventMgmtQuery but no
 * scope element. With FIELD access the fields are bound directly, and a summary that is still null
 * is left out of the XML.
 */
package com.ibm.bi.admin.resources.status.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name="monitorServiceSpecification")
@XmlType
public class MonitorQuery {
	
	@XmlAttribute(name="xmlns:SOAP-ENV")
	private String soapEnv = "http://schemas.xmlsoap.org/soap/envelope/";
	
	@XmlAttribute(name="xmlns:bus")
	private String bus = "http://developer.norbevia.com/schemas/bibus/3/";
	
	@XmlAttribute(name="xmlns:xts")
	private String xts = "http://developer.norbevia.com/schemas/xts/";
	
	@XmlAttribute(name="xmlns:async")
	private String async = "http://developer.norbevia.com/schemas/xts/cogadmin/iAsyncRequest/1/";
	
	@XmlAttribute(name="xmlns:xsi")
	private String xsi="http://www.w3.org/2001/XMLSchema-instance";
	
	/**
	 * Filters and sort are created with their defaults, so a new query already sends status "all"
	 * and an ascending sort on startTime.
	 */
	@XmlElement
	private Filters filters = new Filters();
	
	@XmlElement
	private Sort sort = new Sort();
	
	@XmlElement
	private Summary summary;

    /**
     * pageSize is never written to the XML; it defaults to 0.
     */
    @XmlTransient
	private int pageSize = 0;

	public Filters getFilters() {
		return filters;
	}



	public void setFilters(Filters filters) {
		this.filters = filters;
	}



	public Sort getSort() {
		return sort;
	}



	public void setSort(Sort sort) {
		this.sort = sort;
	}



	public Summary getSummary() {
		return summary;
	}



	public void setSummary(Summary summary) {
		this.summary = summary;
	}



	public int getPageSize() {
		return pageSize;
	}



	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}


}
