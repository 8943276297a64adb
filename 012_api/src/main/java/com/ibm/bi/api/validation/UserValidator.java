/*
 * Requires a non-null user JSON object with identity and defaultName keys, checking identity
 * first, so a body missing both reports only identity. BIApiUsersResource.addUser relies on this
 * before it moves identity into camIdentity.
 */
package com.ibm.bi.api.validation;

import com.ibm.bi.api.validation.constraints.User;
import com.ibm.bi.json.JsonObject;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Validator for user object.
 */
public class UserValidator implements ConstraintValidator<User, JsonObject> {

	@Override
	public void initialize(User constraintAnnotation) {
		// nothing yet
	}

	@Override
	public boolean isValid(JsonObject user, ConstraintValidatorContext context) {
		//must have defaultName and identity
		if (null == user) return false;
			
		if (!user.containsKey("identity")) { 
			context.disableDefaultConstraintViolation();
			context.buildConstraintViolationWithTemplate("{com.ibm.bi.api.validation.User.message} identity.").addConstraintViolation();
			return false;
		}
		// Each failure replaces the default message with the User message followed by the name of
		// the missing key.
		if (!user.containsKey("defaultName")) {
			context.disableDefaultConstraintViolation();
			context.buildConstraintViolationWithTemplate("{com.ibm.bi.api.validation.User.message} defaultName.").addConstraintViolation();
			return false;
		}
		return true;
	}

}
