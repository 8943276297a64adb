package com.ibm.bi.admin.securegateway.model;

/**
 * Represents all the possible states for the secure gateway.
 */
public enum SecureGatewayStates
{
    /**
     * A gateway is only ever reachable or unreachable; there is no intermediate state.
     */
    REACHABLE, UNREACHABLE;
}
