/*
 * Builds CAMID search paths from namespace names.
 */
package com.ibm.bi.admin.account.commons;

public class AccountHelper {
    private AccountHelper() {
        // prevent from calling from outside
    }

    public static String convertToSearchPathFromName(String nameOfNamespace) {
        String namespace = nameOfNamespace;
        // The match ignores case: "norbevia" gives CAMID(":"), the same as NORBEVIA_NAMESPACE_SP,
        // while "LDAP1" gives CAMID("LDAP1").
        if (Constants.NORBEVIA_NAMESPACE_NAME.equalsIgnoreCase(nameOfNamespace)) {
            namespace = ":";
        }
        return String.format("CAMID(\"%s\")", namespace);
    }

}
