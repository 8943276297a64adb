/* Stand-in for the smarts schema library (not on any registry): the members search's feature extraction uses. */
package com.ibm.smarts.schema;

import java.util.ArrayList;
import java.util.List;

/** A dataset of a smarts module, the phases of its analysis and its columns. */
public class DatasetInfo {
    private String id;
    private String name;
    private TextInfo label;
    private List<AnalysisPhase> analysisPhases = new ArrayList<>();
    private List<ColumnInfo> columns = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public TextInfo getLabel() { return label; }
    public void setLabel(TextInfo label) { this.label = label; }
    public List<AnalysisPhase> getAnalysisPhases() { return analysisPhases; }
    public void setAnalysisPhases(List<AnalysisPhase> analysisPhases) { this.analysisPhases = analysisPhases; }
    public List<ColumnInfo> getColumns() { return columns; }
    public void setColumns(List<ColumnInfo> columns) { this.columns = columns; }
}
