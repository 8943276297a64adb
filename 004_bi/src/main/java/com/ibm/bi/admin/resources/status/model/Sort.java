/*
 * JAXB model of the "sort" element with "order" and "sortItem" children. It defaults to ascending
 * order on startTime, and the setters replace either value without checking it.
 */
package com.ibm.bi.admin.resources.status.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
@XmlType(name="sort")
public class Sort {

	@XmlElement
	private String order = "ascending";
	
	@XmlElement
	private String sortItem = "startTime";

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public String getSortItem() {
		return sortItem;
	}

	public void setSortItem(String sortItem) {
		this.sortItem = sortItem;
	}
}
