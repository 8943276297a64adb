/*
 * Holds the fixed rule tables used to suggest analyses, plus lookups over them. When the class
 * loads it builds forecast parameters with defaults and limits, algorithms tagged with an insight
 * type, optional parameters and required statistics, insight rules pairing a pattern id and a
 * summarization with candidate algorithm ids grouped by insight type, and patterns that give each
 * of seven roles a field type and a count. Building the algorithms reads the parameter table, and
 * building the insight rules reads the algorithm table. Callers use pattern, insight and
 * algorithm, which return null for an unknown id; insight rebuilds its first-wins map from the
 * list on every call.
 */
package com.ibm.bi.predict.sa.suggestion.rules;

import com.ibm.bi.predict.sa.suggestion.domain.parameters.AnnotationParameter;
import com.ibm.bi.predict.sa.suggestion.domain.parameters.AnnotationRestrictionEnumeration;
import com.ibm.bi.predict.sa.suggestion.domain.parameters.AnnotationRestrictionNumber;
import com.ibm.bi.predict.sa.suggestion.rules.domain.RuleAlgorithm;
import com.ibm.bi.predict.sa.suggestion.rules.domain.RuleFieldType;
import com.ibm.bi.predict.sa.suggestion.rules.domain.RuleInsight;
import com.ibm.bi.predict.sa.suggestion.rules.domain.RuleInsightType;
import com.ibm.bi.predict.sa.suggestion.rules.domain.RulePattern;
import com.ibm.bi.predict.sa.suggestion.rules.domain.RulePatternRole;
import com.ibm.bi.predict.sa.suggestion.rules.domain.RuleRequiredStatistics;
import com.ibm.bi.predict.sa.suggestion.rules.domain.RuleSummarization;
import com.ibm.bi.predict.types.Identifiable;
import com.ibm.bi.predict.types.RoleType;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Static initializers run top to bottom on first use, so a table moved above the one it reads sees
 * that field still null and the load fails with ExceptionInInitializerError. PARAMETERS::get in
 * modelParameters needs PARAMETERS, and algorithm(id) in the algorithms helper needs ALGORITHMS.
 * The same error follows when an INSIGHTS entry names an id missing from ALGORITHMS, because
 * insightType() is then called on null. PATTERNS reads no other table, and INSIGHTS names patterns
 * only as strings, so PATTERNS may sit anywhere among the tables.
 */
public class Rules {
    /**
     * Every member is static and the tables are built once per class load, so there is no instance
     * state; keeping the constructor private stops code outside the class from creating instances.
     */
    private Rules() {
    } //Do not instantiate

    //Static data for the rules.

    protected final static Map<String, AnnotationParameter> PARAMETERS = Identifiable.asMap(
            new AnnotationParameter[]{
                    new AnnotationParameter("FORECAST_PERIODS", "forecastPeriods", "OPTION_AUTOMATIC",
                            new AnnotationRestrictionNumber(Rules.<Number>getOptionalNumber(
                                    "1"), Rules.<Number>getOptionalNumber(
                                            "1500"))),
                    new AnnotationParameter("FORECAST_IGNORE_PERIODS", "ignoreLastNPeriods", 0.0,
                            new AnnotationRestrictionNumber(Rules.<Number>getOptionalNumber(
                                    "0"), Rules.<Number>getOptionalNumber(
                                            "100"))),
                    new AnnotationParameter("FORECAST_CONFIDENCE_LEVEL", "confidenceLevel", "95",
                            new AnnotationRestrictionEnumeration("90", "95", "99")),
                    new AnnotationParameter("FORECAST_SEASONALITY", "seasonalityPeriod", "OPTION_AUTOMATIC",
                            new AnnotationRestrictionNumber(Rules.<Number>getOptionalNumber(
                                    "1"), Rules.<Number>getOptionalNumber(
                                            "10000")))
            });



    //Algorithms referenced by the insight rules, independent of the rules themselves.

