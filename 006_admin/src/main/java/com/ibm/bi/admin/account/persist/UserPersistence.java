/*
 * Lists, fetches, bulk-deletes and checks inetOrgPerson entries through LdapService, addressing
 * each user by uid with the dn pattern from LdapUser. Specs from the service become LdapUser
 * objects through parseFromSpec. Add, update and delete are inherited from PersistBase.
 */
package com.ibm.bi.admin.account.persist;

import com.ibm.bi.admin.account.commons.GeneralSpec;
import com.ibm.bi.admin.account.commons.LdapAdminException;
import com.ibm.bi.admin.account.ldap.LdapService;
import com.ibm.bi.admin.account.model.LdapUser;
import com.ibm.bi.admin.commons.exception.AdminException;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class UserPersistence extends PersistBase<LdapUser> {

	public UserPersistence(LdapService ldapService) {
		super(ldapService);
	}
	
	@Override
	protected Class<?> getEntityClazz() {
		return LdapUser.class;
	}


	@Override
	public List<LdapUser> ListAll() {
        List<GeneralSpec> usersSpec = ldapService.listAll("inetOrgPerson");
		List<LdapUser> users = new LinkedList<LdapUser>();
		Iterator<GeneralSpec> usersSpecIter = usersSpec.iterator();
		while(usersSpecIter.hasNext()){
			GeneralSpec userSpec = usersSpecIter.next();
			LdapUser user = LdapUser.parseFromSpec(userSpec.toSpec());
			// parseFromSpec returns null only for null or empty spec text, and those entries are
			// skipped.
			if (user==null){
				continue;
			}
			users.add(user);
		}
		return users;
	}

	@Override
	public LdapUser getById(String id) {
		String dn = getUserDN(id);
		String spec = ldapService.get(dn);
		return LdapUser.parseFromSpec(spec);
	}
	
	/**
	 * Adds the dn: prefix that ldapService.get is given here; for example, id jdoe gives dn:
	 * followed by uid=jdoe and the fixed container.
	 */
	public String getUserDN(String id){
		return "dn:"+String.format(LdapUser.USERDN, id);
	}

	@Override
	public void removeAll() {
		List<GeneralSpec> usersSpec = ldapService.listAll("inetOrgPerson");
		Iterator<GeneralSpec> iter = usersSpec.iterator();
		while(iter.hasNext()){
			GeneralSpec userSpec = iter.next();
			// The dn is rebuilt from the first uid value, so an entry without a uid makes the loop
			// throw; entries earlier in the loop have already been deleted by then.
			userSpec.put("dn", String.format(LdapUser.USERDN, userSpec.getByKey("uid").iterator().next()));
			ldapService.delete(userSpec.toSpec());
		}
	}

	@Override
	public boolean isExist(LdapUser user) {
		String entryDn = String.format(LdapUser.USERDN, user.getUid());
		boolean isExist = false;
		try {
			isExist = ldapService.isExist(entryDn);
		} catch (LdapAdminException e) {
			// Wrapped the same way as in GroupPersistence.isExist, and here too the dn is passed
			// without the dn: prefix.
			throw new AdminException(e);
		}
		return isExist;
	}
	
	
}
