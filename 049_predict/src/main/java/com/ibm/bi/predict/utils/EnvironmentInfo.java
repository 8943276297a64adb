/*
 * Records a snapshot of the JVM and host at construction: machine name, processor count, maximum
 * heap, Java vendor, version and home, OS name, and heap in use. A later setEndStatus call
 * measures heap use again, and getLostMemory reports the growth in megabytes between the two
 * measurements.
 */
package com.ibm.bi.predict.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class EnvironmentInfo {

    private static final Logger logger = PredictLoggerFactory.getLogger(EnvironmentInfo.class);
    /**
     * Held as a double so every division by it is floating point, with 1024 * 1024 = 1048576 bytes
     * per megabyte.
     */
    private static final double MEGABYTE = (1024L * 1024L);

    private final String machineName = machineName();
    private final int availableProcessors = Runtime.getRuntime().availableProcessors();
    private final double jvmMaxMemoryInMB = Runtime.getRuntime().maxMemory() / MEGABYTE;
    /**
     * Field initializers run in declaration order before the constructor body, so every
     * construction triggers the garbage collection in calculateUsedMemory.
     */
    private final double startingUsedMemoryInMB = calculateUsedMemory();
    private final String javaType;
    private final String javaHome = System.getProperty("java.home");
    private final String javaVersion;
    private final String os;

    /**
     * Stays 0 until setEndStatus runs, so calling getLostMemory before then returns the negative
     * of the starting figure.
     */
    private double endingUsedMemoryInMB;

    public EnvironmentInfo() {
        javaType = System.getProperty("java.vendor");
        javaVersion = System.getProperty("java.version");
        os = System.getProperty("os.name");
    }

    public double getLostMemory() {
        return endingUsedMemoryInMB - startingUsedMemoryInMB;
    }

    public void setEndStatus() {
        this.endingUsedMemoryInMB = calculateUsedMemory();
    }

    private double calculateUsedMemory() {
        // Three rounds of collection and finalization let the heap settle, so used memory reflects
        // live objects rather than garbage; System.gc is only a request to the JVM.
        for (int i = 0; i < 3; i++) {
            System.gc();
            System.runFinalization();
        }
        Runtime runtime = Runtime.getRuntime();
        return (runtime.totalMemory() - runtime.freeMemory()) / MEGABYTE;
    }

    private String machineName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (final UnknownHostException e) {
            return "Unknown";
        }
    }

    public String getMachineName() {
        return machineName;
    }

    public int getAvailableProcessors() {
        return availableProcessors;
    }

    public double getJvmMaxMemoryInMB() {
        return jvmMaxMemoryInMB;
    }

    public double getStartingUsedMemoryInMB() {
        return startingUsedMemoryInMB;
    }

    public double getEndingUsedMemoryInMB() {
        return endingUsedMemoryInMB;
    }

    public String getJavaType() {
        return javaType;
    }

    public String getJavaHome() {
        return javaHome;
    }

    public String getJavaVersion() {
        return javaVersion;
    }

    public String getOs() {
        return os;
    }

    /**
     * Logs only the fixed facts at debug level; neither memory measurement is written.
     */
    public void logSystemInfo() {
        logger.debug("Environment info:");
        logger.debug(String.format("Java version: %s", this.getJavaVersion()));
        logger.debug(String.format("Java vendor: %s", this.getJavaType()));
        logger.debug(String.format("OS: %s", this.getOs()));
        logger.debug(String.format("Machine name: %s", this.getMachineName()));
        logger.debug(String.format("Max JVM heap size: %.3f MB", this.getJvmMaxMemoryInMB()));
        logger.debug(String.format("Number of available processors: %d", this.getAvailableProcessors()));
    }

}
