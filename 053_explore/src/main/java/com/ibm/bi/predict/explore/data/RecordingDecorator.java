/*
 * Wraps an optional base Decorator and records every decoration call made on it. Each cell,
 * column, global, data-row and category call is first forwarded to the base, if one is set; any
 * exception from the base is logged at debug level and swallowed. The call is then appended as a
 * Deco record to a list that tests or callers read with getCalls and reset with clearCalls. The
 * static factories wrap a DataAccessProvider so that its iterator and metadata pass straight
 * through, while getDecorator hands out the recorder.
 */
package com.ibm.bi.predict.explore.data;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.DataIterator;
import com.ibm.bi.predict.dataaccess.Decorator;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A decorator that wraps another decorator and does extra recording of what passes
 * through it.
 */
@SuppressWarnings("javadoc")
public class RecordingDecorator implements Decorator {

	private final static Logger LOGGER = PredictLoggerFactory.getLogger(RecordingDecorator.class);
	private final static String EXCEPTION_MSG = "TestDecorator exception in base decorator: ";
	
	/**
	 * Tags which Deco constructor built a record, which decides which fields carry data and how
	 * toString formats it.
	 */
	public enum DecoType { CELL, COLUMN, GLOBAL, DATA, CATEGORY}
		
	/**
	 * May be null when built with the no-argument constructor, so every forwarding method checks
	 * it before delegating.
	 */
	private final Decorator base;
	/**
	 * Records in call order; an entry is added after the base call is attempted, so it is kept
	 * even when the base threw.
	 */
	private final List<Deco> calls;
	
	public RecordingDecorator() {
		this(null);
	}
	
	public RecordingDecorator(final Decorator base) {
		this.base = base;
		calls = new ArrayList<>();
	}


	/**
	 * One recorded call; fields that don't apply to its type are left null, and unused indexes are
	 * -1.
	 */
	public static class Deco {
		public final DecoType type;
		public final int columnIdx;
		public final int rowIdx;
		public final String key;
		public final Object value;
		public final Number[] data;
		public final String[] displayLabels;
		public final String[] uniqueIds;
		
		/**
		 * CELL record; value is held as Object, so it can be a Boolean, String, String[],
		 * String[][], Number or Number[] from the matching overload.
		 */
		Deco(final int columnIdx, final int rowIdx, final String key, final Object value) {
			this.type = DecoType.CELL;
			this.columnIdx = columnIdx;
			this.rowIdx = rowIdx;
			this.key = key;
			this.value = value;
			this.data = null;
			this.displayLabels = null;
			this.uniqueIds = null;
		}
		
		/**
		 * COLUMN record; rowIdx is fixed at -1 because the call spans the whole column.
		 */
		Deco(final int columnIdx, final String key, final Object value) {
			this.type = DecoType.COLUMN;
			this.columnIdx = columnIdx;
			this.rowIdx = -1;
			this.key = key;
			this.value = value;
			this.data = null;
			this.displayLabels = null;
			this.uniqueIds = null;
		}
		
		/**
		 * GLOBAL record, with both indexes set to -1.
		 */
		Deco(final String key, final Object value) {
			this.type = DecoType.GLOBAL;
			this.columnIdx = -1;
			this.rowIdx = -1;
			this.key = key;
			this.value = value;
			this.data = null;
			this.displayLabels = null;
			this.uniqueIds = null;
		}
		
		/**
		 * DATA record, which keeps the row array that was passed in rather than a copy, so later
		 * changes to that array show here.
		 */
		Deco(final Number[] data) {
			this.type = DecoType.DATA;
			this.columnIdx = -1;
			this.rowIdx = -1;
			this.key = null;
			this.value = null;
			this.data = data;
			this.displayLabels = null;
			this.uniqueIds = null;
		}

		/**
		 * CATEGORY record; note the argument order (labels, column, ids) differs from
		 * addCategory's (column, labels, ids).
		 */
		Deco(final String[] displayLabels, final int columnIndex, final String[] uniqueIds) {
			this.type = DecoType.CATEGORY;
			this.columnIdx = columnIndex;
			this.rowIdx = -1;
			this.key = null;
			this.value = null;
			this.data = null;
			this.displayLabels = displayLabels;
			this.uniqueIds = uniqueIds;
		}

		@Override
		public String toString() {
			// The final else covers CATEGORY, so any new DecoType added without a branch here
			// would be printed as a category.
			if (type == DecoType.CELL) {
				return "Cell [" + columnIdx + "," + rowIdx + "]: " + key + " -> " + valueToString(value);
			} else if (type == DecoType.COLUMN) {
				return "Column [" + columnIdx + "]: " + key + " -> " + valueToString(value);
			} else if (type == DecoType.GLOBAL) {
				return "Global: " + key + " -> " + valueToString(value);
			} else if (type == DecoType.DATA) {
				return "Data: " + valueToString(data);
			} else {
				return "Category [" + columnIdx + "]: [" + displayLabelsUniqueIdsToString(displayLabels, uniqueIds) + "]";
			}
		}

