package com.ibm.bi.search.util;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.common.Identity;
import com.ibm.bi.search.constants.FieldNames;
import com.ibm.bi.search.handlers.common.HideInternal;
import com.ibm.bi.search.indexing.solr.policies.SearchPolicyObject;

import java.util.ListIterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * This request context contains static thread local storage of information
 * that is relevant with respect to handling content retrieval requests. It also
 * contains logic that depends on this information.
 */
public final class RequestContext {

    /**
     * Each value is per thread: work handed to another thread does not see it, and a pooled thread
     * keeps it until close.
     */
    private static ThreadLocal<Identity> identity = new ThreadLocal<>();
    private static ThreadLocal<String> baseURL = new ThreadLocal<>();
    private static ThreadLocal<Boolean> showHiddenObjects = new ThreadLocal<>();
    private static ThreadLocal<Boolean> canUseShowHiddenObjectsPreference = new ThreadLocal<>();
    private static ThreadLocal<String> trustedServiceId = new ThreadLocal<>();
    private static ThreadLocal<Boolean> ignoreHiddenAncestor = new ThreadLocal<>();
    private static ThreadLocal<HttpServletRequest> httpRequest = new ThreadLocal<>();
    private static ThreadLocal<HideInternal> hideInternal = new ThreadLocal<>();
    private static ThreadLocal<Boolean> hideUnknown = new ThreadLocal<>();

    private RequestContext() {
    }

    /**
     * Completely nukes all request context data. Should ALWAYS be done at the
     * end of handling every request. Failure to do this can result in memory leaks.
     */
    public static void close() {
        // Every ThreadLocal field must be removed here; one left out would carry a request's
        // value, such as the identity, into the next request on the same pooled thread.
        identity.remove();
        baseURL.remove();
        showHiddenObjects.remove();
        canUseShowHiddenObjectsPreference.remove();
        trustedServiceId.remove();
        ignoreHiddenAncestor.remove();
        httpRequest.remove();
        hideInternal.remove();
        hideUnknown.remove();
    }

    /**
     * Sets the current request identity.
     *
     * @param anIdentity The <code>Identity</code>
     */
    public static void setCurrentIdentity(Identity anIdentity) {
        identity.set(anIdentity);
    }

    /**
     * Gets the current identity.
     *
     * @return The currently set <code>Identity</code>
     */
    public static Identity getCurrentIdentity() {
        return identity.get();
    }

    /**
     * Sets the base URL for the request.
     *
     * @param theBaseURL The <code>String</code> base URL
     */
    public static void setBaseURL(String theBaseURL) {
        baseURL.set(theBaseURL);
    }

    /**
     * Gets the base URL for the request.
     *
     * @return The currently set <code>String</code> base URL
     */
    public static String getBaseURL() {
        return baseURL.get();
    }

    /**
     * Sets the boolean flag that indicates whether to show hidden objects.
     *
     * @param show The <code>Boolean</code>
     */
    public static void setShowHiddenObjects(Boolean show) {
        showHiddenObjects.set(show);
    }

    /**
     * Gets the boolean flag that indicates whether to show hidden objects.
     *
     * @return The currently set <code>Boolean</code>
     */
    public static boolean getShowHiddenObjects() {
        // An unset flag reads as false.
        return safeBooleanValue(showHiddenObjects.get());
    }

    private static boolean safeBooleanValue(Boolean value) {
        return value != null && value;
    }

    /**
     * Sets the boolean flag that indicates whether to use the show hidden objects preference.
     *
     * @param canUseShowHiddenObjPref The <code>Boolean</code>
     */
    public static void setCanUseShowHiddenObjectsPreference(Boolean canUseShowHiddenObjPref) {
        canUseShowHiddenObjectsPreference.set(canUseShowHiddenObjPref);
    }

    /**
     * Gets the boolean flag that indicates whether to use the show hidden objects preference.
     *
     * @return The currently set <code>Boolean</code>
     */
    public static boolean getCanUseShowHiddenObjectsPreference() {
        return safeBooleanValue(canUseShowHiddenObjectsPreference.get());
    }

    /**
     * Sets the supplied service ID that indicates whether the service ID is from a trusted source.
     *
     * @param serviceId The <code>String</code>
     */
    public static void setTrustedServiceId(String serviceId) {
        trustedServiceId.set(serviceId);
    }

    /**
     * Gets the supplied service ID that indicates whether the service ID is from a trusted source.
     *
     * @return The currently set <code>String</code>
     */
    public static String getTrustedServiceId() {
        return trustedServiceId.get();
    }

    /**
     * Determine if a hidden object should be hidden for this request.
     *
     * @param hiddenProperty hide property that is boolean
     * @return boolean
     */
    public static boolean hideObject(String hiddenProperty) {
        // Hidden only if the property is "true" in any case and either flag is false. Example:
        // "TRUE" with both flags true shows; "true" with showHidden false hides; null never hides.
        return Boolean.valueOf(hiddenProperty) && (!getShowHiddenObjects() || !getCanUseShowHiddenObjectsPreference());
    }

