package com.ibm.bi.predict.source.builder;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.source.Category;
import com.ibm.bi.predict.source.ColumnFormat;
import com.ibm.bi.predict.source.ColumnIdentifier;
import com.ibm.bi.predict.source.ColumnMetaData;
import com.ibm.bi.predict.source.DataSource;
import com.ibm.bi.predict.source.SourceMetaData;
import com.ibm.bi.predict.utils.Tuple;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Create a Source Data Source from for an existing Data Access Provider.
 */
public class SourceFromDataAccessProvider {

    /**
     * The metadata is fetched once here, and makeColumnMetaData reads this instance for every
     * column.
     */
    private final DataAccessProvider provider;
    private final MetaData providerMeta;

    /**
     * Create a {@link DataSource} instance from a given instance of {@link DataAccessProvider}
     * @param provider data provider for which to create a new Data Source instance
     * @return {@link DataSource} linked to the given instance of {@link DataAccessProvider}
     */
    public static final DataSource make(DataAccessProvider provider) {
        // A fresh converter is built per call, so each call reads the provider's metadata again.
        SourceFromDataAccessProvider converter = new SourceFromDataAccessProvider(provider);
        return new DataSource(converter.makeMeta(), null, null);
    }

    /**
     * Construct an object ready to create a {@link DataSource} for an existing Data Access Provider.
     * @param provider Provider instance to be made into a Data Source instance
     */
    public SourceFromDataAccessProvider(DataAccessProvider provider) {
        this.provider = provider;
        this.providerMeta = provider.getMetaData();
    }

    /**
     * Make an identifier for a field identified by a pair of ids in a data provider.
     *
     * @param id1 first part of the identifier
     * @param id2 second part of the identifier
     * @param label metadata label for the column
     * @param index column in provider with field
     * @return an identifier for the column
     */
    public static ColumnIdentifier makeForPair(String id1, String id2, String label, int index) {
        // The two ids are paired into one Tuple, which becomes the identifier's key.
        return new ColumnIdentifier(new Tuple<>(id1, id2), label, index);
    }

    /**
     * Make a metadata instance for the wrapped provider
     * @return a {@link SourceMetaData} describing the columns of the data provider
     */
    private SourceMetaData makeMeta() {
        MetaData providerMeta = provider.getMetaData();
        // Builds one ColumnMetaData per field, in index order from 0 to fieldCount - 1. A provider
        // with no fields gives an empty column list.
        List<ColumnMetaData> columnMetaData = IntStream.range(0, providerMeta.fieldCount()).mapToObj(this::makeColumnMetaData).collect(Collectors.toList());
        return new SourceMetaData(columnMetaData, Collections.emptySet(), Collections.emptySet());
    }

    /**
     * Make column meta data for one column
     * @param columnIndex index of the column
     * @return metadata for the column
     */
    private ColumnMetaData makeColumnMetaData(int columnIndex) {
        // Every column reports the same row count, that of the whole provider.
        int rowCount = providerMeta.rowCount();
        // Collectors.toMap throws IllegalStateException on a repeated concept name and
        // NullPointerException on a null score. Concept names must therefore be unique within a
        // column.
        Map<String, Double> concepts = providerMeta.getConcepts(columnIndex).stream().collect(Collectors.toMap(t -> t._1, t -> t._2));
        FieldType fieldType = providerMeta.getFieldType(columnIndex);
        AggregationType aggregation = providerMeta.getFieldAggregation(columnIndex);
        List<Category> categories = makeCategories(columnIndex);
        return new ColumnMetaData(makeIdentifier(columnIndex), rowCount, fieldType, aggregation, categories, makeFormatFor(columnIndex), concepts);
    }

    private ColumnIdentifier makeIdentifier(int columnIndex) {
        return null;
    }

    private List<Category> makeCategories(int columnIndex) {
        return null;
    }

    private ColumnFormat makeFormatFor(int columnIndex) {
        return null;
    }

}
