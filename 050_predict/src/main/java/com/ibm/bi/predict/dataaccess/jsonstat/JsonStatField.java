package com.ibm.bi.predict.dataaccess.jsonstat;

import com.ibm.bi.predict.dataaccess.types.FieldType;

import java.nio.charset.Charset;

/**
 * Class to provide methods for getting field information from a JSON object
 *
 */
class JsonStatField {

	/* The field index */
	private final int index;

	/* The field ID */
	private final String id;

	/* The field type */
	private final FieldType type;

	/* The field categories */
	private final byte[][] categories;

	/* The character set */
	private static final Charset utf8 = Charset.forName("utf-8"); 


	/**
	 * Creates a new field.
	 *
	 * @param index the field index
	 * @param id the field ID
	 * @param type the field type
	 * @param categories the field categories, {@code null} if none
	 */
	JsonStatField(int index, String id, FieldType type, String[] categories) {
		this.index = index;
		this.id = id;
		this.type = type;
		// Null categories mark a non-categorical field; getCategories then returns -1.
		if (categories == null) {
			this.categories = null;
		} else {
			this.categories = new byte[categories.length][];
			for (int i = 0; i < categories.length; i++) {
				// Labels are held as UTF-8 bytes and decoded again in getCategoryValue with the
				// same charset, so any label made of valid characters round-trips unchanged.
				this.categories[i] = categories[i].getBytes(utf8);
			}
		}
	}

	/**
	 * Returns the identifier for this field.
	 *
	 * @return the field identifier
	 */
	String getId() {
		return id;
	}

	/**
	 * Returns the index for this field.
	 *
	 * @return the field index
	 */
	int getIndex() {
		return index;
	}

	/**
	 * Returns the type for this field.
	 *
	 * @return the field type
	 */
	FieldType getType() {
		return type;
	}

	/**
	 * Returns the number of categories for this field if it is categorical, otherwise it returns -1.
	 *
	 * @return the number of categories if categorical, -1 otherwise
	 */
	int getCategories() {
		// This is the category count, not the labels, and it matches the number of labels given at
		// construction.
		return categories == null ? -1 : categories.length;
	}

	/**
	 * Returns the corresponding category label for the input value. This method will throw an
	 * IndexOutOfBoundsException if:
	 *
	 * <ul>
	 * <li>{@code categoryIndex} is less than 0 or greater than or equal to the number of categories
	 * <li>This field is not categorical
	 * </ul>
	 *
	 * @param categoryIndex the category index for which to get the category label
	 * @return the corresponding category label for the input value
	 * @throws IndexOutOfBoundsException if the specified {@code categoryIndex} is out of the range
	 */
	String getCategoryValue(int categoryIndex) {
		return new String(categories[categoryIndex], utf8);
	}

}
