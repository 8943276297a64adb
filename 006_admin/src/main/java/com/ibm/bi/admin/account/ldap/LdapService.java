package com.ibm.bi.admin.account.ldap;

import com.ibm.bi.admin.account.commons.GeneralSpec;
import com.ibm.bi.admin.account.commons.LdapAdminException;

import java.util.List;

/**
 * In LdapJndiImpl, the spec-taking methods locate the entry by the dn key of the parsed spec.
 * isExist takes the DN directly.
 */
public interface LdapService {
    /**
     * add the entry unless its dn already exists in the ldap directory.
     * @param spec users specification.
     */
    void add(String spec);

    /**
     * remove user.
     *
     * @param spec users specification.
     */
    void delete(String spec);

    /**
     * get user detail.
     *
     * @param spec users specification.
     * @return specification of the entry, or null if it was not found.
     */
    String get(String spec);

    /**
     * update user.
     * if user was not existed in LDAP directory, it will throw {@link com.ibm.bi.admin.account.commons.LdapAdminException}
     *
     * @param spec users specification.
     */
    void update(String spec) throws LdapAdminException;

    /**
     * not supported for now.
     */
    List<GeneralSpec> listAll(String spec);
    
    /**
     * Is exist such entry in LDAP directory.
     */
    boolean isExist(String entryDn) throws LdapAdminException;
}
