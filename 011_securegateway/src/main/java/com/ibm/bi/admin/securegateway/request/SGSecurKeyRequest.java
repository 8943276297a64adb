package com.ibm.bi.admin.securegateway.request;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.resources.ContentManager;
import com.ibm.bi.admin.core.utils.PathBuilder;
import com.ibm.bi.admin.securegateway.resources.SecureGatewayResource;
import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.crypto.tunnel.TlsCredentialsException;
import com.ibm.bi.crypto.tunnel.tls.ClientTlsCredentials;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.netflix.config.DynamicIntProperty;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a secure key from CM, renews it when its certificates have expired (or would have by the
 * test date), and returns it encrypted and hex-encoded.
 */
public class SGSecurKeyRequest extends SecureGatewayRequestBase 
{
	private static final Logger LOG = LoggerFactory.getLogger(SGSecurKeyRequest.class);	
	protected CMRequest m_cmRequest = null;
	
	// this setting is only for the unit testing that uses to generate a cert that would 
	// expired in number of days later. For example, this valued is 0,
	// that is the default value, the valued can be never expired unless
	// the current date is passed the expired date on the cert.
	// the value can be set by system property "SG.dev.certExpireInDays" to
	// overwrite the default value. For example, if we want to test the code by
	// pretending the date is today is passed ten days of the cert expired date,
	// we can set "SG.dev.certExpireInDays=10" at the system property, it will pass through 
	// to the code of this cert expiry check. This way we don't to generate a new cert since 
	// there is no option to customize the expiry date in the cert.
	public DynamicIntProperty  m_testCertExpireInDays = ConfigurationPropertyFactory.getInstance().getIntProperty("SG.dev.certExpireInDays", 0);
		                                
	public SGSecurKeyRequest(CMRequest cmReq)
	{
		m_cmRequest = cmReq;
	}
	
	public JsonObject  getSecurekeyData(SecureGatewayResource sgResource, ContentManager trustedCM, String securekeyID, EndpointProperty endpoint) throws Exception 
	{		
		LOG.info("getSecurekeyData() - is called. ");
		
		// build the secureKey Path id for query		
		String securkeyStoreId = PathBuilder.fromId(securekeyID);
		
		// setup the cmrequest query from secureKey secureGrpID
		JsonArray cmOptions = setupCMRequestOptions();
		
		// request secureKey from CM
		JsonArray secureKeyObjects = queryCMObject(trustedCM, endpoint, securkeyStoreId, cmOptions);
		
		// Only the first returned object is read; a null entry ends the call with null instead of
		// a result object.
		JsonObject securekeyData = secureKeyObjects.getObject(0);
		if(securekeyData == null)
		{
			LOG.error("getSecurekeyData() - the secure key data in CM is null.");
			return null;
		}
		
		String securekeydata = securekeyData.getString("data");
		
		// decrypt secure key if is is encrypted in CM. the data  will grabbed from CM are 
		// encrypted is sg resource is created by older version, currently, it is
		// always encrypted in the CM, the round decrypt and encrypt would not be necessary.
		String decrypSecureKeyData = securekeydata;
		// After this branch decrypSecureKeyData holds the plain key used for the expiry check, and
		// securekeydata holds the encrypted form.
		if (sgResource.isSecureKeyEncrypted(securekeydata))
		{
			LOG.info("getSecurekeyData() - the secure key has been encrypted in cm. \n ");
			decrypSecureKeyData = sgResource.decryptSecureKey(securekeydata);
		}
		else
		{
			// encrypt the secureKey
			securekeydata = sgResource.encryptSecureKey(decrypSecureKeyData);
			LOG.info("getSecurekeyData() - the secure key is not encrypted in cm.\n");
		}
				
		JsonArray securekeyJSONArray = new  JsonArray();
		JsonObject securekeyJSONObject = new JsonObject();
		
		// need to decund decrypt and check if the client root ca cert expired, if so, renew a new secure key before return the key value to client		
		String newSecureKeyString = checkAndUpdateSecureKeyIfExpired(decrypSecureKeyData, sgResource, trustedCM, securekeyID, endpoint);
		// A renewed key replaces the stored one, so the client never receives the key whose
		// certificates failed the check.
		if (newSecureKeyString != null)
			securekeydata =  newSecureKeyString;
		
		// secure key need to be encrypted when send back
		String encstr = sgResource.getEncryptData(securekeydata);		

		// encstr must be Base64, because it is decoded again here and sent as upper-case hex.
		securekeyJSONObject.put("secureKey",  convertToHexString(encstr));		
		securekeyJSONObject.put("isEncrypted",  true);
				
		securekeyJSONArray.add(securekeyJSONObject);
		
		JsonObject finalJson = new JsonObject();
		finalJson.put("data", securekeyJSONArray);
		
		LOG.info("getSecurekeyData() - finish. ");
		
		return finalJson;
	}

	/**
	 * Decodes Base64 and writes each byte as two upper-case hex digits, e.g. "AP8=" gives bytes
	 * 0x00, 0xFF and returns "00FF". Invalid Base64 throws IllegalArgumentException, and an empty
	 * string gives "".
	 */
	protected String convertToHexString(String orgString)
	{
		byte[] securekeyDataBytes = Base64.getDecoder().decode(orgString);
		
		StringBuilder sb = new StringBuilder();
		for (byte b : securekeyDataBytes)
		{
			sb.append(String.format("%02X", b));
		}
		
		return sb.toString();
		
	}
	
