package com.ibm.bi.predict.fastpattern.result;

import com.ibm.bi.predict.result.Version;
import com.ibm.bi.predict.result.VersionRange;
import com.ibm.bi.predict.result.VersionRanges;

/**
 * This class provides a representation of the versions of
 * the fast pattern result json that are supported for client-server communication.
 * 
 * This controls which version the user requests and which versions the service
 * can support.
 *
 */
public class FastPatternVersionRanges extends VersionRanges {

    //The first group is the previous supported version of the json result from fast pattern.
    //The second group is the latest.
    private final static VersionRange PREVIOUS = new VersionRange(new Version(1,0,0), new Version(1,0,0));
    /**
     * Only the latest version is given here; VersionRanges decides how the latest range is formed
     * from it.
     */
    private final static Version LATEST = new Version(1,1,0);
    
    /**
     * A singleton created eagerly; the private constructor keeps it the only instance.
     */
    private final static FastPatternVersionRanges instance = new FastPatternVersionRanges();
    
    private FastPatternVersionRanges() {
        super(PREVIOUS, LATEST);
    }
    
    public static FastPatternVersionRanges getInstance() {
        return instance;
    }

}
