/*
 * Builds forecast labels for one index concept of a time dimension, continuing from that concept's
 * label in the first row of the dimension's row order. getNextNLabels checks the carry-over steps,
 * then sends numeric concepts other than PERIOD to arithmetic stepping and all others to category
 * lookup. Both paths start from an offset equal to time points considered minus the start index. A
 * step moves the concept only when it is positive and in the concept's own unit. Each returned
 * label is paired with a zero-step UNKNOWN delta.
 */
package com.ibm.bi.predict.algorithms.forecasting.labels;

import com.ibm.bi.predict.algorithms.forecasting.concepts.TimeConcept;
import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingParametersException;
import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingParametersExceptionKey;
import com.ibm.bi.predict.algorithms.forecasting.time.TimeDelta;
import com.ibm.bi.predict.algorithms.forecasting.time.TimeUnit;
import com.ibm.bi.predict.algorithms.forecasting.timedimension.TimeDimension;
import com.ibm.bi.predict.utils.Tuple;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Returns next labels for index concepts, numerical or categorical
 */
public class IndexLabels implements TimeLabel {


    final Locale locale, defaultLocale;
    /**
     * Grouping is switched off in the constructor, so a value such as 1000 is written without
     * separators.
     */
    final NumberFormat numberFormat, defaultNumberFormat;
    final TimeConcept concept;
    protected TimeDimension timeDimension;
    protected int conceptIndex;
    protected TimeDelta distance;


    public IndexLabels(Locale locale, TimeDimension timeDimension, int conceptIndex) {

        this.locale = locale;
        defaultLocale = Locale.getDefault(Locale.Category.FORMAT);

        numberFormat = NumberFormat.getInstance(locale);
        defaultNumberFormat = NumberFormat.getInstance(defaultLocale);

        numberFormat.setGroupingUsed(false);
        defaultNumberFormat.setGroupingUsed(false);

        this.timeDimension = timeDimension;
        this.conceptIndex = conceptIndex;
        this.concept = timeDimension.concept(conceptIndex);
        this.distance = timeDimension.getTimeDelta();


    }


    @Override
    public List<Tuple<String, TimeDelta>> getNextNLabels(int startIndex, int numberOfLabels, List<TimeDelta> carryOverList ) {

        // Negative carry-over steps are rejected up front. Both paths read one carry-over per
        // label, so the list needs at least numberOfLabels entries.
        carryOverList.stream().forEach(value -> {if(value.getSteps()<0) throw new IllegalArgumentException("Step size should be greater than or equal to 0");});

        int[] rowOrder = timeDimension.getRowOrder();

        //populate initialLabels from the first element specified by the row order
        String[] initialLabels = timeDimension.getDateLabels(rowOrder[0]);

        String initialLabel = initialLabels[conceptIndex];

        // determine offset
        int offset = timeDimension.getNumberOfTimePointsConsidered() - startIndex;

        boolean isNumeric = timeDimension.isComponentNumeric(conceptIndex);
        // PERIOD goes to the categorical path even when its component is numeric.
        if (isNumeric && timeDimension.concept(conceptIndex) != TimeConcept.PERIOD) {

            Optional<Tuple<NumberFormat, Double>> initialValueOptional = LabelUtils.getDoubleValue(initialLabel, numberFormat, defaultNumberFormat);

            if(!initialValueOptional.isPresent())
                throw new ForecastingParametersException("Unparseable initial label", ForecastingParametersExceptionKey.DATA_VALUE);

            Tuple<NumberFormat, Double> initialValueInfo= initialValueOptional.get();

            return handleNumericalIndexConcepts(initialValueInfo, numberOfLabels, offset, carryOverList);
        }

        return handleCategoricalIndexConcepts(startIndex, numberOfLabels, carryOverList);

    }

