package com.ibm.bi.predict.algorithms.forecasting.labels;

import com.ibm.bi.predict.algorithms.forecasting.concepts.ConceptUtils;
import com.ibm.bi.predict.algorithms.forecasting.concepts.TimeConcept;
import com.ibm.bi.predict.algorithms.forecasting.time.TimeDelta;
import com.ibm.bi.predict.algorithms.forecasting.time.TimeLimits;
import com.ibm.bi.predict.algorithms.forecasting.time.TimeUnit;
import com.ibm.bi.predict.algorithms.forecasting.timedimension.TimeDimension;
import com.ibm.bi.predict.algorithms.forecasting.util.EndOfMonthUtils;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.ibm.bi.predict.utils.Tuple;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
*
* Finds the label of a cyclical, index based time concept corresponding to a new index.
* Assumes that indexes are small enough so it is consider cyclical and not sequential.
* Hence, the general rule is to find the intersection of the list containing the first label
* found in the data and a list of consecutive index numbers of the concept's cycle length.
*/
public class CyclicalIndexLabels implements TimeLabel {

  private static final Logger LOG = PredictLoggerFactory.getLogger(CyclicalIndexLabels.class);

  /** The locale. */
  protected final Locale locale;

  /** The default locale. */
  protected final Locale defaultLocale;

  /** The number format. */
  protected final NumberFormat numberFormat;

  /** The default number format. */
  protected final NumberFormat defaultNumberFormat;

  /** The concept. */
  protected final TimeConcept concept;

  protected List<String> categoricalNonNumericalIndexList;

  /** Check if the labels are all number so we can index them. */
  protected boolean treatAsIndexing = false;

  protected TimeDimension timeDimension;

  protected int conceptIndex;

  protected TimeDelta distance;

  /**
   * Formats are built for both the user locale and the default locale, because labels may use
   * either locale's digits.
   */
  public CyclicalIndexLabels(Locale locale, TimeDimension timeDimension, int conceptIndex) {
    this.locale = locale;
    this.defaultLocale = Locale.getDefault(Locale.Category.FORMAT);

    final ThreadLocal<DecimalFormat> formatter = getFormatter(this.locale);
    this.numberFormat = formatter.get();

    final ThreadLocal<DecimalFormat> defaultFormatter = getFormatter(this.defaultLocale);
    this.defaultNumberFormat = defaultFormatter.get();

    this.timeDimension = timeDimension;
    this.conceptIndex = conceptIndex;
    this.concept = timeDimension.concept(conceptIndex);
    this.distance = timeDimension.getTimeDelta();
    this.categoricalNonNumericalIndexList = new ArrayList<>();
  }


  public ThreadLocal<DecimalFormat> getFormatter(final Locale locale) {
    return new ThreadLocal<DecimalFormat>() {
      @Override
      protected DecimalFormat initialValue() {
        // Pattern "#" prints whole numbers without grouping or decimals, using the locale's digit
        // symbols.
        return new DecimalFormat("#", new DecimalFormatSymbols(locale));
      }
    };
  }

  /**
   * A non-empty category list takes precedence over the concept's cycle length.
   */
  protected int getIndexSize() {
    if (!this.categoricalNonNumericalIndexList.isEmpty()) {
      return this.categoricalNonNumericalIndexList.size();
    }

    return concept.getCycleLength();
  }

  protected Logger getLogger() {
    return LOG;
  }

  /**
   * Returns a list of indexList.
   *
   * @param startingIndex The starting index may not be the same relative to the time dimension
   * @param numberFormat  The number format, which can be for the default locale or user locale
   */
  public List<String> getIndexList(int startingIndex, NumberFormat numberFormat) {
    final List<String> indexList = new ArrayList<>();
    // Example: start 1 and size 7 give "1" to "7", written with the given format's digits.
    for (int i = startingIndex; i <= startingIndex + getIndexSize() - 1; i++) {
      indexList.add(numberFormat.format(i));
    }

    return indexList;
  }