	protected JsonArray queryCMObject(ContentManager trustedCM, EndpointProperty endpoint, String securkeyStoreId, JsonArray cmOptions) throws Exception
	{
		JsonObject securekeyCMResponse;			
		securekeyCMResponse = trustedCM.query(securkeyStoreId, cmOptions, null, false, endpoint);

		// retrieve secureKey from CMResponse		
		JsonArray secureKeyObjects = (JsonArray)securekeyCMResponse.get("objects");		
		
		return secureKeyObjects;
	}
	
	/**
	 * Limits the CM query to these properties; only "data" is read from the result.
	 */
	private JsonArray setupCMRequestOptions()
	{
		JsonArray cmOptions = new JsonArray();
		cmOptions.add("defaultName");
		cmOptions.add("data");
		cmOptions.add("defaultName");

		return cmOptions;
	}
	
	/**
	 * Returns now plus the configured days, or null when the setting is zero or negative, which
	 * makes the expiry check use the current time. With 10, a certificate expiring within the next
	 * ten days counts as expired.
	 */
	private Date getCertEndDate()
	{
		int indays = m_testCertExpireInDays.get();
		if (indays > 0)
		{			
			Calendar cc = Calendar.getInstance();
			cc.setTime(new Date());
			
			cc.add (Calendar.DAY_OF_MONTH, indays);
			return cc.getTime();
		}
		else
		{
			return null;
		}
		
	}
	
	// return a new secure key string if the original client root ca cert or trusted cert from sg are expired
	public String checkAndUpdateSecureKeyIfExpired(String secureKeyData, SecureGatewayResource sgResource, ContentManager trustedCM, String securekeyID, EndpointProperty endpoint) throws Exception
	{
		// secureKeyData must be Base64 of serialized ClientTlsCredentials; a decoding or
		// deserializing failure surfaces as a RuntimeException.
		byte[] securekeyDataBytes = Base64.getDecoder().decode(secureKeyData);
		
		boolean bRootCaCertExpired = false;
		boolean bTrustedCertExpired = false;
		
		try  
		{
			InputStream securekeyInputStream = new ByteArrayInputStream(securekeyDataBytes);
			
			try
			{
				ClientTlsCredentials mutualAuthClientTlsCredentials = deserializeCred(securekeyInputStream);

				// Both checks read the same day setting, so the client chain and the trusted
				// certificates are judged against the same date.
				bRootCaCertExpired = isSecureKeyExpired(mutualAuthClientTlsCredentials.certificateChain(), getCertEndDate(),   "client root ca cert");
				bTrustedCertExpired = isSecureKeyExpired(mutualAuthClientTlsCredentials.trustedCertificates(),getCertEndDate(),  "trusted cert from SG");
			}
			finally
			{
				if (securekeyInputStream != null)
					securekeyInputStream.close();	
			}
		}
		catch (TlsCredentialsException ce)
		{
			LOG.error("isSecureKeyExpired - Unable to get tls root ca with exception {}.", ce);
			throw new RuntimeException("Can not get the Secure Gateway Certs to check expiry with TlsCredentialsException.", ce);
		}
		catch (Exception e)
		{
			LOG.error("isSecureKeyExpired - Unable to get SG tls root ca with exception {}.", e);
			throw new RuntimeException("Can not get the Secure Gateway Certs to check expiry with Exception.", e);
		}
		
		// Renewal happens when either set fails; null tells the caller to keep the current key.
		if (bRootCaCertExpired || bTrustedCertExpired)
		{
			String newSecureKey = sgResource.renewSecureKey(securekeyID, trustedCM, endpoint);
			LOG.debug	("checkAndUpdateSecureKeyIfExpired - The secure key is updated. ");
			return newSecureKey;
		}
		
		return null;
	}
	
	public ClientTlsCredentials deserializeCred(InputStream securekeyInputStream) throws Exception
	{
		return ClientTlsCredentials.deserialize(securekeyInputStream);				
	}
	
	/**
	 * Returns true when the array is null or empty, or when its first certificate is past its end
	 * date as of aDate (the current time when aDate is null). Only element 0 is examined.
	 */
	public boolean isSecureKeyExpired(X509Certificate[] clientCertChain, Date aDate, String msgCert) throws Exception
	{	
		X509Certificate sgcert = null;
		
		// just check the first one since the other one should be the same date.
		// also, here don't check if the cert chain is trusted with client root ca certs
		// or not. The trusted check will performed when the secure key checked later
		if (clientCertChain != null && clientCertChain.length >= 1)
		{
			sgcert = clientCertChain[0];
		}
		else
		{
			LOG.error("isSecureKeyExpired - The {} is null, need to regenerate it.", msgCert);
			return true;
		}	
		
		try
		{			
			if (aDate == null)
			{
				sgcert.checkValidity();
			}
			else
			{
				LOG.debug("isSecureKeyExpired - check if the {} expired on date '{}'", msgCert, aDate);
				sgcert.checkValidity(aDate);
			}
		}
		catch(CertificateExpiredException ce)
		{
			LOG.error("isSecureKeyExpired - the {} is expired.", msgCert);
			return true;
		}		
		catch (CertificateNotYetValidException ce)
		{
			LOG.debug("isSecureKeyExpired - the {} is not yet expired.", msgCert);
		}
			
		return false;
	}


}
