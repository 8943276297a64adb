package com.ibm.bi.search.indexing.solr.policies;

/**
 * This is the API for the policies index.
 */
public interface PoliciesIndex {

        /**
         * Retrieves a {@link SearchPolicyObject}.
         * 
         * @param id of the policy object.
         *
         * @return {@link SearchPolicyObject}.
         */
        SearchPolicyObject getPolicy(String id);

        /**
         * Saves a {@link SearchPolicyObject}.
         * 
         * @param id of the policy object.
         * 
         * @param policyObject to be saved.
         */
        void savePolicy(String id, SearchPolicyObject policyObject);

        /**
         * Deletes a {@link SearchPolicyObject}.
         * 
         * @param id of the policy object.
         */
        void deletePolicy(String id);

        /**
         * Checks if a {@link SearchPolicyObject} exists.
         * 
         * @param id of the policy object.
         * 
         * @return true {@link SearchPolicyObject} with the given id was found, false otherwise.
         */
        boolean hasPolicy(String id);


        /**
         * Deletes all policy storages.
         */
        void deleteStorage();
    }
