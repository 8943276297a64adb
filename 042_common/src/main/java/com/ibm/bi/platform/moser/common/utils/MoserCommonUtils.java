package com.ibm.bi.platform.moser.common.utils;

import com.ibm.bi.platform.moser.common.generated.metadata.HighLevelDataType;
import com.ibm.bi.platform.moser.common.generated.metadata.Module;
import com.ibm.bi.platform.moser.common.generated.metadata.RegularAggregateType;
import com.ibm.bi.platform.moser.common.generated.metadata.UsageType;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers that map data type name strings to high level data types, usages and aggregates,
 * and build ancestor lists from a JSON response. The name mapping lives in a private singleton.
 */
public class MoserCommonUtils {
    
    private static final String ID_KEY = "id";
    /**
     * Used both as the id matched on the top-level directory and as the store ID written for My
     * folders.
     */
    private static final String MY_FOLDERS = ".my_folders";
    
    /**
     * In JMD datatype names are "starting in first position of a name" delimited by a single blank.
     */
    public static final String SPACE = " ";    
    
    /**
     * In JMD datatype properties names are "starting in first position of an additional name" delimited by an underscore.
     */
    public static final String UNDERSCORE = "_";   

    /**
     * XQE core datatype names.
     */        
    static final public String XQEDT_TIME_TZ = "TIME WITH TIME ZONE";
    static final public String XQEDT_TIMESTAMP_TZ = "TIMESTAMP WITH TIME ZONE";
    static final public String XQEDT_STRING = "STRING";

    /**
     * Data type names known to JMD, grouped by their high level data type.
     */    
    //String
        static final public String DT_NVARCHAR_MAX        = "NVARCHAR(MAX)";
    // Corresponding core with space
    //TIME_TZ
        static final public String DT_TIME_TZ             = "TIME_TZ";
    //TIMESTAMP_TZ
        static final public String DT_TIMESTAMP_TZ        = "TIMESTAMP_TZ";
    //BOOLEAN 
        static final public String DT_BIT                 = "BIT";
        static final public String DT_BOOLEAN             = "BOOLEAN";
    //STRING
        static final public String DT_CHAR                = "CHAR";
        static final public String DT_LONGNVARCHAR        = "LONGNVARCHAR";
        static final public String DT_LONGVARCHAR         = "LONGVARCHAR";
        static final public String DT_NCHAR               = "NCHAR";
        static final public String DT_NVARCHAR            = "NVARCHAR";
        static final public String DT_VARCHAR             = "VARCHAR";
        static final public String DT_DATALINK            = "DATALINK"; 
        static final public String DT_JSON                = "JSON"; 
        static final public String DT_SQLXML              = "SQLXML"; 
        static final public String DT_CLOB                = "CLOB";
        static final public String DT_NCLOB               = "NCLOB";
    //INTEGER
        static final public String DT_BIGINT              = "BIGINT";
    //DECIMAL
        static final public String DT_DOUBLE              = "DOUBLE";
        static final public String DT_FLOAT               = "FLOAT";
    //INTEGER
        static final public String DT_INTEGER             = "INTEGER";
    //DECIMAL
        static final public String DT_REAL                = "REAL";
    //INTEGER
        static final public String DT_SMALLINT            = "SMALLINT";
        static final public String DT_TINYINT             = "TINYINT";
    //DECIMAL
        static final public String DT_DECIMAL             = "DECIMAL";
    //INTEGER
        static final public String DT_LONG                = "LONG";
    //DECIMAL
        static final public String DT_NUMERIC             = "NUMERIC";
    //DATE 
        static final public String DT_DATE                = "DATE";
    //TIME
        static final public String DT_TIME                = "TIME";
    //DATETIME
        static final public String DT_TIMESTAMP           = "TIMESTAMP";
    //INTERVAL
        static final public String DT_INTERVAL_YEAR             = "INTERVAL_YEAR";
        static final public String DT_INTERVAL_YEAR_TO_MONTH    = "INTERVAL_YEAR_TO_MONTH";
        static final public String DT_INTERVAL_MONTH            = "INTERVAL_MONTH";
        static final public String DT_INTERVAL_DAY              = "INTERVAL_DAY";
        static final public String DT_INTERVAL_DAY_TO_HOUR      = "INTERVAL_DAY_TO_HOUR";
        static final public String DT_INTERVAL_DAY_TO_MINUTE    = "INTERVAL_DAY_TO_MINUTE";
        static final public String DT_INTERVAL_DAY_TO_SECOND    = "INTERVAL_DAY_TO_SECOND";
        static final public String DT_INTERVAL_HOUR             = "INTERVAL_HOUR";
        static final public String DT_INTERVAL_HOUR_TO_MINUTE   = "INTERVAL_HOUR_TO_MINUTE";
        static final public String DT_INTERVAL_HOUR_TO_SECOND   = "INTERVAL_HOUR_TO_SECOND";
        static final public String DT_INTERVAL_MINUTE           = "INTERVAL_MINUTE";
        static final public String DT_INTERVAL_MINUTE_TO_SECOND = "INTERVAL_MINUTE_TO_SECOND";
        static final public String DT_INTERVAL_SECOND           = "INTERVAL_SECOND";
    //ARRAY
        static final public String DT_ARRAY               = "ARRAY";
        static final public String DT_ROWSET              = "ROWSET";
    //OBJECT
        static final public String DT_LONGVARBINARY       = "LONGVARBINARY";
        static final public String DT_BINARY              = "BINARY";
        static final public String DT_VARBINARY           = "VARBINARY";
        static final public String DT_BLOB                = "BLOB";
        static final public String DT_REF                 = "REF";
        static final public String DT_DISTINCT            = "DISTINCT"; 
        static final public String DT_JAVA_OBJECT         = "JAVA_OBJECT";
        static final public String DT_OTHER               = "OTHER";
        static final public String DT_STRUCT              = "STRUCT";
        static final public String DT_NULL                = "NULL";
        static final public String DT_ROWID               = "ROWID"; 
        static final public String DT_VARIANT             = "VARIANT"; 
    //PERIOD
        static final public String DT_PERIOD_DATE               = "PERIOD_DATE"; 
        static final public String DT_PERIOD_TIME               = "PERIOD_TIME"; 
        static final public String DT_PERIOD_TIME_TZ            = "PERIOD_TIME_TZ"; 
        static final public String DT_PERIOD_TIMESTAMP          = "PERIOD_TIMESTAMP"; 
        static final public String DT_PERIOD_TIMESTAMP_TZ       = "PERIOD_TIMESTAMP_TZ"; 
        
