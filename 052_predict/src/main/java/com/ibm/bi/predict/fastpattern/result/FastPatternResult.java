package com.ibm.bi.predict.fastpattern.result;

import com.ibm.bi.predict.exceptions.UnsupportedVersionException;
import com.ibm.bi.predict.fastpattern.keydrivers.KeyDriver;
import com.ibm.bi.predict.fastpattern.util.KeyDriverType;
import com.ibm.bi.predict.result.DataPrepResult;
import com.ibm.bi.predict.result.ExecutionResult;
import com.ibm.bi.predict.result.Message;
import com.ibm.bi.predict.result.StatusCode;
import com.ibm.bi.predict.result.Version;
import com.ibm.bi.predict.result.VersionRanges;
import com.ibm.bi.predict.service.PredictServiceResponse;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.json.OrderedJSONObject;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Implementation of PredictServiceResponse for Fast Pattern. This class manages getting the correct HTTP response,
 * converting the {@link DataPrepResult} and a list of key drivers given as content, and resolving the
 * requested version against the supported version ranges.
 *
 */
public class FastPatternResult extends ExecutionResult<List<KeyDriver>> implements PredictServiceResponse {

    private static final Logger LOG = PredictLoggerFactory.getLogger(FastPatternResult.class);

    // JSON keys
    private static final String ID        = "id";
    private static final String ERRORS    = "errors";
    private static final String PREDICT_STATUS = "predictStatus";
    private static final String RESULTS   = "results";
    private static final String STATE     = "state";
    private static final String VERSION   = "version";
    private static final String VERSION_2 = "2";
    private static final String WARNINGS = "warnings";
    private static final String MESSAGES = "messages";
    private static final String CAPTION = "caption"; 
    private static final String COLUMNS = "columns";
    private static final String ENTRIES = "entries";
    private static final String SHORT = "short";
    private static final String LONG = "long";

    private Version requestedVersion;
    private List<CaptionedMessage> messages;
    
    {
    	// Runs before every constructor body, so getMessages never returns null and
    	// TreeResultAnnotator can append to it.
    	messages = new ArrayList<>();
    }

	/**
     * Construct an instance using the given arguments
     *
     * @param statusCode A default status code.
     * @param keyDrivers A list of key drivers.
     * @param version The version requested (previous version or latest version).
     */
    public FastPatternResult(StatusCode statusCode, List<KeyDriver> keyDrivers, Version version) {
        super(statusCode, keyDrivers);
        this.requestedVersion = version;
    }

    /**
     * Combines a DataPrepResult and list of ExecutionResult to a single FastPatternResult can produce the
     * PredictServiceResponse that gets returned by Fast Pattern deployments.
     *
     * @param dataPrepResult The data pre-processor result
     * @param execResults    The algorithm results
     * @param version The version requested (previous version or latest version).
     * @param locale The locale that will be used for language-specific content.
     * @return               The Fast Pattern algorithm result
     */
    public static FastPatternResult build(DataPrepResult dataPrepResult, List<ExecutionResult<List<KeyDriver>>> execResults,
                                          Version version, Locale locale) {

        // Drivers from all algorithms are merged into one list sorted highest first under
        // KeyDriver.compareTo. The tree check below depends on this order.
        List<KeyDriver> keyDrivers = combineKeyDrivers(execResults);
        // Filter out tree if best is not 100%
        if (!keyDrivers.isEmpty()) {
        	// The return value is not needed because the list is edited in place, so it must be
        	// mutable.
        	filterTreeIfNotBest(keyDrivers);
        }
        StatusCode status   = combineStatus(dataPrepResult, execResults);

        FastPatternResult result = new FastPatternResult(status, keyDrivers, version);
        
        // Runs after the result exists, because messages are added onto it.
        combineMessages(dataPrepResult, execResults, result);
        
        // Add tree result annotation/text if exists
        new TreeResultAnnotator(locale).addMessage(result);

        return result;
    }

