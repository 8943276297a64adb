/*
 * Accepts a group member JSON object only if it has an id key and a type key whose string value is
 * a key of BIApiUGRResource.TYPE_MAP. Checks run in that order and stop at the first failure,
 * which replaces the default message with one naming that failure; a null object fails with the
 * default message.
 */
package com.ibm.bi.api.validation;

import com.ibm.bi.api.resources.users.BIApiUGRResource;
import com.ibm.bi.api.validation.constraints.Member;
import com.ibm.bi.json.JsonObject;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Validator for JSON used to represent a group member.  
 * (Expects id and type attributes; the type must be a known member type.)
 */
public class MemberValidator implements ConstraintValidator<Member, JsonObject> {

	@Override
	public void initialize(Member constraintAnnotation) {
		// empty
	}

	@Override
	public boolean isValid(JsonObject member, ConstraintValidatorContext context) {

		if (null == member) return false;
			
		if (!member.containsKey("id")) {
			context.disableDefaultConstraintViolation();
			context.buildConstraintViolationWithTemplate("{com.ibm.bi.api.validation.Member.message} id.").addConstraintViolation();
			return false;
		}
			
		if (!member.containsKey("type")) {
			context.disableDefaultConstraintViolation();
			context.buildConstraintViolationWithTemplate("{com.ibm.bi.api.validation.Member.message} type.").addConstraintViolation();
			return false;
		}
				
		// Only the type value is checked against known types; the id value may hold any content.
		if (!BIApiUGRResource.TYPE_MAP.containsKey(member.getString("type"))) {
			context.disableDefaultConstraintViolation();
			context.buildConstraintViolationWithTemplate("{com.ibm.bi.api.validation.Member.types.message}").addConstraintViolation();
			return false;
		}

		
		return true;
	}

}
