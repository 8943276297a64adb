package com.ibm.bi.admin.commons.utilities;

/**
 * Endpoint refers to a special resource and contains information about its URL, methodType, CMAction
 *
 *
 */
public class EndpointProperty {

    private String path;
    private String methodType;
    private String CMAction;

    /**
     * Constructor an EndpointProperty
     * 
     * @param methodType
     *            the method type of this endpoint
     * @param path
     *            the path to this endpoint
     * @param cmAction
     *            the cmAction for this endpoint required by content manager permissions model
     */
    public EndpointProperty(String methodType, String path, String cmAction) {
        this.methodType = methodType;
        this.path = path;
        // Stored as given; unlike setMethodType, the constructor does not uppercase the method
        // type.
        CMAction = cmAction;
    }

    /**
     * Constructor an EndpointProperty that doesn't require CMAction
     *
     * @param methodType
     *            the method type of this endpoint
     * @param path
     *            the path to this endpoint
     */
    public EndpointProperty(String methodType, String path) {
        // "-" marks an endpoint with no action; getCMAction then returns "CM ACTION: -".
        this(methodType, path, "-");
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setMethodType(String methodType) {
        // Normalised to upper case; a null argument throws NullPointerException.
        this.methodType = methodType.toUpperCase();
    }

    public void setCMAction(String cmAction) {
        this.CMAction = cmAction;
    }

    public String getCMAction() {
        // The label is always prepended, so this never returns null, even if no action was set.
        return "CM ACTION: " + CMAction;
    }

    public String getPath() {
        return path;
    }

    public String getMethodType() {
        return methodType;
    }

    /**
     * Check if this EndpointProperty valid.
     * 
     * @param endPoint this end point property
     * @return true if the parameter is not null and all of this endpoint properties are not null, false otherwise.
     */
    public static boolean isValidEndpoint(EndpointProperty endPoint) {
        // Because getCMAction never returns null, only a null endpoint, method type or path makes
        // this false.
        if (endPoint == null || endPoint.getMethodType() == null || endPoint.getPath() == null
                || endPoint.getCMAction() == null)
            return false;
        return true;
    }

    @Override
    public String toString() {
        // E.g. "GET /users CM ACTION: read".
        return getMethodType() + " " + getPath() + " " + getCMAction();
    }

}