    //UNKNOWN    
        static final public String DT_UNKNOWN = "UNKNOWN"; 
        
        
    
    /**
     * The single instance is built when the class loads. Its map is filled only in the constructor
     * and only read afterwards.
     */
    private static MoserCommonUtils instance = new MoserCommonUtils();
    

    /**
     * Mapping between XQE core datatype names and related high level datatypes:
     * Data Type           Category
     * ----------------    ---------------
     * BOOLEAN             BOOLEAN
     * STRING              STRING
     * INTEGER             INTEGER
     * DECIMAL             DECIMAL
     * DATE                DATE
     * TIME                TIME
     * TIMESTAMP           DATETIME
     * ARRAY               ARRAY
     * INTERVAL            INTERVAL
     * OBJECT              OBJECT
     * PERIOD              PERIOD
     */
    private HashMap<String, HighLevelDataType> dataTypNameToDTC = new HashMap<String, HighLevelDataType>();
    
    /**
     * Each name must appear once, since a repeated put replaces the earlier category without
     * notice.
     */
    private MoserCommonUtils(){

        /*
         * Booleans
         */
        dataTypNameToDTC.put(DT_BIT    , HighLevelDataType.BOOLEAN);
        dataTypNameToDTC.put(DT_BOOLEAN, HighLevelDataType.BOOLEAN);
        
        /*
         * Texts
         */
        dataTypNameToDTC.put(DT_CHAR         , HighLevelDataType.STRING);
        dataTypNameToDTC.put(DT_LONGNVARCHAR , HighLevelDataType.STRING);
        dataTypNameToDTC.put(DT_LONGVARCHAR  , HighLevelDataType.STRING);
        dataTypNameToDTC.put(DT_NCHAR        , HighLevelDataType.STRING);
        dataTypNameToDTC.put(DT_NVARCHAR     , HighLevelDataType.STRING);
        dataTypNameToDTC.put(DT_VARCHAR      , HighLevelDataType.STRING);
        dataTypNameToDTC.put(DT_DATALINK     , HighLevelDataType.STRING);
        dataTypNameToDTC.put(DT_JSON         , HighLevelDataType.STRING);
        dataTypNameToDTC.put(DT_SQLXML       , HighLevelDataType.STRING);
        dataTypNameToDTC.put(DT_CLOB         , HighLevelDataType.STRING);
        dataTypNameToDTC.put(DT_NCLOB        , HighLevelDataType.STRING);
        dataTypNameToDTC.put(DT_NVARCHAR_MAX , HighLevelDataType.STRING);
        
        /*
         * Integers
         * WARNING : NUMERIC can be integer if decimal = 0 and DECIMAL can be integer if decimal = 0
         */
        dataTypNameToDTC.put(DT_BIGINT    , HighLevelDataType.INTEGER);
        // Floating types map to DECIMAL and never become INTEGER, since only NUMERIC and DECIMAL
        // are re-checked by scale.
        dataTypNameToDTC.put(DT_DOUBLE    , HighLevelDataType.DECIMAL);
        dataTypNameToDTC.put(DT_FLOAT     , HighLevelDataType.DECIMAL);
        dataTypNameToDTC.put(DT_INTEGER   , HighLevelDataType.INTEGER);
        dataTypNameToDTC.put(DT_REAL      , HighLevelDataType.DECIMAL);
        dataTypNameToDTC.put(DT_SMALLINT  , HighLevelDataType.INTEGER);
        dataTypNameToDTC.put(DT_TINYINT   , HighLevelDataType.INTEGER);
        dataTypNameToDTC.put(DT_DECIMAL   , HighLevelDataType.DECIMAL);
        dataTypNameToDTC.put(DT_LONG      , HighLevelDataType.INTEGER);
        dataTypNameToDTC.put(DT_NUMERIC   , HighLevelDataType.DECIMAL);
        
        
        /*
         * Dates, time and intervals
         */
        dataTypNameToDTC.put(DT_DATE      , HighLevelDataType.DATE);
        dataTypNameToDTC.put(DT_TIME      , HighLevelDataType.TIME);  
        dataTypNameToDTC.put(DT_TIME_TZ   , HighLevelDataType.TIME);      
        dataTypNameToDTC.put(DT_TIMESTAMP , HighLevelDataType.DATETIME);      
        dataTypNameToDTC.put(DT_TIMESTAMP_TZ, HighLevelDataType.DATETIME);
        dataTypNameToDTC.put(DT_INTERVAL_YEAR             , HighLevelDataType.INTERVAL);
        dataTypNameToDTC.put(DT_INTERVAL_YEAR_TO_MONTH    , HighLevelDataType.INTERVAL);
        dataTypNameToDTC.put(DT_INTERVAL_MONTH            , HighLevelDataType.INTERVAL);
        dataTypNameToDTC.put(DT_INTERVAL_DAY              , HighLevelDataType.INTERVAL);
        dataTypNameToDTC.put(DT_INTERVAL_DAY_TO_HOUR      , HighLevelDataType.INTERVAL);
        dataTypNameToDTC.put(DT_INTERVAL_DAY_TO_MINUTE    , HighLevelDataType.INTERVAL);
        dataTypNameToDTC.put(DT_INTERVAL_DAY_TO_SECOND    , HighLevelDataType.INTERVAL);
        dataTypNameToDTC.put(DT_INTERVAL_HOUR             , HighLevelDataType.INTERVAL);
        dataTypNameToDTC.put(DT_INTERVAL_HOUR_TO_MINUTE   , HighLevelDataType.INTERVAL);
        dataTypNameToDTC.put(DT_INTERVAL_HOUR_TO_SECOND   , HighLevelDataType.INTERVAL);
        dataTypNameToDTC.put(DT_INTERVAL_MINUTE           , HighLevelDataType.INTERVAL);
        dataTypNameToDTC.put(DT_INTERVAL_MINUTE_TO_SECOND , HighLevelDataType.INTERVAL);
        dataTypNameToDTC.put(DT_INTERVAL_SECOND           , HighLevelDataType.INTERVAL);
        
        /*
         * Arrays
         */
        dataTypNameToDTC.put(DT_ARRAY     , HighLevelDataType.ARRAY);        
        dataTypNameToDTC.put(DT_ROWSET    , HighLevelDataType.ARRAY);        
        
        /*
         * Objects
         */
        dataTypNameToDTC.put(DT_LONGVARBINARY         , HighLevelDataType.OBJECT);
        dataTypNameToDTC.put(DT_BINARY                , HighLevelDataType.OBJECT);
        dataTypNameToDTC.put(DT_VARBINARY             , HighLevelDataType.OBJECT);        
        dataTypNameToDTC.put(DT_BLOB                  , HighLevelDataType.OBJECT);
        dataTypNameToDTC.put(DT_REF                   , HighLevelDataType.OBJECT);
        dataTypNameToDTC.put(DT_DISTINCT              , HighLevelDataType.OBJECT);
        dataTypNameToDTC.put(DT_JAVA_OBJECT           , HighLevelDataType.OBJECT);
        dataTypNameToDTC.put(DT_OTHER                 , HighLevelDataType.OBJECT);
        dataTypNameToDTC.put(DT_STRUCT                , HighLevelDataType.OBJECT);
        // NULL is mapped so that areCompatibleDataTypes can reach its NULL rule; an unmapped name
        // is rejected before that rule.
        dataTypNameToDTC.put(DT_NULL                  , HighLevelDataType.OBJECT);
        dataTypNameToDTC.put(DT_ROWID                 , HighLevelDataType.OBJECT);
        dataTypNameToDTC.put(DT_VARIANT               , HighLevelDataType.OBJECT);
        
        
        /*
         * Periods
         */
        dataTypNameToDTC.put(DT_PERIOD_DATE                 , HighLevelDataType.PERIOD);        
        dataTypNameToDTC.put(DT_PERIOD_TIME                 , HighLevelDataType.PERIOD);        
        dataTypNameToDTC.put(DT_PERIOD_TIME_TZ              , HighLevelDataType.PERIOD);        
        dataTypNameToDTC.put(DT_PERIOD_TIMESTAMP            , HighLevelDataType.PERIOD);        
        dataTypNameToDTC.put(DT_PERIOD_TIMESTAMP_TZ         , HighLevelDataType.PERIOD);   

        
    }
    
