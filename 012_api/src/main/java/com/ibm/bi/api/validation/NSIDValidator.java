package com.ibm.bi.api.validation;

import java.lang.annotation.Annotation;
import java.util.regex.Pattern;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;

/**
 * A namespace ID must not contain a colon. Empty values are accepted.
 */
public class NSIDValidator<A extends Annotation> implements ConstraintValidator<A, String> {

	/**
	 * This matches one or more characters with no ':'. For example, "LDAP" passes and "a:b" fails.
	 */
	private Pattern pattern = Pattern.compile("^[^:]++$");

	@Override
	public void initialize(A constraintAnnotation) {
		// nothing to do.
	}

	@Override
	public boolean isValid(String nsid, ConstraintValidatorContext context) {
		// null and "" pass here, so a required nsid must also carry @NotNull.
		if (StringUtils.isEmpty(nsid)) {
			return true;
		}

		if (pattern.matcher(nsid).matches()) {
			return true;
		}

		return false;
	}

}
