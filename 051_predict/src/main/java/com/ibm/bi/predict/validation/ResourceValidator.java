package com.ibm.bi.predict.validation;

import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Optional;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.json.JSONObject;

/**
 * This class delegates to the class that does the actual validation.
 * This supports the use of different specifications as needed so
 * class ValidateJson is used as a wildcard.
 * 
 * 
 */
public class ResourceValidator implements ConstraintValidator<ValidateJson, JSONObject> {
	private static final Logger logger = PredictLoggerFactory.getLogger(ResourceValidator.class);

	/**
	 * Assigned in initialize and never null afterwards, because a failed instantiation falls back
	 * to the accept-all validator.
	 */
	private JsonValidator validator; 
	
	/**
	 * Set-up the validation class that is used to perform the validations
	 * 
	 * @param validJsonAnnotation
	 *            Reference to the annotation ({@link ValidateJson})
	 */
    @Override
	public void initialize(final ValidateJson validJsonAnnotation) { 
    	Optional<JsonValidator> instance = getInstanceOfValidator(validJsonAnnotation.clazz()); 
    	if (instance.isPresent()) { 
        	validator = instance.get();
    	}
    	else {
    		// Create a null validator that doesn't do any validation.  
    		// Consider moving this so it isn't created all the time.
    		logger.warn("Failed to create validation class. No validation being performed - clazz={}", validJsonAnnotation.clazz().getCanonicalName() );
    		// From here on every input passes as valid; the failure shows only as this warning.
    		validator = new JsonValidator(){};
    	}
	}

	/**
	 * Calls the specified validation class and returns whether or not valid.
	 */
	@Override
	public boolean isValid(final JSONObject inputJson, final ConstraintValidatorContext context) {
		// disable default error, enabling plenty of custom errors
		context.disableDefaultConstraintViolation();
		
		// Requires initialize to have run first, since validator is null until then.
		return validator.isValid(inputJson, context);
	}
    
    public JsonValidator getValidator() {
    	return validator;
    }

	/**
	 * Method reflectively creates an instance of the specified class and returns
	 * it.  An optional is returned because a check for an empty Optional is better
	 * than capturing an exception.
	 * 
	 * @param clazz
	 * @return Optional<JsonValidator>
	 */
	private Optional<JsonValidator> getInstanceOfValidator(final Class<? extends JsonValidator> clazz) {
		Optional<JsonValidator> retInstance = null;
		try {
			// Needs an accessible no-argument constructor. Only these two exceptions become an
			// empty Optional; anything the constructor itself throws escapes initialize.
			retInstance = Optional.of(clazz.newInstance());
		}
		catch (InstantiationException | IllegalAccessException e) {
			logger.error("Error while attempting to create an instance of the validation class - error={}", e.getMessage(), e);
			retInstance = Optional.empty();
		} 	
		return retInstance;
	}
}
