/*
 * Runs key-driver analysis over a data access provider. It resolves the target and input field ids
 * in the context to column indices, validates the version, target and inputs, prepares the data,
 * runs the requested algorithms and builds one result, then adds visualization recommendations to
 * its drivers. The one-way algorithm is always constructed, because its unfiltered drivers are
 * handed to every other algorithm the factory builds. A UserMessageException becomes a SUCCESS
 * result that carries a localized error message. Any other exception stops perf logging and is
 * rethrown to the caller.
 */
package com.ibm.bi.predict.fastpattern;

import com.google.common.primitives.Ints;
import com.ibm.bi.predict.data.Category;
import com.ibm.bi.predict.data.DataColumn;
import com.ibm.bi.predict.data.DataPrep;
import com.ibm.bi.predict.data.StandardDataPrep;
import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.exceptions.UnsupportedVersionException;
import com.ibm.bi.predict.exceptions.UserMessageException;
import com.ibm.bi.predict.fastpattern.algorithm.AlgorithmFactory;
import com.ibm.bi.predict.fastpattern.algorithm.AlgorithmType;
import com.ibm.bi.predict.fastpattern.exceptions.BadParametersException;
import com.ibm.bi.predict.fastpattern.exceptions.InvalidDataException;
import com.ibm.bi.predict.fastpattern.exceptions.UnparseableParametersException;
import com.ibm.bi.predict.fastpattern.keydrivers.KeyDriver;
import com.ibm.bi.predict.fastpattern.keydrivers.OneWayKeyDriver;
import com.ibm.bi.predict.fastpattern.keydrivers.OneWayKeyDriverAlgorithm;
import com.ibm.bi.predict.fastpattern.result.FastPatternResult;
import com.ibm.bi.predict.fastpattern.result.FastPatternVersionRanges;
import com.ibm.bi.predict.fastpattern.util.ParamsConverter;
import com.ibm.bi.predict.fastpattern.visrecommender.FPDVisRecommender;
import com.ibm.bi.predict.result.DataPrepResult;
import com.ibm.bi.predict.result.ExecutionResult;
import com.ibm.bi.predict.result.Message;
import com.ibm.bi.predict.result.MessageCode;
import com.ibm.bi.predict.result.StatusCode;
import com.ibm.bi.predict.result.Version;
import com.ibm.bi.predict.result.VersionRanges;
import com.ibm.bi.predict.service.PredictServiceFramework;
import com.ibm.bi.predict.service.PredictServiceRequest;
import com.ibm.bi.predict.thirdparty.FieldIdAndType;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.json.JSON;
import org.apache.commons.json.JSONObject;

/**
 * The main class for running Key Drivers/Fast Pattern detection.<br>
 * The analysis is run against a valid DataAccessProvider, configured either by JSON-encoded parameters
 * or by a {@link FastPatternContext}. Results are returned as {@link FastPatternResult} objects or as
 * lists of key drivers.
 */
public class FastPatternService implements PredictServiceFramework{
    
    private static final Logger LOG =  PredictLoggerFactory.getLogger(FastPatternService.class);
    
    /** Latest version string. */
    @Deprecated
    public static final String VERSION = Version.LATEST.toString();
    
    /** Context for the fast pattern detection service. */
    private FastPatternContext context; 
    
    /** The AlgorithmFactory instance used for obtaining algorithm instances. */
    private final AlgorithmFactory algorithmFactory;

    /**
     * Private constructor. Use static methods to obtain instance.
     * @param context a non-null FastPatternContext, expected to be non-null.
     */
    private FastPatternService(FastPatternContext context) {
        // The run methods take their own context argument, and data preparation uses that one.
        this.context = context;
        // Built once per service, so every request run through this instance shares it.
        // getAlgorithmResultsIfExists uses it to build each requested algorithm other than
        // one-way.
        this.algorithmFactory = new AlgorithmFactory();
    }
    
    /**
     * Get the fast pattern service using the default (empty) context
     * @return a new FastPatternService instance.
     */
    public static FastPatternService getService(){
        return getService(new FastPatternContext());
    }
    