	/**
	 * Removes the tree only when a driver ranks directly above it with accuracy below 1.0. A tree
	 * at index 0, or no tree at all (-1), leaves the list unchanged. For example, [driver 0.9,
	 * tree] drops the tree, while [driver 1.0, tree] keeps it.
	 */
	private static List<KeyDriver> filterTreeIfNotBest(List<KeyDriver> keyDrivers) {
		int treeIndex = findTreeIndex(keyDrivers);
		if (treeIndex > 0 && keyDrivers.get(treeIndex - 1).getAccuracy() < 1.0) {
			keyDrivers.remove(treeIndex);
		}
		return keyDrivers;
	}

	/**
	 * Returns the index of the first TREE driver, or -1 when there is none.
	 */
	private static int findTreeIndex(List<KeyDriver> keyDrivers) {
		for (int i = 0; i < keyDrivers.size(); i++) {
			KeyDriver driver = keyDrivers.get(i);
			if (driver.getType().equals(KeyDriverType.TREE)) {
				return i;
			}
		}
		return -1;
	}


	/**
	 * Data prep messages come first, followed by each algorithm's messages in list order.
	 */
	private static void combineMessages(DataPrepResult dataPrepResult, List<ExecutionResult<List<KeyDriver>>> execResults,
			FastPatternResult result) {
		result.addErrorMessages(dataPrepResult.getErrorMessages());
        result.addWarningMessages(dataPrepResult.getWarningMessages());
        for (ExecutionResult<?> execResult : execResults) {
            result.addErrorMessages(execResult.getErrorMessages());
            result.addWarningMessages(execResult.getWarningMessages());
        }
	}

	private static List<KeyDriver> combineKeyDrivers(List<ExecutionResult<List<KeyDriver>>> execResults) {
		return execResults.stream()
			.map(ExecutionResult::getContent)
			.flatMap(Collection::stream)
			.sorted(Comparator.reverseOrder())
			.collect(Collectors.toList());
	}

	/**
	 * Any FAILURE, whether from data prep or from any algorithm, makes the combined status
	 * FAILURE. Every other case yields SUCCESS.
	 */
	private static StatusCode combineStatus(DataPrepResult dataPrepResult, List<ExecutionResult<List<KeyDriver>>> execResults) {
		if (dataPrepResult.getStatus() == StatusCode.FAILURE) {
        	return StatusCode.FAILURE;
        } else {
            for (ExecutionResult<?> execResult : execResults) {
            	if (execResult.getStatus() == StatusCode.FAILURE) {
            		return StatusCode.FAILURE;
            	}
            }
        }
        return StatusCode.SUCCESS;

	}

    /**
     * Only FAILURE maps to the error response; every other status is reported as success.
     */
    public HttpStatusCode getResponseCode() {
        if (getStatus() == StatusCode.FAILURE) {
            return HttpStatusCode.ERROR;
        }
        else {
            return HttpStatusCode.SUCCESS;
        }
    }

    public JSONObject getResponseBody() throws JSONException {
    	return fastPatternResultToJsonResult();
    }

    /**
     * @return The actual Key drivers from this FastPatternResult
     */
    public List<KeyDriver> getKeyDrivers() {
        return getContent();
    }

    /**
     * Maps the requested version to the maximum of the range containing it, checking the previous
     * range first. A version in neither range is logged and rejected with
     * UnsupportedVersionException.
     */
    public String getVersion() {
        VersionRanges versionRange = FastPatternVersionRanges.getInstance();

        if (versionRange.previousIncludes(requestedVersion))
            return versionRange.previousMax().toString();
        else if (versionRange.latestIncludes(requestedVersion))
            return versionRange.latestMax().toString();
        else {
            String message = String.format("Unsupported version. Valid version ranges are: [%s, %s] and [%s, %s]",
                                    versionRange.previousMin(), versionRange.previousMax(),
                                    versionRange.latestMin(), versionRange.latestMax());
            LOG.error(message);
            throw new UnsupportedVersionException(message);
        }
    }

