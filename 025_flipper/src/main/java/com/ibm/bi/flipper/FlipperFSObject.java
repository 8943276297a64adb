package com.ibm.bi.flipper;

/**
 * A named node of a folder listing, a file or a folder, with its git object hash (blob hash for a
 * file, tree hash for a folder).
 */
public class FlipperFSObject {

	public enum Type {
		FILE, FOLDER
	}

	private final String name;
	private final String hash;
	private final Type type;

	public FlipperFSObject(String name, String hash, Type type) {
		this.name = name;
		this.hash = hash;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getHash() {
		return hash;
	}

	public Type getType() {
		return type;
	}

}
