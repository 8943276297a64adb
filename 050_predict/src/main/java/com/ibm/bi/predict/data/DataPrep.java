/*
 * Turns the fields chosen from a DataAccessProvider into a target DataColumn and a list of driver
 * DataColumns, then lets callers transform, filter and package them. The constructor only
 * validates indexes. The data is read lazily, either by an explicit readData call with filters or
 * by ensureDataRead, which most accessors call and which reads all columns while drivers is still
 * null. Reading releases the provider unless RELEASE_PROVIDER is false, after which a second
 * readData would have no provider. Status and error messages collect failures such as running out
 * of memory, and buildResult and makeFrame package the current state, with the frame placing the
 * target first.
 */
package com.ibm.bi.predict.data;

import com.ibm.bi.predict.data.store.DataArray;
import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.exceptions.BadParametersException;
import com.ibm.bi.predict.result.DataPrepResult;
import com.ibm.bi.predict.result.Message;
import com.ibm.bi.predict.result.MessageCode;
import com.ibm.bi.predict.result.StatusCode;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.ibm.bi.predict.utils.Tuple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class DataPrep {

	/**
	 * This is set to null once releaseProvider releases it.
	 */
	DataAccessProvider provider;
	final boolean hasTarget;
	private DataColumn target;
	/**
	 * This stays null until the data is read, and ensureDataRead uses that as its signal, so it
	 * must never be reset to null afterwards.
	 */
	private List<DataColumn> drivers;
	/**
	 * This is filled as a side effect of isDegenerate, not by reading.
	 */
	private List<DataColumn> degenerate = new ArrayList<>();
	private List<Message> warningMessages = new ArrayList<Message>();
	private List<Message> errorMessages = new ArrayList<Message>();
	private StatusCode status = StatusCode.SUCCESS;
	private DataContext context;
	private Optional<Integer> targetIndex;
	private int[] driversIndexes;

	private static final Logger LOG = PredictLoggerFactory.getLogger(DataPrep.class);

	public DataPrep(DataAccessProvider provider, DataContext context, Optional<Integer> targetIndex, int[] driversIndexes) {
		this.provider = provider;
		this.hasTarget = targetIndex.isPresent();
		this.context = context;
		// targetIndex is assigned before checkDriverIndices runs because that check compares each
		// driver with it.
		this.targetIndex = targetIndex;
		this.driversIndexes = driversIndexes;
		MetaData meta = provider.getMetaData();
		final int fieldCount = meta.fieldCount();

		// The target index is checked against the provider's field count; with 5 fields only 0 to
		// 4 are accepted.
		targetIndex.ifPresent(ti -> {
			if (ti < 0 || ti >= fieldCount)
				throw new BadParametersException("Invalid target index");
		});

		checkDriverIndices(fieldCount);
	}

	public static DataFrame makeWithoutPreparation(DataAccessProvider provider, DataContext context, Optional<Integer> targetIndex, int[] driversIndexes) {
		return new DataPrep(provider, context, targetIndex, driversIndexes)
				.makeFrame();
	}

	private void checkDriverIndices(int fieldCount) {
		// The checks run in the order range, duplicate, then target: with 5 fields and target 0,
		// drivers [1, 3, 3] fail at the second 3 as a duplicate, while [0, 2] fail because 0 is
		// the target.
		Set<Integer> observed = new HashSet<>();
		for(int idx : driversIndexes) {
			if(idx < 0 || idx >= fieldCount) {
				throw new BadParametersException("Invalid factor index");
			}
			if (!observed.add(idx)) {
				throw new BadParametersException("Duplicate potential drivers included in parameters");
			}
			if (idx == targetIndex.orElse(-1)) {
				throw new BadParametersException("Target included in potential drivers");
			}
		}
	}

	/**
	 * Returns a DataPrepResult which represents the current state of this {@code DataPrep} class.
	 *
	 * @return DataPrepResult
	 */
	public DataPrepResult buildResult() {
		// Without a target no read is forced here, and a failed status skips the read so that the
		// failure is reported instead of retried.
		if (hasTarget && !status.equals(StatusCode.FAILURE)) {
			ensureDataRead();
		}
		DataPrepResult dataPrepResult = new DataPrepResult(status, this);

		List<Message> warnings = new ArrayList<>();
		// Errors and stored warnings are added to the result before the failure check, so a failed
		// result still carries them but none of the computed warnings below.
		List<Message> errors = getErrorMessages();

		dataPrepResult.addErrorMessages(errors);
		dataPrepResult.addWarningMessages(getWarningMessages());

		if (dataPrepResult.getStatus().equals(StatusCode.FAILURE)) {
			return dataPrepResult;
		}

		// The checks below run only on success, and their warnings are appended after the stored
		// ones.
		if (hasTarget && targetColumn().rowCount() < 1) {
			Message message = new Message(MessageCode.ALL_MISSING, context.getLocale(DataContext.LOCALE));
			warnings.add(message);
		}

		if (hasTarget && targetColumn().getStatus().contains(DataColumn.Status.ZERO_INFLATED)) {
			List<String> columnIds = new ArrayList<>();
			columnIds.add(targetColumn().getId());
			Message message = new Message(MessageCode.TARGET_TRANS_ZERO, columnIds, context.getLocale(DataContext.LOCALE));
			warnings.add(message);
		}

		// A missing SAMPLED_DATA counts as false, so a context built without addParamsInfo or a
		// sampledData parameter produces no warning.
		boolean sampledData = context.getBoolean(DataContext.SAMPLED_DATA, false);
		if (sampledData) {
			Message message = new Message(MessageCode.SAMPLED_DATA, context.getLocale(DataContext.LOCALE));
			warnings.add(message);
		}

		dataPrepResult.addWarningMessages(warnings);

		return dataPrepResult;
	}

	/**
	 * The first call triggers a full read; a list fetched earlier is not updated by later
	 * replaceDrivers or retainDrivers calls, because they assign a new list.
	 */
	public List<DataColumn> driverColumns() {
		ensureDataRead();
		return drivers;
	}

	/**
	 * This does not force a read, and it holds only the columns that isDegenerate has flagged so
	 * far.
	 */
	public List<DataColumn> degenerateColumns() {
		return degenerate;
	}

	public DataFrame makeFrame() {
		ensureDataRead();
		List<String> names = new ArrayList<>();
		List<DataColumn.ColumnMeta> metas = new ArrayList<>();
		List<Integer> cats = new ArrayList<>();

		List<DataColumn> columns = new ArrayList<>();
		// The target goes first so that DataFrame's index-0 target rule and getDriversIndexes line
		// up with these positions.
		if (hasTarget)
			columns.add(target);
		columns.addAll(drivers);
		columns.forEach(c -> {
			names.add(c.getMeta().getId());
			metas.add(c.getMeta());
			cats.add(c.getCategoryCount());
		});
		// Each column's DataArray is passed on as is, in the same order as metas and cats.
		DataArray[] columnArray = columns.stream().map(DataColumn::getDataArray).toArray(DataArray[]::new);
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("Creating DataFrame:%n%n%s%n%s", names, Arrays.deepToString(columnArray)));
		}
		return new DataFrame(metas, cats, columnArray, hasTarget);
	}

	public List<DataColumn.ColumnMeta> getColumnMeta() {
		ensureDataRead();
		List<DataColumn> columns = new ArrayList<DataColumn>();
		if (hasTarget) {
			columns.add(target);
		}
		columns.addAll(drivers);

		return columns.stream().map(dc -> dc.getMeta()).collect(Collectors.toList());
	}

	public DataPrep readData(BiPredicate<Integer, MetaData> columnFilter, BiPredicate<Double, FieldType> targetValueFilter) {
		MetaData metaData = provider.getMetaData();
		logFieldTypes(metaData);

		// Only drivers are filtered; the target is always kept and placed first, so target 2 with
		// drivers [0, 4, 5] and 4 rejected gives [2, 0, 5].
		final IntStream filteredDrivers = IntStream.of(driversIndexes).filter(i -> columnFilter.test(i, metaData));
		final int[] desiredColumns = hasTarget ?
				IntStream.concat(IntStream.of(targetIndex.get()), filteredDrivers).toArray() :
					filteredDrivers.toArray();

		// The builder is addressed by position in desiredColumns, not by field index, which is why
		// assembleDataColumns passes c.
		ColumnDataBuilder columnDataBuilder = new ColumnDataBuilder(provider, desiredColumns, targetIndex, targetValueFilter, context.getInt(DataContext.ALLOCATION_TIMEOUT, 10000));
		assembleDataColumns(metaData, desiredColumns, columnDataBuilder);
		// The provider is released after assembly even if a column failed to allocate.
		releaseProvider();
		return this;
	}

	private void assembleDataColumns(MetaData metaData, int[] desiredColumns, ColumnDataBuilder columnDataBuilder) {
		// Creating drivers here marks the data as read for ensureDataRead, even when the loop
		// stops early.
		drivers = new ArrayList<>(desiredColumns.length);
		for (int c = 0; c < desiredColumns.length; c++) {
			final int index = desiredColumns[c];
			DataColumn.ColumnMeta columnMeta = new DataColumn.ColumnMeta(
					metaData.getFieldIdentifier(index),
					metaData.getFieldDisplayLabel(index),
					metaData.getFieldType(index),
					metaData.getFieldAggregation(index),
					metaData.getConcepts(index),
					metaData.getFieldIdentifiers(index),
					metaData.getFieldDisplayLabels(index),
					metaData.getUniqueIdentifiersMap(index),
					metaData.getConceptsMap()
					);
			List<Category> categories = columnDataBuilder.buildCategories(c);

			// An empty result stops the loop at once, leaving drivers, and possibly the target,
			// with only the columns built before it, and setting the status to FAILURE.
			Optional<double[]> columnData = columnDataBuilder.buildData(c);
			if (!columnData.isPresent()) {
				errorMessages.add(new Message(MessageCode.INSUFFICIENT_MEMORY, context.getLocale(DataContext.LOCALE)));
				status = StatusCode.FAILURE;
				break;
			}

			DataColumn col = new DataColumn(columnMeta, categories, columnData.get(), c);

			// Nested arrays may not follow the parent's row order, so they are realigned against
			// this column's data before being attached.
			if (col.hasNestedDataColumns()) {
				Tuple<List<Set<Category>>, List<DataArray>> nestedInfo = columnDataBuilder.buildNestedCategories(c);
				List<DataArray> adjustedNested = adjustDataArray(nestedInfo._2, columnData.get());
				col.setNestedFields(Tuple.of(nestedInfo._1, adjustedNested));
			}

			// Only the target's field index can match here, since checkDriverIndices rejects the
			// target among the drivers; every other position becomes a driver, in filtered order.
			if (hasTarget && targetIndex.isPresent() && targetIndex.get() == index) {
				target = col;
			} else {
				drivers.add(col);
			}
		}
	}

	/**
	 * This method is needed to allow the reuse of nested categories when the row orders of the parent and nested are different.
	 * For instance, the parent category can be [1, 2, 1, 2] while the nested can be ["A", "A", "B", "B"]. In this situation we
	 * have to recreate the nested and try to keep them in the correct order of the parent by using the parent data values as an
	 * index to map into. The resulting nested would now be ["A", "B", "A", "B"].
	 *
	 * @param nestedDataArrays the nested data arrays
	 * @param parentData the data of the parent column
	 * @return the nested data arrays in the row order of the parent
	 */
	private List<DataArray> adjustDataArray (List<DataArray> nestedDataArrays, double[] parentData) {
		// Equal lengths are taken as already aligned, and get(0) requires at least one nested
		// array.
		if (parentData.length == nestedDataArrays.get(0).size()) {
			return nestedDataArrays;
		} else {
			return nestedDataArrays.stream().map(v -> {
				double[] newData = new double[parentData.length];
				for (int j = 0; j < parentData.length; j++) {
					// Each parent value is truncated to an int and used as a row of the nested
					// array, so parent values must lie in [0, nested size).
					newData[j] = v.value((int) parentData[j]);
				}
				return DataArray.of(newData);
			}).collect(Collectors.toList());
		}
	}

	private void releaseProvider() {
		// This defaults to true, so only a context that stores false keeps the provider open.
		if (context.getBoolean(DataContext.RELEASE_PROVIDER, true)) {
			provider.release();
			provider = null;
		}
	}

	private void logFieldTypes(MetaData metaData) {
		for (int i = 0; i < metaData.fieldCount(); i++) {
			// Category counts are looked up only for categorical fields.
			LOG.debug("Index: {}, Field: {}, type: {}, number of categories: {}", i, metaData.getFieldIdentifier(i), metaData.getFieldType(i), 
					metaData.getFieldType(i) == FieldType.CATEGORICAL ? metaData.getFieldCategories(i) : "n/a");
		}
	}

	public DataPrep replaceDrivers(UnaryOperator<DataColumn> columnTransform) {
		ensureDataRead();
		if(!drivers.isEmpty()) {
			// The first driver's length before the transform is the reference that every
			// transformed driver must match.
			int olength = drivers.get(0).rowCount();
			try{
				// Returning null from the transform drops that driver.
				drivers = drivers.stream()
						.map(columnTransform)
						.filter(Objects::nonNull)
						.collect(Collectors.toList());
			} catch(OutOfMemoryError e) {
				status = StatusCode.FAILURE;
				errorMessages.add(new Message(MessageCode.INSUFFICIENT_MEMORY, context.getLocale(DataContext.LOCALE)));
			}
			for (DataColumn driver : drivers) {
				// A transform that changes a column's length, for example from 100 rows to 98,
				// throws, since every column must stay row-aligned for DataFrame.
				if (driver.rowCount() != olength) {
					throw new IllegalStateException("Column transform changed driver column length for column " + driver.getId());
				}
			}
		}
		return this;
	}

	public DataPrep replaceTarget(UnaryOperator<DataColumn> columnTransform) {
		// Without a target this does nothing and does not even force a read.
		if(hasTarget) {
			ensureDataRead();
			int oldRowCount = target.rowCount();
			target = columnTransform.apply(target);
			if (oldRowCount != target.rowCount()) {
				throw new IllegalStateException("Column transform changed target column length");
			}
		}
		return this;
	}

	public DataPrep removeDegenerate() {
		// isDegenerate records each rejected column in degenerate as the filter runs.
		Predicate<DataColumn> degenerateFilter = c -> !isDegenerate(c);
		retainDrivers(degenerateFilter);
		return this;
	}

	public DataPrep retainDrivers(Predicate<DataColumn> columnFilter) {
		ensureDataRead();
		// Columns that fail the filter are dropped from drivers and are not recorded anywhere.
		drivers = drivers.stream()
				.filter(columnFilter)
				.collect(Collectors.toList());
		return this;
	}

	public boolean isDegenerate(DataColumn column) {
		if(column.hasStatus(DataColumn.Status.DEGENERATE)) {
			// Each call that finds DEGENERATE appends to the list, so testing the same column
			// twice lists it twice.
			degenerate.add(column);
			return true;
		} else {
			return false;
		}
	}

	public DataColumn targetColumn() {
		ensureDataRead();
		return target;
	}

	private void ensureDataRead() {
		if(drivers == null) { // hacky way to see if we've read the data yet
			// These filters accept every column and every value.
			readData((i, meta) -> true, (v, type) -> true);
		}
	}

	public void addWarningMessage(Message message) {
		this.warningMessages.add(message);
	}

	/**
	 * This returns the live list, not a copy; buildResult hands it to DataPrepResult as it is.
	 */
	public List<Message> getWarningMessages() {
		return warningMessages;
	}

	public void addErrorMessage(Message message) {
		this.errorMessages.add(message);
	}

	public List<Message> getErrorMessages() {
		return errorMessages;
	}

	public void setStatus(StatusCode status) {
		this.status = status;
	}

	public StatusCode getStatus() {
		return status;
	}
}