    /**
     * Get the fast pattern service using the specified context
     * @return a new FastPatternService instance.
     */
    public static FastPatternService getService(FastPatternContext context){
        return new FastPatternService(context);
    }
    
    @Override
    public FastPatternResult run(Collection<PredictServiceRequest> requests, Locale locale){
        // With no requests, no analysis runs and the result is an empty SUCCESS at the latest
        // version.
        if(requests.isEmpty()){
            return new FastPatternResult(StatusCode.SUCCESS, Collections.emptyList(), Version.LATEST);
        }
        // Only the first request is read, and any further requests in the collection are not
        // processed.
        PredictServiceRequest request = requests.iterator().next();
        // A request whose context is not a FastPatternContext fails here with a
        // ClassCastException.
        FastPatternContext localContext = (FastPatternContext)request.getContext();
        // Filtering comes after the full run, so the top count trims the complete ordered driver
        // list.
        return filter(
                this.runAlgorithms(
                        request.getData().asDataAccessProvider(), localContext),
                localContext
                );
    }
    
    /**
     * Run the fast pattern detection analysis according to the specified parameters.<br>
     * @see FastPatternService
     * @param provider a non-null valid DataAccessProvider.
     * @param parameters the JSON-encoded parameters specifying the configuration of the analysis.
     * @return the key drivers found by the analysis.
     */
    @Deprecated
    public List<KeyDriver> run(final DataAccessProvider provider, final String parameters) {
        // Malformed JSON raises UnparseableParametersException in parseJson. The parsed object is
        // then passed, with the provider's metadata, to ParamsConverter.shimFPDParams before it is
        // mixed into a fresh context.
        final JSONObject paramObj = ParamsConverter.shimFPDParams(provider.getMetaData(), FastPatternService.parseJson(parameters));
        FastPatternContext fastPatternContext = new FastPatternContext().mixinParameters(paramObj);
        return runAlgorithms(provider, fastPatternContext).getKeyDrivers();
    }
    
    /**
     * Run the fast pattern detection analysis according to the configured context.<br>
     * @see FastPatternService
     * @param provider a non-null valid DataAccessProvider.
     * @param context the configured fast pattern context
     * @return the analysis results
     */
    public FastPatternResult runAlgorithms(final DataAccessProvider provider, final FastPatternContext context){
        // This runs outside the try, so its BadParametersException or InvalidDataException goes
        // straight to the caller.
        validateProvider(provider);
        FastPatternResult fastPatternResult;
        try {
            // The Optional is empty when the target is unset or matches no field id;
            // validateParams then rejects it.
            final Optional<Integer> targetIndex = getTargetIndex(provider, context);              
            final int[] driverIndices = getDriverIndices(provider, context);    
            // This throws UserMessageException for a categorical target or too few fields or
            // records, which the catch below turns into an error message.
            validateParams(provider, targetIndex, driverIndices, context);        

            // Data preparation throws UserMessageException only when it fails for lack of memory.
            final DataPrepResult dataPrepResult = prepareData(provider, targetIndex, driverIndices, context);
            final List<DataColumn.ColumnMeta> fieldInfo = dataPrepResult.getContent().getColumnMeta();
            
            LOG.perfStart();        
            LOG.perfLog("Completing execution of fast pattern detection");        

            final List<ExecutionResult<List<KeyDriver>>> results = runAlgorithms(dataPrepResult, context);
            // The result is built with the version the context requested, not always the latest
            // one.
            fastPatternResult = FastPatternResult.build(dataPrepResult, results, Version.parse(context.getVersion()), context.getLocale("locale"));

            // Recommendations are added to the same KeyDriver objects the result holds, using the
            // column metadata from data preparation.
            addVisRecommendations(fastPatternResult.getKeyDrivers(), fieldInfo, context.getLocale("locale"));
            logKeyDriversInfo(fastPatternResult.getKeyDrivers());
        } catch (UserMessageException e) {
            // The status stays SUCCESS even on user errors, so callers must check the error
            // messages to tell that no analysis ran.
            fastPatternResult = new FastPatternResult(StatusCode.SUCCESS, Collections.emptyList(), Version.parse(context.getVersion()));
            fastPatternResult.addErrorMessage(new Message(e.getMessageCode(), context.getLocale("locale")));
            LOG.debug(e.getMessage(), e);
        } catch(Exception e){
            // Stops perf logging before rethrowing, since the stop after the try is never reached
            // on this path.
            LOG.perfStop();
            throw e;
        }
        
        // This is reached on both the normal path and the user-error path.
        LOG.perfLog(String.format("Finished execution of fast pattern detection with %s drivers.", fastPatternResult.getKeyDrivers().size()));
        LOG.perfStop();   
        
        final List<KeyDriver> drivers = fastPatternResult.getContent();
        // The warning is added only when there are no error messages, so a user error never also
        // reports NO_KEY_DRIVERS_FOUND.
        if(drivers.isEmpty() &&
                fastPatternResult.getErrorMessages().isEmpty()){
            fastPatternResult.addWarningMessage(Message.fromCode(MessageCode.NO_KEY_DRIVERS_FOUND, context.getLocale("locale")));
        }
        return fastPatternResult;
    }

