/* Stand-in for the smarts schema library (not on any registry): the members search's feature extraction uses. */
package com.ibm.smarts.schema;

/** One phase of a dataset's analysis and the state it reached. */
public class AnalysisPhase {
    private String name;
    private AnalysisStateType analysisState;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public AnalysisStateType getAnalysisState() { return analysisState; }
    public void setAnalysisState(AnalysisStateType analysisState) { this.analysisState = analysisState; }
}
