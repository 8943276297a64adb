package com.ibm.bi.content.appres.palettes;

import org.apache.commons.lang.StringUtils;

/**
 * POJO for document type mime type and collection.
 */
public class DocTypeInfo {
	
	static final String DOCTYPE_PREFIX = "ibm.bi.cm.genericDocument.";
	
	private final String folderName;
	private final String typeName;
	
	DocTypeInfo(String foldername, String typename){
		this.folderName = foldername;
		this.typeName = typename;
	}
	
	/**
	 * Get the folder name where the collection lives.
	 */
	public String getCollectionName(){
		return folderName;
	}
	
	/** Get the mimeType for things in this collection. Should begin with ibm.bi.cm.genericDocument. */
	public String getTypeName(){
		return typeName;
	}
	
	/**
	 * Pass in the collection (folder) name, and DocTypeInfo will figure out
	 * mimetype for documents in that folder.
	 */
	public static DocTypeInfo make(String collectionName){
		// Example: "Palettes" gives folder "palettes" and type ibm.bi.cm.genericDocument.palette.
		return new DocTypeInfo(collectionName.toLowerCase(), mimeTypeForCollectionName(collectionName));
	}
	
	/**
	 * Returns the collection name (folder) for the specified mimeType.
	 * Generic mime type with dashes, e.g. ibm.bi.cm.genericDocument.widget returns "widgets",
	 * ibm.bi.cm.genericDocument.charming-palette returns "charming-palettes".
	 * Returns "unknown" if the mime type is not recognized as a generic document type.
	 */
	public static String collectionNameForMimeType(String mimeType){
		// The prefix check is case-sensitive and the suffix keeps its case.
		// ibm.bi.cm.genericDocument.palette gives "palettes".
		if (StringUtils.isEmpty(mimeType) || !mimeType.startsWith(DOCTYPE_PREFIX)) return "unknown";
		return mimeType.substring(DOCTYPE_PREFIX.length()) + "s";
	}
	
	/**
	 * Returns the mimetype you'd expect for a given collection name.
	 */
	public static String mimeTypeForCollectionName(String collectionName){
		// Drops the last character as a plural ending. An empty name throws
		// StringIndexOutOfBoundsException.
		String genDocTypeName = collectionName.substring(0, collectionName.length() - 1).toLowerCase();
		return DOCTYPE_PREFIX + genDocTypeName;
	}
	
}
