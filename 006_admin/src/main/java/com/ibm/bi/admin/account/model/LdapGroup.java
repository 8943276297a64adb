/*
 * Converts a group to and from a spec text. modelSpec fills a template from Constants with the
 * group's cn, dn, description, store id and one member value for each user and each nested group.
 * parseFromSpec reads those keys back. Members are distinguished names under one fixed suffix,
 * with users written as uid= and groups as cn=; when parsing, the group pattern is tried first,
 * then the user pattern, and values that match neither are dropped. Parsed users and nested groups
 * carry only their ids. Equality and hashing use only the id.
 */
package com.ibm.bi.admin.account.model;

import com.ibm.bi.admin.account.commons.Constants;
import com.ibm.bi.admin.account.commons.GeneralSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * LDAP group model that writes and reads the spec text for a group entry. Users and nested groups
 * are named by uid and cn under the fixed ou=norbevia,dc=ibm,dc=com suffix.
 */
public class LdapGroup  implements LdapModelBase{
	/**
	 * The %s takes the group id, so id "sales" gives "cn=sales,ou=norbevia,dc=ibm,dc=com".
	 */
	public static final String GROUPDN = "cn=%s,ou=cognos,dc=ibm,dc=com";
	private String id;
	private String description;
	private String storeId;
	private Collection<LdapUser> users = new ArrayList<LdapUser>();
	private Collection<LdapGroup> groups = new ArrayList<LdapGroup>();
	
	
	public String getId() {
		return id;
	}
	public void setId(String groupName) {
		this.id = groupName;
	}
	public Collection<LdapUser> getUsers() {
		return users;
	}
	public void setUsers(Collection<LdapUser> users) {
		this.users = users;
	}
	@Override
	public String modelSpec() {
		GeneralSpec specNode = Constants.GET_GROUOPSPEC_TEMPLATE();
		specNode.put("cn", getId());
		specNode.put("dn", String.format(GROUPDN, getId()));
		specNode.put("description", getDescription());
		specNode.put("businessCategory", getStoreId());
		//user
		Iterator<LdapUser> iterUser = users.iterator();
		while (iterUser.hasNext()) {
			LdapUser user = iterUser.next();
			// Example: uid "jdoe" gives "uid=jdoe," followed by the fixed suffix used in GROUPDN.
			specNode.put("member",String.format( "uid=%s,ou=cognos,dc=ibm,dc=com", user.getUid()));
		}
		//Group
		Iterator<LdapGroup> iterGroup = getGroups().iterator();
		while (iterGroup.hasNext()) {
			LdapGroup group = iterGroup.next();
			specNode.put("member", String.format( LdapGroup.GROUPDN, group.getId()));
		}
		
		return specNode.toSpec();
	}
	
	public static LdapGroup parseFromSpec(String specc) {
		if (specc == null) {
			return null;
		}
		GeneralSpec spec = GeneralSpec.fromSpec(specc);
		LdapGroup group = new LdapGroup();
		// A missing key becomes an empty string, and only the first value of each key is used.
		group.setId(spec.getByKey("cn") == null ? "" : spec.getByKey("cn").iterator().next());
		group.setDescription(spec.getByKey("description") == null ? "" : spec.getByKey("description").iterator().next());
		group.setStoreId(spec.getByKey("businessCategory") == null ? "": spec.getByKey("businessCategory").iterator().next());
		//member
		Iterator<String> memberIter = spec.getByKey("member") == null ? new ArrayList<String>().iterator() : spec.getByKey("member").iterator();
		while (memberIter.hasNext()) {
			String member = memberIter.next();
			if (member == null || member.isEmpty()) {
				continue;
			}
			// The group check comes first, so a value with "cn=" before the suffix always becomes
			// a nested group; the matching helper runs twice per value, once to test and once to
			// read the id.
			if (getGidFromMember(member) != null) {
				LdapGroup ldapGroup = new LdapGroup();
				ldapGroup.setId(getGidFromMember(member));
				group.groups.add(ldapGroup);
				continue;
			}
			// Reached only when the group pattern did not match; a value that matches neither
			// pattern is skipped.
			if (getUidFromMember(member) != null) {
				LdapUser user = new LdapUser();
				user.setUid(getUidFromMember(member));
				group.users.add(user);
			}
			
		}
		
		return group;
	}
	/**
	 * The lazy group stops at the first fixed suffix, and find() may match anywhere in the string.
	 * For example, "uid=jdoe,ou=norbevia,dc=ibm,dc=com" gives "jdoe".
	 */
	private static String getUidFromMember(String member) {
		Pattern pattern = Pattern.compile("uid=(.*?),ou=cognos,dc=ibm,dc=com");
		Matcher matcher = pattern.matcher(member);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}
	/**
	 * Works like getUidFromMember but reads the cn= part; for example "cn=sales," followed by the
	 * suffix gives "sales", and a value without that form gives null.
	 */
	private static String getGidFromMember(String member) {
		Pattern pattern = Pattern.compile("cn=(.*?),ou=cognos,dc=ibm,dc=com");
		Matcher matcher = pattern.matcher(member);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getStoreId() {
		return storeId;
	}
	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}
	@Override
	public boolean equals(Object obj) {
		// A null id on this object throws NullPointerException, and hashCode throws the same way.
		return obj instanceof LdapGroup && getId().equals(((LdapGroup) obj).getId());
	}
	
	@Override
	public int hashCode() {
		return getId().hashCode();
	}
	
	public Collection<LdapGroup> getGroups() {
		return groups;
	}
	public void setGroups(Collection<LdapGroup> groups) {
		this.groups = groups;
	}
	
	
}