    protected final static Map<String, RuleAlgorithm> ALGORITHMS = Identifiable.asMap(
            new RuleAlgorithm[]{
                    new RuleAlgorithm("M", "MEAN", "Average summary over categories",
                            RuleInsightType.AVERAGE, modelParameters()),
                    new RuleAlgorithm("M2", "MODE", "Mode of category frequencies",
                            RuleInsightType.MODE, modelParameters()),
                    new RuleAlgorithm("W", "WEIGHTED_MEAN", "Overall response mean",
                            RuleInsightType.AVERAGE, modelParameters(),
                            RuleRequiredStatistics.ROW_COUNT),
                    new RuleAlgorithm("A1", "ONE_WAY_CHI_SQUARE", "Equal counts test",
                            RuleInsightType.MEANINGFUL_DIFFERENCES, modelParameters()),
                    new RuleAlgorithm("A2", "ONE_WAY_CHI_SQUARE", "Equal counts post-hoc test",
                            RuleInsightType.MEANINGFUL_DIFFERENCES, modelParameters()),
                    new RuleAlgorithm("BA1", "ANOVA", "One-way ANOVA", RuleInsightType.PREDICTIVE_STRENGTH, modelParameters(),
                            RuleRequiredStatistics.ROW_COUNT,
                            RuleRequiredStatistics.SUM_SQR),
                    new RuleAlgorithm("BA2", "MEAN_BASED_UNUSUAL_CELL_DETECTION", "ANOVA post-hoc test",
                            RuleInsightType.MEANINGFUL_DIFFERENCES, modelParameters(),
                            RuleRequiredStatistics.ROW_COUNT,
                            RuleRequiredStatistics.SUM_SQR),
                    new RuleAlgorithm("BB1", "ONE_WAY_CHI_SQUARE", "Equal sums test",
                            RuleInsightType.MEANINGFUL_DIFFERENCES, modelParameters(),
                            RuleRequiredStatistics.ROW_COUNT,
                            RuleRequiredStatistics.SUM_SQR),
                    new RuleAlgorithm("BB2", "ONE_WAY_CHI_SQUARE", "Equal sums post-hoc test",
                            RuleInsightType.MEANINGFUL_DIFFERENCES, modelParameters(),
                            RuleRequiredStatistics.ROW_COUNT,
                            RuleRequiredStatistics.SUM_SQR),
                    new RuleAlgorithm("C1", "CATEGORICAL_TARGET_CHISQUARE", "Frequency chi-square test",
                            RuleInsightType.PREDICTIVE_STRENGTH, modelParameters()),
                    new RuleAlgorithm("C2", "TWO_WAY_CHI_SQUARE", "Independent sums chi-square test",
                            RuleInsightType.MEANINGFUL_DIFFERENCES, modelParameters(),
                            RuleRequiredStatistics.ROW_COUNT,
                            RuleRequiredStatistics.SUM_SQR),
                    new RuleAlgorithm("C3", "TWO_WAY_CHI_SQUARE", "Independent sums post-hoc test",
                            RuleInsightType.MEANINGFUL_DIFFERENCES, modelParameters(),
                            RuleRequiredStatistics.ROW_COUNT,
                            RuleRequiredStatistics.SUM_SQR),
                    new RuleAlgorithm("CC2", "TWO_WAY_CHI_SQUARE", "Independent counts chi-square test",
                            RuleInsightType.MEANINGFUL_DIFFERENCES, modelParameters()),
                    new RuleAlgorithm("CC3", "TWO_WAY_CHI_SQUARE", "Independent counts post-hoc test",
                            RuleInsightType.MEANINGFUL_DIFFERENCES, modelParameters()),
                    new RuleAlgorithm("D1", "FIT_RATIO", "Linear regression model",
                            RuleInsightType.PREDICTIVE_STRENGTH, modelParameters(),
                            RuleRequiredStatistics.ROW_COUNT),
                    new RuleAlgorithm("D2", "FIT_LINE", "Regression model selection",
                            RuleInsightType.FIT_LINE, modelParameters(),
                            RuleRequiredStatistics.ROW_COUNT),
                    new RuleAlgorithm("D3", "STUDENTIZED_RESIDUALS", "Univariate outlier",
                            RuleInsightType.MEANINGFUL_DIFFERENCES, modelParameters(),
                            RuleRequiredStatistics.ROW_COUNT),
                    new RuleAlgorithm("D4", "STUDENTIZED_RESIDUALS", "Regression based outlier",
                            RuleInsightType.MEANINGFUL_DIFFERENCES, modelParameters(),
                            RuleRequiredStatistics.ROW_COUNT),
                    new RuleAlgorithm("E1", "TWO_WAY_ANOVA", "Two-way ANOVA",
                            RuleInsightType.PREDICTIVE_STRENGTH, modelParameters(),
                            RuleRequiredStatistics.ROW_COUNT,
                            RuleRequiredStatistics.SUM_SQR),
                    new RuleAlgorithm("G1", "UNIVARIATE_TIME_SERIES", "Forecasting of future value",
                            RuleInsightType.TIME_SERIES,
                            modelParameters("FORECAST_PERIODS", "FORECAST_IGNORE_PERIODS",
                                    "FORECAST_CONFIDENCE_LEVEL", "FORECAST_SEASONALITY"))
            });

