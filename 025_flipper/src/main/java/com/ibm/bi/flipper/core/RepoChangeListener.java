package com.ibm.bi.flipper.core;

/**
 * FlipperRepo passes this to its create, update and delete operations.
 */
public interface RepoChangeListener {
	/**
	 * this is fired when a change to the local repo occurs 
	 */
	public void onRepoUpdated();
}