  @Override
  public List<Tuple<String, TimeDelta>> getNextNLabels(int forecastOffset, int numberOfLabels, List<TimeDelta> carryOverList) {

    List<Tuple<String, TimeDelta>> labelList = new ArrayList<>();
    boolean skipGenerationCase = false;
    // When neither the step distance nor the first carry-over is in this concept's unit, this
    // concept never advances. Every label then repeats the first one with zero carry-over.
    if (this.distance.getUnit() != this.concept.getUnit() && carryOverList.get(0).getUnit() != this.concept.getUnit()) {
      skipGenerationCase = true;
    }

    int[] rowOrder = timeDimension.getRowOrder();
    // Labels start from the first row in row order, so the first offset covers all considered
    // points minus forecastOffset.
    int initialLabelIndex = rowOrder[0];
    String[] labels = timeDimension.getDateLabels(initialLabelIndex);
    String initialLabel = labels[conceptIndex];

    // Non-numeric components and PERIOD cycle through their valid categories instead of generated
    // numbers.
    if (!timeDimension.isComponentNumeric(conceptIndex) || timeDimension.concept(conceptIndex) == TimeConcept.PERIOD) {
      categoricalNonNumericalIndexList = timeDimension.getValidConceptCategories(conceptIndex);
    }

    int offset = timeDimension.getNumberOfTimePointsConsidered() - forecastOffset;
    TimeUnit parentTimeUnit = getParentTimeUnit(timeDimension, conceptIndex);

    // Both carry-overs are counted in the parent unit and grow over the loop.
    TimeDelta carryOverForThisConcept = new TimeDelta(0L, parentTimeUnit);
    TimeDelta carryOverToNotConsiderForPostProcessing = new TimeDelta(0L, parentTimeUnit);
    boolean hasVariableLimits = ConceptUtils.hasVariableLimits(concept, conceptIndex);
    // Outside the skip case, carryOverList needs one entry for each requested label.
    for (int i = 0; i < numberOfLabels; i++) {

      Tuple<String, TimeDelta> nextLabel = null;
      if (skipGenerationCase) {
        nextLabel = Tuple.of(initialLabel, new TimeDelta(0, concept.getUnit()));
      } else if (hasVariableLimits) {
        nextLabel = handleLabelWithVariableLimits(carryOverList.get(i), carryOverForThisConcept, labels, initialLabel, offset, i);
      } else {
        nextLabel = handleLabelWithFixedLimits(carryOverList.get(i), initialLabel, offset, parentTimeUnit);
      }

      carryOverForThisConcept = carryOverForThisConcept.add(nextLabel._2);
      initialLabel = nextLabel._1;
      // After the first label, each label is one step on from the previous one.
      offset = 1;

      // The first getLastNPointsIgnored labels are returned unchanged and their carry-over is
      // tracked separately, so the "+N" suffix on later labels counts only the carry-overs beyond
      // them.
      int numberOfLabelsReused = this.timeDimension.getLastNPointsIgnored();
      if (i < numberOfLabelsReused) {
        carryOverToNotConsiderForPostProcessing = carryOverToNotConsiderForPostProcessing.add(nextLabel._2);
      }

      String label = i < numberOfLabelsReused ? nextLabel._1 : postProcessLabel(nextLabel, carryOverForThisConcept, carryOverToNotConsiderForPostProcessing, i);
      labelList.add(Tuple.of(label, nextLabel._2));
    }

    return labelList;
  }

  private TimeUnit getParentTimeUnit(TimeDimension timeDimension, int conceptIndex) {
    // When quarter and month come together, QUARTER replaces the concept's own parent unit.
    if (ConceptUtils.isQuarterMonthConcepts(timeDimension, conceptIndex)) {
      return TimeUnit.QUARTER;
    }

    return concept.getParentTimeUnit();

  }


  /**
   * Only the concept at index 1 qualifies, and only when month and day are the highest concepts
   * and the step is in months.
   */
  private boolean isEndOfMonthCase(TimeDimension timeDimension, int conceptIndex, TimeDelta delta) {
    if (EndOfMonthUtils.hasMonthAndDayAsHighestConcepts(timeDimension)
        && conceptIndex == 1
        && delta.getUnit() == TimeUnit.MONTH) {
      // Every row's day label must equal the length of its month. A non-numeric label makes
      // parseInt throw NumberFormatException.
      int[] rowOrder = timeDimension.getRowOrder();

      for (int i = 0; i < rowOrder.length; i++) {
        String[] labels = timeDimension.getDateLabels(rowOrder[i]);
        if (Integer.parseInt(labels[1]) != EndOfMonthUtils.getDaysInMonth(i, timeDimension)) {
          return false;
        }
      }

      return true;
    }

    return false;
  }


