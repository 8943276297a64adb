/*
 * Contract for storing one kind of directory model: add, update, delete, list, look up by id,
 * remove all and test existence, plus the transaction hooks.
 */
package com.ibm.bi.admin.account.persist;

import com.ibm.bi.admin.account.commons.LdapAdminException;
import com.ibm.bi.admin.account.model.LdapModelBase;

import java.util.List;

public interface ModelPersistence<T extends LdapModelBase> extends Transactional {
	void persist(T t);
	void update(T t) throws LdapAdminException;
	void delete(T t);
	List<T> ListAll();
	T getById(String id);
	void removeAll();
	boolean isExist(T t);
}
