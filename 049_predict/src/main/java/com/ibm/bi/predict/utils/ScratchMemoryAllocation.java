package com.ibm.bi.predict.utils;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * Utility to try to allocate scratch memory and retry if that fails.
 */
public class ScratchMemoryAllocation {

    private static final Logger logger = PredictLoggerFactory.getLogger(ScratchMemoryAllocation.class);

    private ScratchMemoryAllocation() {}

    /**
     * Try to allocate the memory.
     * @param supplier  the method to call to run the allocation.
     * @param timeoutInMilliseconds  method will return an empty Optional if the supplier fails to be able to allocate the object within this many milliseconds.
     * @return  the result of the supplier if the allocation is successful, and an empty Optional if it does not
     * succeed within the timeout period.
     */
    public static <T> Optional<T> allocate(Supplier<T> supplier, int timeoutInMilliseconds) {
        long maxTime = System.currentTimeMillis() + timeoutInMilliseconds;
        int retries = 0;
        // A zero or negative timeout makes no attempt at all. It logs the warning and returns
        // empty.
        while (System.currentTimeMillis() < maxTime) {
            retries++;
            Optional<T> result = tryAllocate(supplier, retries);
            if (result.isPresent()) {
                return result;
            } else {
                // The pause is the remaining time, capped at 1s and floored at 100ms: 5000ms left
                // gives 1000, 250 gives 250, and 30 gives 100. The last pause can overrun the
                // deadline by up to 100ms.
                long waitTime = Math.min(1000, maxTime - System.currentTimeMillis());
                if (waitTime < 100) {
                    waitTime = 100;
                }
                try {
                    Thread.sleep(waitTime);
                } catch (InterruptedException e) {
                    // Interruption ends the retry loop with an unchecked exception instead of an
                    // empty result.
                    throw new RuntimeException("Thread was interrupted", e);
                }
            }
        }
        logger.warn(String.format("Unable to allocate memory within the limit of %s ms", timeoutInMilliseconds));
        return Optional.empty();
    }

    /**
     * Try to allocate the scratch memory.
     * @param supplier  calls the method to allocate the memory.
     * @param retries  the current retry attempt.
     * @return the result of the supplier, as an Optional if the supplier was able to run without running out of memory,
     * and Optional.empty() otherwise.
     */
    private static <T> Optional<T> tryAllocate(Supplier<T> supplier, int retries) {
        try {
            T t = supplier.get();
            return Optional.of(t);
        } catch(OutOfMemoryError e) {
            logger.debug(String.format("Failed to allocate on attempt #%s", retries));
            return Optional.empty();
        } catch (Exception e) {
            logger.debug(String.format("Supplier caused exception on attempt #%s.", retries), e);
            return Optional.empty();
        }
    }
}
