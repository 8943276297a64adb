/*
 * Maps the comma-separated navigation filter setting to policy types by matching each entry
 * against a lowercase name or "setPolicy".
 */
package com.ibm.bi.search.indexing.solr.policies;

import com.ibm.bi.search.util.SearchConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public enum PolicyType {
    READ, WRITE, EXECUTE, SET_POLICY("setPolicy"), TRAVERSE; // NOPMD

    private String name;

    PolicyType() {
        // The default name is the constant's name in lowercase, such as "traverse". The ENGLISH
        // locale keeps this independent of the default locale.
        this.name = this.name().toLowerCase(Locale.ENGLISH);
    }

    PolicyType(String name) {
        this.name = name;
    }

    public static List<PolicyType> getAcceptedPolicyTypes() {
        List<PolicyType> acceptedPolicies = new ArrayList<>();
        // Matching is exact and case-sensitive, with no trimming, so "read,setPolicy, write"
        // yields READ and SET_POLICY because " write" has a leading space. Unknown entries are
        // dropped and repeats are kept.
        String[] navFilters = SearchConfig.getNavFilter().split(",");
        for (String navFilter: navFilters) {
            PolicyType policyType = getPolicyType(navFilter);
            if (policyType != null) {
                acceptedPolicies.add(policyType);
            }
        }
        return acceptedPolicies;
    }

    private static PolicyType getPolicyType(String policyName) {
        if (policyName.equals(READ.name)) {
            return READ;
        } else if (policyName.equals(WRITE.name)) {
            return WRITE;
        } else if (policyName.equals(EXECUTE.name)) {
            return EXECUTE;
        } else if (policyName.equals(SET_POLICY.name)) {
            return SET_POLICY;
        } else if (policyName.equals(TRAVERSE.name)) {
            return TRAVERSE;
        }
        return null;
    }
}
