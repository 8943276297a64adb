package com.ibm.bi.predict.algorithms.forecasting.util;

import com.ibm.bi.predict.algorithms.forecasting.concepts.TimeConcept;
import com.ibm.bi.predict.utils.Tuple;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Looks up day-of-week, month and quarter names per locale, held in a static cache shared by all
 * callers.
 */
public class TextDateNames {
	
	public enum TextForm {
		EITHER,
		LONG,
		SHORT
	}

	protected enum MatchCase { 
		UPPER, 
		LOWER, 
		MIXED
	}
	
	/**
	 * Quarter numbers used to build the labels. The stored index is the list position, so q1 maps
	 * to 0.
	 */
	private static int[] QUARTERS = {1, 2, 3, 4};
	private static final int DEFAULT_MAX_LOCALES = 30;
	private static final Locale DEFAULT_LOCALE = Locale.US;
	
	/**
	 * The cache reads this at each insertion, so a change takes effect when the next new locale is
	 * added.
	 */
	private static int maxLocales = DEFAULT_MAX_LOCALES;

	
	private LinkedHashMap<TimeConcept, Map<String,Tuple<Integer, TextForm>>> conceptMap ;
	
	/**
	 * This is an insertion-ordered LinkedHashMap, so the locale cached earliest is evicted first,
	 * however recently it was used.
	 */
	private static final LinkedHashMap<Locale, TextDateNames> cache = new LinkedHashMap<Locale, TextDateNames>() {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(java.util.Map.Entry eldest) {
			// At most one entry is removed per insertion.
			return size() > maxLocales;
		}
	};
	
	/**
	 * Private constructor for TextDateNames
	 * 
	 * @param locale
	 */
	private TextDateNames(Locale locale) {
		
		conceptMap = new LinkedHashMap<>();
		// fill the names for each supported concept
		TimeConcept [] concepts = {TimeConcept.DAY_OF_WEEK, TimeConcept.MONTH, TimeConcept.QUARTER};
		// Only these three concepts get name maps; lookups for any other concept return null or no
		// match.
		Stream.of(concepts).forEach(m -> {
			putConceptsInMap(conceptMap, m, locale);
		});		
		
	}
	
	/**
	 * index is the zero-based position in the locale's filtered name list; label keeps the
	 * caller's original spelling and case.
	 */
	public static class TextDateNamesItem {
		private Integer index;
		private MatchCase matchCase;
		private Locale locale;
		private TextForm textForm;
		private String label;

		
		public TextDateNamesItem(Integer index, MatchCase matchCase, Locale locale, TextForm textForm, String label) {
			this.index = index;
			this.locale = locale;
			this.matchCase = matchCase;
			this.textForm = textForm;
			this.label = label;			
		}

		public Locale getLocale() {
			return locale;
		}
		
		public MatchCase getMatchCase() {
			return matchCase;
		}
		
		public Integer getIndex() {
			return index;
		}
		
		public TextForm getTextForm() {
			return textForm;
		}
		
		public String getLabel() {
			return label;
		}

	}
	
	/**
	 * Finds the concepts position the for the label, {@code name} given the {@code locales} provided. 
	 * This is done using the following steps:
	 * 1. The case of the label is ignored
	 * 2. The locale is resolved
	 * 3. The label is searched for a match
	 * 
	 * @param name the name of the label, short or long
	 * @param concept being {@link TimeConcept#DAY_OF_WEEK} or {@link TimeConcept#MONTH} or {@link TimeConcept#QUARTER}
	 * @param locales the locales to search; the default locale is searched last if not included
	 * @return the position and case. Can be {@code null} if no match is found
	 */
	public static TextDateNamesItem findDateItem(String name, TimeConcept concept, Locale... locales) {
		// go through all available locales and return first match
		Locale [] adjustedLocales = prePopulateCache(locales);
		// Map keys are lowercased, so the lookup uses a lowercased name; the original name is kept
		// to derive the case.
		String lowerCaseName = name.toLowerCase();
		Optional<Tuple<Integer,TextForm>> match = Optional.empty();
		// Locales are tried in the given order, with the default last if it was absent, so the
		// first locale that knows the name wins.
		for(Locale locale : adjustedLocales) {
			// if no match is found continue
			match = findNameIndex(lowerCaseName, concept, locale); 
			if(match.isPresent() ) { 
				// For example, in Locale.US, "JAN" gives index 0, UPPER and SHORT.
				return new TextDateNamesItem(match.get()._1, getCase(name), locale, match.get()._2, name);
			}
		}
		// return null if nothing is found.
		return null;		
	}
	
