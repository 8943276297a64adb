package com.ibm.bi.predict.graph;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * A generic Tree class to yield ordered navigation of the tree and process
 * tree elements via walks.
 * <p>
 * Walks can be performed at top-level, or specific TreeNodes can be randomly accessed.
 * <p>
 * This class is immutable with the exception of the contents of TreeNode.content.
 * <p>
 * (The nodes themselves are mutable)
 *
 * @param <T> The type of the nodes of the tree.
 */
public class Tree<T> {
   private final TreeNode<T> root;

   /**
    * create a Tree from a collection of nodes
    *
    * @param nodes           The collection of nodes.  This can be a Set, but is usually a list of
    *                        pathnames terminating at the (several) leaves of the graph.
    * @param childFunction   The function from the parent strings to the child strings
    * @param contentFunction The function from the parent strings to the content which should be
    *                        associated with (stored by) each node.
    * @return the Tree consisting of the list of nodes
    */
   public static <T> Tree<T> build(Collection<String> nodes,
                                   Function<String, Collection<String>> childFunction,
                                   Function<String, T> contentFunction) {
      // buildForest always returns at least one tree or throws, so get(0) below cannot fail on an
      // empty list.
      List<Tree<T>> trees = buildForest(nodes, childFunction, contentFunction);

      // Several parentless ids mean the input is a forest; their ids are listed in input order.
      if (trees.size() > 1) {
         List<String> rootIDs = trees.stream().map(t -> t.root.id()).collect(Collectors.toList());
         throw new IllegalArgumentException("This is not a tree. Multiple roots found: " + rootIDs);
      }

      return trees.get(0);
   }

   /**
    * create a Forest of Trees from a collection of nodes
    *
    * @param nodes           The collection of nodes.  This can be a Set, but is usually a list of
    *                        pathnames terminating at the (several) leaves of the graph.
    * @param childFunction   The function from the parent strings to the child strings
    * @param contentFunction The function from the parent strings to the content which should be
    *                        associated with (stored by) each node.
    * @return the Trees, one per parentless node, built from the list of nodes
    */
   public static <T> List<Tree<T>> buildForest(Collection<String> nodes,
                                               Function<String, Collection<String>> childFunction,
                                               Function<String, T> contentFunction) {
      // Callers may return null for a leaf. Mapping null to an empty list lets defineParents and
      // defineChildren iterate without null checks.
      Function<String, Collection<String>> childFunctionNew = childFunction
            .andThen(s -> s == null ? Collections.emptyList() : s);

      Set<String> roots = defineParents(nodes, childFunctionNew);

      // Each parentless id becomes a root with a null parent and depth 0. Descendants are then
      // built by following childFunction, which includes ids that never appeared in nodes.
      return roots.stream()
            .map(v -> defineChildren(new TreeNode<>(v, contentFunction.apply(v), null), contentFunction, childFunctionNew))
            .map(Tree::new)
            .collect(Collectors.toList());
   }

   /**
    * Creates the children of the stTree given the stTree node.
    *
    * @param node            The node.
    * @param nodeToChildren  The function from nodes to children.
    * @param contentFunction the function which will assign the content for each TreeNode.
    * @return {@code node}, having been built to include all of its children and further descendants
    */
   private static <T> TreeNode<T> defineChildren(TreeNode<T> node,
                                                 Function<String, T> contentFunction,
                                                 Function<String, Collection<String>> nodeToChildren) {
      // Java cannot create a generic array, so the raw TreeNode[] needs an unchecked cast. Each
      // child is constructed with node as its parent, which fixes its depth at node.depth() + 1.
      @SuppressWarnings("unchecked")
      TreeNode<T>[] children = nodeToChildren
            .apply(node.id()).stream()
            .map(s -> new TreeNode<>(s, contentFunction.apply(s), node))
            .toArray(TreeNode[]::new);

      node.setChildren(children);

      // Recursion depth equals tree height; children are expanded in the order childFunction
      // returns them.
      for (TreeNode<T> child : children) {
         defineChildren(child, contentFunction, nodeToChildren);
      }

      return node;
   }

