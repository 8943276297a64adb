package com.ibm.bi.predict.result;

/**
 * Enumerated list of message codes - user service messages
 */
public enum MessageCode {
	
	//Model messages
    NO_KEY_DRIVERS_FOUND,
    /**
     * Each name here is used directly as a Predict_Messages key by Message.getCaption, so names
     * must stay in step with the properties files.
     */
    TARGET_TRANS_ZERO,
    EXPLORE_RELATIONSHIP_EXCEPTION,
    EXPLORE_RELATIONSHIP_NO_USABLE_FIELDS,
    EXPLORE_RELATIONSHIP_INVALID_TARGET,
    EXPLORE_RELATIONSHIP_FIELD_COUNTS,
    SAMPLED_DATA,
    MISSING_IN_NUMERIC_INPUT_LABEL,
    MISSING_INPUT_SHORT_SPLIT_LABEL,
    NOTMISSING_IN_NUMERIC_INPUT_LABEL,
    NOTMISSING_INPUT_SHORT_SPLIT_LABEL,
    MERGED_CATEGORIES_SHORT_SPLIT_LABEL,
    TOO_FEW_FIELDS,
    TOO_FEW_RECORDS,
    DEGENERATE_TARGET,
    CATEGORICAL_TARGET,
    ERROR_CALLING_BI_SERVICE,
    INSUFFICIENT_MEMORY,
    ALL_MISSING,
    
    //Forecasting messages
    FORECASTING_MISSING_EXCEEDS_THRESHOLD,
    FORECASTING_MISSING_BELOW_THRESHOLD,
    FORECASTING_NON_SEASONAL_MODEL_USED,
    FORECASTING_MISSING_MODEL,
    FORECASTING_INVALID_TIME_CATEGORIES,
    FORECASTING_RESTRICTED_MODEL,
    FORECASTING_TOO_FEW_POINTS,
    FORECASTING_NOTES_TOO_MANY_MISSING,
    FORECASTING_NOTES_TOO_FEW_POINTS,
    FORECASTING_NOTES_NO_MODEL,
    
  //Forecasting node status
    FORECASTING_STATUS_SUCCESS,
    FORECASTING_STATUS_FAILURE,
    
  //Forecasting model selections
    FORECASTING_MODEL_NONE,
    FORECASTING_MODEL_ADDITIVE,
    FORECASTING_MODEL_ADDITIVE_DAMPED,
    FORECASTING_MODEL_MULTIPLICATIVE,
    
    //Forecasting related run-time messages

    FRF_21_RAN_WITHOUT_SMARTS,
    
    FRF_22_LIMIT_TO_QUERY_SUBJECT,

    FRF_41_UNABLE_TO_CREATE_MODEL,

    FRF_42_NO_DRIVERS,

    FRF_50_SERVICE_ERROR
    ;
    
    /**
     * Determines if this message is one of the notes.
     * 
     * @param messageCode the message code
     * @return true for the forecasting notes codes
     */
    public static boolean isNotesMessage(MessageCode messageCode) {
        // Only these three codes count as notes; other FORECASTING_NOTES codes added later must be
        // listed here as well.
        return messageCode == FORECASTING_NOTES_TOO_FEW_POINTS ||
               messageCode == FORECASTING_NOTES_NO_MODEL ||
               messageCode == FORECASTING_NOTES_TOO_MANY_MISSING;
    }
}
