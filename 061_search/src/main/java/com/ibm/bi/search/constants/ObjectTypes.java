/*
 * Lists object types with their string form: a constant given an argument uses it as written, so
 * PUBLIC_FOLDERS gives "content"; the others lowercase their name, so REPORT gives "report".
 */
package com.ibm.bi.search.constants;

import java.util.Locale;

public enum ObjectTypes {
    REPORT,
	QUERY,
	REPORT_TEMPLATE("reportTemplate"),
	INTERACTIVE_REPORT("interactiveReport"),
	ANALYSIS,
	MODULE,
	BASE_MODULE ("baseModule"),
	EXPLORATION,
	AGENT_DEFINITION("agentDef"),
	DASHBOARD,
	PUBLIC_FOLDERS("content"),
	ACCOUNT,
	FOLDER,
	OUTPUT,
	SMARTS_MODULE ("smartsModule");

	private String name;
    
    private ObjectTypes() {
        this.name = name().toLowerCase(Locale.ENGLISH);
    }
    
    private ObjectTypes(String name) {
        this.name = name;
    }
    
    @Override
    public String toString() {
        return name;
    }
    
}
