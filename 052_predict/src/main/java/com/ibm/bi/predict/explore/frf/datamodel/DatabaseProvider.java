/*
 * Maps a JDBC driver class name to a database vendor constant, with UNKNOWN for anything
 * unrecognised.
 */
package com.ibm.bi.predict.explore.frf.datamodel;

import java.util.HashMap;
import java.util.Map;

public enum DatabaseProvider {
    DB2,
    ORA,
    SQL,
    UNKNOWN;

    private static Map<String, DatabaseProvider> driverNameMap = new HashMap<>();

    static {
        driverNameMap.put("com.ibm.db2.jcc.DB2Driver", DB2);
        driverNameMap.put("oracle.jdbc.OracleDriver", ORA);
        driverNameMap.put("com.microsoft.sqlserver.jdbc.SQLServerDriver", SQL);
    }

    /**
     * Lookup is by exact, case-sensitive class name, so a null or differently spelt name returns
     * UNKNOWN.
     */
    public static DatabaseProvider fromDriverName(String driverName) {
        if (driverNameMap.containsKey(driverName)) {
            return driverNameMap.get(driverName);
        }
        return UNKNOWN;
    }


}