    private FastPatternResult filter(FastPatternResult result, FastPatternContext context){
        // Without a top count the limit is Integer.MAX_VALUE, so the result comes back unchanged.
        // For example, a limit of 3 with 5 drivers keeps the first 3 in their current order.
        int limit = context.getTopCountFromFilters().orElse(Integer.MAX_VALUE);
        if(result.getContent().size() <= limit){
            return result;
        }
        List<KeyDriver> filteredKeyDrivers = new ArrayList<>(result.getContent())
                                                    .stream()
                                                    .limit(limit)
                                                    .collect(Collectors.toList());
        // The new result keeps the original status and copies its messages, but takes its version
        // from the context.
        FastPatternResult filtered = new FastPatternResult(result.getStatus(), filteredKeyDrivers, Version.parse(context.getVersion()));
        filtered.addMessages(result);
        return filtered;
    }
    
    private List<ExecutionResult<List<KeyDriver>>> runAlgorithms(DataPrepResult dataPrepResult, FastPatternContext context){
        // With useParallelProcessing on, methods may run concurrently; forEachOrdered below still
        // adds results in the order of the methods array.
        Stream<AlgorithmType> methods = context.getBoolean("fpd.config.useParallelProcessing", false) 
            ? Stream.of(context.getMethods()).parallel() 
            : Stream.of(context.getMethods());
        
        // The resolved locale is written back as a string under "locale" before the context is
        // handed to any algorithm.
        context.setValue("locale", context.getLocale("locale").toString());
        
        // one-way results are always computed since the other algorithms consume them
        final OneWayKeyDriverAlgorithm oneway = new OneWayKeyDriverAlgorithm(dataPrepResult.getContent(), context, Collections.emptyList());
        final List<ExecutionResult<List<KeyDriver>>> results = new ArrayList<>();
        // One-way results go into the output only when requested, and then always as the first
        // entry.
        if(hasOnewayAlgorithmRequest(context.getMethods())){
            results.add(oneway.getResults());
        }
        
        // One-way is excluded because it was handled above; the results are appended to the same
        // list, after the one-way entry.
        methods.filter(m -> m != AlgorithmType.ONE_WAY_KEY_DRIVERS)
        .map(method -> getAlgorithmResultsIfExists(method, dataPrepResult.getContent(), context, oneway.getUnfilteredResults()))
        .filter(Objects::nonNull)
        .forEachOrdered(results::add);
        
        // The warnings are only logged; they stay inside each ExecutionResult for the caller.
        final List<Message> warnings = results.stream()
                .map(ExecutionResult::getWarningMessages)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        if (!warnings.isEmpty()) {
            LOG.debug("Warnings: {}", warnings.stream().map(Message::getCaption).collect(Collectors.toList()));
        }
        return results;
    }
    
