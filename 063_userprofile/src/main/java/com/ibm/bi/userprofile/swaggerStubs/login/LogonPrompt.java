package com.ibm.bi.userprofile.swaggerStubs.login;

import com.wordnik.swagger.annotations.ApiModel;

/**
 * API documentation only: the body of a 401 answer, the logon prompt of the CAM exception (what to ask the user
 * for before logging on again).
 */
@ApiModel(value = "LogonPrompt", description = "the prompt to log on: the CAM exception of the failed request")
public class LogonPrompt {
}
