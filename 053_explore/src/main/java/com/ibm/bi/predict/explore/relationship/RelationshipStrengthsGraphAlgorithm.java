package com.ibm.bi.predict.explore.relationship;

import com.ibm.bi.predict.data.FrequencyTable;
import com.ibm.bi.predict.utils.Tuple;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * An algorithm to produce a nodal graph representation of the strongest relationships
 * in a dataset, starting from a particular target node.
 * The graph is represented using an edge list showing the relationships
 * between the nodes, with the set of active nodes listed separately.<br/>
 * The nodes produced by this algorithm are indexes in the input {@link FrequencyTable}.<br/>
 * Nodes linked directly to the target are included before any other nodes.
 */
public class RelationshipStrengthsGraphAlgorithm {
	private final FrequencyTable table;
	private final int targetIndex;
	private final int maxNodes;
	private final int maxLinks;
	private final double minStrength;

	/**
	 * Set up an algorithm to run for a specific target and relationship matrix.
	 * @param maxNodes Maximum number of nodes to include in the returned graph. No more than
	 * {@code maxNodes} nodes will be returned.
	 * @param maxLinks Maximum number of links to include in the returned graph. No more than
	 * {@code maxLinks} links will be returned.
	 * @param minStrength Minimum strength for any link that should be included in the graph. No
	 * links with strengths less than {@code minStrength} will be returned.
	 */
	public RelationshipStrengthsGraphAlgorithm(FrequencyTable table, int targetIndex, int maxNodes, int maxLinks, double minStrength) {
		this.table = table;
		this.targetIndex = targetIndex;
		this.maxNodes = maxNodes;
		this.maxLinks = maxLinks;
		this.minStrength = minStrength;
	}

	/**
	 * Run the algorithm, returning the "most relevant" nodes and the links between them.
	 * @return a tuple containing the list of nodes and the list of links
	 */
	public Tuple<List<Integer>, List<GraphLink>> run() {
		List<GraphLink> sortedLinks = buildInputLinks();
		Set<Integer> nodeSet = new LinkedHashSet<>();
		Set<GraphLink> linkSet = new LinkedHashSet<>();
		
		growGraph(targetIndex, sortedLinks, nodeSet, linkSet);
		addLinks(sortedLinks, nodeSet, linkSet);
		
		return new Tuple<>(new ArrayList<>(nodeSet), new ArrayList<>(linkSet));
	}
	
	/**
	 * Build a list of all input links from the original relationship table, with links
	 * containing the target first, then sorted by strength.
	 * Each input link has strength >= {@code minStrength}.
	 * @return a list of input links
	 */
	private List<GraphLink> buildInputLinks() {
		List<GraphLink> inputLinks = new ArrayList<>();
		int N = table.getNumCols();
		double[][] data = table.getData();
		for (int a=0; a < N; ++a) {
			for (int b=a+1; b < N; ++b) {
				double s = data[a][b];
				// The s > 0 test drops zero-strength links even when minStrength is zero or
				// negative.
				if (s >= minStrength && s > 0)
					inputLinks.add(new GraphLink(a, b, s, targetIndex));
			}
		}
		// Target links come first so the first growth step always starts from the target. The
		// index tie-breaks make the order deterministic.
		return inputLinks.stream().sorted(GraphLink::sortPrioritizingTarget).collect(Collectors.toList());
	}
	
	/**
	 * Build a subgraph, starting from {@code targetIndex}, by adding edges until a total of {@code maxNodes}
	 * have been included, or the growth limit is reached. Add links as they are discovered. The {@code sortedLinks}
	 * list will be modified while retrieving links.
	 * @param targetIndex the index of the target node to start growing from
	 * @param sortedLinks the set of links sorted by relationship strength
	 * @param nodeSet the set to collect nodes into
	 * @param linkSet the set to collect links into
	 */
	private void growGraph(int targetIndex, List<GraphLink> sortedLinks, Set<Integer> nodeSet, Set<GraphLink> linkSet) {
		nodeSet.add(targetIndex);
		boolean nodeAdded = true;
		// Each pass adds at most one node and then rescans from the head, so the first link that
		// reaches a new node always wins. Growth stops at maxNodes or when no link reaches a new
		// node. Nodes that no chain of links connects to the target are never included.
		while (nodeAdded && nodeSet.size() < maxNodes) {
			nodeAdded = false;
			for (Iterator<GraphLink> it = sortedLinks.iterator(); it.hasNext() && !nodeAdded; ) {
				GraphLink link = it.next();
				if (nodeSet.contains(link.a) && !nodeSet.contains(link.b)) {
					nodeSet.add(link.b);
					linkSet.add(link);
					nodeAdded = true;
					// A used link is removed so addLinks does not consider it again.
					it.remove();
				} else if (nodeSet.contains(link.b) && !nodeSet.contains(link.a)) {
					nodeSet.add(link.a);
					linkSet.add(link);
					nodeAdded = true;
					it.remove();
				}
			}
		}
	}
	
	/**
	 * Add links to the graph, in order of decreasing importance, until {@code maxLinks}
	 * links have been added or no links remain to be checked. Each link will be between
	 * two nodes already in the set of nodes, and therefore will not add any new nodes
	 * to the subgraph.
	 * @param sortedLinks the set of links sorted by relationship strength
	 * @param nodeSet the set of nodes
	 * @param linkSet the set to collect links into
	 */
	private void addLinks(List<GraphLink> sortedLinks, Set<Integer> nodeSet, Set<GraphLink> linkSet) {
		// Links already added while growing count toward maxLinks.
		for (Iterator<GraphLink> it = sortedLinks.iterator(); 
				it.hasNext() && linkSet.size() < maxLinks; ) {
			GraphLink link = it.next();
			// Both ends must already be nodes, so this step never adds nodes.
			if (nodeSet.contains(link.a) && nodeSet.contains(link.b))
				linkSet.add(link);
		}
	}

	/**
	 * Utility class to hold link information.
	 */
	static class GraphLink {
		public final int a;
		public final int b;
		public final double strength;
		/** true if the link contains the target node, a or b */
		public final boolean containsTarget;

		GraphLink(int a, int b, double strength, int target) {
			this.a = a;
			this.b = b;
			this.strength = strength;
			containsTarget = a == target || b == target;
		}

		@Override
		public String toString() {
			return a + "<->" + b + " " + strength;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof GraphLink))
				return false;
			GraphLink other = (GraphLink)o;
			// Identity is the index pair only, with strength ignored. buildInputLinks always
			// creates links with a < b, so each pair has one identity. hashCode uses the same two
			// fields.
			return a == other.a && b == other.b;
		}

		@Override
		public int hashCode() {
			int result = 17;
			result = 31 * result + a;
			result = 31 * result + b;
			return result;
		}
		
		/**
		 * Order GraphLinks with those containing the target first,
		 * then in order of decreasing link strength, then index a, then index b.
		 */
		static int sortPrioritizingTarget(GraphLink l0, GraphLink l1) {
			if (l0.containsTarget && !l1.containsTarget) {
				return -1;
			}
			if (!l0.containsTarget && l1.containsTarget) {
				return 1;
			}
			
			// The arguments are swapped so that links sort by descending strength.
			int v = Double.compare(l1.strength, l0.strength);
			if (v != 0)
				return v;
			v = Integer.compare(l0.a, l1.a);
			if (v != 0)
				return v;
			return Integer.compare(l0.b, l1.b);
		}
	}
}