    //Insight rules: pattern, summarization and the candidate algorithms per insight type.
    protected final static List<RuleInsight> INSIGHTS = Arrays.asList(
            new RuleInsight("res:con_exp:dat",
                    RuleSummarization.ANY,
                    algorithms("", "", "", "G1")),
            new RuleInsight("res:con_exp:dat_gro:cat",
                    RuleSummarization.ANY,
                    algorithms("", "", "", "G1")),

            new RuleInsight("res:con_exp:cat",
                    RuleSummarization.COUNT,
                    algorithms("M", "A1,A2", "", "")),
            new RuleInsight("res:con_exp:cat",
                    RuleSummarization.SUM,
                    algorithms("M", "BB1,BB2", "", "")),
            new RuleInsight("res:con_exp:cat",
                    RuleSummarization.MIN,
                    algorithms("M", "", "", "")),
            new RuleInsight("res:con_exp:cat",
                    RuleSummarization.MAX,
                    algorithms("M", "", "", "")),
            new RuleInsight("res:con_exp:cat",
                    RuleSummarization.AVERAGE,
                    algorithms("W", "BA2", "BA1", "")),

            new RuleInsight("res:con_exp:cat_wei:any",
                    RuleSummarization.AVERAGE,
                    algorithms("W", "BA2", "BA1", "")),

            new RuleInsight("res:con_exp:cat_rep:cat",
                    RuleSummarization.COUNT,
                    algorithms("M2", "CC2,CC3", "C1", "")),

            new RuleInsight("res:con_exp:cat_2:rep:cat",
                    RuleSummarization.COUNT,
                    algorithms("M2", "CC2,CC3", "C1", "")),

            new RuleInsight("res:con_2:exp:cat",
                    RuleSummarization.COUNT,
                    algorithms("", "CC2,CC3", "C1", "")),
            new RuleInsight("res:con_2:exp:cat",
                    RuleSummarization.SUM,
                    algorithms("M", "C2,C3", "", "")),
            new RuleInsight("res:con_2:exp:cat",
                    RuleSummarization.MIN,
                    algorithms("M", "", "", "")),
            new RuleInsight("res:con_2:exp:cat",
                    RuleSummarization.MAX,
                    algorithms("M", "", "", "")),

            new RuleInsight("res:con_exp:cat_gro:cat",
                    RuleSummarization.SUM,
                    algorithms("M", "C2,C3", "", "")),
            new RuleInsight("res:con_exp:cat_gro:cat",
                    RuleSummarization.MIN,
                    algorithms("M", "", "", "")),
            new RuleInsight("res:con_exp:cat_gro:cat",
                    RuleSummarization.MAX,
                    algorithms("M", "", "", "")),

            new RuleInsight("res:con_exp:con",
                    RuleSummarization.ANY,
                    algorithms("D2", "D3,D4", "D1")),

            new RuleInsight("res:con_exp:con_gro:any",
                    RuleSummarization.ANY,
                    algorithms("D2", "D3,D4", "D1")),

            new RuleInsight("res:con_exp:con_wei:con",
                    RuleSummarization.ANY,
                    algorithms("D2", "D3,D4", "D1")),

            new RuleInsight("res:con_exp:con_oth:any",
                    RuleSummarization.ANY,
                    algorithms("D2", "D3,D4", "D1")),

            new RuleInsight("res:con_exp:con_gro:any_wei:con",
                    RuleSummarization.ANY,
                    algorithms("D2", "D3,D4", "D1")),
            new RuleInsight("res:con_exp:con_gro:any_oth:any",
                    RuleSummarization.ANY,
                    algorithms("D2", "D3,D4", "D1")),
            new RuleInsight("res:con_exp:con_wei:con_oth:any",
                    RuleSummarization.ANY,
                    algorithms("D2", "D3,D4", "D1")),
            new RuleInsight("res:con_exp:con_gro:any_wei:con_oth:any",
                    RuleSummarization.ANY,
                    algorithms("D2", "D3,D4", "D1")),

            new RuleInsight("res:con_2:exp:cat",
                    RuleSummarization.AVERAGE,
                    algorithms("W", "BA2", "E1", "")),

            new RuleInsight("res:con_2:exp:cat_wei:any",
                    RuleSummarization.AVERAGE,
                    algorithms("W", "BA2", "E1", "")),

            new RuleInsight("res:con_exp:cat_gro:cat",
                    RuleSummarization.AVERAGE,
                    algorithms("W", "BA2", "E1", "")),

            new RuleInsight("res:con_exp:cat_gro:cat_wei:any",
                    RuleSummarization.AVERAGE,
                    algorithms("W", "BA2", "E1", ""))
    );




