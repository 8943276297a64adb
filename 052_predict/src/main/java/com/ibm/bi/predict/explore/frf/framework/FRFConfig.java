/*
 * Holds three tuning values: a minimum model confidence and two timeouts in milliseconds. Each
 * value has a getter and a setter, and the setter returns this so calls can be chained.
 */
package com.ibm.bi.predict.explore.frf.framework;

import com.ibm.bi.predict.data.Config;

public class FRFConfig extends Config {
    /**
     * Each call returns a separate instance that starts with the field defaults below.
     */
    public static FRFConfig standard() {
        return new FRFConfig();
    }

    /**
     * The defaults are a confidence of 0.60 and a timeout of 20000 ms (20 seconds) for each of the
     * two timeouts.
     */
    private double minimumModelConfidence = 0.60;
    private int smartsTimeoutInMillis = 20000;
    private int moserTimeoutInMillis = 20000;

    public double minimumModelConfidence() {
        return minimumModelConfidence;
    }

    public FRFConfig minimumModelConfidence(double minimumModelConfidence) {
        this.minimumModelConfidence = minimumModelConfidence;
        return this;
    }

    public int moserTimeoutInMillis() {
        return moserTimeoutInMillis;
    }

    public FRFConfig moserTimeoutInMillis(int moserTimeoutInMillis) {
        this.moserTimeoutInMillis = moserTimeoutInMillis;
        return this;
    }

    public FRFConfig smartsTimeoutInMillis(int smartsTimeoutInMillis) {
        this.smartsTimeoutInMillis = smartsTimeoutInMillis;
        return this;
    }

    public int smartsTimeoutInMillis() {
        return smartsTimeoutInMillis;
    }
}