  private Tuple<String, TimeDelta> handleLabelWithVariableLimits(TimeDelta carryOverFromChildConcept,
      TimeDelta carryOverForThisConcept, String[] labels, String initialLabel,
      int offset, int i) {
    TimeDelta distance = this.timeDimension.getTimeDelta();
    if (isEndOfMonthCase(this.timeDimension, this.conceptIndex, distance)) {

      // End-of-month series are counted from the first data point, so the offset becomes the
      // number of all considered points.
      offset = this.timeDimension.getNumberOfTimePointsConsidered();

      Tuple<String, TimeDelta> endOfMonthLabel = LabelUtils
          .getEndOfMonthLabel(distance, this.timeDimension.isComponentZeroIndexed(this.conceptIndex - 1), offset, i, labels, this.numberFormat, this.defaultNumberFormat);
      return endOfMonthLabel;
    }

    int indexSize = getIndexSize();
    boolean isZeroIndexed = this.timeDimension.isComponentZeroIndexed(this.conceptIndex);

    Tuple<String, TimeDelta> nextLabel = Tuple.of("", new TimeDelta(0, concept.getParentTimeUnit()));
    TimeDelta cumulativeCarryOverForThisLabel = new TimeDelta(0, concept.getParentTimeUnit());
    // Moves one step at a time so the limit can be recomputed after each carry-over. The first
    // step also applies the child carry-over; later steps move only when the distance is in this
    // concept's unit, and otherwise by zero.
    for (int j = 0; j < offset; j++) {
      TimeDelta delta = new TimeDelta(0, this.concept.getUnit());
      if (j == 0) {
        delta = carryOverFromChildConcept.add(distance);
      } else if (distance.getUnit() == this.concept.getUnit()) {
        delta = distance;
      }

      TimeDelta deltaForLimit = carryOverForThisConcept.add(cumulativeCarryOverForThisLabel);
      // The limit depends on how far the parent has carried so far. A limit of zero or less keeps
      // the previous size.
      int limit = TimeLimits.getLimit(this.conceptIndex, deltaForLimit, this.timeDimension, 0);
      if (limit > 0) {
        indexSize = limit;
      }
      nextLabel = getNextLabel(initialLabel, delta.getSteps(), indexSize, isZeroIndexed, indexSize, this.concept.getParentTimeUnit(), offset);
      initialLabel = nextLabel._1;
      cumulativeCarryOverForThisLabel = cumulativeCarryOverForThisLabel.add(nextLabel._2);
    }

    // The carry-over returned is the sum over all steps, not just the last one.
    return Tuple.of(nextLabel._1, cumulativeCarryOverForThisLabel);
  }



  private Tuple<String, TimeDelta> handleLabelWithFixedLimits(TimeDelta carryOverFromChildConcept,
      String initialLabel, int offset, TimeUnit parentTimeUnit) {
    int indexSize;

    // PERIOD takes its cycle size from the category count of its data column, not from
    // getIndexSize().
    if (this.timeDimension.concept(this.conceptIndex) == TimeConcept.PERIOD) {
      indexSize = this.timeDimension.getDataColumn(this.conceptIndex).getCategoryCount();
    } else {
      indexSize = getIndexSize();
    }

    boolean isZeroIndexed = this.timeDimension.isComponentZeroIndexed(this.conceptIndex);
    long totalDistance = carryOverFromChildConcept.getSteps();
    // The step distance counts only when it is in this concept's unit. For PERIOD it counts when
    // the periodic distance is nested at this concept. Otherwise only the child's carry-over moves
    // the label.
    if ((distance.getUnit() == this.concept.getUnit() && this.concept != TimeConcept.PERIOD)
        || (this.concept == TimeConcept.PERIOD && matchesNestedIndex(distance, conceptIndex))) {
      totalDistance += distance.getSteps() * offset;
    }

    // Under a quarter parent a carry-over is reported every three labels, not once per full cycle.
    int carryOverSize = parentTimeUnit == TimeUnit.QUARTER ? 3 : indexSize;

    return getNextLabel(initialLabel, totalDistance, indexSize, isZeroIndexed, carryOverSize, parentTimeUnit, offset);

  }

