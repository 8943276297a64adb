package com.ibm.bi.predict.dataaccess.csv;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.Decorator;
import com.ibm.bi.predict.dataaccess.types.FieldType;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses the whole CSV into memory at construction. Categorical cells are stored as their
 * first-seen category index.
 */
public class CSVDataAccessProvider implements DataAccessProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger( CSVDataAccessProvider.class );

    private CSVMetaData metadata;
    private List<CSVDataRow> data = new ArrayList<>();

    /**
     * Loads a plain (not zipped) CSV file.
     *
     * @param dataPath path of the CSV file
     * @throws IOException          if the path cannot be found
     * @throws CSVBadDataException if the data is not parsable
     */
    public CSVDataAccessProvider(String dataPath)
        throws IOException, CSVBadDataException
    {
        this(dataPath, false);
    }

    /**
     * @param dataPath  path of the CSV file, or of the zip file containing it
     * @param isZipFile whether {@code dataPath} is a zip file
     * @throws IOException         if the path cannot be found
     * @throws CSVBadDataException if the data is not parsable
     */
    public CSVDataAccessProvider(String dataPath, boolean isZipFile)
        throws IOException, CSVBadDataException
    {
        // All reading and parsing happens here, so a constructed instance already holds every row.
        load(dataPath, isZipFile);
    }

    private void load(String dataPath, boolean isZipFile) throws IOException, CSVBadDataException {
        // Both resources are closed in the finally block, including when parsing throws
        // CSVBadDataException.
        ZipFile zipFile = null;
        BufferedReader bufferReader = null;
        try{
            if (isZipFile) {
                zipFile = new ZipFile(dataPath);
            }
            bufferReader = getDataReader(dataPath, zipFile, isZipFile);

            //Parse Data and store it in memory
            generateDataAndMetadata(bufferReader);
        }
        catch(IOException e){
            LOGGER.error("An error occurred while loading data file", e);
            // Only IOException is wrapped. CSVBadDataException is unchecked and propagates
            // unchanged.
            throw new IOException("An error occurred while loading data file", e);
        }
        finally{
            if (zipFile != null){
                zipFile.close();
            }
            if (bufferReader != null){
                bufferReader.close();
            }
        }
    }

    private List<CSVField> makeCSVFields(
        final List<String> ids,
        final List<FieldType> types,
        List<Map<String, Integer>> catMaps
    ) {
        final List<CSVField> fields = new ArrayList<>();

        // Field i describes column i of every row array.
        for (int i = 0; i < ids.size(); i++) {
            final CSVField field = new CSVField(
                i,
                ids.get(i),
                types.get(i),
                this.invert(catMaps.get(i))
            );

            fields.add(field);
        }

        return fields;
    }

    private String[] invert(final Map<String, Integer> map) {
        // A column with no categories gets null, and CSVField then reports -1 categories. This
        // covers numeric columns and columns with only missing values.
        if (map.isEmpty()) return null;

        final String[] result = new String[map.size()];

        // Indices were assigned as the map size at insertion, so they fill 0..size-1 exactly. For
        // example, {"b"=0, "a"=1} becomes ["b", "a"].
        map.forEach((s, i) -> result[i] = s);

        return result;
    }

    private double[] processDataRow(
        String line,
        List<FieldType> types,
        List<Map<String, Integer>> catMaps,
        final int rowNumber
    ) {
        // rowNumber is the file line number, where the header is line 1. It is used only in error
        // messages.
        List<String> valueStrings = CSVUtils.splitIntoFields(line,rowNumber);

        // Every row must have exactly as many fields as the header.
        if( valueStrings.size() != types.size()) {

            throw new CSVBadDataException(
                "Expected " + types.size() + " columns for each row, but found " + valueStrings.size() + " at line #" + rowNumber
            );
        }
        List<Double> values = new ArrayList<>();

        for (int columnIndex = 0; columnIndex < valueStrings.size(); columnIndex++) {
            String valueString = valueStrings.get(columnIndex);

            // Missing cells become NaN in any column and do not fix the column's type.
            if( CSVUtils.isMissing(valueString)) {
                // TODO: Integer masks?
                values.add(Double.NaN);
            }
            else {
                // A column's type is decided by its first non-missing value and is not rechecked
                // later. After that, a numeric-looking string in a categorical column is just
                // another category.
                FieldType fieldType = getFieldType(columnIndex, types, valueString);

                if (fieldType == FieldType.CATEGORICAL) {
                    Integer categoryIndex = getCategoryIndex(columnIndex, valueString, catMaps);

                    // The category index is stored as a double alongside the numeric values.
                    values.add((double) categoryIndex);
                } else {
                    values.add(CSVUtils.getDouble(valueString));
                }
            }

        }
        double[] dataRow = new double[values.size()];
        for (int i = 0; i < values.size(); i++){
            dataRow[i] = values.get(i);
        }
        return dataRow;
    }

    /**
     * A new category gets the current map size as its index, so indices follow first appearance.
     * For example, "red", "blue", "red" gives 0, 1, 0.
     */
    private Integer getCategoryIndex(
        final int columnIndex,
        final String category,
        final List<Map<String, Integer>> catMaps
    ) {
        // TODO : Need to handle Categorical values better
        return catMaps.get(columnIndex).computeIfAbsent(category, k -> catMaps.get(columnIndex).size());
    }

    /**
     * Changes the shared types list: the first inferred type is stored and reused for later rows.
     */
    private FieldType getFieldType(int columnIndex, List<FieldType> types, String valueString) {
        FieldType fileType = types.get(columnIndex);
        if( fileType == null) {
            if( CSVUtils.isNumeric(valueString)) {
                fileType = FieldType.NUMERICAL;
            }
            else {
                fileType = FieldType.CATEGORICAL;
            }
            types.set(columnIndex,fileType);
        }
        return fileType;
    }

    private List<String> processHeader(String firstLine) throws CSVBadDataException {
        List<String> ids = new ArrayList<>();

        if (firstLine == null) {
            LOGGER.error("No lines in file");
            throw new CSVBadDataException("No lines in file");
        }
        // The header is line 1 of the file.
        List<String> rowValues = CSVUtils.splitIntoFields(firstLine, 1);
        for (String rowValue : rowValues) {
            // Every header field must be present. A null header field makes the whole file
            // rejected.
            if ( rowValue == null) {
                LOGGER.error("Missing column header in file");
                throw new CSVBadDataException("Missing column header in file");
            }
            //Add column names
            ids.add(rowValue);
        }
        return ids;
    }

    @Override
    public CSVMetaData getMetaData() {
        // Returns null after close().
        return metadata;
    }

    @Override
    public CSVDataIterator getDataIterator() {
        // Each call gives a new iterator that starts at row 0 over the shared row list.
        return new CSVDataIterator(data);
    }

    @Override
    public Decorator getDecorator() {
        // This provider cannot write metadata back.
        throw new UnsupportedOperationException();
    }

    /** Get Buffered Data Reader for the input file
     *
     * @param dataPath path of the input file
     * @param zipFile the opened zip file, if {@code isZipFile} is set
     * @param isZipFile whether to read the first entry of {@code zipFile}
     * @return BufferedReader object
     * @throws IOException if the input cannot be opened
     */
    private BufferedReader getDataReader(String dataPath, ZipFile zipFile, boolean isZipFile) throws IOException {
        if(isZipFile){
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            // Only the first entry of the zip is read. An empty zip makes nextElement throw
            // NoSuchElementException.
            ZipEntry entry = entries.nextElement();
            InputStream inStream = zipFile.getInputStream(entry);
            // The charset is given explicitly, so decoding does not depend on the platform
            // default.
            return new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
        }else {
            Reader fileReader = new InputStreamReader(new FileInputStream(dataPath), "UTF-8");
            return new BufferedReader(fileReader);
        }
    }

    /** Parse the raw data and generate input metadata
     *
     * @param bufferReader reader over the CSV content
     * @throws IOException if reading fails
     */
    private void generateDataAndMetadata(BufferedReader  bufferReader) throws IOException{
        //Get data header into fields
        String line = bufferReader.readLine();
        // A null first line means the file is empty. processHeader rejects that.
        List<String> ids = processHeader(line);

        //Initialize fieldTypes as null, these inputs will be used to infer input types of the input data.
        List<FieldType> types = new ArrayList<>();
        //Maps Categorical variables values to an index.
        List<Map<String, Integer>> categoricalFieldValues = new ArrayList<>();
        // A null type means the type is not yet known. Each column gets its own category map.
        for (int columnIndex = 0; columnIndex < ids.size(); columnIndex++) {
            types.add(null);
            categoricalFieldValues.add(new HashMap<>());
        }

        //Process data
        int row = 1;
        // Reading stops at the first blank line. Any lines after it are ignored.
        while( (line = bufferReader.readLine()) != null
            && !line.trim().isEmpty() )
        {
            // The pre-increment makes the first data row number 2, matching its line in the file.
            data.add(new CSVDataRow(processDataRow(line, types, categoricalFieldValues, ++row)));
        }

        //Make CSVField objects to be used.
        final List<CSVField> fields = makeCSVFields(ids, types, categoricalFieldValues);

        //Generate Metadata
        metadata = new CSVMetaData(data.size(), fields);
    }

    @Override
    public void close() {
        // Drops both references. Afterwards isReleased() is true and getMetaData() returns null.
        data = null;
        metadata = null;
    }

    /**
     * @return whether the data and metadata have been released
     */
    public boolean isReleased() {
        return data == null &&  metadata == null;
    }

}
