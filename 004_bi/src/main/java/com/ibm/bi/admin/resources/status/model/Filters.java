/*
 * JAXB model of the "filters" element that carries query criteria as strings, each field becoming
 * a child element with the same name. Every field starts as null except status, and JAXB leaves
 * null fields out of the XML. The getters and setters pass values through unchanged, with no check
 * on format or allowed values.
 */
package com.ibm.bi.admin.resources.status.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
@XmlType(name="filters")
public class Filters {

	/**
	 * Both times are stored as given; no date parsing or ordering check happens here.
	 */
	@XmlElement
	private String startTime;
	
	@XmlElement
	private String endTime;

	/**
	 * Status is the only criterion with a default, so a new Filters object always sends a status
	 * element with the value "all".
	 */
	@XmlElement
	private String status = "all";

	@XmlElement
	private String user;
	
	@XmlElement
	private String objectClass;

	@XmlElement
	private String tenantID;
	
	@XmlElement
	private String priority;

	@XmlElement
	private String dispatcherID;

	@XmlElement
    private String owner;
	
	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getObjectClass() {
		return objectClass;
	}

	public void setObjectClass(String objectClass) {
		this.objectClass = objectClass;
	}

	public String getTenantID() {
		return tenantID;
	}

	public void setTenantID(String tenantID) {
		this.tenantID = tenantID;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getDispatcherID() {
		return dispatcherID;
	}

	public void setDispatcherID(String dispatcherID) {
		this.dispatcherID = dispatcherID;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

}