  private boolean matchesNestedIndex(TimeDelta distance, int conceptIndex) {
    return distance.isPeriodic() && conceptIndex == distance.getNestedIndex();
  }

  /**
   * Returns the next label given some variable.
   *
   * @param initialLabel     the label to start from
   * @param totalDistance    the total distance between the first label and the label we want to get
   * @param carryOverSize    may be larger than index size; if distance spans multiple labels
   * @param carryOverUnit    the timeUnit carryOvers get returned
   * @throws IllegalArgumentException if list of indexList without initial label
   * @return the next label given some variable.
   */
  protected Tuple<String, TimeDelta> getNextLabel(String initialLabel, long totalDistance, int indexSize, boolean isZeroIndexed, int carryOverSize, TimeUnit carryOverUnit,
      int offset) {

    List<String> initialLabels = getInitialLabels(initialLabel);

    List<String> relevantList = getListContainingLabel(initialLabels, isZeroIndexed);

    int initialLabelIndex = relevantList.indexOf(initialLabel);

    // We use the totalDistance and not the same distance for the concept because distance can be units like hours and this is
    //  cyclical labels, we use index numbers
    return findNextLabelFromList(relevantList, initialLabelIndex, totalDistance, indexSize, carryOverSize, carryOverUnit, offset);
  }

  List<String> getInitialLabels(String initialLabel) {
    // A non-empty category list is used as it is; otherwise the single label is checked against
    // generated index lists.
    return this.categoricalNonNumericalIndexList.isEmpty() ? getInitialLabelList(initialLabel) : this.categoricalNonNumericalIndexList;
  }

  List<String> getInitialLabelList(String... labels) {
    return Arrays.asList(labels);
  }

  /**
   * Returns the list of labels from a list of integers.
   *
   * @param initialLabel       first label of list
   * @param indexOfNewLabels   list of indexes of the new labels
   * @param weekIsZeroIndexed  check for zero indexed or 1 indexed labels
   * @return the list of labels from a list of integers
   */
  public List<String> getLabelsFromIntegerValues(String initialLabel, List<Integer> indexOfNewLabels, boolean weekIsZeroIndexed) {

    if (StringUtils.isEmpty(initialLabel)) {
      throw new IllegalArgumentException("Empty label passed in");
    }

    CyclicalTextLabels.MatchCase matchedCase = getCase(initialLabel);
    // Matching uses the lowercase form, so the list being searched must hold the label in
    // lowercase.
    String initialLabelCopy = initialLabel.toLowerCase();

    List<String> initialLabels = getInitialLabelList(initialLabelCopy);

    List<String> relevantList = getListContainingLabel(initialLabels, weekIsZeroIndexed);

    // Values are one-based unless zero-indexed. The output copies the letter case of initialLabel.
    return indexOfNewLabels.stream()
        .map(value -> weekIsZeroIndexed ? value : value - 1)
        .map(relevantList::get)
        .map(label -> getCasedString(label, matchedCase))
        .collect(Collectors.toList());
  }

  String getCasedString(String label, CyclicalTextLabels.MatchCase matchedCase) {
    if (matchedCase == CyclicalTextLabels.MatchCase.UPPER) {
      return label.toUpperCase(this.locale);
    } else if (matchedCase == CyclicalTextLabels.MatchCase.MIXED) {
      return StringUtils.capitalize(label);
    } else {
      return label;
    }
  }

  /**
   * Returns the next label given some variable.
   *
   * @param initialLabelIndex list of indexList index of initial label
   * @param totalDistance    the total distance between the first label and the label we want to get
   * @param carryOverSize    may be larger than index size; if distance spans multiple labels
   * @param carryOverUnit    the timeUnit carry overs get returned
   * @return the next label given some variable.
   */
  public Tuple<String, TimeDelta> findNextLabelFromList(List<String> list, int initialLabelIndex,
                                                       long totalDistance, int indexSize, int carryOverSize, TimeUnit carryOverUnit, int offset) {

    // Example: seven labels, start index 5 and distance 4 give index (5+4)%7 = 2 and one
    // carry-over step, because 9/7 = 1.
    int indexOfNextLabel = (int) ((initialLabelIndex + totalDistance) % indexSize);
    long carryOverSteps = getStep(initialLabelIndex, totalDistance, carryOverSize, offset);

    TimeDelta carryOver = new TimeDelta(carryOverSteps, carryOverUnit);

    return Tuple.of(list.get(indexOfNextLabel), carryOver);
  }

