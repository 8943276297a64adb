/*
 * Builds readable polynomial equation text from fitted coefficients, where the array index is the
 * power of the explanatory variable, and classifies the fit line. buildEquation writes a format
 * template with one %s placeholder per printed term and collects the matching coefficient values.
 * Formatting is deferred to a function, so numbers are formatted for each Locale when the equation
 * text is requested. Percent signs in field names are doubled so String.format treats them as
 * literal text.
 */
package com.ibm.bi.predict.sa.execution.annotation.impl.math;

import com.ibm.bi.predict.math.NumberFormatter;
import com.ibm.bi.predict.math.NumericUtils;
import com.ibm.bi.predict.sa.execution.annotation.impl.types.FitLineType;
import com.ibm.bi.predict.sa.execution.annotation.impl.types.LineEquation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class EquationBuilder {
    private EquationBuilder() {
    }

    public static LineEquation buildEquation(String responseName, String explanatoryName, double[] coefficients, int degree) {
        List<Double> finalCoefficients = new ArrayList<>();
        // If every coefficient counts as zero under NumericUtils.isZero, the result is type NONE
        // with empty text.
        if (zeroCoefficients(coefficients)) {
            return new LineEquation(FitLineType.NONE, locale -> "");
        }

        String escapedResponseName = escapeSpecialChars(responseName);
        String escapedExplanatoryName = escapeSpecialChars(explanatoryName);

        StringBuilder equation = new StringBuilder();

        equation.append(escapedResponseName);
        equation.append(" = ");

        // Tracks whether a term has already been written, which decides between adding a sign
        // separator and storing the value with its own sign.
        boolean previousCoeffNonZero = false;
        for (int deg = 0; deg < coefficients.length; deg++) {
            double coefficient = coefficients[deg];
            if (coefficient != 0) {
                if (deg == 0) {
                    // The intercept has no variable factor. For example, {2, -3} yields "y = %s -
                    // %s * x" with values [2.0, 3.0].
                    equation.append("%s");
                    finalCoefficients.add(coefficient);

                    previousCoeffNonZero = true;
                } else {
                    if (previousCoeffNonZero) {
                        String sign = coefficient < 0 ? " - " : " + ";
                        equation.append(sign);
                        // The sign now lives in the separator, so only the magnitude is stored.
                        finalCoefficients.add(Math.abs(coefficient));
                    } else {
                        // first printed term keeps its own sign
                        previousCoeffNonZero = true;
                        finalCoefficients.add(coefficient);
                    }

                    equation.append("%s");

                    equation.append(" * ");

                    equation.append(escapedExplanatoryName);

                    // Power 1 prints no exponent; power 2 appends "^2".
                    if (deg > 1) {
                        equation.append("^" + deg);
                    }
                }
            }
        }

        // The type depends on the array length and the slope sign, not on which terms were
        // printed.
        return new LineEquation(findFitLineType(coefficients),
                locale -> formatEquation(locale, equation.toString(), finalCoefficients));
    }

    private static String formatEquation(Locale locale, String equation, List<Double> coefficients) {
        String[] formattedCoefficients = coefficients.stream()
                .map(c -> NumberFormatter.format(locale, false, c))
                .collect(Collectors.toList())
                .toArray(new String[coefficients.size()]);
        // The placeholders and the values stay in step, because each "%s" append is paired with
        // exactly one add to the list.
        return String.format(equation, formattedCoefficients);
    }

    private static FitLineType findFitLineType(double[] coefficients) {
        // Three or more coefficients give QUADRATIC. Two coefficients give a linear type by the
        // slope's sign, with a zero slope counted as positive. Fewer than two give NONE.
        if (coefficients.length > 2) {
            return FitLineType.QUADRATIC;
        } else if (coefficients.length == 2 && coefficients[1] < 0) {
            return FitLineType.NEGATIVE_LINEAR;
        } else if (coefficients.length == 2 && coefficients[1] >= 0) {
            return FitLineType.POSITIVE_LINEAR;
        } else {
            return FitLineType.NONE;
        }
    }

    private static boolean zeroCoefficients(double[] coefficients) {
        return Arrays.stream(coefficients)
                .allMatch(NumericUtils::isZero);
    }

    private static String escapeSpecialChars(String text) {
        return StringUtils.replace(text, "%", "%%");
    }
}
