/*
 * Loads the recommender ruleset from the visrecommender.json classpath resource once, when the
 * class initialises, and hands it out through getRules. If the package-visible useDevelopmentFile
 * flag is set, every getRules call rereads a fixed file from disk instead, and falls back to the
 * resource ruleset when that read fails. A failed resource load is logged and yields an empty
 * ruleset, so callers get no recommendations rather than an exception.
 */
package com.ibm.bi.predict.explore.visrecommender.rules;

import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.commons.json.JSONObject;

/**
 * Class has one objective, expose the singleton VisRecommenderRuleset.
 */
public class VisRecommenderResource {
	private static final Logger LOGGER = PredictLoggerFactory.getLogger(VisRecommenderResource.class);

	private static final String RESOURCE_NAME = "visrecommender.json";
	private static final String DEVELOPMENT_FILENAME = "/tmp/visrecommender.json";

	/**
	 * This must stay below LOGGER, because loadFromResource logs through it and static fields
	 * initialise in textual order.
	 */
	private static final VisRecommenderRuleset rules = loadFromResource(RESOURCE_NAME);

	static boolean useDevelopmentFile = false;

	private VisRecommenderResource()
	{
	}

	/**
	 * Return the active VisRecommenderRuleset, reloaded from the development file when that is enabled.
	 *
	 * @return the rules
	 */
	public static VisRecommenderRuleset getRules() {
		if (useDevelopmentFile) {
			return loadFromDevelopmentFile(DEVELOPMENT_FILENAME);
		}
		return rules;
	}



	static VisRecommenderRuleset loadFromResource(String resource) {
		try (InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource)) {
			return loadFromStream(stream);
		} catch(Exception e) {
			LOGGER.error("Rule resource '" + resource + "' not loaded, using empty ruleset", e);
			return new VisRecommenderRuleset();
		}
	}

	static VisRecommenderRuleset loadFromDevelopmentFile(String filename) {
		try (InputStream stream = new FileInputStream(new File(filename))) {
			return loadFromStream(stream);
		} catch(Exception e) {
			LOGGER.error("Rule file '" + filename + "' not loaded, using resource", e);
			return rules;
		}
	}

	private static VisRecommenderRuleset loadFromStream(InputStream stream) throws Exception {
		if (stream == null) {
			// getResourceAsStream gives null for a missing resource, and throwing here sends that
			// case into the callers' catch blocks.
			throw new FileNotFoundException("File not found");
		}
		JSONObject json = new JSONObject(stream);
		return VisRecommenderRuleset.fromJSON(json);
	}


}
