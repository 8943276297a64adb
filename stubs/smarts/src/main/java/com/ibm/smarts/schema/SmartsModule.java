/* Stand-in for the smarts schema library (not on any registry): the members search's feature extraction uses. */
package com.ibm.smarts.schema;

import java.util.ArrayList;
import java.util.List;

/** A smarts module: its name and description, with their analysed labels, and the datasets it covers. */
public class SmartsModule {
    private String name;
    private TextInfo label;
    private String description;
    private TextInfo descriptionLabel;
    private List<DatasetInfo> datasets = new ArrayList<>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public TextInfo getLabel() { return label; }
    public void setLabel(TextInfo label) { this.label = label; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public TextInfo getDescriptionLabel() { return descriptionLabel; }
    public void setDescriptionLabel(TextInfo descriptionLabel) { this.descriptionLabel = descriptionLabel; }
    public List<DatasetInfo> getDatasets() { return datasets; }
    public void setDatasets(List<DatasetInfo> datasets) { this.datasets = datasets; }
}
