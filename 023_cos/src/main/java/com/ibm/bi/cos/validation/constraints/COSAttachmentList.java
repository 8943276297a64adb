package com.ibm.bi.cos.validation.constraints;

import com.ibm.bi.cos.validation.COSAttachmentValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Every attachment of the annotated list must name its file (X-CA-Filename, or a Content-Disposition with a
 * filename); checked by {@link COSAttachmentValidator}.
 */
@Documented
@Constraint(validatedBy = COSAttachmentValidator.class)
@Target({ ElementType.FIELD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface COSAttachmentList {

	String message() default "{com.ibm.bi.cos.validation.constraints.COSAttachmentList.message}";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
