/*
 * Begin and commit hooks that every ModelPersistence must provide.
 */
package com.ibm.bi.admin.account.persist;

public interface Transactional {
	void transactionBegin();
	void transactionCommit();
}
