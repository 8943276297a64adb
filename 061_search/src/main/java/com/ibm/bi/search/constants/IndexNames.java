/*
 * Names the search indexes; each constant's text form is its own name lowercased, for example
 * SMARTS_CLUE_ES gives "smarts_clue_es".
 */
package com.ibm.bi.search.constants;

import java.util.Locale;

public enum IndexNames {
    CM,
    MO,
    SMARTS_FEATURE,
    SMARTS_CLUE,
    SMARTS_CLUE_ES,
    SMARTS_CLUE_FR,
	SMARTS_DATA_CLUE,
	SMARTS_ONTO_VERSION,
	POLICIES;
	

    private String name;
    
    private IndexNames() {
        this.name = name().toLowerCase(Locale.ENGLISH);
    }

    @Override
    public String toString() {
        return name;
    }

}
