/*
 * Reads a named classpath resource through the thread's context class loader and maps its JSON
 * onto AnnotationDefinitions with Jackson. A missing resource, a read error, or malformed or
 * unmappable JSON is logged and returned as an empty Optional, so load does not throw for these.
 * The resource name defaults to annotations.json and the mapper to a new ObjectMapper.
 */
package com.ibm.bi.predict.sa.suggestion.service;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.bi.predict.sa.suggestion.domain.AnnotationDefinitions;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import org.apache.commons.io.IOUtils;

public class JsonFileDefinitionLoader implements DefinitionLoader {
	private static final Logger logger = PredictLoggerFactory.getLogger(JsonFileDefinitionLoader.class);

    private ObjectMapper mapper;

	private final String DEFINITION_FILE_NAME;

    public JsonFileDefinitionLoader() {
        this("annotations.json", new ObjectMapper());
    }

    public JsonFileDefinitionLoader(String definitionFileName) {
        this(definitionFileName, new ObjectMapper());
    }

    public JsonFileDefinitionLoader(String definitionFileName, ObjectMapper mapper) {
        this.DEFINITION_FILE_NAME = definitionFileName;
        this.mapper = mapper;
    }

	@Override
	public Optional<AnnotationDefinitions> load() {
		logger.debug("Preparing to load annotation definitions");

		String definitionContents;

		try {
			definitionContents = getDefinitionContentsAsString(DEFINITION_FILE_NAME);
		} catch (IOException e1) {
		    logger.error("Error while loading annotation definitions file - message={}", e1.getMessage(), e1);
		    return Optional.empty();
		}

		try {
			AnnotationDefinitions obj = mapper.readValue(definitionContents, AnnotationDefinitions.class);
			logger.debug("Successfully loaded annotation definitions");

			return Optional.of(obj);
		} catch (JsonParseException | JsonMappingException e) {
		    logger.error("Error while mapping annotation definitions - message={}", e.getMessage(), e);
		    return Optional.empty();
		} catch (IOException e) {
		    logger.error("Error while mapping annotation definitions - message={}",  e.getMessage(), e);
            return Optional.empty();
        }
	}

	/**
	 * The name is resolved on the classpath, not the file system. A null stream is turned into
	 * FileNotFoundException, which load catches. The stream is closed by try-with-resources and
	 * decoded with the platform default charset.
	 */
	private String getDefinitionContentsAsString(String filename) throws IOException {
		try (InputStream annotationStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(filename)) {
			if (annotationStream == null) {
				throw new FileNotFoundException("Cannot find file");
			}

			return IOUtils.toString(annotationStream);
		}
	}
}