    /** Check if a given element type refers to a folder, a package, a data source,
     * a data source connection or team content.
     * @param elementType the type of the element.
     * @return true if a given element type refers to one of these objects.
     * false otherwise.
     */
    public static boolean isFirstClassObject(String elementType) {
        // Each test calls equals on the constant, so a null type gives false. "account" and
        // "directory" are not first-class.
        return isFolderObject(elementType)  ||
               "package".equals(elementType)||
               "dataSource".equals(elementType)||
               "dataSourceConnection".equals(elementType)||
               isContentObject(elementType);
       
    }
    /** Check if a given element type refers to a account.
    * @param elementType the type of the element.
    * @return true if a given element type refers to a account.
    * false otherwise.
    */
   public static boolean isAccountObject(String elementType) {
       return "account".equals(elementType);
      
   }

   /** Check if a given element type refers to a folder.
     * @param elementType the type of the element.
     * @return true if a given element type refers to a folder.
     * false otherwise.
     */
    public static boolean isFolderObject(String elementType) {
        return "folder".equals(elementType);
       
    }
    /** Check if a given element type refers to a directory.
     * @param elementType the type of the element.
     * @return true if a given element type refers to a directory.
     * false otherwise.
     */
    public static boolean isDirectoryObject(String elementType) {
       return "directory".equals(elementType);
      
    }

