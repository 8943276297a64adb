package com.ibm.bi.search.constants;

public class Constants {
    
    public static final String NOT_PROCESSED = "_NOT_PROCESSED_";
    public static final String PUBLIC_TENANT = "publictenant";
    public static final String UNKNOWN = "unknown";
    
    //the user path element used for collections which contain documents for all users / do not apply to one specific user
    public static final String ALL_USERS = "all";
    
    public static final String RESULTS = "results";
    public static final String TOTAL_RESULTS = "totalResults";
    public static final String FACETS = "facets";
    public static final String PARAMS = "params";
    public static final String HIGHLIGHTING = "highlighting";
    
    public static final String PIPE = "|";
    /**
     * Regex form of PIPE for String.split; an unescaped "|" is an empty alternation and would
     * split between every character.
     */
    public static final String ESCAPED_PIPE = "\\|";
    public static final String SLASH = "/";
    
    public static final String MY_CONTENT = "mycontent";
	public static final String TEAM_CONTENT = "teamcontent";

    
    /**
     * Holds only constants and is never instantiated.
     */
    private Constants() {
    }
    
    /**
     * Timing for the recurring health check: the first run waits INITIAL_DELAY, then it repeats
     * every PERIOD.
     */
    public static class HealthCheck {
        
        /**
         * The period between successive checks.
         */
        public static final int PERIOD = 30;
        
        /**
         * The time to delay first execution.
         */
        public static final int INITIAL_DELAY = 600;
        
        private HealthCheck() {
        }
    }

}
