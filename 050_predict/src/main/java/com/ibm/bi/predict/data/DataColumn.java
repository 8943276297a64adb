package com.ibm.bi.predict.data;

import com.ibm.bi.predict.data.store.DataArray;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.math.NumericUtils;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.ibm.bi.predict.utils.Tuple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PrimitiveIterator;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleUnaryOperator;

/**
 * Represents a column of data.  Each piece of data is represented internally as a double, and every data column has a set of categories
 * corresponding to the discrete values in the column.  Columns have a unique {@link #getId() identifier}.  This {@link ColumnMeta metadata}
 * can provide sufficient information to uniquely identify a column or its function.
 */
public class DataColumn {

    private final ColumnMeta meta;
    /**
     * May be null for continuous columns. getCategory, getCategoryByDataIndex and addCategory then
     * throw NullPointerException.
     */
    private List<Category> categories;

    public enum Status {
        DEGENERATE, BINNED, MERGED_CATEGORIES, ADDED_MISSING, ZERO_INFLATED, REPLACED_OUTLIERS, ALL_MISSING
    }

    /**
     * Both lists stay empty until setNestedFields. Entry i belongs to field id i.
     */
    private List<DataArray> nestedDataArrays = new ArrayList<>();
    private List<Set<Category>> nestedCategories = new ArrayList<>();

    private DataArray data;

    private Set<Status> status;

    /**
     * Each instance starts with its own SummaryData, and copies never carry it over.
     */
    private SummaryData summary = new SummaryData();

    private final int index;

    private List<DataColumn> nestedColumns;

    private DataColumn parent;

    private static final Logger LOG = PredictLoggerFactory.getLogger(DataColumn.class);


    /**
     * Class with some column meta-data.
     */
    public static class ColumnMeta {
        private final String id;
        private final String label;//user friendly value
        private final FieldType fieldType;
        private final AggregationType aggregationType;
        private final List<Tuple<String, Double>> concepts;
        private final List<String> fieldIds;
        private final List<String> fieldLabels;
        private final Map<String, String> uniqueIds;
        private final Map<String, List<Tuple<String, Double>>> conceptsMap;

        /**
         * Minimal constructor.
         *
         * @param id the unique id of the column
         * @param label the label of the column
         * @param fieldType the type of the field
         * @param aggregationType the type of aggregation used on the field
         */
        public ColumnMeta(String id, String label, FieldType fieldType, AggregationType aggregationType) {
            this(id, label, fieldType, aggregationType, Collections.emptyList(), Collections.emptyList(),
                    Collections.emptyList(), Collections.emptyMap(), Collections.emptyMap());
        }

        /**
         * Constructor that also takes the list of concepts.
         *
         * @param id the unique id of the column
         * @param label the label of the column
         * @param fieldType the type of the field
         * @param aggregationType the type of aggregation used on the field
         * @param concepts the list of concepts
         */
        public ColumnMeta(String id, String label, FieldType fieldType, AggregationType aggregationType,
                List<Tuple<String, Double>> concepts) {

            this(id, label, fieldType, aggregationType, concepts, Collections.emptyList(), Collections.emptyList(),
                    Collections.emptyMap(), Collections.emptyMap());
        }

        /**
         * Constructor that a lists of extensible fields, as well as a map of concepts keyed by the unique id.
         *
         * @param id
         * @param label
         * @param fieldType
         * @param aggregationType
         * @param concepts
         * @param fieldIds
         * @param fieldLabels
         * @param uniqueIds
         * @param conceptsMap
         */
        public ColumnMeta(String id, String label, FieldType fieldType, AggregationType aggregationType,
                List<Tuple<String, Double>> concepts, List<String> fieldIds, List<String> fieldLabels,
                Map<String, String> uniqueIds, Map<String, List<Tuple<String, Double>>> conceptsMap) {

            this.id = id;
            this.label = label;
            this.fieldType = fieldType;
            this.aggregationType = aggregationType;
            this.concepts = concepts;
            this.fieldIds = fieldIds;
            this.fieldLabels = fieldLabels;
            this.uniqueIds = uniqueIds;
            this.conceptsMap = conceptsMap;
        }

        public List<Tuple<String, Double>> getConcepts() {
            return concepts;
        }

        public String getId() {
            return id;
        }

        public List<String> getFieldIds() {
            return fieldIds;
        }

        public List<String> getFieldLabels() {
            return fieldLabels;
        }

        public Map<String, String> getUniqueIds() {
            return uniqueIds;
        }

        public Map<String, List<Tuple<String, Double>>> getConceptsMap() {
            return conceptsMap;
        }

        public String getLabel() {
            return label;
        }

        public FieldType getType() {
            return fieldType;
        }

