/*
 * Validates namespace JSON against a schema file read from the configuration directory under the
 * install.dir system property. initialize loads the file into a static string shared by all
 * instances, and isValid runs each non-null object through a new JsonSchemaValidator against that
 * string. If no schema has been loaded or it is blank, every object is accepted.
 */
package com.ibm.bi.api.validation;

import com.ibm.bi.api.validation.constraints.Namespace;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.validation.JsonSchemaValidationException;
import com.ibm.bi.json.validation.JsonSchemaValidator;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validator for Namespace object.
 */
public class NamespaceValidator implements ConstraintValidator<Namespace, JsonObject> {
	private static final Logger LOG = LoggerFactory.getLogger(NamespaceValidator.class);
	private static final String SCHEMA_PATH = System.getProperty("install.dir")
		+ "/configuration/schemas/json/bi-api/NamespaceSchema.json";
	/**
	 * Overwritten by every initialize call that loads successfully; a failed load keeps whatever
	 * an earlier call stored.
	 */
	private static String schemaString = null;

	/**
	 * Reads the namespace schema from the installation directory.
	 */
	String getSchemaString() throws IOException {
		try (InputStream in = new FileInputStream(SCHEMA_PATH)) {
			return IOUtils.toString(in);
		}
	}
	
	@Override
	public void initialize(Namespace constraintAnnotation) {
		try {
			schemaString = getSchemaString();
		} catch (IOException e) {
			// don't fail outright
			LOG.error("error loading namespace schema: {}", e.getMessage(), e); 
		}
	}

	@Override
	public boolean isValid(JsonObject namespace, ConstraintValidatorContext context) {

		// Null is accepted, so a required namespace needs its own null check.
		if (namespace == null) {
			return true;
		}

		if (StringUtils.isNotBlank(schemaString)) {
			try {
				JsonSchemaValidator validator = new JsonSchemaValidator();
				validator.validate(schemaString, namespace.toString());
			} catch(JsonSchemaValidationException ve) {
				context.disableDefaultConstraintViolation();
				// The schema error text is escaped so interpolation shows it literally.
				context.buildConstraintViolationWithTemplate(escapeMessageText(ve.getLocalizedMessage())).addConstraintViolation();
				
				return false;
			}
		} 

		return true;
	}

	private static String escapeMessageText(String value) {
		if (value == null) return null;
		return value.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}").replace("$", "\\$");
	}

}
