/*
 * Predicts whether a query over a set of fields will run fast, medium or slow. predict picks a
 * sample table from the connected tables and sets table distances on it. It then scores the fields
 * with a fast-class and a medium-class confidence function and turns the two confidences into a
 * PerformancePrediction by testing them against a minimum confidence threshold. The two BaseModel
 * instances are static, so every instance built by makeFor shares them; such instances differ only
 * in their table map, threshold and log prefix.
 */
package com.ibm.bi.predict.explore.frf.performance;

import com.ibm.bi.predict.explore.frf.datamodel.FieldCharacteristics;
import com.ibm.bi.predict.explore.frf.datamodel.SampleTableSelection;
import com.ibm.bi.predict.explore.frf.datamodel.TableCharacteristics;
import com.ibm.bi.predict.explore.frf.datamodel.TableDistanceAlgorithm;
import com.ibm.bi.predict.explore.frf.framework.ExpectedQueryPerformance;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

public class PerformanceModel {
	private static final Logger LOGGER = PredictLoggerFactory.getLogger(PerformanceModel.class);
	private static final String fastModelPath = "fast-prediction.json";
	private static final String mediumModelPath = "med-prediction.json";
	private static final String fastModelUnknownPath = "fast-prediction-unknown.json";
	private static final String mediumModelUnknownPath = "med-prediction-unknown.json";
	/**
	 * Built once when the class loads; their confidenceForYes methods are bound as the scoring
	 * functions of every instance makeFor creates.
	 */
	private static final BaseModel sharedFastModel = new BaseModel(fastModelPath, fastModelUnknownPath);
	private static final BaseModel sharedMediumModel = new BaseModel(mediumModelPath, mediumModelUnknownPath);
	private final String identifierPrefix;
	private final ToDoubleFunction<QueryDescription> fastModel;
	private final ToDoubleFunction<QueryDescription> mediumModel;
	private final double minimumConfidence;
	private final Map<String, TableCharacteristics> connectedTables;
	private final SampleTableSelection sts;

	/**
	 * Creates a model backed by the default fast and medium model files.
	 *
	 * @param tables
	 * @param minimumConfidence
	 */
	public static PerformanceModel makeFor(String identifierPrefix, Map<String, TableCharacteristics> tables, double minimumConfidence) {
		return makeFor(identifierPrefix, tables, minimumConfidence, fastModelPath, mediumModelPath);
	}

	/**
	 * Creates a model that scores with the statically shared fast and medium models.
	 * The path arguments are not used.
	 *
	 * @param tables
	 * @param minimumConfidence
	 */
	public static PerformanceModel makeFor(String identifierPrefix, Map<String, TableCharacteristics> tables, double minimumConfidence, String fastModelPath, String mediumModelPath) {
		return new PerformanceModel(identifierPrefix, tables, sharedFastModel::confidenceForYes, sharedMediumModel::confidenceForYes, minimumConfidence);
	}

	/**
	 * Passes null scoring functions with an empty table map, which works because predict returns
	 * KNOWN_FAST on an empty map before either function is called.
	 */
	public static PerformanceModel defaultModel() {
		return new PerformanceModel(null, Collections.emptyMap(), null, null, 0.0);
	}

	public PerformanceModel(String identifierPrefix, Map<String, TableCharacteristics> tables, ToDoubleFunction<QueryDescription> fastModel, ToDoubleFunction<QueryDescription> mediumModel, double minimumConfidence) {
		this.identifierPrefix = identifierPrefix;
		this.fastModel = fastModel;
		this.mediumModel = mediumModel;
		this.minimumConfidence = minimumConfidence;
		connectedTables = tables;
		// The selector is built over the same map in which predict later looks up the chosen
		// sample table id.
		sts = new SampleTableSelection(tables);
	}

	public PerformancePrediction predict(List<FieldCharacteristics> relevantFields) {
		// With no connected tables nothing can be sampled, so the answer is fixed at FAST with
		// confidence 1.0 and no model is scored.
		if (connectedTables.isEmpty())
			return PerformancePrediction.KNOWN_FAST;

		long t1 = System.currentTimeMillis();
		String samplingTableId = sts.selectSampleTable(relevantFields);
		TableCharacteristics samplingTable = connectedTables.get(samplingTableId);

		long t2 = System.currentTimeMillis();
		// Distances are set on the chosen sample table before either model scores the fields.
		TableDistanceAlgorithm.setDistances(samplingTable);

		long t3 = System.currentTimeMillis();
		double confidenceFast = getConfidence(fastModel, relevantFields);
		long t4 = System.currentTimeMillis();
		double confidenceMedium = getConfidence(mediumModel, relevantFields);
		long t5 = System.currentTimeMillis();
		// Logs the time spent in each of the four stages, measured between consecutive timestamps
		// t1 to t5.
		LOGGER.debug(() -> String.format("%s PerformancePrediction selectSampleTable %d ms, setDistances %d ms, fastModel %d ms, mediumModel %d ms",
				identifierPrefix, t2 - t1, t3 - t2, t4 - t3, t5 - t4));

		// The sum of the two confidences is NaN when either one is NaN, which is how getConfidence
		// reports a scoring exception, so this single check catches a failure in either model.
		if (Double.isNaN(confidenceFast + confidenceMedium)) {
			LOGGER.error(() -> identifierPrefix + "Model building failed");
			return PerformancePrediction.UNKNOWN;
		}
		// Fast is tested first and the threshold is strict, so with minimumConfidence 0.6, fast
		// 0.6 and medium 0.7 the result is MEDIUM at 0.7, while a fast score of 0.65 would win
		// whatever medium is; SLOW carries the medium confidence.
		if (confidenceFast > minimumConfidence)
			return new PerformancePrediction(ExpectedQueryPerformance.FAST, confidenceFast);
		if (confidenceMedium > minimumConfidence)
			return new PerformancePrediction(ExpectedQueryPerformance.MEDIUM, confidenceMedium);
		return new PerformancePrediction(ExpectedQueryPerformance.SLOW, confidenceMedium);
	}

	/**
	 * Scores the fields as a query with no targets, so every field lands in the query's other
	 * list; any exception is logged and turned into NaN instead of propagating.
	 */
	private double getConfidence(ToDoubleFunction<QueryDescription> model, List<FieldCharacteristics> relevantFields) {
		QueryDescription query = new QueryDescription(Collections.emptyList(), relevantFields);
		try {
			return model.applyAsDouble(query);
		} catch (Exception e) {
			LOGGER.error(identifierPrefix + "Error scoring " + model, e);
			return Double.NaN;
		}
	}
}
