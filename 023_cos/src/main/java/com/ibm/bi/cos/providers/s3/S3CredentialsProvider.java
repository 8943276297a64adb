package com.ibm.bi.cos.providers.s3;

import com.ibm.bi.cos.COSConnectionType;
import com.ibm.bi.cos.model.ca.CACOSConnection;
import com.ibm.cloud.objectstorage.auth.AWSCredentials;
import com.ibm.cloud.objectstorage.auth.AnonymousAWSCredentials;
import com.ibm.cloud.objectstorage.auth.BasicAWSCredentials;
import com.ibm.cloud.objectstorage.oauth.BasicIBMOAuthCredentials;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.context.RequestScoped;
import javax.enterprise.inject.Produces;

/**
 * Provider for the AWSCredentials class, which holds the authentication information required to
 * communicate with the target COS.
 */
@ApplicationScoped
public class S3CredentialsProvider {

  /**
   * Creates a Credentials object from the connection credentials, if any, or default to anonymous
   * credentials.
   * 
   * @return AWSCredentials the credentials of the target COS connection
   */
  @Produces
  @RequestScoped
  public AWSCredentials getCredentials(CACOSConnection connection) {
    // The connection is validated before its keys are read, so invalid connections fail before any
    // credentials are built.
    connection.validate();
    return getCredentials(connection.getCOSType(), connection.getAccessKey(), connection.getSecretKey());
  }
  
  /**
   * IBM OAuth connections get IBM OAuth credentials. Basic, Amazon and Other connections share
   * key-pair credentials. Any other type connects anonymously.
   */
  AWSCredentials getCredentials(COSConnectionType type, String accessKey, String secretKey) {
    // A null type throws NullPointerException here.
    switch (type) {
      case IBMCloudStorageOAuth:
        return new BasicIBMOAuthCredentials(accessKey, secretKey);
      case IBMCloudStorageBasic:
      case AmazonS3:
      case Other:
        return new BasicAWSCredentials(accessKey, secretKey);
      default:
        return new AnonymousAWSCredentials();
    }
  }

}