   /** Check if a given element type refers to a Team content.
     * @param elementType the type of the element.
     * @return true if a given element type refers to a team content.
     * false otherwise.
     */
    public static boolean isContentObject(String elementType) {
       return "content".equals(elementType);
      
    }

    public static HighLevelDataType generateHighlevelDatatype(String dataType){
        if(dataType == null){
            // A null type is treated as INTEGER.
            return HighLevelDataType.INTEGER;
        }
        String jmdDataType = getJMDDataTypeName(dataType); 
        HighLevelDataType hld = instance.dataTypNameToDTC.get(jmdDataType);
        // Only NUMERIC and DECIMAL are re-checked here. A scale of zero or less turns them into
        // INTEGER: "DECIMAL(10,0)" and "NUMERIC(5)" give INTEGER, while "DECIMAL(10,2)" stays
        // DECIMAL. A bare "DECIMAL" has a null scale, so it stays DECIMAL.
        if (HighLevelDataType.DECIMAL.equals(hld) && (DT_NUMERIC.equals(jmdDataType) || DT_DECIMAL.equals(jmdDataType))){
            // The scale is read from the raw string, because the JMD name has already lost its
            // parenthesized part.
            Integer scale = getScale(dataType);
            return ((scale != null) && (scale <= 0) ? HighLevelDataType.INTEGER : hld );
        }
        else{
            // Names missing from the map return null.
            return hld; 
        }
    }