		/**
		 * Pairs labels and ids by index over uniqueIds' length, so displayLabels must be at least
		 * as long. For example, ids {"a","b"} with labels {"A","B"} give "{u: a, d: A},{u: b, d:
		 * B}".
		 */
		private static String displayLabelsUniqueIdsToString(String[] displayLabels, String[] uniqueIds) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < uniqueIds.length; i++) {
				sb.append("{u: " + uniqueIds[i] + ", d: " + displayLabels[i] + "}");
				if (i < uniqueIds.length - 1) {
					sb.append(",");
				}
			}
			return sb.toString();
		}

		/**
		 * String[] and Number[] are printed element by element; other arrays such as String[][]
		 * fall back to Object.toString, which shows the type and hash, not the contents.
		 */
		private static String valueToString(final Object v) {
			if (v == null) {
				return "null";
			} else if (v instanceof String[]) {
				return Arrays.toString((String[])v);
			} else if (v instanceof Number[]) {
				return Arrays.toString((Number[])v);
			} else {
				return v.toString();
			}
		}
	}
	
	/**
	 * Returns the live list rather than a copy, so later calls keep appending to what the caller
	 * holds.
	 */
	public List<Deco> getCalls() {
		return calls;
	}
	
	public void clearCalls() {
		calls.clear();
	}

	/**
	 * Every decorate overload below follows this pattern: best-effort forward to the base, then
	 * record, so a failing base never stops recording.
	 */
	@Override
	public void decorateCell(final int columnIdx, final int rowIdx, final String key, final Boolean value) {
		if (base != null) {
			try { base.decorateCell(columnIdx, rowIdx, key, value); } 
			catch (Exception e) { LOGGER.debug(EXCEPTION_MSG + e.getMessage(), e); }
		}
		calls.add(new Deco(columnIdx, rowIdx, key, value));
	}

	@Override
	public void decorateCell(final int columnIdx, final int rowIdx, final String key, final String value) {
		if (base != null) {
			try { base.decorateCell(columnIdx, rowIdx, key, value); } 
			catch (Exception e) { LOGGER.debug(EXCEPTION_MSG + e.getMessage(), e); }
		}
		calls.add(new Deco(columnIdx, rowIdx, key, value));
	}

	@Override
	public void decorateCell(final int columnIdx, final int rowIdx, final String key, final String[] value) {
		if (base != null) {
			try { base.decorateCell(columnIdx, rowIdx, key, value); } 
			catch (Exception e) { LOGGER.debug(EXCEPTION_MSG + e.getMessage(), e); }
		}
		calls.add(new Deco(columnIdx, rowIdx, key, value));
	}

	@Override
	public void decorateCell(final int columnIdx, final int rowIdx, final String key, final String[][] value) {
		if (base != null) {
			try { base.decorateCell(columnIdx, rowIdx, key, value); } 
			catch (Exception e) { LOGGER.debug(EXCEPTION_MSG + e.getMessage(), e); }
		}
		calls.add(new Deco(columnIdx, rowIdx, key, value));
	}

	@Override
	public void decorateCell(final int columnIdx, final int rowIdx, final String key, final Number value) {
		if (base != null) {
			try { base.decorateCell(columnIdx, rowIdx, key, value); } 
			catch (Exception e) { LOGGER.debug(EXCEPTION_MSG + e.getMessage(), e); }
		}
		calls.add(new Deco(columnIdx, rowIdx, key, value));
	}

	@Override
	public void decorateCell(final int columnIdx, final int rowIdx, final String key, final Number[] value) {
		if (base != null) {
			try { base.decorateCell(columnIdx, rowIdx, key, value); } 
			catch (Exception e) { LOGGER.debug(EXCEPTION_MSG + e.getMessage(), e); }
		}
		calls.add(new Deco(columnIdx, rowIdx, key, value));
	}

	@Override
	public void decorateColumn(final int columnIdx, final String key, final Boolean value) {
		if (base != null) {
			try { base.decorateColumn(columnIdx, key, value); } 
			catch (Exception e) { LOGGER.debug(EXCEPTION_MSG + e.getMessage(), e); }
		}
		calls.add(new Deco( columnIdx, key, value));
	}

	@Override
	public void decorateColumn(final int columnIdx, final String key, final String value) {
		if (base != null) {
			try { base.decorateColumn(columnIdx, key, value); } 
			catch (Exception e) { LOGGER.debug(EXCEPTION_MSG + e.getMessage(), e); }
		}
		calls.add(new Deco( columnIdx, key, value));
	}

	@Override
	public void decorateColumn(final int columnIdx, final String key, final String[] value) {
		if (base != null) {
			try { base.decorateColumn(columnIdx, key, value); } 
			catch (Exception e) { LOGGER.debug(EXCEPTION_MSG + e.getMessage(), e); }
		}
		calls.add(new Deco( columnIdx, key, value));
	}

	@Override
	public void decorateColumn(final int columnIdx, final String key, final Number value) {
		if (base != null) {
			try { base.decorateColumn(columnIdx, key, value); } 
			catch (Exception e) { LOGGER.debug(EXCEPTION_MSG + e.getMessage(), e); }
		}
		calls.add(new Deco( columnIdx, key, value));		
	}

	@Override
	public void decorateColumn(final int columnIdx, final String key, final Number[] value) {
		if (base != null) {
			try { base.decorateColumn(columnIdx, key, value); } 
			catch (Exception e) { LOGGER.debug(EXCEPTION_MSG + e.getMessage(), e); }
		}
		calls.add(new Deco( columnIdx, key, value));		
	}

	@Override
	public void decorateGlobal(final String key, final Boolean value) {
		if (base != null) {
			try { base.decorateGlobal(key, value); } 
			catch (Exception e) { LOGGER.debug(EXCEPTION_MSG + e.getMessage(), e); }
		}
		calls.add(new Deco( key, value));
	}

	@Override
	public void decorateGlobal(final String key, final String value) {
		if (base != null) {
			try { base.decorateGlobal(key, value); } 
			catch (Exception e) { LOGGER.debug(EXCEPTION_MSG + e.getMessage(), e); }
		}
		calls.add(new Deco( key, value));
	}

	@Override
	public void decorateGlobal(final String key, final String[] value) {
		if (base != null) {
			try { base.decorateGlobal(key, value); } 
			catch (Exception e) { LOGGER.debug(EXCEPTION_MSG + e.getMessage(), e); }
		}
		calls.add(new Deco( key, value));
	}

	@Override
	public void decorateGlobal(final String key, final Number value) {
		if (base != null) {
			try { base.decorateGlobal(key, value); } 
			catch (Exception e) { LOGGER.debug(EXCEPTION_MSG + e.getMessage(), e); }
		}
		calls.add(new Deco( key, value));
	}

	@Override
	public void decorateGlobal(final String key, final Number[] value) {
		if (base != null) {
			try { base.decorateGlobal(key, value); } 
			catch (Exception e) { LOGGER.debug(EXCEPTION_MSG + e.getMessage(), e); }
		}
		calls.add(new Deco( key, value));		
	}

	/**
	 * Returns the base's row index, or -1 when there is no base or the base threw. The row is
	 * still recorded in both cases.
	 */
	@Override
	public int addDataRow(final Number[] data) {
		int index = -1;
		if (base != null) {
			try { index = base.addDataRow(data); } 
			catch (Exception e) { LOGGER.debug(EXCEPTION_MSG + e.getMessage(), e); }
		}
		calls.add(new Deco(data));
		return index;
	}


	@Override
	public void addCategory(final int columnIndex, final String[] displayLabels, final String[] uniqueIds) {
		if (base != null) {
			try { base.addCategory(columnIndex, displayLabels, uniqueIds); } 
			catch (Exception e) { LOGGER.debug(EXCEPTION_MSG + e.getMessage(), e); }
		}
		calls.add(new Deco( displayLabels, columnIndex, uniqueIds ));
	}

	/**
	 * The recorder has no base here, so decorations reach only the recorded list.
	 */
	public static DataAccessProvider makeProvider(final DataAccessProvider provider) {
		RecordingDecorator deco = new RecordingDecorator();
		return makeProvider(provider, deco);
	}
	
	/**
	 * If the provider's getDecorator throws, the base stays null and the result behaves like
	 * makeProvider.
	 */
	public static DataAccessProvider makeProviderWithBaseDecorator(final DataAccessProvider provider) {
		Decorator baseDeco = null;
		try {
			baseDeco = provider.getDecorator();
		} catch (Exception e) {
			LOGGER.debug("Exception making a provider with base decorator " + e.getMessage());
		}
		RecordingDecorator deco = new RecordingDecorator(baseDeco);
		return makeProvider(provider, deco);
	}
	
	/**
	 * getDataIterator and getMetaData delegate on each call, while getDecorator always returns the
	 * same recorder, so all decorations collect in one list.
	 */
	private static DataAccessProvider makeProvider(final DataAccessProvider provider, final RecordingDecorator deco) {
		return new DataAccessProvider() {
			@Override
			public DataIterator getDataIterator() {
				return provider.getDataIterator();
			}

			@Override
			public Decorator getDecorator() {
				return deco;
			}

			@Override
			public MetaData getMetaData() {
				return provider.getMetaData();
			}};
	}
}