	/**
	 * For the given {@code locale}, return the label for the requested concept {@code concept}.
	 * The return type is a list of strings, Return null if cannot be found. Require also the
	 * {@code TextForm.LONG} or {@code TextForm.SHORT}.
	 * @param concept
	 * @param locale
	 * @param form the form of dates, long or short
	 * @return A List of labels for the date concept
	 */
	public static List<String> getConceptLabels(TimeConcept concept, Locale locale, TextForm form) {
		// ensure this locale is cached as well
		prePopulateCache(new Locale [] {locale});
		// Returns null, not an empty list, when the locale has no map for the concept.
		Optional<List<String>> labels = findListOfConceptLabels(concept, locale, form);
		if (labels.isPresent()) {
			return labels.get();
		}
		return null;
	}
	
	/**
	 * looks up the names map and returns the labels of the requested form, ordered by index.
	 * Empty if no names map is available.
	 *
	 * @param concept
	 * @param locale
	 * @return
	 */
	private static Optional<List<String>> findListOfConceptLabels(TimeConcept concept, Locale locale, TextForm form) {
		final Map<String, Tuple<Integer, TextForm>> namesMap = getNamesMap(concept, locale);
		if (namesMap == null) {
			return Optional.empty();
		}
		
		// EITHER entries appear in both the LONG and SHORT lists, sorted by index.
		final List<String> labelsForConcept = namesMap.entrySet()
				.stream()
				.filter(item -> isRequestedForm(item.getValue()._2, form))
				.sorted( Comparator.comparingInt( p -> p.getValue()._1 ) )
				.map( x -> x.getKey() )
				.collect(Collectors.toList());
		
		return Optional.of( labelsForConcept );		
	}
	
	private static boolean isRequestedForm(TextForm currentForm, TextForm form) {
		// EITHER entries match any request, but a request for EITHER returns only entries tagged
		// EITHER.
		if(!currentForm.equals(form) && !currentForm.equals(TextForm.EITHER)) {
			return false;
		}
		return true;
	}
	

	
	public static Locale getDefaultLocale() {
		return DEFAULT_LOCALE;
	}

	/*
	 * Ensure the caches are populated for the input locales
	 */
	private static Locale[] prePopulateCache(Locale[] locales) {
		// The default locale is appended when missing so its names are always tried.
		Locale [] adjustedLocales = addDefaultLocaleIfNotPresent(locales);
		
		Stream.of(adjustedLocales).forEach(m -> {
			cacheValues(m);
		});		
		return adjustedLocales;
	}

	/*
	 * check if default locale is present, if not add it
	 */
	private static Locale[] addDefaultLocaleIfNotPresent(Locale[] locales) {
		boolean foundDefaultLocale = Stream.of(locales).anyMatch(i -> i.equals(DEFAULT_LOCALE));
		if (foundDefaultLocale) {
			return locales;
		}else {
			int length = locales.length;
			// Builds a new array; the caller's array is not changed.
			Locale[] adjustedLocales = new Locale[length + 1];
			System.arraycopy(locales, 0, adjustedLocales, 0, length);
			adjustedLocales[length] = DEFAULT_LOCALE;
			return adjustedLocales;
		}

	}
		
	/*
	 * For this locale, add the names of the given concept to the map.
	 */
	private static void putConceptsInMap(LinkedHashMap<TimeConcept, Map<String,Tuple<Integer, TextForm>>> localeConcepts, TimeConcept concept, Locale locale) {
		final DateFormatSymbols dateFormat = DateFormatSymbols.getInstance(locale);
		final Map<String,Tuple<Integer, TextForm>> singleConceptMap  = new HashMap<>();
		if (concept == TimeConcept.DAY_OF_WEEK) {
			// for the given locale, get the day names accordingly.
			// want to get the week days in a master list.
			final List<String> longWeekDays = getMasterListOfDateText(dateFormat.getWeekdays());
			// Empty slots, such as slot 0 of the weekdays array, are dropped, so in Locale.US
			// Sunday gets index 0.
			final List<String> shortWeekDays = getMasterListOfDateText(dateFormat.getShortWeekdays());
			// I want to create a master list, if the name repeats, set to both.
			putDateTextInMap(longWeekDays, singleConceptMap, TextForm.LONG);
			putDateTextInMap(shortWeekDays, singleConceptMap, TextForm.SHORT);
			localeConcepts.put(TimeConcept.DAY_OF_WEEK, singleConceptMap);
		}
		else if (concept == TimeConcept.MONTH ) {
			// The empty 13th month entry is dropped, so January gets index 0. Names are lowercased
			// with the default locale's rules.
			final List<String> longMonths = getMasterListOfDateText(dateFormat.getMonths());
			final List<String> shortMonths = getMasterListOfDateText(dateFormat.getShortMonths());
			putDateTextInMap(longMonths, singleConceptMap, TextForm.LONG);
			putDateTextInMap(shortMonths, singleConceptMap, TextForm.SHORT);
			localeConcepts.put(TimeConcept.MONTH, singleConceptMap);
		}
		else if (concept == TimeConcept.QUARTER ) {
			// Builds "q1" to "q4" here and "1q" to "4q" below; both forms map to indexes 0 to 3.
			final List<String> quartersX = Arrays
										.stream( QUARTERS )
										.mapToObj( x -> getQuarterLabel(true,x) )
										.collect(Collectors.toList());
			final List<String> quartersQ = Arrays
										.stream( QUARTERS )
										.mapToObj( x -> getQuarterLabel(false, x) )
										.collect(Collectors.toList());

			putDateTextInMap(quartersX, singleConceptMap, TextForm.EITHER);
			putDateTextInMap(quartersQ, singleConceptMap, TextForm.EITHER);
			localeConcepts.put(TimeConcept.QUARTER, singleConceptMap);
		}
		
	}

