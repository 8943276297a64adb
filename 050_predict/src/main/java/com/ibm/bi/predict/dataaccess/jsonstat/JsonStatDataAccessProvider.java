package com.ibm.bi.predict.dataaccess.jsonstat;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.DataIterator;
import com.ibm.bi.predict.dataaccess.Decorator;
import com.ibm.bi.predict.dataaccess.types.FieldType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class to provide methods to access the data in a JSON object
 *
 */
public class JsonStatDataAccessProvider implements DataAccessProvider {

	/* Raw dataset array */
	private double[] data;

	/* The meta data of the dataset stored in the JSON object */
	private JsonStatMetaData metadata;

	/* The time dimensions */
	private JsonStatDimension[] timeDims;

	/* The series dimensions */
	private JsonStatDimension[] seriesDims;


	/**
	 * Creates a new JsonStatDataAccessProvider object to access a sources data set.
	 *
	 * @param data the raw dataset array
	 * @param time the time information
	 * @param seriesHierarchy the series hierarchy information
	 */
	public JsonStatDataAccessProvider(double[] data, JsonStatTime time, JsonStatSeriesHierarchy seriesHierarchy) {
		this.data = data;
		this.timeDims = time.getDimensions();
		this.seriesDims = seriesHierarchy.getDims();
		this.metadata = buildMetaData();
	}
	
	/**
	 * Builds the metadata for this dataset.
	 *
	 * @return the metadata for this dataset
	 */
	private JsonStatMetaData buildMetaData() {
		List<JsonStatField> fields = new ArrayList<>();
		// Time dimensions take columns 0 to t-1 and series dimensions follow. The metric value is
		// the last column: with 1 time and 2 series dimensions, it is column 3.
		// JsonStatDataIterator emits row values in this same order.
		int columnIndex = addFields(fields, timeDims, 0, FieldType.CATEGORICAL);
		columnIndex += addFields(fields, seriesDims, columnIndex, FieldType.CATEGORICAL);
		fields.add(new JsonStatField(columnIndex, "_metric_values_", FieldType.NUMERICAL, null));
		return new JsonStatMetaData(getRowCount(), fields);
	}

	@Override
	public JsonStatMetaData getMetaData() {
		return metadata;
	}

	@Override
	public DataIterator getDataIterator() {
		// The product of these sizes must equal the data length for every position to decode to
		// valid categories.
		int[] timeDimSizes = Arrays.stream(timeDims).mapToInt(d -> d.getCategories().length).toArray();
		int[] seriesDimSizes = Arrays.stream(seriesDims).mapToInt(d -> d.getCategories().length).toArray();
		return new JsonStatDataIterator(data, timeDimSizes, seriesDimSizes);
	}

	@Override
	public Decorator getDecorator() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void close() {
		// Iterators created earlier keep their own data reference. After this call isReleased
		// returns true.
		this.data = null;
		this.metadata = null;
		this.timeDims = null;
		this.seriesDims = null;
	}

	public boolean isReleased() {
		return (this.data == null && this.metadata == null && this.timeDims == null && this.seriesDims == null);
	}

	private int getRowCount() {
		// One row per data cell. Example: 12 time categories times 3 series categories gives 36
		// rows. With no dimensions the product is 1.
		return getDimsWeight(timeDims) * getDimsWeight(seriesDims);
	}

	private static int getDimsWeight(JsonStatDimension[] dims) {
		int weight = 1;
		for (int fieldIndex=0; fieldIndex<dims.length; fieldIndex++) {
			weight *= dims[fieldIndex].getCategories().length;
		}
		return weight;
	}

	/**
	 * Adds dimensions to the list of fields.
	 *
	 * @param fields the list of fields for the data source
	 * @param dims the dimensions to add to the fields
	 * @param startingColumn the column index to start with
	 * @param type the field type
	 * @return the number of fields added
	 */
	public static int addFields(List<JsonStatField> fields, JsonStatDimension[] dims, int startingColumn, FieldType type) {
		int columnIdx = startingColumn;
		for (int fieldIndex=0; fieldIndex<dims.length; fieldIndex++) {
			fields.add(new JsonStatField(columnIdx++, dims[fieldIndex].getId(), type,
					dims[fieldIndex].getCategories()));
		}
		// Returns the count added, not the next free column; the caller adds it to the start.
		return dims.length;
	}

}
