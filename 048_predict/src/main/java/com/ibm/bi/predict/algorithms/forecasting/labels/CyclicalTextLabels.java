package com.ibm.bi.predict.algorithms.forecasting.labels;

import com.ibm.bi.predict.algorithms.forecasting.time.TimeDelta;
import com.ibm.bi.predict.algorithms.forecasting.time.TimeUnit;
import com.ibm.bi.predict.algorithms.forecasting.timedimension.TimeDimension;
import com.ibm.bi.predict.algorithms.forecasting.util.TextDateNames;
import com.ibm.bi.predict.utils.Tuple;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Returns next label for day_name, month_name, day_month_name and month_day_name
 * If input case is upper - returned case is upper
 * If input case is lower - returned case is lower
 * If input case is mixed - returned case is lower
 */
public class CyclicalTextLabels extends CyclicalIndexLabels {


    public CyclicalTextLabels(Locale locale, TimeDimension timeDimension, int indexOfConceptInDimension) {

        super(locale, timeDimension, indexOfConceptInDimension);
    }

    /**
     * Case pattern of the initial label, kept so the generated label can be returned in the same
     * case.
     */
    protected enum MatchCase {
        UPPER, LOWER, MIXED
    }

    /**
     * @param locale
     * @return - list of labels for component
     */
    private List<String> getListOfLabels(Locale locale, TextDateNames.TextForm type) {

        return TextDateNames.getConceptLabels(concept, locale, type);
    }


    /**
     * Delegates to {@link CyclicalIndexLabels} and keeps the case of the initial label
     * @param initialLabel
     * @param distance
     * @param indexSize
     * @param isZeroIndexed
     * @param carryOverSize
     * @param parentTimeUnit
     * @param offset
     * @return
     */
    @Override
    protected Tuple<String, TimeDelta> getNextLabel(String initialLabel, long distance,
                                                    int indexSize, boolean isZeroIndexed, int carryOverSize, TimeUnit parentTimeUnit, int offset) {

        //determine the case of initial label
        MatchCase matchedCase = getCase(initialLabel);

        //convert to lowercase - useful for case-insensitive matching later
        initialLabel = initialLabel.toLowerCase();

        // getCase runs on the label before it is lowercased, so the original case survives. The
        // parent therefore matches on lowercase text only.
        Tuple<String, TimeDelta> nextLabel =
                super.getNextLabel(initialLabel, distance, indexSize, isZeroIndexed, carryOverSize, parentTimeUnit, offset);

        // Only the label text is re-cased; the time delta from the parent passes through
        // unchanged.
        String casedString = getCasedString(nextLabel._1, matchedCase);

        return Tuple.of(casedString, nextLabel._2);

    }

    /**
     * If categorical nonnumerical list is empty, use the initial label list for the initial label
     * otherwise return the categories in lower case
     * @param initialLabel - initial label in the component
     * @return - range of values for input factor starting before input label
     */
    @Override
    List<String> getInitialLabels(String initialLabel) {

        // Categories are lowercased to match the lowercased initial label given to the parent. An
        // empty category list falls back to getInitialLabelList.
        return categoricalNonNumericalIndexList.isEmpty() ? getInitialLabelList(initialLabel) :
                categoricalNonNumericalIndexList.stream().map(String::toLowerCase).collect(Collectors.toList());
    }


    /**
     * Same as {@link CyclicalIndexLabels#getListContainingLabel(List, boolean)}
     * if initialLabels has numerical data
     * else handle textual data
     * @param initialLabels
     * @param isZeroIndexed
     * @return
     */
    @Override
    protected List<String> getListContainingLabel(List<String> initialLabels, boolean isZeroIndexed) {

        // Only the first label decides between numeric and text handling. An empty list throws
        // IndexOutOfBoundsException.
        String initialLabel = initialLabels.get(0);

        Optional<Tuple<NumberFormat, Double>> initialValue = LabelUtils.getDoubleValue(initialLabel, numberFormat,
                defaultNumberFormat);

        // A label that parses in either the given or the default locale, e.g. "3", takes the index
        // path instead of the name lists.
        if (initialValue.isPresent()) {
            return handleIndexLabel(initialLabels, isZeroIndexed);
        }

        return handleStringLabel(initialLabels);


    }



    /**
     * Compare Initial Label with long names
     * If this does not contain all the labels,
     * match with short names
     * If this does not contain all the labels,
     * match with Default Locale long names
     * If this does not contain all the labels,
     * match with Default Locale short names
     * @param initialLabels - initial list of labels
     * @return - java month/day list based on Java Local and Default Locale
     */

    protected List<String> handleStringLabel(List<String> initialLabels) {

        // Lists are tried in a fixed order: long then short names in the given locale, then long
        // then short names in the default format locale. The first list that listContainsAllLabels
        // accepts wins, so reordering changes which names are produced.
        List<String> relevantList = getListOfLabels(locale, TextDateNames.TextForm.LONG);

        if (listContainsAllLabels(initialLabels, relevantList))
            return relevantList;

        relevantList = getListOfLabels(locale, TextDateNames.TextForm.SHORT);

        if (listContainsAllLabels(initialLabels, relevantList))
            return relevantList;

        relevantList = getListOfLabels(defaultLocale, TextDateNames.TextForm.LONG);


        if (listContainsAllLabels(initialLabels, relevantList))
            return relevantList;

        relevantList = getListOfLabels(defaultLocale, TextDateNames.TextForm.SHORT);

        if (listContainsAllLabels(initialLabels, relevantList))
            return relevantList;

        // Reached only when none of the four lists is accepted.
        throw new IllegalArgumentException("Does not match java date format symbol day");

    }

    /**
     * As used by {@link CyclicalIndexLabels#handleIndexLabel(List, boolean)}
     *
     * @return
     */
    @Override
    protected int getIndexSize() {
        // The index wraps at the concept's cycle length.
        return concept.getCycleLength();
    }


}
