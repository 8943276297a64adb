/*
 * Copies attributes between CMAccount and LdapUser, and uses regular expressions to pull the uid
 * and the namespace out of a CAMID search path.
 */
package com.ibm.bi.admin.account.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModelMapping {
	/**
	 * Account user name becomes uid and default name becomes cn. displayName, description,
	 * preferredLanguage and storeId stay unset, so modelSpec omits all but displayName, which it
	 * writes only for users from parseFromSpec.
	 */
	public static LdapUser mapUserFrom(CMAccount account){
		LdapUser user = new LdapUser();
		user.setTelephoneNumber(account.getBusinessPhone());
		user.setMail(account.getEmail());
		user.setFacsimileTelephoneNumber(account.getFaxPhone());
		user.setGivenName(account.getGivenName());
		user.setHomePhone(account.getHomePhone());
		user.setMobile(account.getMobilePhone());
		user.setCn(account.getDefaultName());
		user.setPager(account.getPagerPhone());
		user.setUserPassword(account.getPassword());
		user.setPostalAddress(account.getPostalAddress());
		user.setSn(account.getSurname());
		user.setUid(account.getUserName());
		
		return user;
	}
	
	/**
	 * Puts the user's storeId into both the account's id and its storeId, and does not copy the
	 * uid.
	 */
	public static CMAccount ldapUserMap2Account(LdapUser ldapUser){
		CMAccount account = new CMAccount();
		account.setId(ldapUser.getStoreId());
		account.setDefaultName(ldapUser.getCn());
		account.setPassword(ldapUser.getUserPassword());
		account.setEmail(ldapUser.getMail());
		account.setBusinessPhone(ldapUser.getTelephoneNumber());
		account.setFaxPhone(ldapUser.getFacsimileTelephoneNumber());
		account.setGivenName(ldapUser.getGivenName());
		account.setHomePhone(ldapUser.getHomePhone());
		account.setMobilePhone(ldapUser.getMobile());
		account.setPagerPhone(ldapUser.getPager());
		account.setPostalAddress(ldapUser.getPostalAddress());
		account.setSurname(ldapUser.getSn());
		account.setStoreId(ldapUser.getStoreId());
		return account;
	}
	
	public static LdapGroup mapGroupFrom(CMGroup group){
		return null;
	}
	
	/**
	 * The lazy group stops at the first double quote after :u:uid=, so CAMID("ns1:u:uid=jdoe")
	 * gives jdoe; if nothing matches, the result is null.
	 */
	public static String getUidFromSearchPath(String searchPath){
		Pattern pattern = Pattern.compile(":u:uid=(.*?)\"");
		Matcher matcher = pattern.matcher(searchPath);
		if(matcher.find()){
			return matcher.group(1);
		}
		return null;
	}
	
	/**
	 * Captures the text between CAMID(" and the first :u:uid, so the same example path gives ns1.
	 */
	public static String getNamespaceFromSearchPath(String searchPath){
		Pattern pattern = Pattern.compile("CAMID\\(\"(.*?):u:uid");
		Matcher matcher = pattern.matcher(searchPath);
		if(matcher.find()){
			return matcher.group(1);
		}
		return null;
	}
}
