package com.ibm.bi.search.solr.queryparser;

import com.ibm.bi.search.common.Identity;
import com.ibm.bi.search.handlers.common.HideInternal;
import com.ibm.bi.search.indexing.solr.policies.PoliciesCacheFactory;
import com.ibm.bi.search.indexing.solr.policies.PolicyType;
import com.ibm.bi.search.indexing.solr.policies.SearchPolicyObject;
import com.ibm.bi.search.util.Ancestors;
import com.ibm.bi.search.util.RequestContext;
import com.ibm.bi.search.util.SearchUtils;

import java.lang.invoke.MethodHandles;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validate an object's access permission for the current request identity and request context.
 *
 */
public class CmDocumentValidator {

   private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

   private Identity identity;
   private String documentId;
   private PoliciesCacheFactory policiesFactory;

   /**
    * Constructor that uses a new policies cache factory
    * 
    * @param identity the user identity
    * @param documentId document ID
    */
   public CmDocumentValidator(Identity identity, String documentId) {
      // The protected constructor lets a caller supply a shared or different factory; this one
      // creates a new factory for each validator.
      this(identity, documentId, new PoliciesCacheFactory());
   }

   /**
    * Constructor that sets the policies factory
    * 
    * @param identity the user identity 
    * @param documentId document ID
    * @param policiesFactory policies cache factory
    */
   protected CmDocumentValidator(Identity identity, String documentId, PoliciesCacheFactory policiesFactory) {
      this.identity = identity;
      this.documentId = documentId;
      this.policiesFactory = policiesFactory;
   }

   /**
    * Do the actual validation check for the given document ID and the current request's identity
    * 
    * @return true if identity can access this object, false otherwise
    */
   public boolean validateAccess() {
      // A system admin who asked not to hide internal objects skips every policy and permission
      // check. Only a missing policy can still hide the object, and only when the request asks to
      // hide unknown objects.
      if (hasNothingToHide()) {
         if (RequestContext.shouldHideUnknown() && hasNoPolicy()) {
            LOG.debug("Hiding object {} from system admin because its policy is missing.", documentId);
            return false;
         }
         LOG.trace("Accepting object {} because request is from a system admin asking not to hide internal objects.",
            documentId);
         return true;
      }
      // From here a missing policy always rejects, unlike the admin shortcut above, where it
      // rejects only when unknown objects are to be hidden.
      SearchPolicyObject policy = getPolicies(documentId);
      if (policy == null) {
         LOG.debug("Rejecting object {} because its policy object could not be determined.", documentId);
         return false;
      }
      if (isHidden(policy)) {
         LOG.trace("Rejecting object {} because it is hidden.", documentId);
         return false;
      }
      // The hidden checks run before the system admin check, so hiding also applies to a system
      // admin who asked to hide internal objects.
      Set<SearchPolicyObject> ancestors = constructDocumentHierarchy(policy);
      if (RequestContext.hasHiddenAncestor(ancestors)) {
         LOG.trace("Rejecting object {} because it's ancestor is hidden.", documentId);
         return false;
      }
      if (identity.isSystemAdmin()) {
         LOG.trace("Accepting object {} because request user is system administrator.", documentId);
         return true;
      }
      // Unbounded tenant admins skip the tenant membership test but still need a grant on the
      // object and traverse rights on every ancestor.
      if (isUserUnboundedTenantAdmin()) {
         return userIsGrantedPermissionUpTree(policy, ancestors);
      }
      // Everyone else must belong to the object's tenant and hold the permissions. The tenant test
      // runs first and short-circuits the rest.
      return doesUserBelongToTenant(policy) && userIsGrantedPermissionUpTree(policy, ancestors);
   }

   private boolean hasNothingToHide() {
      return identity.isSystemAdmin() && RequestContext.getHideInternal() == HideInternal.NONE;
   }

   private boolean hasNoPolicy() {
      return !policiesFactory.getPoliciesCache().exists(documentId);
   }

   /*
    * Call to cache to get the document's policy object.
    */
   private SearchPolicyObject getPolicies(String id) {
      return policiesFactory.getPoliciesCache().retrieve(id);
   }

   /*
    * Check policy object to determine if object is hidden.
    */
   private static boolean isHidden(SearchPolicyObject policy) {
      return RequestContext.hideObject(policy.getHidden());
   }

   /*
    * Traverse the hierarchy using the document's ancestor path.
    */
   private Set<SearchPolicyObject> constructDocumentHierarchy(SearchPolicyObject policy) {
      // Insertion order keeps the ancestor path order. Ancestors whose policy is not in the cache
      // are left out, so they are checked neither for hidden nor for traverse permission.
      Set<SearchPolicyObject> documentHierarchy = new LinkedHashSet<>();
      List<String> ancestorIds = Ancestors.getAncestorIds(policy.getAncestorPath());
      for (String ancestorId : ancestorIds) {
         SearchPolicyObject ancestorPolicy = getPolicies(ancestorId);
         if (ancestorPolicy != null) {
            documentHierarchy.add(ancestorPolicy);
         }
      }
      return documentHierarchy;
   }