        public AggregationType getAggregationType() {
            return aggregationType;
        }

        public boolean isCategorical() {
            return fieldType == FieldType.CATEGORICAL;
        }
    }

    /**
     * Creates a new Column instance.
     * @param category ColumnMeta instance describing this column.
     * @param categories Categories that make up the discrete values of this column.  If this is a continuous column, categories may be null.
     * @param data The column data as doubles
     * @param index The index number of the column
     */
    public DataColumn(ColumnMeta category, List<Category> categories, double[] data, int index) {
        this(category, categories, DataArray.of(data), new LinkedHashSet<Status>(), index);
    }

    /**
     * Creates a new Column instance with status flags set.
     * @param meta ColumnMeta instance describing this column
     * @param categories Categories that make up the discrete values of this column. If this is a continuous column, categories may be null.
     * @param data The column data as doubles
     * @param status A set of column status flags
     * @param index
     */
    public DataColumn(ColumnMeta meta, List<Category> categories, double[] data, Set<Status> status, int index) {
        this(meta, categories, DataArray.of(data), status, index);
    }

    public DataColumn(ColumnMeta meta, List<Category> categories, DataArray data, Set<Status> status, int index) {
        this.meta = meta;
        this.categories = categories;
        this.data = data;
        this.status = status;
        this.index = index;
    }

    /**
     * Creates a new Column instance with index 0 and no status flags.
     * @param meta ColumnMeta instance describing this column
     * @param categories Categories that make up the discrete values of this column. If this is a continuous column, categories may be null.
     * @param data The column data as doubles
     */
    public DataColumn(ColumnMeta meta, List<Category> categories, double[] data) {
        this(meta, categories, DataArray.of(data), new LinkedHashSet<Status>(), 0);
    }

    /**
     * Creates a new Column instance with status flags set.
     * @param meta ColumnMeta instance describing this column.
     * @param categories Categories that make up the discrete values of this column.  If this is a continuous column, categories may be null.
     * @param data The column data as doubles
     * @param status A set of column status flags
     */
    public DataColumn(ColumnMeta meta, List<Category> categories, double[] data, Set<Status> status) {
        this(meta, categories, DataArray.of(data), status, 0);
    }

    /**
     * @return a copy of this column object
     */
    public DataColumn copy() {
        // The copy shares this DataArray rather than duplicating it.
        return copyWithData(data);
        }

    public DataColumn copyWithData(DataArray data) {
        // This is a shallow copy. Category objects, whose sort index and aggregation type are
        // mutable, are shared. The status set is copied, meta is shared, and parent is carried
        // over.
        List<Category> catCopy = this.categories != null ? new ArrayList<>(this.categories) : null;

        return new DataColumn(this.meta, catCopy, data, new LinkedHashSet<>(this.status), this.index).setParent(parent);
    }

    public DataColumn copyWithNewDataAndCategories(double[] newData, List<Category> newCategories) {

        DataArray newDataArray = DataArray.of(newData);

        return new DataColumn(this.meta, newCategories, newDataArray, new LinkedHashSet<>(this.status), this.index).setParent(parent);
    }

    /**
     * rowsToRemove must hold distinct, in-range indices. Otherwise the new length is wrong and
     * filling it fails. With 5 rows and {1, 3} removed, rows 0, 2 and 4 remain. contains runs once
     * per row, so a Set keeps each lookup constant.
     */
    public DataColumn copyWithoutRows(Collection<Integer> rowsToRemove) {
        double[] newData = new double[this.rowCount() - rowsToRemove.size()];

        int newDataIdx = 0;
        PrimitiveIterator.OfDouble dataIt = this.getDataArray().iterator();

        for (int rowIdx = 0; rowIdx < this.rowCount(); rowIdx++) {
            if (rowsToRemove.contains(rowIdx)) {
                // The iterator must advance for skipped rows too, or it falls out of step with
                // rowIdx.
                dataIt.next(); // consume item
            } else {
                newData[newDataIdx] = dataIt.next();
                newDataIdx++;
            }
        }

        return copyWithData(DataArray.of(newData));
    }

    /**
     * Checks if this is a composite field, that is, whether it has more than one field id.
     * 
     * @return true if there are nested columns, false othewise.
     * 
     * @see #getNestedDataColumns()
     */
    public boolean hasNestedDataColumns(){
        return getMeta().getFieldIds().size() > 1;
    }

