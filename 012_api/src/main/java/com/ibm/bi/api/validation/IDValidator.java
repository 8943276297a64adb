/*
 * Accepts an identifier if it is a special root, matches a pattern taken from the annotation, or
 * matches one of two built-in forms; otherwise it reports a message that quotes the rejected
 * value.
 */
package com.ibm.bi.api.validation;

import com.ibm.bi.api.resources.content.BIApiObjectsResource;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang.StringUtils;

/**
 * Determines if given identifier is valid.
 */
public class IDValidator<A extends Annotation> implements ConstraintValidator<A, String> {

	private Pattern xPattern = Pattern.compile("^x[a-zA-Z0-9_]{5,1023}$");
	/**
	 * 33 characters: "i" followed by 32 hex digits; the x form above allows 6 to 1024 characters
	 * in total.
	 */
	private Pattern iPattern = Pattern.compile("^i[a-fA-F0-9]{32}$");
	private Pattern customPattern = null;
	
	@Override
	public void initialize(A constraintAnnotation) {
		try {
			// Without a regexp() method or a non-blank value from it, customPattern stays null and
			// only the built-in forms apply.
			Method regexp = constraintAnnotation.getClass().getMethod("regexp");
			String exp = (String)regexp.invoke(constraintAnnotation);
			
			if (StringUtils.isNotBlank(exp)) {
				customPattern = Pattern.compile(exp);
			}
		} catch (SecurityException | NoSuchMethodException| 
				IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			// ignore
		} 
	}

	@Override
	public boolean isValid(String id, ConstraintValidatorContext context) {
		
		if (BIApiObjectsResource.SPECIAL_ROOTS.contains(id)) return true; 
		
		// A custom match longer than 1024 characters fails here without trying the built-in forms.
		if (null!=customPattern && customPattern.matcher(id).matches()) {
			return StringUtils.length(id) <= 1024;
		}
		if (iPattern.matcher(id).matches()) return true;
		if (xPattern.matcher(id).matches()) return true;

		context.disableDefaultConstraintViolation();
        context.buildConstraintViolationWithTemplate("{com.ibm.bi.api.validation.Id.message}'"+escapeMessageText(id)+"'").addConstraintViolation();
		return false;
	}

	/**
	 * Backslashes are escaped first so the escapes added later are not doubled; escaping braces
	 * and dollar signs stops message interpolation from acting on the identifier text.
	 */
	private static String escapeMessageText(String value) {
		if (value == null) return null;
		return value.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}").replace("$", "\\$");
	}
	
	void setCustomPattern(Pattern customPattern) {
		this.customPattern = customPattern;
	}

}