   /*
    * Check that the user store ID matches against the document's owner.
    */
   private boolean isUserDocumentOwner(SearchPolicyObject policy) {
      String docOwner = policy.getOwner();
      // Owner matching ignores case, and an object with no owner never matches.
      return docOwner != null && docOwner.equalsIgnoreCase(identity.getUserStoreID());
   }

   /*
    * Returns true if user is tenant admin and is not limited to only certain objects.
    */
   private boolean isUserUnboundedTenantAdmin() {
      return identity.isTenantAdmin() && !identity.isViewLimited();
   }

   private boolean userIsGrantedPermissionUpTree(SearchPolicyObject policy, Set<SearchPolicyObject> ancestors) {
      return isGrantedPermission(policy) && isGrantedPermissionUpTree(ancestors);
   }

   /*
    * A disabled object needs write or set policy permission, any other object needs any accepted permission.
    */
   private boolean isGrantedPermission(SearchPolicyObject policy) {
      if (policy.isDisabled()) {
         return userHasWriteOrSetPolicy(policy);
      }
      return userHasAnyGrantPermission(policy);
   }

   /*
    * Has permission if owner, or granted write or set policy without a matching deny.
    */
   private boolean userHasWriteOrSetPolicy(SearchPolicyObject policy) {
      return userHasGranularPermission(PolicyType.WRITE, policy) || userHasGranularPermission(PolicyType.SET_POLICY, policy);
   }

   /*
    * Check identity groups for any conflict of deny versus grant.
    */
   private boolean userHasGranularPermission(PolicyType granularity, SearchPolicyObject policy) {
      // The owner passes every permission type, whatever the deny lists say.
      if (isUserDocumentOwner(policy)) {
         return true;
      }
      List<String> camIDs = identity.getCAMIds();
      switch (granularity) {
         case READ:
            // A deny on any of the user's CAM IDs beats a grant on any other. For example, a grant
            // to one of the user's groups and a deny to another of them gives false.
            return SearchUtils.listContainsAny(policy.getReadGrant(), camIDs)
               && !SearchUtils.listContainsAny(policy.getReadDeny(), camIDs);
         case WRITE:
            return SearchUtils.listContainsAny(policy.getWriteGrant(), camIDs)
               && !SearchUtils.listContainsAny(policy.getWriteDeny(), camIDs);
         case EXECUTE:
            return SearchUtils.listContainsAny(policy.getExecuteGrant(), camIDs)
               && !SearchUtils.listContainsAny(policy.getExecuteDeny(), camIDs);
         case SET_POLICY:
            return SearchUtils.listContainsAny(policy.getSetPolicyGrant(), camIDs)
               && !SearchUtils.listContainsAny(policy.getSetPolicyDeny(), camIDs);
         case TRAVERSE:
            return SearchUtils.listContainsAny(policy.getTraverseGrant(), camIDs)
               && !SearchUtils.listContainsAny(policy.getTraverseDeny(), camIDs);
         // Types without a case here never grant.
         default:
            return false;
      }
   }

   private boolean userHasAnyGrantPermission(SearchPolicyObject policy) {
      // Only accepted policy types count, and the first one granted ends the search.
      for (PolicyType policyType : PolicyType.getAcceptedPolicyTypes()) {
         if (userHasGranularPermission(policyType, policy)) {
            return true;
         }
      }
      return false;
   }

   /*
    * If finds disabled, then check if has write or set policy permission plus traverse permission for the disabled object. Else if not
    * disabled, check if has traverse permission.
    */
   private boolean isGrantedPermissionUpTree(Set<SearchPolicyObject> ancestors) {
      // Every ancestor must pass, and an empty set passes. A disabled ancestor needs write or set
      // policy on top of traverse.
      for (SearchPolicyObject ancestor : ancestors) {
         if (ancestor.isDisabled()) {
            if (userHasWriteOrSetPolicy(ancestor) && userHasGranularPermission(PolicyType.TRAVERSE, ancestor)) {
               continue;
            }
            return false;
         }
         if (!userHasGranularPermission(PolicyType.TRAVERSE, ancestor)) {
            return false;
         }
      }
      return true;
   }

   /*
    * Public tenant belongs to anyone.
    */
   private boolean doesUserBelongToTenant(SearchPolicyObject policy) {
      String tenantID = policy.getTenantID();
      // This literal tenant ID is open to every user, whatever tenants the identity has.
      return "publictenant".equals(tenantID) || identity.getTenantIDs().contains(tenantID);
   }

   /**
    * Checks if we really need to check authorization at all. This is because for a system admin that is asking for internal objects,
    * nothing needs to be hidden. Callers can check this method and circumvent the authorization check for optimization purposes.
    * 
    * @return true if policies need to be checked, false if validation can be skipped safely
    */
   public boolean needsToCheckPolicies() {
      return !hasNothingToHide();
   }
}