    /**
     * Returns whether any ancestor below the namespace level is hidden.
     *
     * @param ancestors a array of ancestors
     * @return boolean If any ancestors are hidden
     */
    public static boolean hasHiddenAncestor(JsonArray ancestors) {
        // The non-empty check is required: the do-while calls previous() before hasPrevious() and
        // would throw NoSuchElementException on an empty array.
        if (!ignoreHiddenAncestor() && ancestors != null && !ancestors.isEmpty()) {
            // Starts past the last element, so the walk runs from last to first.
            ListIterator<Object> ancestorIterator = ancestors.listIterator(ancestors.size());
            return iterateOverAncestors(ancestorIterator);
        }

        return false;
    }

    private static boolean iterateOverAncestors(ListIterator<Object> ancestorIterator) {
        do {
            // Every element must be a JsonObject, or this cast throws ClassCastException.
            JsonObject ancestor = (JsonObject) ancestorIterator.previous();
            // Do we reach the Namespace level?
            if (isNamespaceOrNamespaceFolder(ancestor)) {
                // Stops at the first namespace or namespaceFolder met; earlier elements are never
                // checked. Example: [folder(hidden), namespace, report] gives false, [namespace,
                // folder(hidden), report] gives true.
                return false;
            }
            if (hideObject(ancestor.getString(FieldNames.HIDDEN.toString()))) {
                return true;
            }
        } while (ancestorIterator.hasPrevious());

        return false;
    }

    /**
     * Returns whether any of the ancestor policies is hidden.
     *
     * @param ancestorPolicies ancestor or parent search policy objects
     * @return True/False If any of the policies are hidden
     */
    public static boolean hasHiddenAncestor(Set<SearchPolicyObject> ancestorPolicies) {
        // Array order follows the Set's iteration order, which decides which policies lie beyond
        // the first namespace entry in the backward walk.
        JsonArray ancestorsJson = new JsonArray();
        if (ancestorPolicies != null && !ancestorPolicies.isEmpty()) {
            for (SearchPolicyObject policy : ancestorPolicies) {
                ancestorsJson.add(policy.toJson());
            }
        }

        // A null or empty set yields an empty array and so false.
        return hasHiddenAncestor(ancestorsJson);
    }

    /**
     * Is the JSON object a Namespace or Namespace Folder JSON
     *
     * @param ancestor JSON object
     * @return boolean Is Namespace/Folder true/false
     */
    private static boolean isNamespaceOrNamespaceFolder(JsonObject ancestor) {
        String classType = ancestor.getString(FieldNames.TYPE.toString());
        // Case-sensitive match; a null type is never treated as a namespace.
        return classType != null && (classType.equals("namespace") || classType.equals("namespaceFolder"));
    }

    /**
     * Sets the boolean flag that indicates whether to ignore hidden ancestors for this request.
     *
     * @param ignore The <code>Boolean</code>
     */
    public static void setIgnoreHiddenAncestor(boolean ignore) {
        // True makes hasHiddenAncestor return false for this thread until close.
        ignoreHiddenAncestor.set(ignore);
    }

    /**
     * Gets the boolean flag that indicates whether to ignore hidden ancestors for this request.
     *
     * @return The currently set <code>Boolean</code>
     */
    private static boolean ignoreHiddenAncestor() {
        return safeBooleanValue(ignoreHiddenAncestor.get());
    }

    /**
     * Sets the http servlet request.
     *
     * @param request HttpServletRequest
     */
    public static void setHttpRequest(HttpServletRequest request) {
        httpRequest.set(request);
    }

    /**
     * Gets the http servlet request.
     *
     * @return HttpServletRequest or null
     */
    public static HttpServletRequest getHttpRequest() {
        return httpRequest.get();
    }

    /**
     * Whether to hide internal objects.
     *
     * @param value Whether to hide internal objects
     */
    public static void setHideInternal(HideInternal value) {
        hideInternal.set(value);
    }

    /**
     * Whether to hide internal objects, or null if not set.
     *
     * @return hideInternal
     */
    public static HideInternal getHideInternal() {
        // Unlike the boolean flags this is not defaulted; callers get null when unset.
        return hideInternal.get();
    }

    /**
     * Sets a flag to determine whether or not to mask Unknown
     * authenticated (as opposed to unauthenticated) or non-existent
     * objects.
     *
     * @param value Boolean
     */
    public static void setHideUnknown(boolean value) {
        hideUnknown.set(value);
    }

    public static boolean shouldHideUnknown() {
        // Unset reads as false, so unknown objects are not masked by default.
        return safeBooleanValue(hideUnknown.get());
    }


}