    public static Integer getPrecision(String dataType){
        // A null dataType throws here. Without both parentheses, the precision is null.
        String dt = dataType.trim();
        int index1 = dt.indexOf("(");
        int index2 = dt.indexOf(")");
        if (index1 != -1 && index2 != -1){
            // Only the text between the first "(" and the first ")" is used, with spaces removed:
            // "DECIMAL( 10 , 2 )" gives "10,2" and a precision of 10.
            dt = dt.substring(index1 + 1, index2).replaceAll(SPACE, "");    
            int index = dt.indexOf(",");
            // The text before the comma must be a plain integer, otherwise new Integer throws
            // NumberFormatException.
            return (index == -1 ? new Integer(dt) : new Integer(dt.substring(0, index)));
        }
        return null;
    }

    public static Integer getScale(String dataType){
        String dt = dataType.trim();
        int index1 = dt.indexOf("(");
        int index2 = dt.indexOf(")");
        if (index1 != -1 && index2 != -1){
            dt = dt.substring(index1 + 1, index2).replaceAll(SPACE, "");    
            int index = dt.indexOf(",");
            // "(10)" with no comma means scale 0, and "(10,2)" gives 2. As in getPrecision, the
            // part after the comma must parse as an integer.
            return (index == -1 ? new Integer(0) : new Integer(dt.substring(index + 1)));
        }
        String jmdDataType = getJMDDataTypeName(dataType); 
        HighLevelDataType hld = instance.dataTypNameToDTC.get(jmdDataType);
        // Without parentheses, the scale is 0 for integer-category names such as "BIGINT" and null
        // for all others, e.g. "VARCHAR" or "DECIMAL".
        return (HighLevelDataType.INTEGER.equals(hld) ? new Integer(0) : null );
    }

    /**
     * TIME and TIMESTAMP can be used with or without time zone and the both can optionally define a fractional seconds precision
     *     TIME                              -> TIME
     *     TIME WITH TIME ZONE               -> TIME_TZ
     *     TIMESTAMP                         -> TIMESTAMP
     *     TIMESTAMP WITH TIME ZONE          -> TIMESTAMP_TZ
     *     
     * STRING will be changed in NVARCHAR(MAX).
     *     STRING                            -> NVARCHAR(MAX)
     *     
     * Every other name only change space by  _
     *     CHARACTER                         ->  CHARACTER
     *     BINARY                            ->  BINARY
     *     NATIONAL CHARACTER VARYING        ->  NATIONAL_CHARACTER_VARYING     
     * 
     * @param dataType
     * @return
     */
    public static String getJMDDataTypeName(String dataType){
        // A null dataType throws NullPointerException here. generateHighlevelDatatype and
        // areCompatibleDataTypes test for null before calling.
        String dt = dataType.trim();
        int index = dt.indexOf("(");
        if (index != -1 ){
            // Everything from the first "(" on is dropped, so "TIMESTAMP WITH TIME ZONE(6)" still
            // maps to TIMESTAMP_TZ and "DECIMAL(10,2)" to DECIMAL.
            dt = dt.substring(0, index);
        }
        // The time zone and STRING names must be matched before the generic rewrite, which would
        // otherwise give e.g. "TIME_WITH_TIME_ZONE", a name not in the map. These matches ignore
        // case.
        if(XQEDT_TIME_TZ.toLowerCase().equals(dt.toLowerCase())){
            return DT_TIME_TZ;
        }
        else{
            if(XQEDT_TIMESTAMP_TZ.toLowerCase().equals(dt.toLowerCase())){
                return DT_TIMESTAMP_TZ;
            }
            else{
                if(XQEDT_STRING.toLowerCase().equals(dt.toLowerCase())){
                    return DT_NVARCHAR_MAX;
                }
                else{
                    // Each single space becomes one underscore and the result is upper-cased, e.g.
                    // "national character varying" gives "NATIONAL_CHARACTER_VARYING".
                    return dt.toUpperCase().replaceAll(SPACE, UNDERSCORE);
                }
            }
            
        }
    }
    