    /**
     * Each pattern lists the same seven roles in the same order, each with an allowed field type
     * and a count; roles that take no field are NOT_ALLOWED with count 0. A count sits on the role
     * it constrains, whatever the place of the 2 in the id: res:con_2:exp:cat puts 2 on
     * EXPLANATORY and res:con_exp:cat_2:rep:cat puts 2 on REPEAT, while RESPONSE stays at 1 in
     * both. Only the two DATETIME patterns pass the extra RulePatternRole.oneOrMore argument to
     * RESPONSE. Ids here are the same strings INSIGHTS entries pass first, and nothing at class
     * load checks that the two sides agree.
     */
    protected final static Map<String, RulePattern> PATTERNS = Identifiable.asMap(
            new RulePattern[]{
                    new RulePattern("res:con_exp:dat",
                            new RulePatternRole(RoleType.RESPONSE, RuleFieldType.CONTINUOUS, 1,RulePatternRole.oneOrMore),
                            new RulePatternRole(RoleType.EXPLANATORY, RuleFieldType.DATETIME, 1),
                            new RulePatternRole(RoleType.GROUP, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.OTHER, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.REPEAT, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.WEIGHT, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.REFERENCE, RuleFieldType.NOT_ALLOWED, 0)
                    ),
                    new RulePattern("res:con_exp:dat_gro:cat",
                            new RulePatternRole(RoleType.RESPONSE, RuleFieldType.CONTINUOUS, 1,RulePatternRole.oneOrMore),
                            new RulePatternRole(RoleType.EXPLANATORY, RuleFieldType.DATETIME, 1),
                            new RulePatternRole(RoleType.GROUP, RuleFieldType.CATEGORICAL_NONDATETIME, 1),
                            new RulePatternRole(RoleType.OTHER, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.REPEAT, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.WEIGHT, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.REFERENCE, RuleFieldType.NOT_ALLOWED, 0)
                    ),
                    new RulePattern("res:con_exp:cat",
                            new RulePatternRole(RoleType.RESPONSE, RuleFieldType.CONTINUOUS, 1),
                            new RulePatternRole(RoleType.EXPLANATORY, RuleFieldType.CATEGORICAL, 1),
                            new RulePatternRole(RoleType.GROUP, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.OTHER, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.REPEAT, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.WEIGHT, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.REFERENCE, RuleFieldType.NOT_ALLOWED, 0)
                    ),
                    new RulePattern("res:con_exp:cat_wei:any",
                            new RulePatternRole(RoleType.RESPONSE, RuleFieldType.CONTINUOUS, 1),
                            new RulePatternRole(RoleType.EXPLANATORY, RuleFieldType.CATEGORICAL, 1),
                            new RulePatternRole(RoleType.GROUP, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.OTHER, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.REPEAT, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.WEIGHT, RuleFieldType.ANY, 1),
                            new RulePatternRole(RoleType.REFERENCE, RuleFieldType.NOT_ALLOWED, 0)
                    ),
                    new RulePattern("res:con_exp:cat_oth:any",
                            new RulePatternRole(RoleType.RESPONSE, RuleFieldType.CONTINUOUS, 1),
                            new RulePatternRole(RoleType.EXPLANATORY, RuleFieldType.CATEGORICAL, 1),
                            new RulePatternRole(RoleType.GROUP, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.OTHER, RuleFieldType.ANY, 1),
                            new RulePatternRole(RoleType.REPEAT, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.WEIGHT, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.REFERENCE, RuleFieldType.NOT_ALLOWED, 0)
                    ),
                    new RulePattern("res:con_exp:cat_oth:con",
                            new RulePatternRole(RoleType.RESPONSE, RuleFieldType.CONTINUOUS, 1),
                            new RulePatternRole(RoleType.EXPLANATORY, RuleFieldType.CATEGORICAL, 1),
                            new RulePatternRole(RoleType.GROUP, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.OTHER, RuleFieldType.CONTINUOUS, 1),
                            new RulePatternRole(RoleType.REPEAT, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.WEIGHT, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.REFERENCE, RuleFieldType.NOT_ALLOWED, 0)
                    ),

                    new RulePattern("res:con_exp:cat_rep:cat",
                            new RulePatternRole(RoleType.RESPONSE, RuleFieldType.CONTINUOUS, 1),
                            new RulePatternRole(RoleType.EXPLANATORY, RuleFieldType.CATEGORICAL, 1),
                            new RulePatternRole(RoleType.GROUP, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.OTHER, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.REPEAT, RuleFieldType.CATEGORICAL, 1),
                            new RulePatternRole(RoleType.WEIGHT, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.REFERENCE, RuleFieldType.NOT_ALLOWED, 0)
                    ),
                    new RulePattern("res:con_exp:cat_2:rep:cat",
                            new RulePatternRole(RoleType.RESPONSE, RuleFieldType.CONTINUOUS, 1),
                            new RulePatternRole(RoleType.EXPLANATORY, RuleFieldType.CATEGORICAL, 1),
                            new RulePatternRole(RoleType.GROUP, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.OTHER, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.REPEAT, RuleFieldType.CATEGORICAL, 2),
                            new RulePatternRole(RoleType.WEIGHT, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.REFERENCE, RuleFieldType.NOT_ALLOWED, 0)
                    ),

                    new RulePattern("res:con_2:exp:cat",
                            new RulePatternRole(RoleType.RESPONSE, RuleFieldType.CONTINUOUS, 1),
                            new RulePatternRole(RoleType.EXPLANATORY, RuleFieldType.CATEGORICAL, 2),
                            new RulePatternRole(RoleType.GROUP, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.OTHER, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.REPEAT, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.WEIGHT, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.REFERENCE, RuleFieldType.NOT_ALLOWED, 0)
                    ),

                    new RulePattern("res:con_exp:cat_gro:cat",
                            new RulePatternRole(RoleType.RESPONSE, RuleFieldType.CONTINUOUS, 1),
                            new RulePatternRole(RoleType.EXPLANATORY, RuleFieldType.CATEGORICAL, 1),
                            new RulePatternRole(RoleType.GROUP, RuleFieldType.CATEGORICAL, 1),
                            new RulePatternRole(RoleType.OTHER, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.REPEAT, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.WEIGHT, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.REFERENCE, RuleFieldType.NOT_ALLOWED, 0)
                    ),
                    new RulePattern("res:con_exp:con",
                            new RulePatternRole(RoleType.RESPONSE, RuleFieldType.CONTINUOUS, 1),
                            new RulePatternRole(RoleType.EXPLANATORY, RuleFieldType.CONTINUOUS, 1),
                            new RulePatternRole(RoleType.GROUP, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.OTHER, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.REPEAT, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.WEIGHT, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.REFERENCE, RuleFieldType.NOT_ALLOWED, 0)
                    ),
                    new RulePattern("res:con_exp:con_gro:any",
                            new RulePatternRole(RoleType.RESPONSE, RuleFieldType.CONTINUOUS, 1),
                            new RulePatternRole(RoleType.EXPLANATORY, RuleFieldType.CONTINUOUS, 1),
                            new RulePatternRole(RoleType.GROUP, RuleFieldType.ANY, 1),
                            new RulePatternRole(RoleType.OTHER, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.REPEAT, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.WEIGHT, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.REFERENCE, RuleFieldType.NOT_ALLOWED, 0)
                    ),

                    new RulePattern("res:con_exp:con_wei:con",
                            new RulePatternRole(RoleType.RESPONSE, RuleFieldType.CONTINUOUS, 1),
                            new RulePatternRole(RoleType.EXPLANATORY, RuleFieldType.CONTINUOUS, 1),
                            new RulePatternRole(RoleType.GROUP, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.OTHER, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.REPEAT, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.WEIGHT, RuleFieldType.CONTINUOUS, 1),
                            new RulePatternRole(RoleType.REFERENCE, RuleFieldType.NOT_ALLOWED, 0)
                    ),

                    new RulePattern("res:con_exp:con_oth:any",
                            new RulePatternRole(RoleType.RESPONSE, RuleFieldType.CONTINUOUS, 1),
                            new RulePatternRole(RoleType.EXPLANATORY, RuleFieldType.CONTINUOUS, 1),
                            new RulePatternRole(RoleType.GROUP, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.OTHER, RuleFieldType.ANY, 1),
                            new RulePatternRole(RoleType.REPEAT, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.WEIGHT, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.REFERENCE, RuleFieldType.NOT_ALLOWED, 0)
                    ),

                    new RulePattern("res:con_exp:con_gro:any_wei:con",
                            new RulePatternRole(RoleType.RESPONSE, RuleFieldType.CONTINUOUS, 1),
                            new RulePatternRole(RoleType.EXPLANATORY, RuleFieldType.CONTINUOUS, 1),
                            new RulePatternRole(RoleType.GROUP, RuleFieldType.ANY, 1),
                            new RulePatternRole(RoleType.OTHER, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.REPEAT, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.WEIGHT, RuleFieldType.CONTINUOUS, 1),
                            new RulePatternRole(RoleType.REFERENCE, RuleFieldType.NOT_ALLOWED, 0)
                    ),

                    new RulePattern("res:con_exp:con_gro:any_oth:any",
                            new RulePatternRole(RoleType.RESPONSE, RuleFieldType.CONTINUOUS, 1),
                            new RulePatternRole(RoleType.EXPLANATORY, RuleFieldType.CONTINUOUS, 1),
                            new RulePatternRole(RoleType.GROUP, RuleFieldType.ANY, 1),
                            new RulePatternRole(RoleType.OTHER, RuleFieldType.ANY, 1),
                            new RulePatternRole(RoleType.REPEAT, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.WEIGHT, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.REFERENCE, RuleFieldType.NOT_ALLOWED, 0)
                    ),

                    new RulePattern("res:con_exp:con_wei:con_oth:any",
                            new RulePatternRole(RoleType.RESPONSE, RuleFieldType.CONTINUOUS, 1),
                            new RulePatternRole(RoleType.EXPLANATORY, RuleFieldType.CONTINUOUS, 1),
                            new RulePatternRole(RoleType.GROUP, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.OTHER, RuleFieldType.ANY, 1),
                            new RulePatternRole(RoleType.REPEAT, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.WEIGHT, RuleFieldType.CONTINUOUS, 1),
                            new RulePatternRole(RoleType.REFERENCE, RuleFieldType.NOT_ALLOWED, 0)
                    ),

                    new RulePattern("res:con_exp:con_gro:any_wei:con_oth:any",
                            new RulePatternRole(RoleType.RESPONSE, RuleFieldType.CONTINUOUS, 1),
                            new RulePatternRole(RoleType.EXPLANATORY, RuleFieldType.CONTINUOUS, 1),
                            new RulePatternRole(RoleType.GROUP, RuleFieldType.ANY, 1),
                            new RulePatternRole(RoleType.OTHER, RuleFieldType.ANY, 1),
                            new RulePatternRole(RoleType.REPEAT, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.WEIGHT, RuleFieldType.CONTINUOUS, 1),
                            new RulePatternRole(RoleType.REFERENCE, RuleFieldType.NOT_ALLOWED, 0)
                    ),

                    new RulePattern("res:con_2:exp:cat_wei:any",
                            new RulePatternRole(RoleType.RESPONSE, RuleFieldType.CONTINUOUS, 1),
                            new RulePatternRole(RoleType.EXPLANATORY, RuleFieldType.CATEGORICAL, 2),
                            new RulePatternRole(RoleType.GROUP, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.OTHER, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.REPEAT, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.WEIGHT, RuleFieldType.ANY, 1),
                            new RulePatternRole(RoleType.REFERENCE, RuleFieldType.NOT_ALLOWED, 0)
                    ),

                    new RulePattern("res:con_exp:cat_gro:cat_wei:any",
                            new RulePatternRole(RoleType.RESPONSE, RuleFieldType.CONTINUOUS, 1),
                            new RulePatternRole(RoleType.EXPLANATORY, RuleFieldType.CATEGORICAL, 1),
                            new RulePatternRole(RoleType.GROUP, RuleFieldType.CATEGORICAL, 1),
                            new RulePatternRole(RoleType.OTHER, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.REPEAT, RuleFieldType.NOT_ALLOWED, 0),
                            new RulePatternRole(RoleType.WEIGHT, RuleFieldType.ANY, 1),
                            new RulePatternRole(RoleType.REFERENCE, RuleFieldType.NOT_ALLOWED, 0)
                    )

            });



