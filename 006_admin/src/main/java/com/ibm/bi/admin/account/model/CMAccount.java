/*
 * Carries one account between the content store, the LDAP mapping and JSON as twelve string
 * properties, each with a plain getter and setter that neither checks nor converts, so any of them
 * may be null.
 */
package com.ibm.bi.admin.account.model;

/**
 * An account of a namespace, with the account properties of the content store ("account" class).
 * password is only set by callers that write the account (it is never read from the store) and
 * storeId only by the LDAP mapping.
 */
public class CMAccount extends CMBaseObject {
	/**
	 * The login name, kept apart from givenName and surname.
	 */
	private String userName;
	/**
	 * Null on an account read back from the store, as the class note says.
	 */
	private String password;
	private String email;
	private String givenName;
	private String surname;
	private String businessPhone;
	private String homePhone;
	/**
	 * Each phone kind has its own field; none is checked for format.
	 */
	private String mobilePhone;
	private String pagerPhone;
	private String faxPhone;
	/**
	 * The whole postal address as one string.
	 */
	private String postalAddress;
	/**
	 * Stays null on accounts built anywhere but the LDAP mapping.
	 */
	private String storeId;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Stored as given, with no hashing or encoding here.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getBusinessPhone() {
		return businessPhone;
	}

	public void setBusinessPhone(String businessPhone) {
		this.businessPhone = businessPhone;
	}

	public String getHomePhone() {
		return homePhone;
	}

	public void setHomePhone(String homePhone) {
		this.homePhone = homePhone;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public String getPagerPhone() {
		return pagerPhone;
	}

	public void setPagerPhone(String pagerPhone) {
		this.pagerPhone = pagerPhone;
	}

	public String getFaxPhone() {
		return faxPhone;
	}

	public void setFaxPhone(String faxPhone) {
		this.faxPhone = faxPhone;
	}

	public String getPostalAddress() {
		return postalAddress;
	}

	public void setPostalAddress(String postalAddress) {
		this.postalAddress = postalAddress;
	}

	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}
}
