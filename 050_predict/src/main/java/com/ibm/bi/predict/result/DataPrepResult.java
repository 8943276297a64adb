/*
 * Wraps a status code and a DataPrep payload as a typed execution result.
 */
package com.ibm.bi.predict.result;

import com.ibm.bi.predict.data.DataPrep;

public class DataPrepResult extends ExecutionResult<DataPrep> {
    public DataPrepResult(StatusCode status, DataPrep result) {
        super(status, result);
    }
}
