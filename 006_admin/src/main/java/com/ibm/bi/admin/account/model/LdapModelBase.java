/*
 * Declares the single method an LDAP model implements to render itself as spec text.
 */
package com.ibm.bi.admin.account.model;

public interface LdapModelBase {
	public String modelSpec();
}