    //
    // Service functions for the static data
    //

    /**
     * Get the pattern with the given ID or null if no such pattern exists.
     */
    public static RulePattern pattern(String id) {
        // Reads PATTERNS, which is filled once at class load; an id not in the table, such as one
        // with a mistyped role tag, yields null, so callers must test the result before using it.
        return PATTERNS.get(id);
    }

    /**
     * Get the insight with the given ID or null if no such insight exists.
     */
    public static RuleInsight insight(String id) {
        //Note: Several insights can share the same id, so duplicates are resolved
        // by keeping the first one in list order.
        return INSIGHTS.stream().collect(Collectors.toMap(
                    RuleInsight::id,
                    Function.identity(),
                    (oldVal, newVal)->oldVal,
                    LinkedHashMap::new
                )
            ).get(id);
    }

    /**
     * Get the algorithm with the given ID or null if no such algorithm exists.
     */
    public static RuleAlgorithm algorithm(String id) {
        // Also runs while INSIGHTS is being built, through the algorithms helper, which is why
        // ALGORITHMS must be declared above INSIGHTS. INSIGHTS refers to entries by strings such
        // as "A1" and "BB2", the first constructor arguments in ALGORITHMS; A1, A2, BB1 and BB2
        // all carry ONE_WAY_CHI_SQUARE as their second argument, so that value alone does not
        // single out an entry. An id not in the table yields null.
        return ALGORITHMS.get(id);
    }