  /**
   * Computes how many whole carry over units the distance passes.
   * For an offset of 1 the units already passed by the initial label index are subtracted.
   *
   * @return the number of carry over steps
   */
  private long getStep(int initialLabelIndex, long totalDistance, int carryOverSize, int offset) {
    // Example with carryOverSize 3 and offset 1: moving 1 from index 5 gives 6/3 - 5/3 = 1 step,
    // while moving 1 from index 4 gives 5/3 - 4/3 = 0. With any other offset the start's own units
    // are not subtracted.
    long step = (initialLabelIndex + totalDistance) / carryOverSize;

    if (offset == 1) {
      step -= (initialLabelIndex / carryOverSize);
    }
    return step;
  }

  CyclicalTextLabels.MatchCase getCase(String initialLabel) {

    // A label of digits only, e.g. "12", is neither all upper case nor capitalised, so it gets
    // LOWER.
    if (StringUtils.isAllUpperCase(initialLabel)) {
      return CyclicalTextLabels.MatchCase.UPPER;
    } else if (Character.isUpperCase(initialLabel.charAt(0))) {
      return CyclicalTextLabels.MatchCase.MIXED;
    } else {
      return CyclicalTextLabels.MatchCase.LOWER;
    }
  }


  protected List<String> getListContainingLabel(List<String> initialLabels, boolean isZeroIndexed) {

    if (!this.categoricalNonNumericalIndexList.isEmpty()) {
      return this.categoricalNonNumericalIndexList;
    }

    return handleIndexLabel(initialLabels, isZeroIndexed);

  }


  protected List<String> handleIndexLabel(List<String> initialLabels, boolean isZeroIndexed) {
    final int startingIndex = isZeroIndexed ? 0 : 1;
    List<String> relevantList = getIndexList(startingIndex, this.numberFormat);
    // User-locale digits are tried first, then default-locale digits. Labels that match neither
    // throw IllegalArgumentException.
    if (listContainsAllLabels(initialLabels, relevantList)) {
      return relevantList;
    }

    relevantList = getIndexList(startingIndex, this.defaultNumberFormat);

    if (listContainsAllLabels(initialLabels, relevantList)) {
      return relevantList;
    }

    throw new IllegalArgumentException("Does not match java date format symbol day");
  }

  protected boolean listContainsAllLabels(List<String> labels, List<String> listToSearch) {
    return labels.stream().allMatch(listToSearch::contains);
  }


  public boolean isTreatAsIndexing() {
    return treatAsIndexing;
  }

  public void setTreatAsIndexing(boolean treatAsIndexing) {
    this.treatAsIndexing = treatAsIndexing;
  }

  private String postProcessLabel(Tuple<String, TimeDelta> nextLabel, TimeDelta carryOverForThisConcept, TimeDelta carryOverToNotConsiderForPostProcessing,
      int loopIndex) {

    String label = nextLabel._1;
    // Only labels treated as indexing that have carried at least once get a suffix. The first
    // label always shows "+1", e.g. "12+1".
    if (treatAsIndexing && carryOverForThisConcept.getSteps() >= 1) {
      if (loopIndex == 0) {
        return getLabelsAsIndexingLabels(label, 1);
      } else {
        return getLabelsAsIndexingLabels(label, carryOverForThisConcept.getSteps() - carryOverToNotConsiderForPostProcessing.getSteps());
      }
    }
    return label;
  }


  private String getLabelsAsIndexingLabels(String label, long numberOfPlusCharacters) {
    final StringBuilder bld = new StringBuilder();
    bld.append(label);
    bld.append("+");
    String postFix = this.numberFormat.format(numberOfPlusCharacters);
    bld.append(postFix);
    return bld.toString();
  }


  public TimeConcept getConcept() {
    return this.concept;
  }
}