    /**
     * Run the fast pattern detection analysis according to the specified parameters.<br>
     * The parameters are mixed into the supplied context before running.
     * @see FastPatternService
     * @param provider a non-null valid DataAccessProvider.
     * @param params the JSON-encoded parameters specifying the configuration of the analysis.
     * @param context the hydrated context for supplying additional parameters from Norbevia.
     * @return the key drivers found by the analysis.
     */
    public List<KeyDriver> run(final DataAccessProvider provider, final JSONObject params, FastPatternContext context) {
        // Null provider or params throw BadParametersException; otherwise params come back
        // unchanged after field details are logged.
        JSONObject paramsObj = FastPatternService.validateInputs(provider, params);      
        // This mutates the caller's context, and the run below uses that same context.
        context.mixinParameters(paramsObj);
        FastPatternResult result = runAlgorithms(provider, context);
        return result.getKeyDrivers();
    }
    
    private DataPrepResult prepareData(DataAccessProvider provider, Optional<Integer> targetIndex, int[] driverIndices, FastPatternContext context){
        LOG.perfStart();
        LOG.perfLog("Starting data preparation.");
        
        DataPrep preparation = StandardDataPrep.prepareData(provider, context, targetIndex, driverIndices);
        logDegenerateFields(preparation);     

        DataPrepResult dataPrepResult = preparation.buildResult();
        
        // Only a failure whose first error is INSUFFICIENT_MEMORY becomes a user message. Other
        // failed preparations are returned as they are.
        if(dataPrepResult.getStatus().equals(StatusCode.FAILURE) &&
                dataPrepResult.getErrorMessages().get(0).getMessageCode().equals(MessageCode.INSUFFICIENT_MEMORY)){
            throw new UserMessageException(MessageCode.INSUFFICIENT_MEMORY);
        }
        
        logDataFrameInfo(dataPrepResult.getContent());
        LOG.perfStop("Finished data preparation.");
        return dataPrepResult;
    }
    
    private Optional<Integer> getTargetIndex(DataAccessProvider provider, FastPatternContext context){
        // Without a break, the last field whose id matches wins; for example, ids [a, b, a] with
        // target "a" give 2. No match gives -1, which the final filter turns into an empty
        // Optional.
        return context.getTarget()
                .map(FieldIdAndType::id)
                .map(id -> {
                    MetaData metadata = provider.getMetaData();
                    int targetIdx = -1;
                    for(int i=0; i<metadata.fieldCount(); i++){
                        String fieldId = metadata.getFieldIdentifier(i);
                        if(fieldId.equals(id)){
                            targetIdx = i;
                        }
                    }
                    return targetIdx;
                })
                .filter(idx -> idx >= 0);
    }
    
    private static int[] getDriverIndices(DataAccessProvider provider, FastPatternContext context){
        // Indices follow metadata order, not the order of the input ids. For example, inputs {c,
        // a} over fields [a, b, c] give [0, 2]. Ids with no matching field are skipped, so the
        // array can be empty. A context with no input ids throws BadParametersException.
        final List<Integer> inputIndices = context.getInputIds()
                .map(inputIds -> {
                    MetaData metadata = provider.getMetaData();
                    List<Integer> dataItems = new ArrayList<>();
                    for(int i=0; i<metadata.fieldCount(); i++){
                        String fieldId = metadata.getFieldIdentifier(i);
                       if(inputIds.contains(fieldId)){
                            dataItems.add(i);
                        }
                    }
                    return dataItems;
                })
                .orElseThrow(() -> new BadParametersException("No input indices"));
        
        return Ints.toArray(inputIndices);
    }
    
    private static void addVisRecommendations(final List<KeyDriver> keyDrivers, final List<DataColumn.ColumnMeta> fieldInfo, final Locale locale){
        FPDVisRecommender recommender = new FPDVisRecommender(fieldInfo, locale);
        recommender.process(keyDrivers);
    }
    
    /**
     * Returns null instead of a result when the factory yields no algorithm; the caller filters
     * these out. The one-way drivers passed in are the unfiltered ones.
     */
    private ExecutionResult<List<KeyDriver>> getAlgorithmResultsIfExists(AlgorithmType method,
                                          DataPrep dataPrep, FastPatternContext context, List<OneWayKeyDriver> oneway){
        return algorithmFactory.getAlgorithm(method, dataPrep, context, oneway)
                .map((alg) -> alg.getResults())
                .orElse(null);
    }
    
