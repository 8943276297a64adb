package com.ibm.bi.predict.algorithms.forecasting.concepts;

import com.google.common.collect.ImmutableMap;
import com.ibm.bi.predict.math.NumericUtils;
import com.ibm.bi.predict.utils.Tuple;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Class to assist in disambiguating ambiguous time concepts.
 *
 * <p>
 * Currently only day concepts ({@link TimeConcept#DAY_OF_YEAR}, {@link TimeConcept#DAY_OF_MONTH}
 * and {@link TimeConcept#DAY_OF_WEEK}) predicted with the same maximum confidence are
 * disambiguated, using the id of their parent concept.
 */
public class ConceptDisambiguator {
  private ConceptDisambiguator() {}

  /**
   * Keys are the only concepts that count as ambiguous, and each maps to the parent whose id
   * settles a tie. Every tied concept passed to dayDisambiguator must be a key here, because its
   * lookup result is dereferenced.
   */
  private static final Map<TimeConcept, TimeConcept> daysChildParentMap = ImmutableMap.of(
      TimeConcept.DAY_OF_YEAR, TimeConcept.YEAR,
      TimeConcept.DAY_OF_MONTH, TimeConcept.MONTH,
      TimeConcept.DAY_OF_WEEK, TimeConcept.WEEK
  );

  /**
   * Indicate whether the provided list of concepts is ambiguous, and contains days
   * concepts.
   *
   * @param concepts the prediction concepts and confidences
   * @param parentConceptId the parent concept id
   *
   * @return true if the provided list of concepts is ambiguous, and contains days
   * concepts, false otherwise
   */
  public static boolean conceptsAreAmbiguous(List<Tuple<String, Double>> concepts, String parentConceptId) {
    List<TimeConcept> sameConfidenceConcepts = conceptsWithMaxConfidence(concepts);
    // Requires at least two concepts tied at the top confidence, all of them day concepts, and a
    // parent id. If no known concept ids are present, the tied list is empty and this returns
    // false.
    return sameConfidenceConcepts.size() > 1 && daysChildParentMap.keySet().containsAll(sameConfidenceConcepts)
        && parentConceptId != null;
  }

  /**
   * Disambiguate the provided list of concepts and their confidences, removing the
   * ambiguous elements and returning only the resulting singular concept.
   *
   * <p>
   * Currently, only days concepts are supported, and the parent concept constrains
   * the ambiguities - for example, an ambiguity between {@link TimeConcept#DAY_OF_MONTH} and {@link
   * TimeConcept#DAY_OF_WEEK} will be resolved as {@link TimeConcept#DAY_OF_WEEK} if the
   * parent concept is {@link TimeConcept#WEEK}.
   *
   * @param concepts the prediction concepts and confidences
   * @param parentConceptId the parent concept id
   *
   * @return the resulting disambiguated concept
   */
  public static TimeConcept disambiguateConcepts(List<Tuple<String, Double>> concepts, String parentConceptId) {
    return dayDisambiguator(concepts, parentConceptId);
  }

  /**
   * Expects conceptsAreAmbiguous to have returned true first, so the tied list is non-empty and
   * holds only day concepts.
   */
  private static TimeConcept dayDisambiguator(List<Tuple<String, Double>> concepts, String parentConceptId) {
    List<TimeConcept> sameConfidenceConcepts = conceptsWithMaxConfidence(concepts);

    // determine which of the possible concepts has the parent of the matching id,
    // which indicates that the parent unit resolves the ambiguity
    for (TimeConcept concept : sameConfidenceConcepts) {
      // A null parent id never matches, so it falls through to the first tied concept.
      if (daysChildParentMap.get(concept).id().equals(parentConceptId)) {
        return concept;
      }
    }

    // otherwise, we cannot resolve the ambiguity
    // here, we pick the first tied prediction from the algorithm
    return sameConfidenceConcepts.get(0);
  }

  private static List<TimeConcept> conceptsWithMaxConfidence(List<Tuple<String, Double>> concepts) {
    // Ids that TimeConcept does not know are ignored. With no known ids the maximum defaults to 0.
    double maxConfidence = concepts.stream()
        .filter(c -> TimeConcept.containsKey(c._1))
        .mapToDouble(c -> c._2)
        .max()
        .orElse(0);

    // Keeps input order, so "first tied" means first in the caller's list. An alias id and a main
    // id for the same concept both map to it, so that concept can appear twice. Example:
    // DAY_OF_MONTH 0.4, DAY_OF_WEEK 0.4, MONTH 0.2 gives [DAY_OF_MONTH, DAY_OF_WEEK].
    return concepts.stream()
        .filter(c -> TimeConcept.containsKey(c._1))
        .filter(c -> NumericUtils.equals(maxConfidence, c._2))
        .map(c -> TimeConcept.idToConcept(c._1))
        .collect(Collectors.toList());
  }
}
