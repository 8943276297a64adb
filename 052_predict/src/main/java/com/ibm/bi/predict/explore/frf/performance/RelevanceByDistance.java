package com.ibm.bi.predict.explore.frf.performance;

import com.ibm.bi.predict.explore.frf.datamodel.FieldCharacteristics;
import com.ibm.bi.predict.explore.frf.datamodel.TableCharacteristics;
import com.ibm.bi.predict.explore.frf.smarts.FieldSmartsRelevance;

public class RelevanceByDistance {
	private RelevanceByDistance() {}

	public static FieldSmartsRelevance calculateRelevance(FieldCharacteristics field) {
		// take the highest relevance among the field's joinable tables
		double relevance = field.tables().stream()
				// tables without join info are skipped
				.filter(t -> t.joinInfo() != null)
				.map(RelevanceByDistance::relevance)
				.sorted((d1, d2) -> Double.compare(d2, d1))
				.findFirst().orElse(0.0);

		return new FieldSmartsRelevance(field.id(), relevance);
	}

	/**
	 * Larger means "closer" and more relevant; one to many joins are heavily penalised
	 */
	private static double relevance(TableCharacteristics table) {
		// Example: separation 0, 500 fields and no one-to-many joins gives 1/(1 - 0.0005), about
		// 1.0005. A single one-to-many join drops it to about 1/10001. The field count only breaks
		// near ties.
		int fieldCountInTable = table.fields().size();
		int tableSeparation = table.separation();

		return 1.0 / (1 + tableSeparation - (fieldCountInTable / 1000000.0) + 10000 * table.oneToManyCount());
	}
}