    /**
     * Helper function to construct the algorithms for an insight.
     * Given a set of comma-separated algorithm lists, returns a map of insight type to the candidate algorithm ids,
     * or an empty map if there are no candidates
     */
    private static Map<RuleInsightType, List<String>> algorithms(final String... algos) {
        //Skip blank entries, split the rest into ids, then group the ids by the insight type of their algorithm
        return Arrays.stream(algos)
                    .filter(StringUtils::isNotBlank)
                    .map(Rules::algorithmsToList)
                    .flatMap(Collection::stream)
                    .collect(Collectors.groupingBy(algoId -> algorithm(algoId).insightType(),
                            LinkedHashMap::new,
                            Collectors.mapping(Function.identity(), Collectors.toList())
                    ));
    }

    /**
     * Splits one argument of the algorithms helper into ids. That helper first drops null, empty
     * and whitespace-only arguments with isNotBlank, then groups every id by its algorithm's
     * insight type, keeping first-appearance order. For ("M", "A1,A2", "", "") this gives [M] and
     * [A1, A2], grouped as {AVERAGE=[M], MEANINGFUL_DIFFERENCES=[A1, A2]}. The type comes from the
     * algorithm, not from the argument's position, which is why the D-rules can pass three
     * arguments where others pass four.
     */
    private static List<String> algorithmsToList(final String allAlgos) {
        // No trimming happens here, so "A1, A2" would give " A2", whose lookup finds nothing and
        // fails the class load. String.split drops trailing empty pieces, so "A1," gives [A1], but
        // a leading or doubled comma leaves an empty id that fails the same way.
        return Arrays.asList(allAlgos.split(","));
    }

