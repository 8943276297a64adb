/*
 * Holds the string keys that annotations write into the decorator. Several names resolve to the
 * same text. The outlier type keys of the Z-score and studentized residual groups equal OUTLIER,
 * and the ANOVA, log-likelihood and predictive strength groups reuse the same four
 * predictive_strength strings, so those annotations write under shared keys.
 */
package com.ibm.bi.predict.sa.execution.annotation;

/**
 * Contains a collection of decoration keys used by annotations.
 * 
 */
public final class DecorationKeys {

	private DecorationKeys() {
	}

	/**
	 * OUTLIER, Z_SCORE_OUTLIER_TYPE and STUD_RESIDUAL_OUTLIER_TYPE all derive from this constant,
	 * so changing it changes all three together.
	 */
	private static final String OUTLIER_KEY = "keydriver";
	private static final String PREDICTIVE_STRENGTH_KEY = "predictive_strength";

	public static final String MEAN = "marker";
	public static final String MEAN_TITLE = "markerCaption";
	public static final String OUTLIER = OUTLIER_KEY;
	public static final String OUTLIER_EXPECTED_VALUE = "predict_outlier_expected_value";
	/**
	 * This key, Z_SCORE_VALUE and STUD_RESIDUAL_VALUE are separate literals with equal text, so
	 * editing only one of them makes them differ.
	 */
	public static final String OUTLIER_P_VALUE = "predict_outlier_score";

	/**
	 * Only ANOVA_R_SQUARED follows PREDICTIVE_STRENGTH_KEY. The other predictive_strength keys,
	 * here and in the LOG_LIKELIHOOD and PRED_STRENGTH groups, are independent literals that must
	 * be edited together to stay equal.
	 */
	public static final String ANOVA_P_VALUE = "predictive_strength_p_value";
	public static final String ANOVA_EFFECT_SIZE = "predictive_strength_effect_size";
	public static final String ANOVA_R_SQUARED = PREDICTIVE_STRENGTH_KEY;
	public static final String ANOVA_TITLE = "predictive_strength_title";

	public static final String Z_SCORE_OUTLIER_TYPE = OUTLIER_KEY;
	public static final String Z_SCORE_VALUE = "predict_outlier_score";

	public static final String LOG_LIKELIHOOD_EFFECT_SIZE = "predictive_strength_effect_size";
	public static final String LOG_LIKELIHOOD_ADJUSTED_COUNT_R_SQAURED = "predictive_strength";
	public static final String LOG_LIKELIHOOD_TITLE = "predictive_strength_title";

	public static final String FIT_LINE = "fitLine";

	public static final String STUD_RESIDUAL_OUTLIER_TYPE = OUTLIER_KEY;
	public static final String STUD_RESIDUAL_VALUE = "predict_outlier_score";

	public static final String TOOLTIP = "tooltip";
	public static final String PRED_STRENGTH_P_VALUE = "predictive_strength_p_value";
	public static final String PRED_STRENGTH_EFFECT_SIZE = "predictive_strength_effect_size";
	public static final String PRED_STRENGTH = "predictive_strength";
	public static final String PRED_STRENGTH_TITLE = "predictive_strength_title";
}
