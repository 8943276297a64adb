/*
 * Implements directory account operations over JNDI against the configured LDAP server. Each
 * public operation turns a spec string into a GeneralSpec, takes its dn, and works on that single
 * entry with object-scope searches and create, destroy or modify calls. They share one DirContext,
 * opened lazily by getContext with a simple bind as uid=admin,ou=system using the password from
 * AccountConfig, and kept for the life of the object. Other directory errors are wrapped in
 * AdminException, except in update, which reports failures as LdapAdminException.
 */
package com.ibm.bi.admin.account.ldap;

import com.ibm.bi.admin.account.commons.GeneralSpec;
import com.ibm.bi.admin.account.commons.LdapAdminException;
import com.ibm.bi.admin.account.configuration.AccountConfig;
import com.ibm.bi.admin.account.model.UserCredential;
import com.ibm.bi.admin.account.utilities.AccountMessageKeys;
import com.ibm.bi.admin.commons.exception.AdminException;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapJndiImpl implements LdapService {
    private static final String LDAP_AUTHENTICATION_METHOD_SIMPLE = "simple";
    private static final String UID_ADMIN_OU_SYSTEM = "uid=admin,ou=system";
    private static final Logger logger = LoggerFactory.getLogger(LdapJndiImpl.class);
    /**
     * Opened on the first successful getContext and reused; stays null after a failed attempt, so
     * the next call tries again.
     */
    private DirContext context = null;
    private static final String GROUPMEMBERKEY = "member";

    /**
     * Tries to connect up front but only logs a failure at debug level; the object is still
     * created, and each operation retries through getContext.
     */
    public LdapJndiImpl() {
        try {
            this.getContext();
        } catch (AdminException e) {
            logger.debug(e.getMessage(), e);
        }
    }

    private DirContext getContext() throws AdminException {
        if (context == null) {
            Properties env = new Properties();
            String url = "ldap://" + AccountConfig.getLDAPServer() + ":" + AccountConfig.getLDAPPortNum();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, url);
            UserCredential userCredential = AccountConfig.getUserBindingCredentialFromConfig();
            // The connection is refused before any network call when no bind credential is
            // configured.
            if (userCredential == null) {
                throw new AdminException(AccountMessageKeys.CONNECT_SERVER_ERROR);
            }
            env.put(Context.SECURITY_AUTHENTICATION, LDAP_AUTHENTICATION_METHOD_SIMPLE);
            // Only the password of the configured credential is used; the principal is always the
            // fixed admin DN.
            env.put(Context.SECURITY_PRINCIPAL, UID_ADMIN_OU_SYSTEM);
            env.put(Context.SECURITY_CREDENTIALS, userCredential.getPassword());
            try {
                context = new InitialDirContext(env);
            } catch (NamingException e) {
                throw new AdminException(AccountMessageKeys.CONNECT_SERVER_ERROR, e);
            }
        }
        return context;
    }

    /**
     * Builds the entry's attributes from the spec and creates it at the spec's dn; an existing dn
     * is logged and left untouched, not updated.
     */
    @Override
    public void add(String spec) {
        logger.debug("Create entered with spec : " + spec);
        GeneralSpec specNode = GeneralSpec.fromSpec(spec);
        String dNode = specNode.getDN();
        if (this.isExist(dNode)) {
            logger.info("Entry already exists: " + dNode);
            return;
        }
        BasicAttributes attrs = new BasicAttributes();
        // Every objectClass value the spec yields is collected into this one multi-valued
        // attribute.
        BasicAttribute objectClasses = new BasicAttribute("objectclass");
        attrs.put(objectClasses);
        for (Iterator<String> ite = specNode.getKeys().iterator(); ite.hasNext(); ) {
            String key = ite.next();
            if (key.equalsIgnoreCase("dn"))
                continue;
            for (Iterator<String> iterValue = specNode.getByKey(key).iterator(); iterValue.hasNext(); ) {
                String val = iterValue.next();
                // Null and empty values are dropped, so blank fields in the spec never become
                // empty attributes.
                if (val != null && !val.isEmpty()) {
                    if (key.equalsIgnoreCase("objectClass")) {
                        objectClasses.add(val);
                    } else {
                        // Repeated keys add further values to the same attribute. BasicAttributes
                        // built with the no-argument constructor match ids case-sensitively, so cn
                        // and CN would become two attributes.
                        Attribute attr = attrs.get(key);
                        if (attr == null) {
                            attr = new BasicAttribute(key);
                            attrs.put(attr);
                        }
                        // userPassword goes in as bytes from getBytes, which uses the platform
                        // default charset; other values stay strings.
                        attr.add(key.equalsIgnoreCase("userPassword") ? val.getBytes() : val);
                    }
                }
            }
        }
        try {
            getContext().createSubcontext(dNode, attrs);
        } catch (NameAlreadyBoundException e) {
            logger.info("Entry already exists:" + dNode, e);
        } catch (NamingException e) {
            throw new AdminException(AccountMessageKeys.CREATE_ACCOUNT_ERROR, e);
        }
    }

    /**
     * Removes the entry at the spec's dn if it exists; a missing entry is a silent no-op.
     */
    @Override
    public void delete(String spec) {
        logger.debug("Delete entered with spec : " + spec);
        GeneralSpec specNode = GeneralSpec.fromSpec(spec);
        String dNode = specNode.getDN();

        try {
            if (this.isExist(dNode)) {
                getContext().destroySubcontext(dNode);
                logger.info("Delete entry successfully:" + dNode);
            }
        } catch (NamingException e) {
            throw new AdminException(AccountMessageKeys.DELETE_ACCOUNT_ERROR, dNode, e);
        }
    }

    /**
     * Returns a spec with the requested dn plus every attribute value of that entry, or null when
     * the dn does not exist. An empty search result still returns a spec holding only the dn.
     */
    @Override
    public String get(String spec) {
        GeneralSpec specNode = GeneralSpec.fromSpec(spec);
        String dNode = specNode.getDN();
        try {
            NamingEnumeration<SearchResult> results = searchByDN(dNode);
            GeneralSpec entrySpec = new GeneralSpec();
            entrySpec.put("dn", dNode);
            if (results.hasMore()) {
                SearchResult result = results.next();
                // Object scope yields at most one result, so the enumeration is closed as soon as
                // the entry is taken.
                results.close();
                Attributes attrs = result.getAttributes();
                NamingEnumeration attributeEnum = attrs.getAll();
                while (attributeEnum.hasMore()) {
                    Attribute attribute = (Attribute) attributeEnum.next();
                    String key = attribute.getID();
                    NamingEnumeration values = attribute.getAll();
                    while (values.hasMore()) {
                        Object value = values.next();
                        // userPassword values that arrive as bytes are decoded as UTF-8. Each
                        // value of a multi-valued attribute is added separately under the same
                        // key.
                        if (key.equalsIgnoreCase("userPassword") && value instanceof byte[]) {
                            String string = new String((byte[]) value, Charset.forName("UTF-8"));
                            entrySpec.put(key, string);
                        } else
                            entrySpec.put(key, value.toString());
                    }
                }
            }
            return entrySpec.toSpec();
        } catch (NameNotFoundException e) {
            // no object caught.
            logger.debug(e.getMessage(), e);
        } catch (NamingException e) {
            throw new AdminException(AccountMessageKeys.GET_ACCOUNT_ERROR, dNode, e);
        }
        return null;
    }

    /**
     * Looks up exactly the entry at dn with a match-all filter; a dn that does not exist makes the
     * search throw NameNotFoundException rather than return an empty enumeration.
     */
    private NamingEnumeration<SearchResult> searchByDN(String dn) throws NamingException {
        // set default filter all objects
        String filter = "(objectClass=*)";
        SearchControls searchControl = new SearchControls();
        // search the entry itself
        searchControl.setSearchScope(SearchControls.OBJECT_SCOPE);
        return getContext().search(dn, filter, searchControl);
    }

    /**
     * Applies the spec's attributes to an existing entry in one modifyAttributes call; the keys
     * member, dn and objectClass are never changed here.
     */
    @Override
    public void update(String spec) throws LdapAdminException {
        logger.debug("Update entered with spec : " + spec);

        GeneralSpec specNode = GeneralSpec.fromSpec(spec);
        String dNode = specNode.getDN();
        try {
            NamingEnumeration<SearchResult> results = searchByDN(dNode);
            if (results.hasMore()) {
                SearchResult entry = results.next();
                results.close();
                Set<String> keys = specNode.getKeys();
                Iterator<String> iteratorKeys = keys.iterator();
                List<ModificationItem> modificationItems = new ArrayList<>();
                while (iteratorKeys.hasNext()) {
                    String key = iteratorKeys.next();
                    if (!(key.equalsIgnoreCase("member") || key.equalsIgnoreCase("dn") || key
                            .equalsIgnoreCase("objectClass"))) {
                        Iterator<String> valuesOfKeyIter = specNode.getByKey(key).iterator();
                        while (valuesOfKeyIter.hasNext()) {
                            String value = valuesOfKeyIter.next();
                            int option = DirContext.REPLACE_ATTRIBUTE;
                            ModificationItem modification = null;
                            // A non-empty value replaces an attribute the entry already has or
                            // adds a new one. An empty value removes the attribute if present and
                            // is skipped otherwise. Example: an empty mobile that the entry lacks
                            // is skipped, and a set mail the entry has becomes REPLACE.
                            if (value != null && !value.isEmpty()) {
                                if (entry.getAttributes().get(key) != null) {
                                    logger.debug("attrbute replace for :" + key + " with value " + value);
                                    option = DirContext.REPLACE_ATTRIBUTE;
                                } else {
                                    logger.debug("attrbute add for :" + key + " with value " + value);
                                    option = DirContext.ADD_ATTRIBUTE;
                                }
                            } else {
                                if (entry.getAttributes().get(key) == null)
                                    continue;
                                logger.debug("attrbute remove for :" + key);
                                option = DirContext.REMOVE_ATTRIBUTE;
                                // REMOVE names the attribute's current first value, read from the
                                // entry found by the search, so only that value is removed when
                                // the attribute holds several.
                                Attribute ea = entry.getAttributes().get(key);
                                Object current = ea.get();
                                value = current instanceof byte[] ? new String((byte[]) current) : current.toString();
                                logger.debug("attrbute remove for :" + key + " with value : " + value);
                            }
                            Attribute entryAttr = null;
                            // As in add, userPassword is sent as bytes.
                            if (key.equalsIgnoreCase("userPassword") && value != null) {
                                entryAttr = new BasicAttribute(key, value.getBytes());
                            } else {
                                entryAttr = new BasicAttribute(key, value);
                            }
                            modification = new ModificationItem(option, entryAttr);
                            modificationItems.add(modification);
                        }
                    }
                }
                // All collected items go to the server together in one request.
                getContext().modifyAttributes(dNode, modificationItems.toArray(new ModificationItem[0]));
            } else {
                throw new LdapAdminException(0, "No user found with name " + dNode);
            }
        } catch (Exception e) {
            // Every failure, including the not-found case thrown just above, leaves as
            // LdapAdminException with code 3 and the original message.
            logger.error("ldap to update", e);
            throw new LdapAdminException(3, e.getMessage(), e);
        }
    }

    /**
     * Always throws UnsupportedOperationException.
     */
    @Override
    public List<GeneralSpec> listAll(String spec) {
        throw new UnsupportedOperationException("listAll is not supported yet.");
    }

    /**
     * True when the object-scope search finds the entry. A missing dn is reported as false, and
     * other directory errors as AdminException.
     */
    @Override
    public boolean isExist(String entryDn) {
        try {
            NamingEnumeration<SearchResult> results = searchByDN(entryDn);
            if (results.hasMoreElements()) {
                results.close();
                return true;
            }
        } catch (NameNotFoundException e) {
            // no object caught.
            logger.debug(e.getMessage(), e);
        } catch (NamingException e) {
            throw new AdminException(AccountMessageKeys.CHECK_ACCOUNT_ERROR, entryDn, e);
        }
        return false;
    }

    /**
     * Manual run of add, get and delete on one sample entry against the configured server; the
     * sample entry is deleted again at the end.
     */
    public static void main(String... args) {
        String spec = "userPassword:123##preferredLanguage:##telephoneNumber:##mail:ariver@mail.example##displayName:null##givenName:Alex##homePhone:##objectClass:inetOrgPerson##objectClass:top##objectClass:person##objectClass:organizationalPerson##mobile:##description:##dn:uid=ariver,ou=cognos,dc=ibm,dc=com##facsimileTelephoneNumber:##cn:AlexRiver##uid:ariver1##postalAddress:##pager:##departmentNumber:null##sn:River";
        LdapJndiImpl service = new LdapJndiImpl();
        service.add(spec);
        System.out.println(service.get(spec));
        service.delete(spec);
    }

}
