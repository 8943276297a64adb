/*
 * A folder entry typed as FOLDER that holds lists of child files and folders. The getters return
 * unmodifiable views, so children are added only through addFile, or through addFolder, which
 * builds the child from a path and hash.
 */
package com.ibm.bi.flipper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FlipperFolder extends FlipperFSObject {

	private List<FlipperFile> files = new ArrayList<>();
	private List<FlipperFolder> folders = new ArrayList<>();
	
	public FlipperFolder(String path, String hash) {
		super(path, hash, Type.FOLDER);
	}

	public List<FlipperFile> getFiles() {
		return Collections.unmodifiableList(files);
	}

	public List<FlipperFolder> getFolders() {
		return Collections.unmodifiableList(folders);
	}

	public void addFolder(String path, String hash) {
		this.folders.add(new FlipperFolder(path, hash));
	}
	
	public void addFile(FlipperFile file) {
		this.files.add(file);
	}
	
}