	/**
	 * name must already be lowercased to match the keys.
	 */
	private static Optional<Tuple<Integer,TextForm>> findNameIndex(String name, TimeConcept concept, Locale locale) {
		final Map<String, Tuple<Integer, TextForm>> namesMap = getNamesMap(concept, locale);
		// return empty if there is no names map
		if (namesMap == null) {
			return Optional.empty();
		}
		
		// check if it contains the name, if so return the name
		if (namesMap.containsKey(name) ) {
			return Optional.of(namesMap.get(name));
		}
		// return none if no match is found
		return Optional.empty();
	}
	
	/**
	 * Synchronized on the class together with cacheValues.
	 */
	private static synchronized Map<String, Tuple<Integer, TextForm>> getNamesMap(TimeConcept concept, Locale locale) {
		// Returns null if the locale was never cached or has been evicted, for example when one
		// call passes more locales than maxLocales.
		if (cache.containsKey( locale ) ) {
			TextDateNames names = cache.get(locale);
			if (names.conceptMap.containsKey(concept)) {
				return names.conceptMap.get( concept );				
			}
		}
		// return null if you find nothing
		return null;
	}
	
	private static synchronized void cacheValues(Locale locale ) {
		// Find out the names and store in cache for next time
		if (!cache.containsKey(locale)) {
			TextDateNames dateNames = new TextDateNames(locale);
			cache.put(locale, dateNames);
		}
	}

	/*
	 * Takes an array of strings, which is a list of labels and converts them to a list, removing empty ones
	 */
	private static List<String> getMasterListOfDateText(String[] dateText) {
		// convert to a list, dates starting from element 1 
		// therefore won't start from 0.
		return Arrays.asList( dateText )
				.stream()
				.filter( label -> ! StringUtils.isEmpty(label) )
				.map(String::toLowerCase)
				.collect(Collectors.toList());
		
	}
	
	// provide a map to add, and a list to add then it adds it to the map you've made
	// You also want adjust if the the text has EITHER as a match as wel.
	private static void putDateTextInMap(List<String> labels, Map<String,Tuple<Integer, TextForm>> labelMap, TextForm form) {
		// The index is the position within labels; a label repeated in the same list keeps its
		// last position.
		IntStream
				.range(0, labels.size())
				.forEach( x -> {
						// adjustForEither runs before put, so it sees only labels added earlier,
						// from this list or the previous one.
						Tuple<Integer,TextForm> tuple = 
						labelMap.put(labels.get( x ), Tuple.of(x, adjustForEither(labels.get( x ), labelMap, form)));
				});
		
	}

	/*
	 * Creates the quarter label e.g. q4 or 4q
	 */
	private static String getQuarterLabel(boolean prefix, int quarterYear) {
		final String quarterText = "q";
		if (prefix) {
			return quarterText + quarterYear;
		}
		return quarterYear + quarterText;		
	}
	
	private static TextForm adjustForEither(String label, Map<String, Tuple<Integer, TextForm>> labelMap, TextForm form) {
		// The stream holds only labelMap, so this is true only when label is already a key.
		boolean foundLabel = Stream.of(labelMap).anyMatch(i -> i.containsKey( label ));
		if (foundLabel) {
			return TextForm.EITHER;
		}
		return form;
	}
	
	/*
	 * Use MatchCase to check if upper,  lower or mixed
	 */
	private static MatchCase getCase(String stringValue) {
		// Lowercase is tested before uppercase; anything matching neither is MIXED.
		if (com.ibm.bi.predict.utils.StringUtils.isAllLowerCaseIgnoreNumeric(stringValue)) {
			return MatchCase.LOWER;
		}
		if (com.ibm.bi.predict.utils.StringUtils.isAllUpperCaseIgnoreNumeric(stringValue)) {
			return MatchCase.UPPER;
		}
		return MatchCase.MIXED;
	}
	
	/**
	 * Lowering the limit does not shrink the cache at once; it drops one entry per later
	 * insertion.
	 */
	protected static void setMaxLocales(int maxLocales) {
		TextDateNames.maxLocales = maxLocales;
	}
	
	protected static void clearCache() {
		cache.clear();
	}
	
	/**
	 * Returns a copy of the keys in eviction order, eldest first.
	 */
	protected static List<Locale> getCacheLocales() {
		return new ArrayList<Locale>(cache.keySet());
	}
}