    /**
     * Get the usage for specific datatype
     * Generic rules
     * <pre>
     * +--------------------------+---------------------+
     * | DataType can be          | Usage will be       |
     * +--------------------------+---------------------+
     * | DATE                     | IDENTIFIER          |
     * | TIME                     | IDENTIFIER          |
     * | DATETIME                 | IDENTIFIER          |
     * | BOOLEAN                  | AUTOMATIC           |
     * | INTEGER, DECIMAL         | FACT                |
     * | INTERVAL                 | FACT                |
     * | STRING                   | ATTRIBUTE           |
     * | OBJECT, ARRAY, PERIOD    | AUTOMATIC           |
     * | UNKNOWN, NONE            | AUTOMATIC           |
     * +--------------------------+---------------------+
     * </pre>
     *  @param highDT
     *  @return The usage type
     */
    public static UsageType getUsageFromHighLevelDataType(HighLevelDataType highDT)
    {
        //  DATE, TIME, DATETIME => IDENTIFIER
        if (HighLevelDataType.DATE.equals(highDT) 
            || HighLevelDataType.TIME.equals(highDT) 
            || HighLevelDataType.DATETIME.equals(highDT))
        {
            return UsageType.IDENTIFIER;
        }
        // INTEGER, DECIMAL, INTERVAL => FACT
        else if (HighLevelDataType.INTEGER.equals(highDT) 
                || HighLevelDataType.DECIMAL.equals(highDT) 
                || HighLevelDataType.INTERVAL.equals(highDT) )
        {
            return UsageType.FACT;
        }
        // STRING is ATTRIBUTE
        else if (HighLevelDataType.STRING.equals(highDT))
        {
            return UsageType.ATTRIBUTE;
        }
        // e.g BOOLEAN, ARRAY, OBJECT, PERIOD
        else
        {
            // A null highDT also lands here, because every test calls equals on the constant.
            return UsageType.AUTOMATIC;
        }
    }
    
    /**
     * Get the RegularAggregate for specific datatype
     * Generic rules
     * <pre>
     * +--------------------------+---------------------+
     * | DataType can be          | RegularAggregate    |
     * +--------------------------+---------------------+
     * | DATE/TIME/DATETIME       | MAXIMUM             |
     * | CHAR/STRING              | COUNT               |
     * | INTEGER, DECIMAL         | TOTAL               |
     * | INTERVAL                 | TOTAL               |
     * | BOOLEAN                  | COUNT               |
     * | OBJECT, ARRAY, PERIOD    | COUNT               |
     * | UNKNOWN, NONE            | COUNT               |
     * +--------------------------+---------------------+
     * </pre>
     *  @param highDT
     *  @return The regular aggregate type
     */
    public static RegularAggregateType getRegularAggregateTypeFromHighLevelDataType(HighLevelDataType highDT){
        //  DATE, TIME, DATETIME => MAXIMUM
        if (HighLevelDataType.DATE.equals(highDT) 
                || HighLevelDataType.TIME.equals(highDT) 
                || HighLevelDataType.DATETIME.equals(highDT)){
            return RegularAggregateType.MAXIMUM;
        }
        else
            if (HighLevelDataType.INTEGER.equals(highDT) 
                    || HighLevelDataType.DECIMAL.equals(highDT) 
                    || HighLevelDataType.INTERVAL.equals(highDT) ){
                // Anything else, including null, gets COUNT.
                return RegularAggregateType.TOTAL;
            }
            else
                return RegularAggregateType.COUNT;        
    }
    
    /**
     * AUTOMATIC usage gives NONE, IDENTIFIER and ATTRIBUTE give COUNT_DISTINCT,
     * any other usage takes the regular aggregate of the high level datatype.
     * 
     * @param usage
     * @param highDT
     * @return
     */
    public static RegularAggregateType getRegularAggregateTypeFromUsageAndHighLevelDataType(UsageType usage, HighLevelDataType highDT){
        // AUTOMATIC gives NONE whatever the data type. A null usage falls through to the data type
        // rule.
        if(UsageType.AUTOMATIC.equals(usage)){
            return RegularAggregateType.NONE;
        }
        // IDENTIFIER and ATTRIBUTE give COUNT_DISTINCT regardless of data type, so a date
        // identifier is never aggregated by MAXIMUM here.
        if(UsageType.IDENTIFIER.equals(usage) ||
                UsageType.ATTRIBUTE.equals(usage)){
            return RegularAggregateType.COUNT_DISTINCT;
        }
        return getRegularAggregateTypeFromHighLevelDataType(highDT);
    }

