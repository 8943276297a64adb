/*
 * Compares the luceneMatchVersion in the product's solrconfig.xml with each collection's own
 * solrconfig.xml, and deletes the directory of every collection whose value differs. Collections
 * are the subdirectories of collectionsDir that contain conf/solrconfig.xml; directories without
 * that file are skipped. Versions are read with a regex scan of the raw XML text. Read failures
 * and delete IOExceptions are logged rather than thrown, so one bad collection does not stop the
 * others from being checked.
 */
package com.ibm.bi.search.indexing.solr;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Scanner;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionChecker
{
	private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private static final String UTF_8 = StandardCharsets.UTF_8.toString();

	private static final String VERSION_START = "<luceneMatchVersion>";

	private static final String VERSION_END = "</luceneMatchVersion>";

	/**
	 * Returned when a config cannot be read or has no version element; enforceSolrVersion treats
	 * it as having no expected version.
	 */
	private static final String NO_VERSION = "";

	private static final String SOLRCONFIG_XML = "solrconfig.xml";

	/**
	 * Joined to configurationSearchDir by plain string concatenation, not by path resolution.
	 */
	private static final String SOLRCONFIG_PATH = "/config/configsets/basic_configs/conf/solrconfig.xml";

	private File collectionsDir;

	private File productSolrConfigXml;

	public VersionChecker(String collectionsDir, String configurationSearchDir)
	{
		this.collectionsDir = new File(collectionsDir);
		this.productSolrConfigXml = new File(configurationSearchDir + SOLRCONFIG_PATH);
	}

	public void enforceSolrVersion()
	{
		// If the product config cannot be read, the expected version is the empty string and no
		// collection is deleted.
		final String productSolrVersion = getSolrVersion(productSolrConfigXml);
		if (NO_VERSION.equals(productSolrVersion))
		{
			LOG.warn("No Solr version found in product config [{}]; leaving indexes untouched.", productSolrConfigXml.getPath());
			return;
		}
		deleteCollectionsWithDifferentSolrVersions(productSolrVersion);
	}

	private void deleteCollectionsWithDifferentSolrVersions(String expectedVersion)
	{
		// A collection whose config yields no readable version gets the empty string, which
		// differs from any non-empty expected version, so that collection is deleted too.
		for (File solrConfig : getAllSolrConfigs())
		{
			final String version = getSolrVersion(solrConfig);
			if (!version.equals(expectedVersion))
			{
				LOG.warn("Deleting index [{}] with a different Solr version [{}] than the one in the product [{}].",
						getCollectionName(solrConfig), version, expectedVersion);
				deleteCollection(solrConfig);
			}
		}
	}

	private String getSolrVersion(File solrConfig)
	{
		try (Scanner scanner = new Scanner(solrConfig, UTF_8))
		{
			// Horizon 0 scans the whole file and takes the first match. With no match it returns
			// null, and the substring step throws into the catch below.
			String versionElement = scanner.findWithinHorizon("<luceneMatchVersion>(.*?)</luceneMatchVersion>", 0);
			return extractVersionNumber(versionElement);
		}
		catch (Exception e)
		{
			LOG.error("Failed to scan Solr Config: " + solrConfig.getPath(), e);
		}
		return NO_VERSION;
	}

	private String extractVersionNumber(String versionElement)
	{
		// Strips the tags by offset: in "<luceneMatchVersion>8.1.0</luceneMatchVersion>" the value
		// starts at index 20, the start-tag length, and ends where the closing tag begins, giving
		// "8.1.0".
		return versionElement.substring(VERSION_START.length(), versionElement.indexOf(VERSION_END));
	}

	private Collection<File> getAllSolrConfigs()
	{
		if (collectionsDir.exists())
		{
			return findSolrConfigFiles();
		}
		return Collections.emptyList();
	}

	private Collection<File> findSolrConfigFiles()
	{
		// Lists only subdirectory names; list returns null when collectionsDir is not a readable
		// directory.
		String[] dirs = collectionsDir.list(DirectoryFileFilter.INSTANCE);
		if (dirs != null)
		{
			return findSolrConfigFiles(dirs);
		}

		return Collections.emptyList();
	}

	private Collection<File> findSolrConfigFiles(String[] dirs)
	{
		Collection<File> solrConfigFiles = new ArrayList<>();
		for (String d : dirs)
		{
			File f = getSolrConfigFile(d);
			if (f.exists())
			{
				solrConfigFiles.add(f);
			}
		}
		return solrConfigFiles;
	}

	private File getSolrConfigFile(String dir)
	{
		// Expected layout is collectionsDir/collection/conf/solrconfig.xml.
		return Paths.get(collectionsDir.getAbsolutePath(), dir, "conf", SOLRCONFIG_XML).toFile();
	}

	private String getCollectionName(File solrConfig)
	{
		return getCollectionDir(solrConfig).getName();
	}

	private File getCollectionDir(File solrConfig)
	{
		// Two levels up from conf/solrconfig.xml is the collection directory itself.
		return solrConfig.getParentFile().getParentFile();
	}

	private void deleteCollection(File solrConfig)
	{
		File collectionDir = getCollectionDir(solrConfig);
		try
		{
			// Removes the entire collection directory, index data included.
			FileUtils.deleteDirectory(collectionDir);
		}
		catch (IOException e)
		{
			LOG.error("Failed to delete collections folder: " + collectionDir, e);
		}
	}
}
