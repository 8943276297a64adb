package com.ibm.bi.search.util;

/**
 * A class for getting the components of the BI Service path.
 *
 */
public final class BIService {

    /** The BI context root */
    private static final String CONTEXT_ROOT = "/bi";

    /** The BI application root */
    private static final String APPLICATION_ROOT = "/v1";

    /** The path for the BI service */
    private static final String PATH = CONTEXT_ROOT + APPLICATION_ROOT;

    /**
     * Private constructor to prevent instantiation of this class.
     */
    private BIService() {
    }

    /**
     * Gets the BI service context root.
     *
     * @return The BI service context root.
     */
    public static String getContextRoot() {
        return CONTEXT_ROOT;
    }

    /**
     * Gets the BI service application root.
     *
     * @return The BI service application root.
     */
    public static String getApplicationRoot() {
        return APPLICATION_ROOT;
    }

    /**
     * Gets the BI service path for the specified resource.
     *
     * @param resource The resource for the path.
     * @return The path to the specified resource.
     */
    public static String getPath(String resource) {
        // Example: "identity/internal" gives "/bi/v1/identity/internal". A resource starting with
        // "/" produces a double slash.
        return String.format("%s/%s", PATH, resource);
    }
}
