package com.ibm.bi.predict.data;

import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.messages.Messages;
import com.ibm.bi.predict.types.SpecialType;
import com.ibm.bi.predict.utils.StringUtils;

import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * Represents a discrete value that a data column may have.  Data values are generally expected to fall within the domain of a Column's
 * categories which are defined at data load time and can be inspected at any time during Predict execution.  The Category class is used to
 * represent values or bins of values which may appear as data or transformed data in Columns.
 */
public final class Category {

    /**
     * Pre-existing constant Category instances for repeated use...
     */
    public static final Category ZERO = new Category(SpecialType.Category_ZERO);
    /**
     * These instances are shared by every caller, so setSortIndex or setAggregationType on one of
     * them is seen by all users of that constant.
     */
    public static final Category MISSING = new Category(SpecialType.Category_MISSING);
    public static final Category OTHER = new Category(SpecialType.Category_OTHER);

    /**
     * Holds a Range for bins, a byte[] for string categories, or a SpecialType for the shared
     * constants. It is never null, and its type decides what asBounds, asString and special
     * return.
     */
    private final Object content;
    /**
     * Index value for the category.
     */
    private final int identifier;
    /**
     * index value for the item after sorting.
     */
    private int                sortIndex;
    private AggregationType aggregationType;

    private Category(Object content) {
    	// Bins and the shared constants get identifier -1.
    	this(content, -1);
    }
    
    private Category(Object content, int identifier) {
        // Rejecting null here lets toString, equals and hashCode dereference content without
        // checks.
        if (content == null) {
            throw new NullPointerException("Category content may not be null"); //$NON-NLS-1$
        }
        this.content = content;
        this.identifier = identifier;
    }
    
    /**
     * Creates a new numeric Category with content representing a bin of values between the given bounds.
     * @param minimum Lower bound
     * @param exclusiveMaximum Upper bound
     * @return A numeric Category instance
     */
    public static Category forBin(double minimum, double exclusiveMaximum) {
        return new Category(new Range(minimum, exclusiveMaximum));
    }

    /**
     * Initializes a Category instance, using the given String as the content
     * @param value The string value to use as the content of this Category
     */
    public static Category forString(String value) {
        return new Category(StringUtils.toBytes(value));
    }

    /**
     * Initializes a Category instance, using the given String and Identifier value
     * @param value The string value to use as the content of this Category
     * @param identifier The identifier for this Category.
     */
    public static Category forString(String value, int identifier) {
        return new Category(StringUtils.toBytes(value), identifier);
    }

    /**
     * Returns the identifier set for this Category
     * @return An integer identifier
     */
    public int identifier() {
        return this.identifier;
    }

    /**
     * Returns this Category's content as a value Range
     * @return A Range instance wrapping the lower and upper bounds or null if this is not a Range instance
     */
    public Range asBounds() {
        return (this.content instanceof Range) ? (Range) this.content : null;
    }

    /**
     * Returns this Category's content as a String value
     * @param locale The Locale to use for string values
     * @return The content as a String or null if this does not hold a String value
     */
    public String asString(final Locale locale) {
        if (this.content instanceof byte[]) {
            return StringUtils.fromBytes((byte[]) this.content);
        } else if (this.content instanceof SpecialType) {
            final SpecialType category = (SpecialType) this.content;
            final Messages messages = Messages.getMessagesFor("Predict_Messages", locale); //$NON-NLS-1$
            // Special values are looked up in the message bundle by the enum's toString, so their
            // text follows the locale. String content ignores the locale.
            return messages.get(category.toString());
        } else {
            return null;
        }

    }

    /**
     * Determines whether this Category holds a special value instance.
     * @return TRUE if this is a Category enum instance; FALSE otherwise.
     */
    public boolean special() {
        // Any Enum content counts as special. Range and byte[] content never does.
        return this.content instanceof Enum;
    }


    /**
     * Returns this category as a String
     */
    @Override
    public final String toString() {
        if (this.content instanceof byte[]) {
            return StringUtils.fromBytes((byte[]) this.content);
        }
        return this.content.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Category)) {
            return false;
        }

        Category other = (Category) obj;
        // EqualsBuilder compares byte[] element by element, so two string categories with the same
        // bytes are equal. identifier, sortIndex and aggregationType play no part in equality.
        return (new EqualsBuilder()).append(this.content, other.content).isEquals();
    }

    @Override
    public int hashCode() {
        // Hashing the string form keeps equal byte[] contents on the same hash, which the array's
        // own identity hash would not.
        return Objects.hashCode(this.toString());
    }

    /**
     * sortIndex and aggregationType are mutable and are left out of equals and hashCode.
     */
    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public int getSortIndex() {
        return this.sortIndex;
    }

    public Category setAggregationType(AggregationType aggregationType) {
        this.aggregationType = aggregationType;
        return this;
    }

    public AggregationType getAggregationType() {
        return aggregationType;
    }
}
