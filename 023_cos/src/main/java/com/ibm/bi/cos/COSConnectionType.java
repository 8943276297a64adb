/*
 * Lists the kinds of storage connection as plain constants with no fields or behaviour.
 */
package com.ibm.bi.cos;

public enum COSConnectionType {
    Unknown,
    IBMCloudStorageBasic,
    IBMCloudStorageOAuth,
    AmazonS3,
    Box,
    Other;
}
