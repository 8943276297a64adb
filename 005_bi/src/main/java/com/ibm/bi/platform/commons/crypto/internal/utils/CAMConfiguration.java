package com.ibm.bi.platform.commons.crypto.internal.utils;

/**
 * Process-wide singleton, created on first getInstance call.
 */
public class CAMConfiguration {

    // singleton instance
    private static CAMConfiguration instance;

	/**
	 * @return a {@link CAMConfiguration} instance
	 */
	public static CAMConfiguration getInstance() {
		if(instance==null){
			synchronized (CAMConfiguration.class) {
				if(instance==null){
					instance = new CAMConfiguration();
				}
			}
		}
		return instance;
	}

	private boolean osViolation = false;
	private boolean osViolationChecked = false;

	/**
	 * default constructor.
	 */
    private CAMConfiguration() {}
	



	/**
	 * Check the OS to determine if the OS violates FIPS-140.
	 * 
	 * @return true if the OS violates FIPS-140.
	 */
	public boolean CheckFIPSOsViolation() {
		// Computed once from os.name and os.arch; later calls return the cached answer.
		if (!osViolationChecked) {
			String os = System.getProperty("os.name").toLowerCase();
			String osArch = System.getProperty("os.arch").toLowerCase();
			// Only Linux on PPC and z/OS are reported as violating; every other OS gives false.
			if (os.contains("linux") && osArch.contains("ppc")) {
				// Linux on PPC
				osViolation = true;
			} else if (os.contains("os/390")) {
				// Z/OS
				osViolation = true;
			}
			osViolationChecked = true;
		}
		return osViolation;
	}
		
	public String getCSKDigestAlgorithm(){
		return "SHA1";
	}

	
	public String getCSKKeystoreType(){
		return "JCEKS_KEYSTORE_TYPE";
	}

}
