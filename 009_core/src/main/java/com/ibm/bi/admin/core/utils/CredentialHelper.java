package com.ibm.bi.admin.core.utils;

import com.ibm.bi.admin.crypto.utilities.Crypto;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods around credentials.
 */
public class CredentialHelper
{
	public static final String TAG_CREDENTIAL = "credential";
	public static final String TAG_ENCRYPTEDVALUE = "encryptedValue";
	private static final String SECRETKEY = "secretKey";
	private static final String AUTHKEY = "authKey";
	private static final String[] PASSWORDS =
	{ "password", "cubePassword", SECRETKEY, AUTHKEY };

	private static final Logger LOGGER = LoggerFactory.getLogger(CredentialHelper.class);


	/**
	 * This method converts Data object to encrypted XML string.
	 * @param value Data in JSON object format.
	 * @return Encrypted value XML string.
	 */
	public static String encode(Object value)
	{
		// The root element is "credential", the same tag that decode reads.
		String encoded = JsonUtils.json2Xml(value, "credential");
		// now need to encrypt the entire XML string 
		String encryptedValue = new Crypto().encryptString(encoded);
		// now wrap in encryptedValue element within XML credential element
		StringBuilder buf = new StringBuilder(encryptedValue.length() + 58);
		// The 58 extra characters are the wrapper tags, 28 opening plus 30 closing. decode
		// reverses these steps: it parses the outer XML, reads credential/encryptedValue, decrypts
		// it, then parses the inner XML.
		buf.append("<credential><encryptedValue>").append(encryptedValue).append("</encryptedValue></credential>");
		return buf.toString();
	}

	/**
	 * This method converts Data object to unencrypted XML string.
	 * @param value  Credential object in JSON format.
	 * @return unencrypted XML string.
	 */
	public static String convertToXML(Object value)
	{
		String encoded = JsonUtils.json2Xml(value, "credential");
		
		return encoded;
	}

	/**
	 * This method converts encrypted XML string to Data object.
	 * @param value  XML string of the credential object.
	 * @return JSON object format of the credential decrypted.
	 */
	public static JsonObject decode(String value)
	{
		return decode(value, true);
	}

	/**
	 * This method converts encrypted XML string to Data object.
	 * @param value - XML string of the credential object.
	 * @param bPatchPassword Should the passwords be patched.
	 * @return JSON object format of the credential decrypted.
	 */
	public static JsonObject decode(String value, boolean bPatchPassword)
	{
		JsonObject root = null;
		try
		{
			root = JsonUtils.xml2Json(value);
			// When an element is missing, a NullPointerException is caught below. root then keeps
			// the last parse that succeeded, which may be the encrypted wrapper or null, and is
			// still returned.
			String encryptedValue = root.getObject(TAG_CREDENTIAL).getString(TAG_ENCRYPTEDVALUE);
			String decrypedValue = new Crypto().decryptString(encryptedValue);
			root = JsonUtils.xml2Json(decrypedValue);
		}
		catch (NullPointerException npe) {
			LOGGER.debug(npe.getMessage(), npe);
		}
		catch (XMLStreamException se)
		{
			// XML parse errors leave this method as an unchecked RuntimeException.
			throw new RuntimeException(se);
		}

		if (bPatchPassword)
		{
			// A null root is allowed here because patchPasswords returns on null.
			patchPasswords(root);
		}
		return root;
	}

	/**
	 * Patch credential packet.
	 * 
	 *  Recursively patches up the password, secretKey, authKey attributes in credential object.
	 * @param o - credential data.
	 */
	private static void patchPasswords(Object o)
	{
		if (o == null)
		{
			return;
		}
		// Values other than objects and arrays are left as they are.
		if (o instanceof JsonObject)
		{
			for (Map.Entry<String, Object> entry : ((JsonObject)o).entrySet())
			{
				String name = entry.getKey();
				// Names must match exactly, including case, so "Password" is not masked.
				for (String p : PASSWORDS)
				{
					if (!p.equals(name))
					{
						continue;
					}
					if (name.equals(SECRETKEY))
					{ // replace the decoded secret key with a fixed placeholder
						entry.setValue("###SECRETKEY###");
					}
					else if (name.equals(AUTHKEY))
					{ // replace the decrypted auth key with a fixed placeholder
						entry.setValue("###KEY###");
					}
					else
					{
						entry.setValue("###PASSWORD###");
					}
				}
				// Nested objects and arrays under every key are walked; a replaced value is now a
				// plain string, so the walk stops there.
				patchPasswords(entry.getValue());
			}
		}
		else if (o instanceof JsonArray)
		{
			JsonArray array = (JsonArray)o;
			for (Object item : array)
			{
				patchPasswords(item);
			}
		}
	}

}
