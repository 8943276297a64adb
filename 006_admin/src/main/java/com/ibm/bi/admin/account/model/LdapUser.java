/*
 * Holds one directory user's attributes and converts them to and from the text spec form that
 * LdapService reads and writes. modelSpec fills the user template from Constants with a dn derived
 * from the uid and with each attribute that is set. parseFromSpec goes the other way and keeps the
 * first value of each attribute. The storeId and groups fields take part in neither conversion.
 * Two users are equal when their cn values match, so cn must be set before equals, hashCode or any
 * hash-based collection is used.
 */
package com.ibm.bi.admin.account.model;

import com.ibm.bi.admin.account.commons.Constants;
import com.ibm.bi.admin.account.commons.GeneralSpec;

import java.util.Collection;

/**
 * Model of one user entry: the uid names the entry inside its dn and is also stored as its own
 * attribute.
 */
public class LdapUser implements LdapModelBase {
	/**
	 * All users live under one fixed container, with %s as the uid. Example: uid "jdoe" gives
	 * "uid=jdoe,ou=norbevia,dc=ibm,dc=com".
	 */
	public static final String USERDN = "uid=%s,ou=cognos,dc=ibm,dc=com";
	//instance fields
	private String telephoneNumber;
	private String preferredLanguage;
	private String description;
	private String mail;
	private String facsimileTelephoneNumber;
	private String givenName;
	private String homePhone;
	private String mobile;
	private String cn;
	private String pager;
	private String userPassword;
	private String postalAddress;
	private String sn;
	private String uid;
	private String displayName;
	/**
	 * Never read from or written to a spec; it is set only through setStoreId and is read by
	 * ModelMapping.ldapUserMap2Account.
	 */
	private String storeId;
	/**
	 * Kept with the user but left out of both modelSpec and parseFromSpec.
	 */
	private Collection<LdapGroup> groups;
	public String getTelephoneNumber() {
		return telephoneNumber;
	}
	public void setTelephoneNumber(String telephoneNumber) {
		this.telephoneNumber = telephoneNumber;
	}
	public String getPreferredLanguage() {
		return preferredLanguage;
	}
	public void setPreferredLanguage(String preferredLanguage) {
		this.preferredLanguage = preferredLanguage;
	}
	public String getMail() {
		return mail;
	}
	public void setMail(String mail) {
		this.mail = mail;
	}
	public String getFacsimileTelephoneNumber() {
		return facsimileTelephoneNumber;
	}
	public void setFacsimileTelephoneNumber(String facsimileTelephoneNumber) {
		this.facsimileTelephoneNumber = facsimileTelephoneNumber;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getCn() {
		return cn;
	}
	public void setCn(String cn) {
		this.cn = cn;
	}
	public String getPager() {
		return pager;
	}
	public void setPager(String pager) {
		this.pager = pager;
	}
	public String getUserPassword() {
		return userPassword;
	}
	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}
	public String getSn() {
		return sn;
	}
	public void setSn(String sn) {
		this.sn = sn;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getGivenName() {
		return givenName;
	}
	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}
	public String getHomePhone() {
		return homePhone;
	}
	public void setHomePhone(String homePhone) {
		this.homePhone = homePhone;
	}
	public String getPostalAddress() {
		return postalAddress;
	}
	public void setPostalAddress(String postalAddress) {
		this.postalAddress = postalAddress;
	}
	/**
	 * Private, so a displayName can only come from parseFromSpec; a user built through the public
	 * setters never carries one into modelSpec.
	 */
	private String getDisplayName() {
		return displayName;
	}
	private void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	
	public Collection<LdapGroup> getGroups() {
		return groups;
	}
	public void setGroups(Collection<LdapGroup> groups) {
		this.groups = groups;
	}
	@Override
	public String modelSpec() {
		GeneralSpec userSpec = Constants.GET_USERSPEC_TEMPLATE();
		// The uid must be set before this call, because the dn is built from it alone: uid jdoe
		// gives uid=jdoe followed by the fixed container.
		String dn = String.format(USERDN, getUid());
		userSpec.put("dn", dn);
		userSpec.put("uid", getUid());
		
		// The password is the only attribute also left out when empty, so a blank password
		// produces no userPassword key. Every attribute below is skipped only when it is null.
		if (getUserPassword()!=null && !getUserPassword().isEmpty()) {
			userSpec.put("userPassword", getUserPassword());
		}
		
		// A user returned by parseFromSpec has an empty string for each missing attribute, so
		// those attributes reach put here as empty values instead of being skipped.
		if (getMail()!=null) {
			userSpec.put("mail", getMail());
		}
		
		if (getTelephoneNumber()!=null) {
			userSpec.put("telephoneNumber", getTelephoneNumber());
		}
		
		if(getPreferredLanguage() != null){
			userSpec.put("preferredLanguage", getPreferredLanguage());
		}
		
		if(getDescription() != null){
			userSpec.put("description", getDescription());
		}
		
		if(getFacsimileTelephoneNumber() != null){
			userSpec.put("facsimileTelephoneNumber", getFacsimileTelephoneNumber());
		}
		if(getGivenName() != null) {
			userSpec.put("givenName", getGivenName());
		}
		if(getHomePhone() != null) {
			userSpec.put("homePhone", getHomePhone());
		}
		if(getMobile() != null) {
			userSpec.put("mobile", getMobile());
		}
		if(getCn() != null) {
			userSpec.put("cn", getCn());
		}
		if(getPager() != null) {
			userSpec.put("pager", getPager());
		}
		if(getPostalAddress() != null) {
			userSpec.put("postalAddress", getPostalAddress());
		}
		if (getSn() != null) {
			userSpec.put("sn", getSn());
		}
		if (getDisplayName() != null) {
			userSpec.put("displayName", getDisplayName());
		}
		
		return userSpec.toSpec();
	}
	/**
	 * Returns null for null or empty input, and UserPersistence.ListAll skips such results. Each
	 * attribute takes the first element of the collection from getByKey, and a missing key becomes
	 * an empty string, never null. An empty collection would make next() throw
	 * NoSuchElementException.
	 */
	public static LdapUser parseFromSpec(String specc){
		if (specc==null || specc.isEmpty()) {
			return null;
		}
		LdapUser user = new LdapUser();
		GeneralSpec userSpec = GeneralSpec.fromSpec(specc);
		user.setUid((userSpec.getByKey("uid")!=null ? userSpec.getByKey("uid").iterator().next():""));
		user.setMail((userSpec.getByKey("mail")!=null ? userSpec.getByKey("mail").iterator().next():""));
		user.setTelephoneNumber((userSpec.getByKey("telephoneNumber")!=null ? userSpec.getByKey("telephoneNumber").iterator().next():""));
		user.setPreferredLanguage((userSpec.getByKey("preferredLanguage")!=null ? userSpec.getByKey("preferredLanguage").iterator().next():""));
		user.setDescription((userSpec.getByKey("description")!=null ? userSpec.getByKey("description").iterator().next():""));
		user.setFacsimileTelephoneNumber((userSpec.getByKey("facsimileTelephoneNumber")!=null ? userSpec.getByKey("facsimileTelephoneNumber").iterator().next():""));
		user.setGivenName((userSpec.getByKey("givenName")!=null ? userSpec.getByKey("givenName").iterator().next():""));
		user.setHomePhone((userSpec.getByKey("homePhone")!=null ? userSpec.getByKey("homePhone").iterator().next():""));
		user.setMobile((userSpec.getByKey("mobile")!=null ? userSpec.getByKey("mobile").iterator().next():""));
		user.setCn((userSpec.getByKey("cn")!=null ? userSpec.getByKey("cn").iterator().next():""));
		user.setPager((userSpec.getByKey("pager")!=null ? userSpec.getByKey("pager").iterator().next():""));
		user.setPostalAddress((userSpec.getByKey("postalAddress")!=null ? userSpec.getByKey("postalAddress").iterator().next():""));
		user.setSn((userSpec.getByKey("sn")!=null ? userSpec.getByKey("sn").iterator().next():""));
		// Both spellings are tried, lower-case first: with displayname=A and displayName=B in one
		// spec, A is kept.
		if (userSpec.getByKey("displayname") != null) {
			user.setDisplayName(userSpec.getByKey("displayname").iterator().next());
		}else if (userSpec.getByKey("displayName") != null) {
			user.setDisplayName(userSpec.getByKey("displayName").iterator().next());
		}else{
			user.setDisplayName("");
		}
		
		// Uses the same lookup order as displayName. A spec with no password key gives an empty
		// string, which modelSpec then omits.
		if (userSpec.getByKey("userpassword")!=null) {
			user.setUserPassword(userSpec.getByKey("userpassword").iterator().next());
		}else if(userSpec.getByKey("userPassword")!=null){
			user.setUserPassword(userSpec.getByKey("userPassword").iterator().next());
		}else{
			user.setUserPassword("");
		}
		return user;
	}
	public String getStoreId() {
		return storeId;
	}
	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}
	/**
	 * Equality uses cn only, so two users with different uids but the same cn are equal; a null cn
	 * makes this method and hashCode throw NullPointerException.
	 */
	@Override
	public boolean equals(Object obj) {
		return ((obj instanceof LdapUser) 
				&& getCn().equals(((LdapUser)obj).getCn()));
	}
	
	@Override
	public int hashCode() {
		return getCn().hashCode();
	}
	
}
