/*
 * Round-trips an LDAP provider's JSON through ConfigAAAJson2XMLConvertor and back through
 * ConfigAAAXML2JsonConvertor. The session installed before all tests reverses bytes, so encryption
 * is predictable and applying it twice restores the text. readBack wraps one instance XML in the
 * AAA parameter and the authProvider list, then asks for provider LDAP1.
 */
package com.ibm.bi.configweb.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.config.util.AAAUtils;
import com.ibm.bi.config.util.ConfigAAAXML2JsonConvertor;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.crypto.internal.session.EncryptingSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A provider's JSON becomes the instance XML that ConfigAAAXML2JsonConvertor reads back as the same JSON. */
class ConfigAAAJson2XMLConvertorTest {

    @BeforeAll
    static void reversingSession() {
        // Reversing twice gives back the original, so decryptData can simply call encryptData. The
        // session is set through a static call and so applies to every test in the class.
        AAAUtils.setES(new EncryptingSession() {
            @Override
            public byte[] encryptData(byte[] data) {
                return new StringBuilder(new String(data)).reverse().toString().getBytes();
            }

            @Override
            public byte[] decryptData(byte[] data) {
                return encryptData(data);
            }
        });
    }

    private static JsonObject provider() throws Exception {
        // The provider covers each value kind: strings, a boolean, a plain object that becomes a
        // cfg:array, and a username/password pair that becomes a credential. The < in the password
        // checks XML escaping.
        return JsonObject.parseString("{\"name\":\"LDAP One\",\"class\":\"LDAP\",\"id\":\"LDAP1\",\"connection\":\"ds:389\","
                + "\"useBindCredentialsForSearch\":true,\"advancedProperties\":{\"a\":\"1\"},"
                + "\"bindCredentials\":{\"username\":\"uid=admin\",\"password\":\"p<w\"}}", false);
    }

    private static JsonObject readBack(String instanceXML, boolean decrypt) throws Exception {
        String aaa = "<crn:parameter name=\"AAA\"><crn:value><crn:instances name=\"authProvider\">" + instanceXML
                + "</crn:instances></crn:value></crn:parameter>";
        // The flag tells the reader whether to decrypt the credential text.
        return new ConfigAAAXML2JsonConvertor(aaa, decrypt).getAuthProvider("LDAP1");
    }

    @Test
    void theInstanceReadsBackAsTheProviderWithTheCredentialsEncrypted() throws Exception {
        JsonObject provider = provider();
        String xml = new ConfigAAAJson2XMLConvertor(provider, false).getProviderInXML("LDAP");

        // class comes before name even though name is set first, so the expected text follows the
        // serializer's attribute order.
        assertTrue(xml.startsWith("<crn:instance class=\"LDAP\" name=\"LDAP One\">"), xml);
        // The username does not appear because the credential text was encrypted.
        assertFalse(xml.contains("uid=admin"), xml);
        JsonObject readBack = readBack(xml, true);
        // The boolean reads back as the string "true", so the expected JSON is changed to match
        // before comparing.
        provider.put("useBindCredentialsForSearch", "true");
        assertEquals(provider, readBack);
    }

    @Test
    void encryptedDataIsKeptAsItIsAndNoClassGivesNoInstance() throws Exception {
        JsonObject provider = provider();
        // isDataEncrypted is one of the entries the convertor skips, so it must not become a
        // parameter.
        provider.put("isDataEncrypted", true);
        // With bSkipEncrypt true, the credential XML is stored as built. Reading it back without
        // decryption gives that XML, with < escaped as &lt;.
        String xml = new ConfigAAAJson2XMLConvertor(provider, true).getProviderInXML("LDAP");
        assertFalse(xml.contains("isDataEncrypted"), xml);
        assertEquals("<credential><username>uid=admin</username><password>p&lt;w</password></credential>",
                readBack(xml, false).getString("bindCredentials"));

        // A blank class gives null before any XML is built.
        assertNull(new ConfigAAAJson2XMLConvertor(provider, false).getProviderInXML(" "));
    }
}
