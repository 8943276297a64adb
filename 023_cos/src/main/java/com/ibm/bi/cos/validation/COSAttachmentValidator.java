/*
 * Bean Validation check that every attachment in a multipart list carries a file name, given
 * either in an X-CA-Filename header or in a Content-Disposition header that contains filename=.
 */
package com.ibm.bi.cos.validation;

import com.ibm.bi.cos.validation.constraints.COSAttachmentList;
import com.ibm.websphere.jaxrs20.multipart.IAttachment;

import java.util.List;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class COSAttachmentValidator implements ConstraintValidator<COSAttachmentList, List<IAttachment>> {
	private static final Logger LOGGER = LoggerFactory.getLogger(COSAttachmentValidator.class);

	@Override
	public void initialize(COSAttachmentList constraintAnnotation) {
	}

	@Override
	public boolean isValid(List<IAttachment> list, ConstraintValidatorContext context) {
		// Returns false at the first attachment that has neither header; an empty list passes.
		for ( IAttachment attachment : list ){
			String filename = attachment.getHeader("X-CA-Filename");
			if ( StringUtils.isBlank(filename) ){
				String cd = attachment.getHeader("Content-Disposition");
				// Only checks that the filename= substring is present, not what value follows it.
				if ( StringUtils.isBlank(cd) || !StringUtils.contains(cd, "filename=") ){
					LOGGER.error("X-CA-Filename or Content-Disposition header including 'filename' is required. {}",cd);
					return false;
				}
			}
		}

		return true;
	}
}
