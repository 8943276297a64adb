/*
 * Checks that LabelUtils.getDoubleValue reads a number from a label whichever of the two locales'
 * decimal marks it uses, and finds nothing in a label that is no number.
 */
package com.ibm.bi.predict.algorithms.forecasting.labels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.text.NumberFormat;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class LabelUtilsTest {

    private static final NumberFormat GERMAN = NumberFormat.getInstance(Locale.GERMANY);
    private static final NumberFormat US = NumberFormat.getInstance(Locale.US);

    @Test
    void decimalMarkOfEitherLocale() {
        // Even with the German format given first, "1.5" must come back as exactly one and a half.
        assertEquals(1.5, LabelUtils.getDoubleValue("1.5", GERMAN, US).get()._2, 0.0);
        assertEquals(1.5, LabelUtils.getDoubleValue("1,5", US, GERMAN).get()._2, 0.0);
        assertEquals(2024.0, LabelUtils.getDoubleValue("2024", GERMAN, US).get()._2, 0.0);
        // A month name gives an empty result, not zero.
        assertFalse(LabelUtils.getDoubleValue("Jan", GERMAN, US).isPresent());
    }
}