    /**
     * Logs the field and row counts, then each field's id, label and type, plus the category count
     * for categorical fields.
     */
    private static JSONObject validateInputs(final DataAccessProvider provider, final JSONObject params){
        if (provider == null) {
            LOG.error("Data access provider is null");
            throw new BadParametersException("Data access provider is null");
        }
        if (params == null) {
            LOG.error("Passed parameters is null");
            throw new BadParametersException("Passed parameters is null");
        }

        LOG.debug("Field count: {}, row count: {}, params: {}", provider.getMetaData().fieldCount(), provider.getMetaData().rowCount(), params);

        // write out the field info, including the number of categories for categorical data
        for (int i = 0; i < (provider.getMetaData().fieldCount()); ++i) {
            final MetaData metadata = provider.getMetaData();
            LOG.debug("Field info - ID: {}, display label: {}, type: {}, num categories: {}",
                    metadata.getFieldIdentifier(i), metadata.getFieldDisplayLabel(i), metadata.getFieldType(i)
                    , metadata.getFieldType(i) == FieldType.CATEGORICAL ? metadata.getFieldCategories(i) : "n/a");
        }

        return params;
    }
    
    /*
     * Validate data access provider and its metadata.
     */
    private static void validateProvider(final DataAccessProvider provider) {
        LOG.debug("Validating data access provider");
        if (provider == null) {
            LOG.error("Data access provider is null");
            throw new BadParametersException("Data access provider is null");
        }
        if (provider.getMetaData() == null) {
            LOG.error("Metadata in the data access provider is null");
            throw new InvalidDataException("Metadata in the data access provider is null");
        }

        LOG.debug("Valid data access provider - fieldCount={}", provider.getMetaData().fieldCount());
    }

    /*
     * Validate input parameters.
     */
    private void validateParams(DataAccessProvider provider, Optional<Integer> targetIndex, int[] inputIndices, FastPatternContext context) {
        LOG.perfStart();
        LOG.perfLog("Validating provider and params.");

        MetaData metadata = provider.getMetaData();

        // The version is checked first, so a bad version is rejected before any target or input
        // check.
        validateVersion(context.getVersion());

        // An empty Optional or an index outside [0, fieldCount) throws BadParametersException.
        int targetIndexVal = targetIndex
                .filter(idx -> idx >= 0 && idx < metadata.fieldCount())
                .orElseThrow(() -> {
                    LOG.error("Invalid target index");
                    return new BadParametersException("Invalid target index");
                });
        // The categorical-target rejection applies only when one-way is requested and
        // allowKeyDriverCategoricalTarget is false.
        if(isCategoricalTargetRequest(context, metadata, targetIndexVal)){
            LOG.error("{}{}", "Categorical target for Key Drivers not yet supported: ", metadata.getFieldDisplayLabel(targetIndexVal));
            throw new UserMessageException(MessageCode.CATEGORICAL_TARGET);
        }

        // An out-of-range input index throws here; duplicates only log a warning.
        Set<Integer> uniqueInputIndices = getUniqueInputIndices(metadata, inputIndices);
        // A target listed among the inputs only logs a warning and does not stop the run.
        if (uniqueInputIndices.remove(targetIndexVal)) {
            LOG.warn("Target included in potential drivers");
        }

        // Fewer than 2 fields or fewer than 1 row are reported as localized user messages, not as
        // parameter errors.
        if (metadata.fieldCount() < 2) {
            LOG.error("{}{}", "Too few fields in the data access provider: ", metadata.fieldCount());
            throw new UserMessageException(MessageCode.TOO_FEW_FIELDS);
        }

        if (metadata.rowCount() < 1) {
            LOG.error("{}{}", "Not enough records to run an analysis: ", metadata.rowCount());
            throw new UserMessageException(MessageCode.TOO_FEW_RECORDS);
        }      
        
        LOG.perfStop("Validation complete.");
    }
    
