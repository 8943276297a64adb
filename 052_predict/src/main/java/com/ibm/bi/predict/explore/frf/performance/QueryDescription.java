/*
 * Describes a query as target fields plus other fields and flattens them into a map of named
 * numeric features for the performance models. getAggregatedFieldValues records the database
 * provider, per-field type counts and widths, then join statistics summed over the distinct tables
 * the fields belong to. The increment and updateMax helpers seed each key with 0, so every feature
 * is present even when no field matches.
 */
package com.ibm.bi.predict.explore.frf.performance;

import com.ibm.bi.predict.explore.frf.datamodel.DatabaseProvider;
import com.ibm.bi.predict.explore.frf.datamodel.FieldCharacteristics;
import com.ibm.bi.predict.explore.frf.datamodel.TableCharacteristics;
import com.ibm.bi.predict.fastpattern.exceptions.FastPatternException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

public class QueryDescription {
	private final List<FieldCharacteristics> targets;
	private final List<FieldCharacteristics> other;

	public QueryDescription(List<FieldCharacteristics> targets, List<FieldCharacteristics> other) {
		this.targets = targets;
		this.other = other;
	}

	public List<FieldCharacteristics> targets() {
		return targets;
	}

	public List<FieldCharacteristics> other() {
		return other;
	}

	public Map<String, Object> getAggregatedFieldValues() {
		Map<String, Object> fieldCharacteristics = new HashMap<>();
		// The provider comes from the first target field, or from the first other field when there
		// are no targets.
		fieldCharacteristics.put(ModelCharacteristic.PROVIDER.toString(), getProvider());
		// This set accumulates the tables touched by the query
		Set<TableCharacteristics> tables = new HashSet<>();
		// aggregate the per-field counts and collect the tables of each field
		Stream.concat(other.stream(), targets.stream()).forEach(field -> {
			// Each count key is seeded at 0 and grows by 1 only when the field predicate is true;
			// a predicate that throws is wrapped in FastPatternException.
			increment(fieldCharacteristics, ModelCharacteristic.IS_CHAR_COUNT.toString(), 1, field::isChar);
			increment(fieldCharacteristics, ModelCharacteristic.IS_UNICODE_COUNT.toString(), 1, field::isUnicode);
			increment(fieldCharacteristics, ModelCharacteristic.IS_DATE_COUNT.toString(), 1, field::isDate);
			increment(fieldCharacteristics, ModelCharacteristic.IS_SIMPLE_NON_NUMERIC_COUNT.toString(), 1, field::isSimpleNonNumeric);
			increment(fieldCharacteristics, ModelCharacteristic.IS_UNUSUAL_COUNT.toString(), 1, field::isUnusual);
			// Every field adds 1 here, so this key holds the total number of fields across both
			// lists.
			increment(fieldCharacteristics, ModelCharacteristic.FILE_COUNT.toString(), 1);
			increment(fieldCharacteristics, ModelCharacteristic.TOTAL_WIDTH.toString(), field.width());
			// Example: widths 10, 40 and 25 give TOTAL_WIDTH 75 and MAX_WIDTH 40.
			updateMax(fieldCharacteristics, ModelCharacteristic.MAX_WIDTH.toString(), field.width());
			tables.addAll(field.tables());
		});
		// now add the table info we have accumulated
		fieldCharacteristics.put(ModelCharacteristic.TABLE_COUNT.toString(), tables.size());
		// The set keeps one entry per equal table, so a table shared by several fields counts once
		// in TABLE_COUNT and adds its join counts only once.
		for (TableCharacteristics table : tables) {
			increment(fieldCharacteristics, ModelCharacteristic.ONE_TO_N_COUNT.toString(), table.oneToManyCount());
			increment(fieldCharacteristics, ModelCharacteristic.N_TO_N_COUNT.toString(), table.manyToManyCount());
			increment(fieldCharacteristics, ModelCharacteristic.N_TO_ONE_COUNT.toString(), table.manyToOneCount());
			updateMax(fieldCharacteristics, ModelCharacteristic.MAX_SEPARATION.toString(), table.separation());

			// tBadJoins sums one-to-many and many-to-many joins, and tAllJoins adds many-to-one as
			// well: two tables with counts (1,0,3) and (0,2,1) in that order give tBadJoins 3 and
			// tAllJoins 7.
			increment(fieldCharacteristics, "tBadJoins", table.oneToManyCount());
			increment(fieldCharacteristics, "tBadJoins", table.manyToManyCount());
			increment(fieldCharacteristics, "tAllJoins", table.oneToManyCount());
			increment(fieldCharacteristics, "tAllJoins", table.manyToManyCount());
			increment(fieldCharacteristics, "tAllJoins", table.manyToOneCount());
		}

		return fieldCharacteristics;
	}

	private DatabaseProvider getProvider() {
		// When targets is empty, other must hold at least one field, since get(0) is called on it.
		if (targets.isEmpty())
			return getProvider(other.get(0).tables());
		return getProvider(targets.get(0).tables());
	}

	/**
	 * Returns the first provider in list order that is not UNKNOWN, or UNKNOWN when every table's
	 * provider is UNKNOWN or the list is empty.
	 */
	private DatabaseProvider getProvider(List<TableCharacteristics> tables) {
		for (TableCharacteristics t : tables) {
			if (t.provider() != DatabaseProvider.UNKNOWN)
				return t.provider();
		}
		return DatabaseProvider.UNKNOWN;
	}

	private void increment(Map<String, Object> map, String key, int value, BooleanSupplier condition) {
		// Seeding before the condition is tested makes the key exist with 0 even when the
		// condition is false; the merge then assumes both values are Integer and wraps a failed
		// cast in FastPatternException.
		map.putIfAbsent(key, 0);
		try {
			if (condition.getAsBoolean()) {
				map.merge(key, value, (a, b) -> (Integer) a + (Integer) b);
			}
		} catch (Exception e) {
			throw new FastPatternException(String.format("Could not increment key: %s by value: %s with message %s", key, value, e.getMessage()), e);
		}
	}

	private void increment(Map<String, Object> map, String key, int value) {
		increment(map, key, value, () -> true);
	}

	private void updateMax(Map<String, Object> map, String key, int value) {
		// Because the seed is 0, the stored maximum is never below 0.
		map.putIfAbsent(key, 0);
		try {
			map.merge(key, value, (a, b) -> (int) a > (int) b ? a : b);
		} catch (Exception e) {
			throw new FastPatternException(String.format("Could not update the max value for key: %s with value: %s with message: %s", key, value, e.getMessage()), e);
		}
	}
}
