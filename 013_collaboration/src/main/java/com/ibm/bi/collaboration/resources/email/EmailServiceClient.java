/*
 * Contract for sending an email from a multipart request and returning a JSON result.
 */
package com.ibm.bi.collaboration.resources.email;

import com.ibm.bi.json.JsonObject;

import org.apache.wink.common.model.multipart.InMultiPart;

public interface EmailServiceClient
{

	public JsonObject sendEmail( InMultiPart input ) throws Exception;
}
