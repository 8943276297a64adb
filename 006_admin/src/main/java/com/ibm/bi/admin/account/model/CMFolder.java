package com.ibm.bi.admin.account.model;

/**
 * A folder of a namespace ("namespaceFolder" class).
 */
public class CMFolder extends CMBaseObject {

}