    /**
     * Turns a text bound into an optional number for AnnotationRestrictionNumber.
     * Double.parseDouble gives a Double, so "1500" becomes Optional[1500.0] and "0" becomes
     * Optional[0.0]; text that does not parse gives an empty Optional instead of an error during
     * class load.
     */
    private static Optional<Number> getOptionalNumber(String v) {
        // The catch covers every Exception, so NumberFormatException for bad text and
        // NullPointerException for a null argument both lead to the empty result.
        try {
            // parseDouble never returns null, so Optional.of cannot throw here; it also accepts
            // surrounding whitespace and forms such as "1e3".
            return Optional.of(Double.parseDouble(v));
        } catch (Exception e) {
            // An empty bound goes back to the caller as is; no default number is put in its place.
            return Optional.empty();
        }
    }

    /**
     * Builds an algorithm's parameter list from parameter names, in the order given. Called with
     * no names, as every ALGORITHMS entry except G1 does, it returns an empty list; G1 passes four
     * names and gets the four forecast parameters. Names are trimmed and empty ones dropped, so "
     * FORECAST_PERIODS " acts as "FORECAST_PERIODS" and "" adds nothing. A name missing from
     * PARAMETERS is not dropped but becomes a null element, since the map lookup returns null and
     * Collectors.toList keeps nulls.
     */
    private static List<AnnotationParameter> modelParameters(final String... list) {
        // The method reference PARAMETERS::get evaluates PARAMETERS each time this pipeline is set
        // up, even when no names are passed, so a call made before PARAMETERS is assigned fails at
        // once; declaring PARAMETERS above ALGORITHMS keeps that from happening.
        return Arrays.stream(list)
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .map(PARAMETERS::get)
                .collect(Collectors.toList());
    }
}
