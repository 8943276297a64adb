/*
 * Marks a result as FAILURE while still carrying whatever RelevantFields content was given.
 */
package com.ibm.bi.predict.explore.frf.framework;

import com.ibm.bi.predict.result.StatusCode;

public class RelevantFieldsFailureResult extends RelevantFieldsResult {
    public RelevantFieldsFailureResult(RelevantFields content) {
        super(StatusCode.FAILURE, content);
    }
}
