/*
 * Lists, fetches, checks and bulk-deletes groupOfNames entries through the shared LdapService.
 * Each group is addressed by its cn under the same fixed container that users live in. Specs from
 * the service become LdapGroup objects through parseFromSpec. Add, update and delete are inherited
 * from PersistBase.
 */
package com.ibm.bi.admin.account.persist;

import com.ibm.bi.admin.account.commons.GeneralSpec;
import com.ibm.bi.admin.account.commons.LdapAdminException;
import com.ibm.bi.admin.account.ldap.LdapService;
import com.ibm.bi.admin.account.model.LdapGroup;
import com.ibm.bi.admin.account.model.LdapUser;
import com.ibm.bi.admin.commons.exception.AdminException;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class GroupPersistence extends PersistBase<LdapGroup> {
	protected ModelPersistence<LdapUser> userPersistence = null;
	
	public GroupPersistence(LdapService ldapService) {
		super(ldapService);
		userPersistence = new UserPersistence(ldapService);
	}
	
	@Override
	protected Class<?> getEntityClazz() {
		return LdapGroup.class;
	}
	
	@Override
	public List<LdapGroup> ListAll() {
		List<GeneralSpec> groupsSpec = ldapService.listAll("groupOfNames");
		Iterator<GeneralSpec> iter = groupsSpec.iterator();
		List<LdapGroup> groups = new LinkedList<LdapGroup>();
		while(iter.hasNext()){
			GeneralSpec groupSpec = iter.next();
			LdapGroup group = LdapGroup.parseFromSpec(groupSpec.toSpec());
			// Drops entries whose storeId is empty or is the text null in any letter case. A group
			// whose storeId is actually null still passes, because both comparisons are false for
			// null.
			if (group!=null 
					&& !"".equals(group.getStoreId()) 
					&& !"null".equalsIgnoreCase(group.getStoreId()))
				groups.add(group);
		}
		return groups;
	}
	@Override
	public LdapGroup getById(String id) {
		String dn = getGroupDN(id);
		String spec = ldapService.get(dn);
		return LdapGroup.parseFromSpec(spec);
	}
	
	/**
	 * getById gives ldapService.get the dn with a dn: prefix, while isExist passes a bare dn.
	 */
	private String getGroupDN(String id){
		return "dn:"+String.format("cn=%s,ou=cognos,dc=ibm,dc=com", id);
	}

	@Override
	public void removeAll() {
		List<GeneralSpec> groupSpec = ldapService.listAll("groupOfNames");
		Iterator<GeneralSpec> iter = groupSpec.iterator();
		while(iter.hasNext()){
			GeneralSpec groupSpecc = iter.next();
			// Rebuilds the dn from the first cn value before each delete, so every listed entry
			// must carry a cn or the loop throws.
			groupSpecc.put("dn", String.format("cn=%s,ou=cognos,dc=ibm,dc=com", groupSpecc.getByKey("cn").iterator().next()));
			ldapService.delete(groupSpecc.toSpec());
		}
	}

	@Override
	public boolean isExist(LdapGroup group) {
		String entryDn = String.format("cn=%s,ou=cognos,dc=ibm,dc=com", group.getId());
		boolean isExist = false;
		try {
			isExist = ldapService.isExist(entryDn);
		} catch (LdapAdminException e) {
			// The checked LdapAdminException is wrapped in AdminException, so the method keeps the
			// interface's signature, which declares no checked exception.
			throw new AdminException(e);
		}
		return isExist;
	}

}