    public static boolean areCompatibleDataTypes(String lDataType, String rDataType){
        if( (lDataType == null) || (rDataType == null) ){
            return false;
        }
        String leftDTName = getJMDDataTypeName(lDataType);
        String rightDTName = getJMDDataTypeName(rDataType);
        HighLevelDataType leftHighDT = instance.dataTypNameToDTC.get(leftDTName);
        HighLevelDataType rightHighDT = instance.dataTypNameToDTC.get(rightDTName);
        // Names not in the map always give false, even when both sides are equal, because this
        // test runs before the equality test.
        if( (leftHighDT == null) || (rightHighDT == null) ){
            return false;
        }
        // A NULL name matches any other mapped type, e.g. NULL with DATE is true.
        if( (leftDTName.equals(DT_NULL)) || (rightDTName.equals(DT_NULL)) ) {
            return true;
        }
        // Identical names are compatible whatever their category, so two BLOB or two INTERVAL_DAY
        // columns return true here, before the category rules below.
        if(leftDTName.equals(rightDTName)){
            return true;
        }
        if( (leftDTName.equals(DT_UNKNOWN)) || (rightDTName.equals(DT_UNKNOWN)) ) {
            return false;
        }
        // same dataTypes
        if( (leftHighDT == HighLevelDataType.STRING) && (rightHighDT == HighLevelDataType.STRING) ){
            return true;
        }
        // INTEGER and DECIMAL are interchangeable, e.g. BIGINT with NUMERIC. The map category is
        // used here, so a DECIMAL's scale plays no part.
        if( ( (leftHighDT == HighLevelDataType.INTEGER) || (leftHighDT == HighLevelDataType.DECIMAL) ) && 
                ( (rightHighDT == HighLevelDataType.INTEGER) || (rightHighDT == HighLevelDataType.DECIMAL) ) ){
            return true;
        }
        if( (leftHighDT == HighLevelDataType.BOOLEAN) && (rightHighDT == HighLevelDataType.BOOLEAN) ){
            return true;
        }
        if( (leftHighDT == HighLevelDataType.DATE) && (rightHighDT == HighLevelDataType.DATE) ){
            return true;
        }
        if( (leftHighDT == HighLevelDataType.TIME) && (rightHighDT == HighLevelDataType.TIME) ){
            return true;
        }
        if( (leftHighDT == HighLevelDataType.DATETIME) && (rightHighDT == HighLevelDataType.DATETIME) ){
            return true;
        }
        
        // DATE pairs with DATETIME in both directions, while TIME pairs only with TIME.
        if( (leftHighDT == HighLevelDataType.DATE)&& (rightHighDT == HighLevelDataType.DATETIME) ){
            return true;
        }
        if( (leftHighDT == HighLevelDataType.DATETIME)&& (rightHighDT == HighLevelDataType.DATE) ){
            return true;
        }
        
        // Only differing interval names reach this point. The result is true only when both are in
        // the same set, e.g. INTERVAL_YEAR with INTERVAL_MONTH or INTERVAL_DAY with INTERVAL_HOUR.
        if( (leftHighDT == HighLevelDataType.INTERVAL) && (rightHighDT == HighLevelDataType.INTERVAL) ){
            // Y/M intervals are compatible only with other Y/M intervals, D/T compatible only with D/T.
            return ( (leftDTName.equals(DT_INTERVAL_YEAR) || leftDTName.equals(DT_INTERVAL_YEAR_TO_MONTH) || leftDTName.equals(DT_INTERVAL_MONTH)) ==
                     (rightDTName.equals(DT_INTERVAL_YEAR) || rightDTName.equals(DT_INTERVAL_YEAR_TO_MONTH) || rightDTName.equals(DT_INTERVAL_MONTH)));
        }
        // otherwise not compatible
        return false;
    }
    