    /**
     * Returns the nested data columns for this instance.
     * 
     * @return the nested data columns for this instance.
     * 
     * @see #hasNestedDataColumns()
     */
    public List<DataColumn> getNestedDataColumns(){
        // Built once and cached. setNestedFields after the first call does not change the result.
        if(nestedColumns != null){
            return nestedColumns;
        }
        else{
            nestedColumns = new ArrayList<>();
            List<String> fieldIds = getMeta().getFieldIds();

            // Single-field columns cache an empty list.
            if(fieldIds.size() <= 1){
                return nestedColumns;
            }

            List<String> fieldLabels = getMeta().getFieldLabels();
            Map<String, String> uniqueIds = getMeta().getUniqueIds();
            Map<String, List<Tuple<String, Double>>> conceptsMap = getMeta().getConceptsMap();

            for(int i = 0; i < fieldIds.size(); i++){
                String uniqueId = uniqueIds.get(fieldIds.get(i));
                List<Tuple<String, Double>> concepts = conceptsMap.get(uniqueId);

                // A field without a mapping still gets a nested column, with no concepts.
                if (uniqueId == null || concepts == null) {
                    LOG.warn("Unable to map nested field id to a set of concepts. " + //$NON-NLS-1$
                    	"Continuing with an empty set.");                    //$NON-NLS-1$
                    concepts = Collections.emptyList();
                }

                // fieldLabels must be at least as long as fieldIds.
                nestedColumns.add(buildNestedCol(fieldIds.get(i), fieldLabels.get(i),
                        concepts, getSubfieldCategories(i),
                        getSubfieldDataArray(i), i));
            }

            return nestedColumns;
        }
    }

    private List<Category> getSubfieldCategories(int index) {
        List<Category> subfieldCats = new ArrayList<>();
        // Levels absent from the nested fields give no categories.
        if (nestedCategories.size() > index) {
            subfieldCats = new ArrayList<>(nestedCategories.get(index));
        }
        return subfieldCats;
    }

    private DataArray getSubfieldDataArray(int index) {
        DataArray subfieldDataArray = DataArray.of(new double[0]);
        // Levels absent from the nested fields give a zero-length array.
        if (nestedDataArrays.size() > index) {
            subfieldDataArray = nestedDataArrays.get(index);
        }
        return subfieldDataArray;
    }

    private DataColumn buildNestedCol(String fieldId, String fieldLabel,
            List<Tuple<String, Double>> concepts, List<Category> categories, DataArray dataArray, int i) {

        ColumnMeta meta = new ColumnMeta(fieldId, fieldLabel,
                this.getMeta().getType(), this.getMeta().getAggregationType(),
                concepts, Collections.emptyList(), Collections.emptyList(),
                Collections.emptyMap(), Collections.emptyMap());
        // The nested column shares this column's status set and index. Adding a status to it also
        // changes this column.
        DataColumn newCol = new DataColumn(meta, categories, dataArray,
                this.getStatus(), this.index).setParent(this);

        return newCol;
    }

    /**
     * Returns the count of categories associated with this Column, if this is a categorical Column.  If the Column does not have any
     * defined categories, then this will return -1.
     * @return The number of categories defined for the Column or -1 if not defined.
     */
    public int getCategoryCount() {
        return this.categories != null ? this.categories.size() : -1;
    }

    public int getNonEmptyCategoryCount() {
        if (this.categories == null)
            return -1; 

        // Counts distinct data values, which assumes the data holds category positions. Any
        // missing-value marker in the data counts as one more.
        return (int) this.data.stream().distinct().count();
    }

    public List<Category> getCategories() {
        return this.categories;
    }

    public Category getCategory(int index) {
        return this.categories.get(index);
    }

