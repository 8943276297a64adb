/* Stand-in for the smarts schema library (not on any registry): the members search's feature extraction uses. */
package com.ibm.smarts.schema;

import java.util.ArrayList;
import java.util.List;

/** A column of a dataset, with sample values, its semantic tagging and the columns nested under it (e.g. hierarchy levels). */
public class ColumnInfo {
    private String id;
    private String idForExpression;
    private String name;
    private TextInfo label;
    private List<String> samples = new ArrayList<>();
    private List<String> sampleDistinctValues = new ArrayList<>();
    private List<Long> sampleDistinctValueCounts = new ArrayList<>();
    private SemanticInfo semanticInfo;
    private List<ColumnInfo> columns = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getIdForExpression() { return idForExpression; }
    public void setIdForExpression(String idForExpression) { this.idForExpression = idForExpression; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public TextInfo getLabel() { return label; }
    public void setLabel(TextInfo label) { this.label = label; }
    public List<String> getSamples() { return samples; }
    public void setSamples(List<String> samples) { this.samples = samples; }
    public List<String> getSampleDistinctValues() { return sampleDistinctValues; }
    public void setSampleDistinctValues(List<String> sampleDistinctValues) { this.sampleDistinctValues = sampleDistinctValues; }
    public List<Long> getSampleDistinctValueCounts() { return sampleDistinctValueCounts; }
    public void setSampleDistinctValueCounts(List<Long> sampleDistinctValueCounts) { this.sampleDistinctValueCounts = sampleDistinctValueCounts; }
    public SemanticInfo getSemanticInfo() { return semanticInfo; }
    public void setSemanticInfo(SemanticInfo semanticInfo) { this.semanticInfo = semanticInfo; }
    public List<ColumnInfo> getColumns() { return columns; }
    public void setColumns(List<ColumnInfo> columns) { this.columns = columns; }
}
