/* Stand-in for the smarts schema library (not on any registry): the members search's feature extraction uses. */
package com.ibm.smarts.schema;

/** The states an analysis phase goes through. */
public enum AnalysisStateType {
    NOT_STARTED, RUNNING, DONE, FAILED
}
