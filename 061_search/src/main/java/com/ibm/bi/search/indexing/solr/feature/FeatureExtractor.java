package com.ibm.bi.search.indexing.solr.feature;

import com.ibm.smarts.ontology.registry.Concept;
import com.ibm.smarts.ontology.registry.ConceptsRegistry;
import com.ibm.smarts.schema.AnalysisPhase;
import com.ibm.smarts.schema.AnalysisStateType;
import com.ibm.smarts.schema.ColumnInfo;
import com.ibm.smarts.schema.ConceptInfo;
import com.ibm.smarts.schema.DatasetInfo;
import com.ibm.smarts.schema.FeatureType;
import com.ibm.smarts.schema.PhraseInfo;
import com.ibm.smarts.schema.SemanticInfo;
import com.ibm.smarts.schema.SmartsModule;
import com.ibm.smarts.schema.TextInfo;
import com.ibm.smarts.schema.TokenInfo;
import com.ibm.smarts.schema.util.JAXBHelper;
import com.ibm.smarts.schema.util.OntologyCommon;
import com.ibm.smarts.schema.util.SmartsModuleUtil;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class crawls the supplied smartsModule objects and retrieves features that are to uniquely identify a smartsModule and to aid in search.
 */
public class FeatureExtractor {
    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());


    private SmartsModule smartsModule;
    private String tenantID;
    private String userID;
    private String parentID;
    private String assetRef;
    private String smartsModulePartID;
    /**
     * Captured once per extractor, so every feature it creates gets the same creation and
     * last-modified time in epoch milliseconds.
     */
    private long hardCodedDate = new Date().getTime();

    /**
     * Creates a new featureExtractor for the specified smartsModule object.
     * 
     * @param smartsModule
     *          the smartsModule object to extract features.
     * @param tenantID
     *          the tenantID of the user.
     * @param userID
     *          the userID of the document.
     * @param parentID
     *          the parentID of the smartsModule.
     * @param assetRef
     *          the project assetRef of the smartsModule.
     * @param smartsModulePartID
     *          the smartsModule Id of the smartsModule object.
     */
    public FeatureExtractor(SmartsModule smartsModule, String tenantID, String userID, String parentID, String assetRef,
            String smartsModulePartID) {
        this.smartsModule = smartsModule;
        this.tenantID = tenantID;
        this.userID = userID;
        this.parentID = parentID;
        this.assetRef = assetRef;
        this.smartsModulePartID = smartsModulePartID;
    }

    /**
     * Extracts the features and their corresponding metadata from the smartsModule. Metadata such as parent and asset ids.
     * 
     * @return list of {@link Feature} objects.
     */
    public List<Feature> extractFeatures() {
        // A missing module yields an empty list, so callers index nothing for it.
        if (smartsModule == null) {
            return Collections.emptyList();
        }

        List<Feature> features = new ArrayList<>();
        // Name and description may come back null when their keys are null. They are added anyway
        // and dropped together at the end by removeInvalidFeatures.
        features.add(createNameFeature());
        features.add(createDescriptionFeature());
        features.addAll(addDataSetFeatures());
        return removeInvalidFeatures(features);
    }

    /**
     * Returns a smartsModule name feature
     */
    private Feature createNameFeature() {
        Feature nameFeature = createFeature(smartsModule.getName(), FeatureType.SMARTSMODULE_NAME);
        if (nameFeature != null && smartsModule.getLabel() != null) {
            setFeatureTextInfo(nameFeature, smartsModule.getLabel());
        }
        return nameFeature;
    }

    /**
     * Returns a smartsModule description feature
     */
    private Feature createDescriptionFeature() {
        Feature descriptionFeature = createFeature(smartsModule.getDescription(), FeatureType.SMARTSMODULE_DESC);
        if (descriptionFeature != null && smartsModule.getDescriptionLabel() != null) {
            setFeatureTextInfo(descriptionFeature, smartsModule.getDescriptionLabel());
        }
        return descriptionFeature;
    }

    /**
     * Creates a feature object
     * 
     * @param featureKey
     *          Name of the feature
     * @param featureType
     *          Type object
     */
    private Feature createFeature(String featureKey, FeatureType featureType) {
        // Returning null here is the only way a feature is refused, so every caller must check for
        // null before using the result.
        if (featureKey == null) {
            LOG.debug("Could not index feature of type:{} with smartsModulePartRef:{} and assetRef:{} because featureKey was null.", featureType,
                    smartsModulePartID, assetRef);
            return null;
        }
        Feature feature = new Feature();
        // Every feature carries the document ID as its part ref. SmartsFeatureExt deletes by this
        // field, so old features can be found again on update or delete.
        feature.setSmartsModuleRef(parentID);
        feature.setSmartsModulePartRef(smartsModulePartID);
        feature.setAssetRef(assetRef);
        feature.setCreationDate(hardCodedDate);
        feature.setLastModifiedDate(hardCodedDate);
        feature.setFeatureKey(featureKey);
        feature.setFeatureType(featureType);
        // Uses the JVM default locale for the lower-case copy.
        feature.setFeatureKeyLC(featureKey.toLowerCase());
        feature.setTenantID(tenantID);
        // An empty or null userID leaves the field unset rather than storing an empty value.
        if (StringUtils.isNotEmpty(userID)) {
            feature.setUserID(userID);
        }
        return feature;
    }

    /**
     * Extracts the features of the smartsModule dataset objects and returns them in a list.
     * 
     * @return list of smartsModule data set features
     */
    private List<Feature> addDataSetFeatures() {
        List<Feature> dataSetFeatures = new ArrayList<>();
        for (DatasetInfo dataSet : smartsModule.getDatasets()) {
            // A dataset whose first analysis phase is not DONE contributes nothing, including its
            // columns.
            if (dataSet != null && dataSetIsDoneAnalysisPhases(dataSet)) {
                Feature dataSetFeature = createFeature(dataSet.getName(), FeatureType.DATASET_NAME);
                // A dataset with no name is skipped entirely, and so are its column features.
                if (dataSetFeature == null) {
                    continue;
                }
                dataSetFeature.setDatasetRef(dataSet.getId());
                setFeatureLexicalInfo(dataSet.getLabel(), dataSetFeature);
                dataSetFeatures.add(dataSetFeature);
                dataSetFeatures.addAll(addColumnFeatures(dataSet));
            }
        }
        return dataSetFeatures;
    }

    /**
     * Returns true if the first analysis phase of the data set is DONE else false.
     * 
     * @param dataSet
     * @return boolean of analysis type status
     */
    private static boolean dataSetIsDoneAnalysisPhases(DatasetInfo dataSet) {
        List<AnalysisPhase> analysisPhases = dataSet.getAnalysisPhases();
        // A null or empty phase list counts as not done. Only the first phase is consulted and
        // later phases are ignored.
        if (CollectionUtils.isNotEmpty(analysisPhases)) {
            AnalysisPhase analysisPhase = analysisPhases.get(0);
            return analysisPhase.getAnalysisState() == AnalysisStateType.DONE;
        }
        return false;
    }

    /**
     * Extracts features from the supplied data set and returns them in a list.
     * 
     * @param dataSet
     *          the data set where the columns reside.
     * @return list of {@link Feature} objects.
     */
    private List<Feature> addColumnFeatures(DatasetInfo dataSet) {
        List<Feature> columnFeatures = new ArrayList<>();
        for (ColumnInfo column : SmartsModuleUtil.getFlattenedColumns(dataSet)) {
            if (column != null) {
                Feature columnFeature = createFeature(column.getName(), FeatureType.COLUMN_NAME);
                if (columnFeature == null) {
                    continue;
                }
                // Column features reference the owning dataset's ID, not the column's own ID,
                // which goes into columnInfoRef.
                columnFeature.setDatasetRef(dataSet.getId());
                setFeatureLexicalInfo(column.getLabel(), columnFeature);
                setColumnFeatureSemanticInfo(column, columnFeature);
                setColumnFeatureColumnInfo(column, columnFeature);
                columnFeatures.add(columnFeature);
            }
        }
        return columnFeatures;
    }

    /**
     * Modifies the lexical features specified inside the columnFeature
     * 
     * @param columnFeature
     *          Object to be modified
     * @param label
     *          Feature Text info of the label.
     */
    private static Feature setFeatureLexicalInfo(TextInfo label, Feature columnFeature) {
        if (label == null) {
            return columnFeature;
        }
        // Text info is stored before the phrase check, so a label with no phrases still records
        // it.
        setFeatureTextInfo(columnFeature, label);
        if (CollectionUtils.isEmpty(label.getPhrases())) {
            return columnFeature;
        }

        // Each non-empty phrase overwrites the lemma and tokenized keys, so only the last such
        // phrase's values remain.
        for (PhraseInfo phrase : label.getPhrases()) {
            if (phrase != null && !CollectionUtils.isEmpty(phrase.getTokens())) {
                List<TokenInfo> tokens = phrase.getTokens();
                StringBuilder lemmaBuf = new StringBuilder();
                StringBuilder tokenizedBuf = new StringBuilder();
                // Stops before the last token so tokens are joined by single spaces with none
                // trailing. For example, tokens "Sales", "Total" and "Amount" give "Sales Total
                // Amount". Null tokens before the last are skipped.
                for (int i = 0; i < tokens.size() - 1; i++) {
                    TokenInfo token = tokens.get(i);
                    if (token != null) {
                        lemmaBuf.append(token.getLemma() + " ");
                        tokenizedBuf.append(token.getText() + " ");
                    }
                }
                TokenInfo lastToken = tokens.get(tokens.size() - 1);
                lemmaBuf.append(lastToken.getLemma());
                tokenizedBuf.append(lastToken.getText());
                columnFeature.setFeatureKeyLemma(lemmaBuf.toString());
                columnFeature.setFeatureKeyTokenized(tokenizedBuf.toString());
            }
        }
        return columnFeature;
    }

    /**
     * Adds the semantic information from the column object to the supplied column feature.
     * 
     * @param column
     *          the column with semantic data.
     * @param columnFeature
     *          the feature to modify and add semantics.
     */
    private static Feature setColumnFeatureSemanticInfo(ColumnInfo column, Feature columnFeature) {
        SemanticInfo semanticInfo = column.getSemanticInfo();
        if (semanticInfo != null) {
            List<ConceptInfo> concepts = semanticInfo.getConcepts();
            if (concepts != null) {
                // Concept IDs are resolved through the shared ConceptsRegistry. A null concept
                // list adds nothing.
                addConcepts(ConceptsRegistry.instance().getConcepts(concepts.stream().map(ConceptInfo::getConceptID).collect(Collectors.toList())), columnFeature);
            }
        }
        return columnFeature;
    }

    /**
     * Sets the columnInfo as a marshaled Json object to the feature.
     * 
     * @param column
     *          the column to marshal as a field.
     * @param columnFeature
     *          the column feature to add data to.
     */
    private static Feature setColumnFeatureColumnInfo(ColumnInfo column, Feature columnFeature) {
        // Clears the samples on the caller's ColumnInfo itself, so they are left out of the
        // marshaled JSON and are also gone from the SmartsModule afterwards.
        column.getSamples().clear();
        column.getSampleDistinctValues().clear();
        column.getSampleDistinctValueCounts().clear();
        try {
            columnFeature.setColumnInfoRef(column.getId());
            columnFeature.setIdForExpression(column.getIdForExpression());
            // If marshaling fails, the refs set above stay and columnInfo is left unset. The
            // feature is still returned and indexed.
            columnFeature.setColumnInfo(JAXBHelper.marshalToJSON(column));
        }
        catch (IOException e) {
            LOG.error("Could not marshal columnInfo.", e);
        }
        return columnFeature;
    }

    /**
     * Adds the common vocabulary names of the concepts and their ancestors to the searchable concepts of the feature.
     * 
     * @param concepts
     *          list of concepts to add.
     */
    private static void addConcepts(List<Concept> concepts, Feature columnFeature) {
        Set<Concept> conceptsAndAncestors = getConceptsAndAncestors(concepts);
        columnFeature.getSearchableConcepts().addAll(getFilteredConcepts(conceptsAndAncestors, columnFeature));
    }

    /**
     * Gets the set of concepts provided and them along with their ancestor as a returned set.
     * 
     * @param concepts
     *          set of concepts to retrieve with ancestors.
     * @return list of concepts with their ancestors.
     */
    private static Set<Concept> getConceptsAndAncestors(List<Concept> concepts) {
        // A set is used so that concepts sharing an ancestor, or listed both directly and as an
        // ancestor, appear once.
        Set<Concept> conceptsAndAncestors = concepts.stream().flatMap(c -> c.getAncestors().stream()).collect(Collectors.toSet());
        conceptsAndAncestors.addAll(concepts);
        return conceptsAndAncestors;
    }

    /**
     * Filters the set of concepts and returns only the names of the ones that belong to the common vocab, are searchable
     * and are not yet in the searchable concepts of the feature.
     * 
     * @param conceptsAndAncestors
     *          all the concepts and their ancestors.
     */
    private static List<String> getFilteredConcepts(Set<Concept> conceptsAndAncestors, Feature columnFeature) {
        // Keeps only concepts whose IRI contains "/common#", then drops names listed as
        // unsearchable and names already on the feature.
        return conceptsAndAncestors.stream().filter(concept -> concept.getIRI().contains("/common#")).map(Concept::getName)
                .filter(cName -> !OntologyCommon.getUnsearcableConceptShortNames().contains(cName) && !columnFeature.getSearchableConcepts().contains(cName))
                .collect(Collectors.toList());
    }

    /**
     * Extracts the text information of the label and adds it to the feature object.
     * 
     * @param feature
     *          Object to store the information in
     * @param label
     *          textInfo object which holds metadata for the text
     */
    private static void setFeatureTextInfo(Feature feature, TextInfo label) {
        try {
            // On failure the text info stays unset, but the feature is kept.
            feature.setFeatureTextInfo(JAXBHelper.marshalToJSON(label));
        }
        catch (IOException e) {
            LOG.warn("Could not marshal smartsModule label.", e);
        }
    }

    /**
     * Removes the null entries, left for features that could not be created, from the list.
     * 
     * @param features
     *          the list of features
     */
    private static List<Feature> removeInvalidFeatures(List<Feature> features) {
        // Modifies the supplied list in place and returns that same list.
        features.removeIf(Objects::isNull);
        return features;
    }

}
