package com.ibm.bi.predict.graph;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

/**
 * A Tree is composed of individual TreeNodes, with all the nodes having links to their parent and children
 * as well as containing arbitrary content.
 *
 * @param <T> An optional type to associate arbitrary content with the node.
 */
public class TreeNode<T> {
   /**
    * This empty array is shared by all childless nodes, so a leaf's children are never null.
    */
   private static final TreeNode[] NO_CHILDREN = new TreeNode[0];

   private final String id;
   private final int depth;
   private final TreeNode<T> parent;
   /**
    * This is the only structural field that can change. Parent and depth are fixed at construction
    * and are not touched by setChildren.
    */
   private TreeNode<T>[] children;
   private T content;

   /**
    * Creates a node with the given id, content and parent node.
    * The node starts without children; its depth is derived from the parent.
    *
    * @param id      the identifier for this node.
    * @param content the content stored in this node.
    * @param parent  (optional) parent node
    */
   public TreeNode(String id, T content, TreeNode<T> parent) {
      this.id = id;
      this.content = content;
      this.parent = parent;
      // The root is 0 and each level adds 1. For example, the grandchild of a root has depth 2.
      this.depth = parent == null ? 0 : parent.depth + 1;
      this.children = NO_CHILDREN;
   }

   public TreeNode<T> child(int n) {
      return this.children[n];
   }

   /**
    * @return the number of children
    */
   public int childCount() {
      return children.length;
   }

   /**
    * @return this nodes children
    */
   public TreeNode<T>[] children() {
      // The internal array is returned as is, so writing into it changes this node's children.
      return this.children;
   }

   /**
    * Get the value stored in this node.
    *
    * @return the value stored in this node.
    */
   public T content() {
      return content;
   }

   /**
    * @param newContent the new content.
    * @return this node (like a builder pattern method)
    */
   public TreeNode<T> content(T newContent) {
      this.content = newContent;
      return this;
   }

   /**
    * Get the depth of this node in the Tree.
    *
    * @return the depth
    */
   public int depth() {
      return depth;
   }

   /**
    * Returns the list of nodes descended from <code>this</code> node, including <code>this</code>.
    */
   public List<TreeNode<T>> descendants() {
      ArrayList<TreeNode<T>> nodes = new ArrayList<>();
      // Pre-order, so this node comes first. For a root this is the whole tree in the same order
      // as Tree.walk.
      this.walk(nodes::add, false);
      return nodes;
   }

   /**
    * @return true if this node has child nodes, otherwise false.
    */
   public boolean hasChildren() {
      return children.length > 0;
   }

   /**
    * Returns this node's id
    *
    * @return this node's id.
    */
   public String id() {
      return id;
   }

   /**
    * @return true if the node is a leaf (has zero children)
    */
   public boolean isLeaf() {
      return children.length == 0;
   }

   /**
    * @return true if this node is the root of its tree; otherwise, false
    */
   public boolean isRoot() {
      return parent == null;
   }

   /**
    * Returns the leaves of the Tree
    *
    * @return A list of leaves of the Tree.
    */
   public List<TreeNode<T>> leaves() {
      ArrayList<TreeNode<T>> nodes = new ArrayList<>();
      // Leaves are collected left to right. A childless node returns a list holding only itself.
      this.walk(n -> {
         if (n.isLeaf()) {
            nodes.add(n);
         }
      }, false);

      return nodes;
   }

   /**
    * Returns the parent of this node, or null if this node is the
    * root of its tree.
    *
    * @return This node's parent
    * @see #isRoot()
    */
   public TreeNode<T> parent() {
      return parent;
   }

   /**
    * @param children should not include {@code this} node as a child.
    * @return this node, with the children set. (like a builder pattern method)
    */
   public TreeNode<T> setChildren(TreeNode<T>[] children) {
      // Null and empty both become the shared constant, which keeps isLeaf, hasChildren and walk
      // free of null checks.
      this.children = (children == null || children.length == 0) ? NO_CHILDREN : children;
      return this;
   }

   @Override
   public String toString() {
      return id()
            + ": "
            + (content == null ? "null" : StringUtils.abbreviate(content.toString(), 20));
   }

   /**
    * walk the underlying tree of this {@code TreeNode} (including {@code this} node).
    *
    * @param consumer whatever needs to be done.
    * @param bottomUp if true, operate on the children before the parents.
    */
   public void walk(Consumer<TreeNode<T>> consumer, boolean bottomUp) {
      // The recursion goes as deep as the subtree is high. The consumer runs on this node before
      // or after all of its descendants.
      if (!bottomUp) {
         consumer.accept(this);
      }

      for (final TreeNode<T> child : children) {
         child.walk(consumer, bottomUp);
      }

      if (bottomUp) {
         consumer.accept(this);
      }
   }
}
