/*
 * Shared base for directory persistence. Add, update and delete each hand the model's own
 * modelSpec to LdapService, so the dn inside that spec selects the entry. Listing, lookup by id,
 * bulk removal and existence checks are left to subclasses.
 */
package com.ibm.bi.admin.account.persist;

import com.ibm.bi.admin.account.commons.LdapAdminException;
import com.ibm.bi.admin.account.ldap.LdapService;
import com.ibm.bi.admin.account.model.LdapModelBase;

import java.util.List;

public abstract class PersistBase<T extends LdapModelBase> implements ModelPersistence <T> {
	LdapService  ldapService = null;
	
	public PersistBase(LdapService ldapService){
		this.ldapService = ldapService;
	}
	
	protected abstract Class<?> getEntityClazz();

	/**
	 * Both transaction hooks are empty here, so this class does no grouping of service calls.
	 */
	@Override
	public void transactionBegin() {
	}

	@Override
	public void transactionCommit() {
	}

	@Override
	public void persist(T t) {
		ldapService.add(t.modelSpec());
	}
	
	@Override
	public void update(T t) throws LdapAdminException {
		ldapService.update(t.modelSpec());
	}

	@Override
	public void delete(T t) {
		ldapService.delete(t.modelSpec());
	}

	@Override
	public abstract List<T> ListAll();

	@Override
	public abstract T getById(String id);

	@Override
	public abstract void removeAll();

	@Override
	public abstract boolean isExist(T t);

}