    /**
     * Make JSON for a Fast Pattern result
     *
     * @return The JSON object
     */
    private OrderedJSONObject fastPatternResultToJsonResult() throws JSONException {

        try {
            OrderedJSONObject result = new OrderedJSONObject();
            // The body always writes "2" here, independent of requestedVersion and getVersion.
            result.put(VERSION, VERSION_2);
            result.put(PREDICT_STATUS, makeStatus());
            result.put(RESULTS, KeyDriverSerializer.serialize(getContent()));

            return result;
        }
        catch (JSONException e) {
            // Logged here and rethrown so the caller still sees the failure.
            LOG.error("Error making json response", e);
            throw e;
        }
    }

    /**
     * Make JSON for a status code
     *
     * @return The JSON object with the state, messages and captioned messages
     */
    private OrderedJSONObject makeStatus() throws JSONException {

        OrderedJSONObject predictStatus = new OrderedJSONObject();
        StatusCode status = getStatus();

        // The state is the enum constant name, for example FAILURE.
        predictStatus.put(STATE, status.name());
        predictStatus.put(ERRORS, messagesToJSON(getErrorMessages()));
        predictStatus.put(WARNINGS, messagesToJSON(getWarningMessages()));
        predictStatus.put(MESSAGES, captionedMessagesToJSON(getMessages()));

        return predictStatus;
    }

    /**
     * Make a JSON object for a list of warnings or errors
     *
     * @param messages The list of messages
     * @return The JSON object
     * @throws JSONException
     */
    private JSONArray messagesToJSON(List<Message> messages) throws JSONException {

        JSONArray messagesJson = new JSONArray();

        for (Message message : messages) {
            OrderedJSONObject messageJson = new OrderedJSONObject();
            // The id is the message code's enum name.
            messageJson.put(ID, message.getMessageCode().name());
            messageJson.put(CAPTION, message.getCaption());
            messageJson.put(COLUMNS, new JSONArray(message.getColumnIds()));

            messagesJson.add(messageJson);
        }
        return messagesJson;
    }

    /**
     * Make a JSON object for a list of captioned messages
     *
     * @param messages The list of messages
     * @return The JSON object
     * @throws JSONException
     */
    private JSONArray captionedMessagesToJSON(List<CaptionedMessage> messages) throws JSONException {

        JSONArray messagesJson = new JSONArray();

        for (CaptionedMessage message : messages) {
            OrderedJSONObject messageJson = new OrderedJSONObject();            
            messageJson.put(ID, message.getId());
            messageJson.put(CAPTION, message.getCaption());
            // Each entry holds a short and long message, all sharing the same caption.
            JSONArray entriesJson = new JSONArray();
            for (MessageEntry entry : message.getEntries()) {
                JSONObject anEntryJson = new JSONObject();
                anEntryJson.put(SHORT, entry.getShortMsg());
                anEntryJson.put(LONG, entry.getLongMsg());
                entriesJson.add(anEntryJson);
            }
            messageJson.put(ENTRIES, entriesJson);
            messagesJson.add(messageJson);
        }
        return messagesJson;
    }
    
	public List<CaptionedMessage> getMessages() {
		return messages;
	}

	@Override
	public int hashCode() {
		// hashCode and equals use the same three values: status, content and requested version.
		// Captioned messages and error or warning messages are not part of either.
		return new HashCodeBuilder().append(getStatus()).append(getContent()).append(requestedVersion).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FastPatternResult)) {
			return false;
		}
		FastPatternResult other = (FastPatternResult)obj;
		return new EqualsBuilder().append(getStatus(), other.getStatus())
				.append(getContent(), other.getContent())
				.append(requestedVersion, other.requestedVersion).isEquals();
	}
}
