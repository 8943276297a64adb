/*
 * A PredictException subtype built from a message, with or without a cause, adding no fields or
 * behaviour.
 */
package com.ibm.bi.predict.algorithms.forecasting.exception;

import com.ibm.bi.predict.exceptions.PredictException;

public class IrregularDataException extends PredictException {

	public IrregularDataException (String msg) {
        super(msg);
    }

    public IrregularDataException (String msg, Throwable e) {
        super(msg, e);
    }

}