    /**
     * Returns the category for the value at the given index
     * @param index
     * @return The Category instance
     */
    public Category getCategoryByDataIndex(int index) {
        // The data value is truncated to an int and used as a list position. A missing or
        // out-of-range value cannot resolve to a category.
        return this.categories.get((int) this.data.value(index));
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public void setData(DataArray data) {
        this.data = data;
    }

    /**
     * Adds a category to this column's categories.
     * @param category
     */
    public void addCategory(Category category) {
        this.categories.add(category);
    }

    /**
     * Reorders the elements of this column.
     * @param rowOrder -- An int[] object giving the new ordering of the column.
     * @return A new column object with the same metadata as <code>this</code> and reordered data.
     */
    public DataColumn reorder(int[] rowOrder) {
        // The array is sized from the data, not from rowOrder. If rowOrder is shorter, trailing
        // entries stay 0.0. rowOrder [2,0,1] on [a,b,c] gives [c,a,b].
        double[] newData = new double[data.size()];

        for(int i = 0; i < rowOrder.length; i++) {
            newData[i] = getValue(rowOrder[i]);
        }

        DataColumn column = copyWithData(DataArray.of(newData));

        return column;

    }

    /**
     * Returns a value at a given row
     * @param row The row number
     * @return The value at the row in the column
     */
    public double getValue(int row) {
        return this.data.value(row);
    }

    /**
     * Replaces this Column's data using the given function
     * @param replacementFunction A Function that applies a transformation on Column values
     * @return A reference to this Column instance
     */
    public DataColumn replaceValues(final DoubleUnaryOperator replacementFunction) {
        final double[] newData = new double[data.size()];
        for (int i = 0; i < newData.length; i++) {
            newData[i] = replacementFunction.applyAsDouble(data.value(i));
        }
        // Unlike the BiFunction variant, this changes this column in place. Copies that shared the
        // old DataArray keep the old values.
        this.data = DataArray.of(newData);
        return this;
    }

    /**
     * Creates a copy of this Column with its data transformed by the given function
     * @param replacementFunction A Function that applies a transformation on Column values, given the row index and value
     * @return A new Column instance holding the replaced values
     */
    public DataColumn replaceValues(final BiFunction<Integer, Double, Double> replacementFunction) {
        final double[] newData = new double[data.size()];
        for (int i = 0; i < newData.length; i++) {
            newData[i] = replacementFunction.apply(i, data.value(i));
        }
        return copyWithData(DataArray.of(newData));
    }

    /**
     * Returns a 'data pass' with the given consumer
     * @param function The consumer to apply to the data pass
     * @return The applied function
     */
    public <T extends DoubleConsumer> T dataPass(final T function) {
        // The consumer sees values in row order.
        this.data.iterator().forEachRemaining(function);
        return function;
    }

    /**
     * Retrieves the meta-data associated with this object
     * @return A ColumnMeta object for the desired column
     */
    public ColumnMeta getMeta() {
        return this.meta;
    }

    /**
     * Returns the id of the column, uniquely identifying this column
     * @return The column id
     */
    public String getId() {
        return this.meta.getId();
    }

    /**
     * Returns the index of this column
     * @return The index of the column
     */
    public int getIndex() {
        return this.index;
    }

    /**
     * Returns the label of the column
     * @return A free-text label
     */
    public String getLabel() {
        return this.meta.getLabel();
    }

    /**
     * Returns the type of the column, <code>CATEGORICAL</code> or <code>NUMERICAL</code>
     * @return The column data type
     */
    public FieldType getType() {
        return this.meta.getType();
    }

    public AggregationType getAggregationType() {
        return this.meta.getAggregationType();
    }

    /**
     * Provides a count of the rows of data in the column
     * @return The number of rows in the column
     */
    public int rowCount() {
        return this.data.size();
    }

    public Set<Status> getStatus() {
        return this.status;
    }

    /**
     * Checks if this Column has the given Status.
     * @param status
     * @return TRUE if this Column has the given status; otherwise, FALSE.
     */
    public boolean hasStatus(final Status status) {
        return this.status.contains(status);
    }

    /**
     * Adds a status to the Column's set of status items.
     * @param status The status value to be added
     * @return This Column instance
     */
    public DataColumn addStatus(final Status status) {
        this.status.add(status);
        return this;
    }

    public DataArray getDataArray() {
        return this.data;
    }

    public SummaryData getSummaryData() {
        return this.summary;
    }

    /**
     * Checks other double[] for value equality.
     * @param expected The values to compare against the column data
     * @return True if the contents of this column's data array and the input array are equal in value, and false otherwise
     */
    public boolean valuesSame(double[] expected) {
        if (expected.length != rowCount())
            return false;
        for (int i = 0; i < expected.length; i++) {
            final double a = expected[i];
            final double b = getValue(i);
            // Two missing values at the same position count as equal. Any other pair must pass
            // NumericUtils.equals.
            if ((!NumericUtils.isMissingValue(a) || !NumericUtils.isMissingValue(b)) && !NumericUtils.equals(a, b)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the id of the column
     */
    @Override
    public String toString() {
        return meta.getId();
    }

    /**
     * @return a reference to the parent column if this is a nested column or throws an {@link IllegalStateException} if not
     */
    public DataColumn getParent() {
        // Top-level columns have no parent unless one was set, and copies inherit the parent.
        if (parent == null) {
            throw new IllegalStateException("Attempting to access the parent column of a nested column but the parent has not been set.");        //$NON-NLS-1$
        }
        return parent;
    }

    /**
     * Sets the parent of the column
     */
    public DataColumn setParent(final DataColumn parent) {
        this.parent = parent;
        return this;
    }

    /**
     * _1 holds the categories per level and _2 the matching arrays, as produced by
     * buildNestedCategories. Call this before the first getNestedDataColumns.
     */
    public void setNestedFields(final Tuple<List<Set<Category>>, List<DataArray>> nestedFields) {
        this.nestedCategories = nestedFields._1;
        this.nestedDataArrays = nestedFields._2;
    }
}
