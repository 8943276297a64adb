/*
 * A file entry: a name and content hash typed as FILE.
 */
package com.ibm.bi.flipper;

public class FlipperFile extends FlipperFSObject {

	public FlipperFile(String filename, String hash) {
		super(filename, hash, Type.FILE);
	}
	
}