   /**
    * Perform the backlinking from children to parents.
    * <p>
    * Each node must have AT MOST one parent. Duplicate nodes, children with several
    * parents and inputs without any parentless node are rejected.
    *
    * @param nodes         the set of nodes
    * @param childFunction the function which maps a node to its children
    * @param <S>           The stTree element type.
    * @return the parentless (root) nodes, in input order.
    */
   private static <S> Set<S> defineParents(Collection<S> nodes, Function<S, Collection<S>> childFunction) {
      // initially, all nodes are parentless (but we want a list with consistent order)
      Set<S> noDefinedParent = new LinkedHashSet<>(nodes);

      // The LinkedHashSet drops repeats, so a size mismatch means a duplicate id. For example,
      // ["a", "b", "a"] gives a set of 2 against 3 inputs.
      if (noDefinedParent.size() != nodes.size()) {
         throw new IllegalArgumentException("Duplicate Node appeared in nodes list");
      }

      Map<S, S> nodeToParent = new LinkedHashMap<>();

      for (S node : nodes) {
         Collection<S> children = childFunction.apply(node);

         for (S child : children) {
            // put returns the earlier parent. A non-null result means a second parent, or the same
            // parent listing the child twice.
            if (nodeToParent.put(child, node) != null) {
               throw new IllegalArgumentException("Child has multiple parents defined: " + child);
            }

            // Removing an id that is not in nodes is a no-op, so children outside the input list
            // are allowed.
            noDefinedParent.remove(child);
         }
      }

      // This is reached for empty input, or when every listed node is someone's child, as in a
      // cycle a -> b -> a.
      if (noDefinedParent.isEmpty()) {
         throw new IllegalArgumentException("This is not a tree. No root node could be identified");
      }


      return noDefinedParent;
   }

   /**
    * Returns a new stTree rooted at the node <code>root</code>
    *
    * @param root the root node
    */
   private Tree(TreeNode<T> root) {
      this.root = root;
   }

   /**
    * Performs a depth-first search for the node with the given id
    *
    * @param id The node id.
    * @return node with the requested id, null if not found.
    */
   public TreeNode<T> find(String id) {
      return find(root, id);
   }

   /**
    * Perform a depth-first search for the given node in a stTree
    *
    * @param startNode the starting point for the search
    * @param targetID  the ID of the node we are trying to find
    * @return the target node, null if not found
    */
   private TreeNode<T> find(TreeNode<T> startNode, String targetID) {
      // Pre-order search, so the first match in walk order is returned. Every id must be non-null
      // here.
      if (startNode.id().equals(targetID)) {
         return startNode;
      } else {
         for (TreeNode<T> child : startNode.children()) {
            TreeNode<T> result = find(child, targetID);

            if (result != null) {
               return result;
            }
         }
      }

      return null;
   }

   /**
    * Returns a <i>depth-first</i> ordered list of nodes.
    *
    * @return all nodes of this tree, starting with the root
    */
   public List<TreeNode<T>> nodes() {
      return this.root.descendants();
   }

   /**
    * Prints one line per node in pre-order: the id indented by tab spaces per level, a dotted
    * leader, then the abbreviated content. Every node's content must be non-null.
    */
   public void print(final PrintStream out, final int tab) {
      // The width comes from leaves only. The root is a leaf when it has no children, so the
      // stream is never empty and getAsInt cannot fail. For example, tab 2 and a leaf "abc" at
      // depth 3 give 2*3+3 = 9.
      final int max = root.leaves()
            .stream()
            .mapToInt(stTree -> tab * stTree.depth() + stTree.id().length())
            .max()
            .getAsInt();
      // This keeps lines near 76 columns. With max = 9, content is cut to 67 characters.
      // StringUtils.abbreviate rejects widths below 4, so max must stay at or below 72.
      final int abbrMax = 76 - max;

      this.walk(n -> {
         final String head = StringUtils.repeat(' ', tab * n.depth()) + n.id();
         // The dots pad each head to max + 2 columns, so with max = 9 a 9-character head gets 2
         // dots.
         final String lead = StringUtils.repeat('.', max + 2 - head.length());
         final String content = StringUtils.abbreviate(n.content().toString(), abbrMax);
         out.println(head + " " + lead + " " + content);
      }, false);
   }

   /**
    * Get the root
    *
    * @return the root
    */
   public TreeNode<T> root() {
      return root;
   }

   /**
    * walk the tree.
    *
    * @param consumer whatever needs to be done.
    * @param bottomUp if true, operate on the children before the parents.
    */
   public void walk(Consumer<TreeNode<T>> consumer, boolean bottomUp) {
      // bottomUp false gives pre-order (parent first); true gives post-order.
      root.walk(consumer, bottomUp);
   }

}
