package com.ibm.bi.admin.account.model;

/**
 * A namespace of the directory ("namespace" class).
 */
public class CMNamespace extends CMBaseObject {

}