    /**
     * Create list of ancestor based on CafRest ancestor url response
     * @param ancestorsResp
     * @return
     */
    public static List<Module.UseSpec.Ancestors> createAncestors(JSONArray ancestorsResp,String myFoldersLabel, String teamContentLabel){       
        // Never returns null; a null or empty response gives an empty list. Order follows the
        // response.
        List<Module.UseSpec.Ancestors> ancestors = new ArrayList<Module.UseSpec.Ancestors>();
        // Invalid input
        if(ancestorsResp == null || ancestorsResp.isEmpty())
            return ancestors;        
        // Loop for each ancestor provided by CafRest url response
        String parentType = null;
        for ( Iterator<?> iterator = ancestorsResp.iterator(); iterator.hasNext(); ) {
            // Each element must be a JSONObject, otherwise a ClassCastException is thrown. A
            // missing "type" leaves type null, which every test below accepts.
            JSONObject item = (JSONObject) iterator.next();
            String type = (String)item.get("type");
            // Items that are neither first-class nor the top-level My folders directory are
            // dropped, but their type still becomes parentType. This is how an "account" item lets
            // the "folder" after it be recognized as My folders.
            if(!(MoserCommonUtils.isFirstClassObject(type) || isMyFolderGlass(type,parentType,(String)item.get(ID_KEY)))){
                // Keep parent for next iteration
                parentType = type;
                continue;             
            }
            // process ancestor
            Module.UseSpec.Ancestors ancestor = new Module.UseSpec.Ancestors();          
            // default name 
            String defaultName = getDefaultName(type,item,parentType,myFoldersLabel,teamContentLabel);            
            // Skip ancestors without a name
            if(defaultName == null){
                // parentType still moves on for an unnamed item, so the next item's My folders or
                // Team content test sees this type.
                parentType = type;
                continue;
            }                
            ancestor.setDefaultName(defaultName);            
            
            // Check if it is the entry folder My folders
            if(type != null && MoserCommonUtils.isMyFolder(type,parentType)){
                ancestor.setStoreID(MY_FOLDERS);
            }
            // Set the storeID
            else if(type != null && MoserCommonUtils.isTeamContent(type,parentType)){
                ancestor.setStoreID(".public_folders");
            }                       
            else{
                // Any other ancestor keeps its own id. Without one, the store ID is left unset,
                // but the ancestor is still added.
                String id = (String)item.get(ID_KEY);
                if(id != null){
                    ancestor.setStoreID(id);
                }  
            }
            // Keep parent for next iteration
            parentType = type;
            ancestors.add(ancestor);
        }            
        return ancestors;
    }

    /**
     * Indicates if it is my_folder glass
     * @param type
     * @param parentType
     * @param id
     * @return
     */
    private static boolean isMyFolderGlass(String type, String parentType,String id) {
        // A directory qualifies only when it is the first item, or follows an item with no type,
        // and only when its id is ".my_folders". Other directories are dropped by the caller,
        // because "directory" is not first-class.
        return (parentType == null && MoserCommonUtils.isDirectoryObject(type) && MY_FOLDERS.equals(id));
    }

    
    /**
     * Returns the default name for the types <code>"content","folder" or "directory"</code>
     * @param type
     * @param item
     * @param parentType
     * @param myFoldersLabel
     * @return
     */
    private static String getDefaultName(String type, JSONObject item,String parentType,String myFoldersLabel,String teamContentLabel){
        // "name" wins over "defaultName". Null is returned only when both are missing and no label
        // applies.
        String defaultName = (String)item.get("name");
        if(defaultName == null){
            defaultName = (String)item.get("defaultName");
        }
        // A label replaces the stored name only when it is given. A null label falls back to the
        // item's own name.
        if(myFoldersLabel != null && isMyFolder(type,parentType)){
            return myFoldersLabel;
        }
        if(teamContentLabel != null && isTeamContent(type,parentType)){
            return teamContentLabel;
        }
        return defaultName;
    }
    
    /**
     * Returns <code>true</code> if it is a MyFolders type
     * @param type
     * @param parentType
     * @return
     */
    private static boolean isMyFolder(String type, String parentType){
        // Check 1st level of user account My folders
        if((parentType == null && MoserCommonUtils.isDirectoryObject(type)) || 
                (MoserCommonUtils.isAccountObject(parentType) && MoserCommonUtils.isFolderObject(type))){
            // True for a directory with no parent type, or for a folder directly under an account.
            return true;
        }
        return false;
    }
    
    /**
     * Returns <code>true</code> if it is a Team Content type
     * @param type
     * @param parentType
     * @return
     */
    private static boolean isTeamContent(String type, String parentType){
        // Check Team Content 1st level
        return (MoserCommonUtils.isContentObject(type) && parentType == null);        
    }
}
