package com.ibm.bi.admin.securegateway.model;

/**
 * A secure gateway as the create call answers it (one entry of "data"): the Content Manager object
 * joined with the gateway the Secure Gateway manager made for it. Describes the response in the
 * API documentation.
 */
public class SecureGateway {

    public String id;
    public String defaultName;
    public String gatewayID;
    public String securityToken;
    public String tokenExpInDays;
    public String status;
    public long expiry;
}
