package com.ibm.bi.admin.resources.status.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Scope block of an event management query: the search paths of the content the query is limited to,
 * given as "scope": {"searchPath": ["searchPath1", "searchPath2"]} and written as
 * scope/searchPaths/searchPath elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
@XmlType(name="scope")
public class Scope {

	@XmlElementWrapper(name="searchPaths")
	@XmlElement(name="searchPath")
	private List<String> searchPath;

	public List<String> getSearchPath() {
		return searchPath;
	}

	public void setSearchPath(List<String> searchPath) {
		this.searchPath = searchPath;
	}

}
