/*
 * Config subclass whose standard() factory simply returns a new instance.
 */
package com.ibm.bi.predict.forecasting;

import com.ibm.bi.predict.data.Config;

public class ForecastingConfig extends Config {

    public static ForecastingConfig standard() {
        return new ForecastingConfig();
    }

}
