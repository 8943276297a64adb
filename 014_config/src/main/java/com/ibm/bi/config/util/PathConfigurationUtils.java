package com.ibm.bi.config.util;

import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathConfigurationUtils {

	private static final Logger log = LoggerFactory.getLogger(PathConfigurationUtils.class);

	public static final String NO_ZOOKEEPER_CONFIGURATION = "no.zookeeper.configuration";
	public static final String INSTALLDATA_PROPFILE = "configuration/installData.properties";
	
	public static final String CONFIGURATION_ROOTPATH = "/configuration";
	public static final String GLOBAL_PATHNAME = "global";
	public static final String NODES_PATHNAME = "nodes";
	public static final String NODEID_PATHNAME_PREFIX = "nodeID";
	public static final String PATH_DELIMITER = "/";
	public static final String PROP_DELIMITER = ".";
	public static final String UTF8_ENCODING = "utf-8"; 

	
	/**
	 * Resolve to full path with base root path
	 * 
	 * @param rootPath
	 * @return resolved path
	 */
	public static String resolveToFullPath(String rootPath) {
		// For example, "global/a" becomes "/configuration/global/a". Null or empty input is
		// returned unchanged.
		String resolvedPath = rootPath;
		if (rootPath != null && rootPath.length() != 0) {
			resolvedPath = CONFIGURATION_ROOTPATH + PATH_DELIMITER + rootPath;
		}
		
		return resolvedPath;
	}
	
	/**
	 * Resolve key to full path.
	 * 1) if only leaf (e.g. key=outputspacequota) is specified (not the full path), 
	 *    it's resolved to local node path, 
	 *    i.e. localNodePath/outputspacequota
	 * 2) if full path is specified,
	 *		2a) if the first entry is global or nodes, resolve it to the full path under the configuration root
	 *		2b) otherwise the key is not valid and an exception is thrown
	 * @param key
	 * @param localNodePath
	 * @return resolved key
	 * @throws Exception
	 */
	public static String resolveKey(String key, String localNodePath) throws Exception {
		String resolvedKeyStr = key;

		if (key != null && key.length() > 0) {

			// StringTokenizer skips empty tokens, so "/q" or "q/" is a single token and is treated
			// as a leaf.
			StringTokenizer tokens = new StringTokenizer(key, PATH_DELIMITER);
					
			//the first token of the key
			String firstToken = tokens.nextToken();
			if (tokens.hasMoreTokens() ) {
				//more than 1 token means the full path is specified
				//If there is only one token, it means only leaf (e.g. outputspacequota) is specified (ilstead of full path)
			
				String nodeStr = firstToken;
				
				// The first segment is compared ignoring case, so "Global/x" is accepted.
				if (nodeStr == null || !(nodeStr.equalsIgnoreCase(GLOBAL_PATHNAME) || nodeStr.equalsIgnoreCase(NODES_PATHNAME))) {
					//not global or nodes 
					throw new Exception("The path of key '" + key + "' is not valid, cannot set property");
				}

				resolvedKeyStr = PathConfigurationUtils.resolveToFullPath(resolvedKeyStr);
			}
			else {	//LocalNode			
				// A null localNodePath throws NullPointerException here rather than the message
				// below.
				if(localNodePath.length() == 0){
					throw new Exception("The local node path is empty, unable to resolve key '"+ key + "' to local node.");
				}
				
				// For example, leaf "q" with "/configuration/nodes/n1" gives
				// "/configuration/nodes/n1/q".
				resolvedKeyStr = localNodePath + PATH_DELIMITER + key; 
			}
		}
		else {
			throw new Exception("The key is empty, cannot set property");
		}
		return resolvedKeyStr;
	}

	/**
	 * Switch from property delimiter(.) to path delimiter (/).
	 * It will switch only in the global and nodes sections.
	 * 
	 * @param path
	 * @return converted path with path delimiters for node sections 
	 */
	public static String switchToPathDelimiter(String path) {
		String res = path;

		if (path != null) {
			// split drops trailing empty strings, so "global." has one part and is returned
			// unchanged.
			String[] parts = path.split("\\.");

			if (parts.length > 1) {
				StringBuilder newpath = new StringBuilder();

				String part1 = parts[0];
				// Matched case-sensitively, unlike resolveKey.
				if (part1.equals(GLOBAL_PATHNAME)) {
					// switch delim for global/xxx/xxx/...
					String part2 = path.substring(GLOBAL_PATHNAME.length() + 1, path.length());
					newpath.append(part1).append(PATH_DELIMITER).append(part2);

				} else if (part1.equals(NODES_PATHNAME)) {
					// switch delim for nodes/nodeID.xxxxxxxxxx.xxxx.../...
					// and nodes/anything.whatever/...
					String part2 = parts[1];
					if (part2.startsWith(NODEID_PATHNAME_PREFIX)) {
						newpath.append(part1).append(PATH_DELIMITER).append(part2);
						if (parts.length > 2) {
							// Skips "nodes." and "nodeIDx." (both +1 for their dots). For example,
							// "nodes.nodeIDx.a.b" gives "nodes/nodeIDx/a.b".
							String rest = path.substring(NODES_PATHNAME.length() + part2.length() + 2, path.length());
							newpath.append(PATH_DELIMITER).append(rest);
						}

					} else {
						// no node id specified
						// copy the whole string
						newpath.append(part1);

						// For example, "nodes.other.b" gives "nodes/other.b".
						String rest = path.substring(NODES_PATHNAME.length() + 1, path.length());
						if (rest.length() > 0) {
							newpath.append(PATH_DELIMITER).append(rest);
						}
					}
				} else {
					newpath.append(path);
				}

				res = newpath.toString();
			}
		}

		return res;
	}
	
}
