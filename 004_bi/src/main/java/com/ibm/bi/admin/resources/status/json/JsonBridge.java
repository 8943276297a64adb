package com.ibm.bi.admin.resources.status.json;

import com.ibm.bi.json.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * JsonBridge is to process JsonObject with filters, translaters and sorters
 * 
 *
 */
public class JsonBridge {
	/**
	 * Stages are kept in one list per type. This lets transform run the types in a fixed order,
	 * whatever order they were added in.
	 */
	private List<IPipeline> filters = new ArrayList<IPipeline>();
	private List<IPipeline> translaters = new ArrayList<IPipeline>();
	private List<IPipeline> sorters = new ArrayList<IPipeline>();
	private List<IPipeline> formatters = new ArrayList<IPipeline>();

	/**
	 * add a pipeline stage into the JsonBridge
	 * @param pipeline - a pipeline stage
	 */
	public void addPipeline(IPipeline pipeline) {
		switch (pipeline.getType()) {
		case FILTER:
			filters.add(pipeline);
			break;
		case SORTER:
			sorters.add(pipeline);
			break;
		case TRANSLATE:
			translaters.add(pipeline);
			break;
		case FORMATTER:
			formatters.add(pipeline);
			break;
		// A stage with any other type is run along with the formatters.
		default:
			formatters.add(pipeline);
			break;
		}
	}
	
	/**
	 * clear all pipeline stage
	 */
	public void clear(){
		filters.clear();
		sorters.clear();
		translaters.clear();
		formatters.clear();
	}

	/**
	 * process JsonObject with filter/translater/sorter
	 * 
	 * @param jsonNeedToProcess - JsonObject
	 * @return JsonObject - processed JsonObject
	 * @throws IOException
	 */
	public JsonObject transform(JsonObject jsonNeedToProcess) throws IOException {
		//apply filter
		for (IPipeline filter : filters) {
			// Each stage gets the object the previous stage returned. A formatter that builds a
			// new object changes what the later formatters see.
			jsonNeedToProcess = filter.process(jsonNeedToProcess);
		}
		
		//apply translater
		for (IPipeline translater : translaters) {
			jsonNeedToProcess = translater.process(jsonNeedToProcess);
		}
		
		//apply sorter
		for (IPipeline sorter : sorters) {
			jsonNeedToProcess = sorter.process(jsonNeedToProcess);
		}
		
		//apply formatter
		for (IPipeline formatter : formatters) {
			jsonNeedToProcess = formatter.process(jsonNeedToProcess);
		}

		return jsonNeedToProcess;
	}

	/**
	 * get filters
	 * @return filters
	 */
	public List<IPipeline> getFilters() {
		// Returns the live list, so changes made by the caller change what transform runs.
		return filters;
	}

	/**
	 * get translaters
	 * @return translaters
	 */
	public List<IPipeline> getTranslaters() {
		return translaters;
	}

	/**
	 * get sorters
	 * @return sorters
	 */
	public List<IPipeline> getSorters() {
		return sorters;
	}

	public List<IPipeline> getFormatters() {
		return formatters;
	}
}