    private static void validateVersion(String version){
        Version requestedVersion = Version.parse(version);
        // An unparseable version string throws BadParametersException.
        if(requestedVersion == null){
            LOG.error("Invalid version");
            throw new BadParametersException("Invalid version");
        }
        VersionRanges versionRange = FastPatternVersionRanges.getInstance();
        // A version outside both supported ranges throws UnsupportedVersionException, and its
        // message lists the previous and latest ranges.
        if(!versionRange.isSupported(requestedVersion)){
            String message = String.format("Unsupported version. Valid version ranges are: [%s, %s] and [%s, %s]", 
                    versionRange.previousMin(), versionRange.previousMax(), versionRange.latestMin(), versionRange.latestMax());
            LOG.error(message);
            throw new UnsupportedVersionException(message);
        }
    }
    
    private static boolean isCategoricalTargetRequest(FastPatternContext context, MetaData metadata, int targetIndex){
        if(hasOnewayAlgorithmRequest(context.getMethods()) && 
                !context.getBoolean("fpd.config.allowKeyDriverCategoricalTarget", false)){
            FieldType type = metadata.getFieldType(targetIndex);
            return (type == FieldType.CATEGORICAL);
        }
        return false;
    }
    
    private static boolean hasOnewayAlgorithmRequest(AlgorithmType[] algorithmTypes){
        return Arrays.stream(algorithmTypes)
                .anyMatch(AlgorithmType.ONE_WAY_KEY_DRIVERS::equals);
    }
    
    private static Set<Integer> getUniqueInputIndices(MetaData metadata, int[] inputIndices) {
        Set<Integer> uniqueInputIndices = new HashSet<>();
        for (int driverIndex : inputIndices) {
            // Each index must lie in [0, fieldCount); the first index outside that range stops
            // validation.
            if (driverIndex < 0 || driverIndex >= metadata.fieldCount()) {
                LOG.error("Invalid dataitem index");
                throw new BadParametersException("Invalid dataitem index");
            }
            // A repeated index only logs a warning and is kept once in the set.
            if (!uniqueInputIndices.add(driverIndex)) {
                LOG.warn("Duplicate potential drivers included in parameters");
            }
        }

        return uniqueInputIndices;
    }
    
    private static void logKeyDriversInfo(List<KeyDriver> keyDrivers){
        for (int i = 0; i < keyDrivers.size(); ++i) {
            LOG.debug("Key driver details = {}", keyDrivers.get(i));
        }
    }
    
    private static void logDegenerateFields(DataPrep prep){
        if (!prep.degenerateColumns().isEmpty()) {
            LOG.debug("Removed degenerate fields: {}", prep.degenerateColumns());
        }
    }
    
    private static void logDataFrameInfo(DataPrep dataPrep) {
        // This is skipped entirely unless debug logging is on, which avoids building the strings.
        if (LOG.isDebugEnabled()) {
            int rows = dataPrep.targetColumn().rowCount();
            // The count adds 1 for the target column; for example, 4 driver columns report 5
            // columns.
            int columns = dataPrep.driverColumns().size() + 1;
            LOG.debug("Dimension of the data frame: {} rows and {} columns", rows, columns);
            LOG.debug("target = {}", dataPrep.targetColumn().getId());
            LOG.debug(transformationInfo(dataPrep.targetColumn()));
            for (DataColumn column : dataPrep.driverColumns()) {
                LOG.debug(transformationInfo(column));
            }
        }
    }
    
    private static String transformationInfo(DataColumn column){
        Set<DataColumn.Status> trans = column.getStatus();
        List<Category> categories = column.getCategories(); 
        // Produces "id:  Categories: [...] Transformations: [...]", and the Categories part is
        // left out when the column has none.
        String s = column.getId() + ": ";
        if (categories != null) {
            s += " Categories: " + categories.toString();
        }
        s += " Transformations: ";
        s +=  trans.toString();
        return s;
    }

    /*
     * Parse JSON string into JSONObject and throw UnparseableParametersException if parsing failed
     */
    private static JSONObject parseJson(String json) {
        try {
            // A JSON value that is not an object fails the cast inside the try and is reported as
            // malformed too.
            return (JSONObject) JSON.parse(json,false);
        } catch (Exception e) {
            LOG.error("Params parsing error", e);
            throw new UnparseableParametersException("Could not parse parameters due to malformed json");
        }
    }

}
