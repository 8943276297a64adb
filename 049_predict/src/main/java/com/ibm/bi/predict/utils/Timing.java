package com.ibm.bi.predict.utils;

public class Timing {

    /**
     * Times the given runnable
     * @return the total elapsed time to invoke the runnable, in milliseconds
     */
    public static long time(Runnable fn) {
        // Wall-clock time, so system clock changes skew the result.
        long start = System.currentTimeMillis();
        fn.run();
        return System.currentTimeMillis() - start;
    }
    
    private Timing() {
        
    }
}