    private List<Tuple<String,TimeDelta>> handleNumericalIndexConcepts(Tuple<NumberFormat, Double> initialValueInfo, int numbersOfLabels, int offset, List<TimeDelta> carryOverList ) {

        List<Tuple<String,TimeDelta>> labelList = new ArrayList<>();

        NumberFormat initialValueNumberFormatter = initialValueInfo._1;

        Double initialValue = initialValueInfo._2;

        for(int i=1;i<=numbersOfLabels;i++) {

            long delta=0;
            // The loop counts from 1, so label i reads carry-over entry i-1.
            TimeDelta carryOver = carryOverList.get(i-1);
            if(isNonZeroDeltaOfCurrentConcept(distance))
                delta = distance.getSteps();

            // The first label jumps delta times offset from the initial value, plus its
            // carry-over; for example, initial 5, delta 1, offset 3 and no carry-over give 8.
            // intValue drops any fraction, so 5.7 starts from 5.
            long newValue= initialValue.intValue()+ (delta) * offset + carryOver.getSteps();

            //format new value and construct the time delta

            String label = initialValueNumberFormatter.format(newValue);

            labelList.add(Tuple.of(label, new TimeDelta(0, TimeUnit.UNKNOWN)));

            initialValue = (double) newValue;
            // Later labels step from the previous label by one delta, so the example continues 9,
            // 10.
            offset = 1;

        }

        return labelList;
    }




    /**
     * get Next N labels for categorical types
     * if currentIndex < list size: categoryLabels.get(currentIndex)
     * otherwise '+' followed by a running count of labels past the last category
     * @param startIndex
     * @param numberOfLabels
     * @return
     */
    private List<Tuple<String,TimeDelta>> handleCategoricalIndexConcepts(int startIndex, int numberOfLabels, List<TimeDelta> carryOverList) {

        List<Tuple<String,TimeDelta>> labelList = new ArrayList<>();

        // determine offset
        int offset = timeDimension.getNumberOfTimePointsConsidered() - startIndex;


        List<String> categoriesForConcept = timeDimension.getValidConceptCategories(conceptIndex);
        int categoryListSize = categoriesForConcept.size();
        int categoryCurrentIndex=0;

         // Starting one below the offset lets the first increment land on the offset itself; with
         // offset 2, the first label reads category index 2.
         if(isNonZeroDeltaOfCurrentConcept(distance))
            categoryCurrentIndex = offset-1;

        int indexForLabel=0;
        String label = null;
        for(int i=0; i<numberOfLabels;i++) {

            TimeDelta carryOver = carryOverList.get(i);
            // A carry-over in the concept's unit replaces the usual single step rather than adding
            // to it.
            if(isNonZeroDeltaOfCurrentConcept(carryOver)) {

                categoryCurrentIndex += carryOver.getSteps();
            }
            else if(isNonZeroDeltaOfCurrentConcept(distance)) {
                categoryCurrentIndex++;
            }

            TimeDelta netDelta = carryOver.add(distance);

            // Past the last category, labels become '+1', '+2' and so on, counting labels rather
            // than positions; with categories a, b, c, an index of 3 gives '+1'. After the first
            // label, a new count is made only when carry-over plus distance has positive steps;
            // otherwise the previous label repeats.
            if (categoryCurrentIndex <= categoryListSize-1)
                label = categoriesForConcept.get(categoryCurrentIndex);
            else if (i == 0 || netDelta.getSteps() > 0)  {
                indexForLabel++;
                label = "+"+ numberFormat.format(indexForLabel);
            }

            labelList.add(Tuple.of(label, new TimeDelta(0,TimeUnit.UNKNOWN)));
        }

        return labelList;


    }



    /**
     * True only for a positive step in this concept's unit; a zero step or a step in another unit
     * leaves the concept unchanged.
     */
    private boolean isNonZeroDeltaOfCurrentConcept(TimeDelta delta) {

        return (delta.getSteps()>0 && delta.getUnit()==concept.getUnit());
    }
}
