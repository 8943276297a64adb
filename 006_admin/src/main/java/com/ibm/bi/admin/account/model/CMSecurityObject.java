/*
 * Adds nothing to the base object; it only gives security objects their own type.
 */
package com.ibm.bi.admin.account.model;

public class CMSecurityObject extends CMBaseObject {

}
