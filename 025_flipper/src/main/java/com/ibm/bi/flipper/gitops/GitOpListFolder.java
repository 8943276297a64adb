/*
 * Lists the direct children of a folder as committed in HEAD. Returns a FlipperFolder carrying the
 * folder's tree hash plus one entry per subfolder and per regular file. An empty path means the
 * repository root, which is walked from the commit's root tree. Any other path is found with
 * TreeWalk.forPath, checked to be a tree, and then entered. The walk is not recursive, so only one
 * level is listed, and child paths are trimmed to names relative to the folder.
 */
package com.ibm.bi.flipper.gitops;

import com.ibm.bi.flipper.FlipperFile;
import com.ibm.bi.flipper.FlipperFolder;

import java.io.FileNotFoundException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.MutableObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;

public class GitOpListFolder implements GitOperation<FlipperFolder> {
  
  private String pathname;
  
  public GitOpListFolder(String pathname) {
    this.pathname = pathname;
  }

  @Override
  public FlipperFolder invoke(Git git) throws Exception {
    Repository repository = git.getRepository();
    MutableObjectId mutableObjectId = new MutableObjectId();
    
    FlipperFolder flipperFolder = null;
    // Declared outside the try so the finally block can close it on either branch.
    TreeWalk treeWalk = null;
    ObjectId id = repository.resolve("HEAD");
    if (id == null) {
        throw new FileNotFoundException("empty repository");
      }
    try (RevWalk rw = new RevWalk(repository)) {
      RevCommit revCommit = rw.parseCommit(id);
      RevTree tree = revCommit.getTree();

      // top level of the folder they want to iterate: root of repo or folder path
      String folderPath;
      if (pathname.isEmpty()) {
        // OK, this specific case is the magic root of a repo
        treeWalk = new TreeWalk(repository);
        treeWalk.addTree(tree);
        folderPath = pathname; // repo root

        // The root folder's hash is the id of the commit's root tree.
        flipperFolder = new FlipperFolder(folderPath, tree.getId().name());
        treeWalk.setRecursive(false);
      } else {
        // otherwise another sub folder
        treeWalk = TreeWalk.forPath(repository, pathname, revCommit.getTree());
        if (treeWalk == null) {
          throw new FileNotFoundException(pathname);
        }
        if (!treeWalk.getFileMode(0).equals(FileMode.TYPE_TREE)) {
          throw new FileNotFoundException("path is not a tree: " + pathname);
        }

        treeWalk.getObjectId(mutableObjectId, 0);
        folderPath = pathname;
        flipperFolder =  new FlipperFolder(folderPath, mutableObjectId.getName());

        // forPath leaves the walk on the folder entry itself; entering it makes next() yield the
        // folder's children.
        treeWalk.enterSubtree();
        treeWalk.setRecursive(false);
      }
      // Length of the prefix cut from child paths. For "docs/img" it is 8 plus 1 for the slash, so
      // "docs/img/a.png" becomes "a.png". At the root it stays 0.
      int folderPathLen = folderPath.length();
      if (folderPathLen > 0) {
        folderPathLen++;
      }

      while (treeWalk.next()) {
        String pref = treeWalk.getPathString();

        treeWalk.getObjectId(mutableObjectId, 0);

        // Entries whose mode matches neither check are left out of the listing.
        if (treeWalk.getFileMode().equals(FileMode.TYPE_TREE)) {
          flipperFolder.addFolder(pref.substring(folderPathLen), mutableObjectId.getName());
        } else if (treeWalk.getFileMode().equals(FileMode.TYPE_FILE)) {
          flipperFolder.addFile(new FlipperFile(pref.substring(folderPathLen), mutableObjectId.getName()));
        }
      }
    } finally {
      if (treeWalk != null) {
        treeWalk.close();
      }
    }
    
    return flipperFolder;
  }
}
