package com.ibm.bi.predict.algorithms.tree.testutilities;

import com.ibm.bi.predict.algorithms.tree.DecisionTree;
import com.ibm.bi.predict.algorithms.tree.NodeContent;
import com.ibm.bi.predict.algorithms.tree.eval.EvaluationStatistic;
import com.ibm.bi.predict.algorithms.tree.eval.ModelEvaluation;
import com.ibm.bi.predict.algorithms.tree.summary.SummaryStats;
import com.ibm.bi.predict.data.DataColumn;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.graph.TreeNode;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Utility for printing DecisionTree instances, typically for debugging purposes */
public class TreePrinter {

	/** Provider of human-friendly names for adding to the output */
	private final LabelGenerator columnValueNamer;
	/** Tree to be printed */
	private final DecisionTree tree;
	/** Output stream where the tree is written */
	private final PrintStream out;

	// Initialise with minimum members
	private TreePrinter(DecisionTree tree, LabelGenerator namer, PrintStream out) {
		this.tree = tree;
		this.columnValueNamer = namer;
		this.out = out;
	}

	/** Print the tree to the provided PrintStream, including a summary at the top 
	 * of the output */
	public static void print(DecisionTree tree, LabelGenerator namer, PrintStream out) {
		TreePrinter printer = new TreePrinter(tree, namer, out);
		printer.printBasicTreeInfo();
		printer.printStructure();
	}
	
	/** Output the tree in dot format to the provided PrintStream */
	public static void toDotFormat(DecisionTree tree, LabelGenerator namer, PrintStream out) {
		TreePrinter printer = new TreePrinter(tree, namer, out);
		printer.outputDotFormat();
	}
	
	/** Print basic summary information for the tree to the provided PrintStream */
	public static void printBasicInfo(DecisionTree tree, LabelGenerator namer, PrintStream out){
		TreePrinter printer = new TreePrinter(tree, namer, out);
		printer.printBasicTreeInfo();
	}

	/** Make a string representation of a map containing field importances */
	public static String importanceToString(Map<DataColumn, Double> map) {
		// Entries appear in the map's iteration order, and each value is shown as a rounded
		// percentage.
		return map.entrySet()
				.stream()
				.map(e -> String.format("%s:%d%%", e.getKey(), Math.round(e.getValue()*100)))
				.collect(Collectors.joining(", "));	
	}
	
	/** Print a summary of the given DecisionTree as a CSV row */
	public static void printSummaryAsCSV(String name, DecisionTree tree, double buildTime, PrintStream out){
		// The names of the evaluation statistics should remain the same
		String statsTest = Stream.of(EvaluationStatistic.values()).map(s -> "test_" + s).collect(Collectors.joining(","));
		String statsTrain = Stream.of(EvaluationStatistic.values()).map(s -> "train_" + s).collect(Collectors.joining(","));
		// Every call prints the header row followed by one data row.
		out.println("name,date,target,nodes,leaves,depth,time,stability," + statsTest + "," + statsTrain + ",field1,importance1,field2,importance2,field3,importance3");
		// TODO: it is possible that the evaluation statistics will change (and possibly grow) 
		out.print(q(name));
		// Local time in the default time zone; HH is the 24-hour clock field.
		out.print("," + new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ss").format(new Date()));
		out.print("," + q(tree.target()));
		out.print("," + (int)tree.nodes().count());
		// Leaves are nodes whose children() is null.
		out.print("," + (int)tree.nodes().filter(n -> n.children() == null).count());
		out.print("," + tree.nodes().mapToInt(TreeNode::depth).max().orElse(0));
		out.print("," + buildTime);
		
		ModelEvaluation evaluation = tree.evaluateOnTestData();
		for ( EvaluationStatistic stat : EvaluationStatistic.values()){
			Double val = evaluation.valueOf(stat);
			out.print("," + (val==null? "N/A" : val.toString()));
		}
		// This reassignment means the field importance below comes from the training evaluation.
		evaluation = tree.evaluateOnTrainingData();
		for (EvaluationStatistic stat : EvaluationStatistic.values()){
			Double val = evaluation.valueOf(stat);
			out.print("," + (val==null? "N/A" : val.toString()));
		}
		
		Map<DataColumn, Double> importance = evaluation.fieldImportance();
		// Takes the first three entries in the map's iteration order; nothing is sorted here.
		// Missing ones are padded with ",," so the row always has six trailing columns.
		List<DataColumn>  columns = importance.entrySet().stream()
				.limit(3).map(Map.Entry::getKey).collect(Collectors.toList());
		for ( DataColumn column: columns)
			out.print("," + q(column.getId()) + "," + importance.get(column));
		for ( int i = columns.size(); i < 3; i++ )
			out.print(",,");
	
		out.println();
	}
	
	/** Produce a quoted, escaped version of the Object's string representation */
	private static String q( Object o ){
		// Double quotes become single quotes and commas become spaces, so the text stays one CSV
		// cell.
		return "\"" + o.toString().replaceAll("\"", "'").replaceAll(",", " ") + "\"";
	}

	/** Produce a string in the format: <mode label> - <gini> [<count>%] */
	private String compareCategoricalTarget(SummaryStats stats) {
		// totalImpurity()/n() gives back the node's gini. The percentage is the node's share of
		// all training rows.
		return String.format(
				"%10s - %5f [%2d%%]",
				columnValueNamer.nameOf(
						tree.target(), 
						stats.expectedValue()),
				stats.totalImpurity() / stats.n(),
				Math.round((100.0 * stats.n()) / tree.overallStats().n()));
	}

	/** Produce a string in the format [{-+}*<nsd>] where nsd is the number of standard deviations and the 
	 * {-+} return respectively lower and higher than the mean 
	 * @param stats the stats to be compared */
	private String compareNumericTarget(SummaryStats stats) {
		// Overall totalImpurity is the sum of squares, so this is the deviation dividing by n
		// rather than n-1.
		double sd = Math.sqrt(tree.overallStats().totalImpurity() / tree.overallStats().n());
		double d = (stats.expectedValue() - tree.overallStats().expectedValue()) / sd;
		String c;
		int n; // d truncated to nearest 0.5
		
		if ( d > 0 ){
			c = "+";
			// The cast truncates toward zero, so each symbol is about half a deviation and the
			// first appears at d >= 0.625. For example, d = 1.3 gives (int)2.35 = 2, shown as
			// "++".
			n = (int)(2 * d - 0.25);
		// Ignore the special case of if d==0
		} else {
			c = "-";
			// d == 0 also lands here and gives (int)-0.25 = 0, so no symbol is shown.
			n = (int)(-2 * d - 0.25);
		}
			
		// At most five symbols are shown, however far the mean is.
		String diff = "";
		if ( n>0 )
			diff += c;
		
		if ( n>1 )
			diff += c;
		
		if ( n>2 )
			diff += c;
		
		if ( n>3 )
			diff += c;
		
		if ( n>4 )
			diff +=c;
		
		// The symbols are right-aligned in five characters.
		return String.format("%5s [%2d%%]", diff, Math.round((100.0 * stats.n()) / tree.overallStats().n()));
	}
	
	/** Depending on the type of the target, compare the values against the average */
	private String getValueComparison(TreeNode<NodeContent> node) {
		if ( tree.target().getType() == FieldType.CATEGORICAL )
			return compareCategoricalTarget(node.content().stats());

		return compareNumericTarget(node.content().stats());
	}
	
	private String label(TreeNode<NodeContent> node) {
		String base;
		if (tree.target().getType() == FieldType.CATEGORICAL)
			base = columnValueNamer.nameOf(
					tree.target(), 
					node.content().expectedValue());
		else
			base = String.format("%1.2f", node.content().expectedValue()); 

		return base + " (" + node.content().rowCount()  +")";
	}
	
	private void outputDotFormat() {
		out.println("digraph " + tree.target().getId().replaceAll(" ", "_") + " {");

		// IDs follow tree.nodes() order as "n<index>_<depth>". The HashMap iteration order is what
		// sets the order of the output lines.
		Map<TreeNode<NodeContent>, String> idOf = new HashMap<>();
		// Make node IDs
		tree.nodes().forEach(node ->
			idOf.put(node, "n" + idOf.size() + "_" + node.depth()));
		
		// Put out some details for each of the nodes 
		idOf.forEach((node, id) -> 
			out.println("  " + id + "[label=\"" + label(node) + "\"]"));

		out.println();
		
		// Put out edges
		idOf.forEach((node, id) -> {
			// The root has no incoming edge.
			if (node.parent() == null)
				return ;
				
			out.print("  " + idOf.get(node.parent()) + " -> " + id);
			// Edge width is 5 times the node's share of training rows, so half the rows gives 2.5.
			double wid = 5.0 * node.content().rowCount() / tree.overallStats().n();
			
			out.println(" [color=gray, penwidth=" + wid  +
					", headlabel=\"" + 
					values(node, DecisionTree.splitField(node)) +
					"\", taillabel=\"" +
					DecisionTree.splitField(node) +
					"\", fontsize=9, ]");
			
		});
			
		out.println("}");
	}

	// Output the most important information concerning the tree to the PrintStream
	private void printBasicTreeInfo() {
		out.println(String.format("Tree for '%s' with %d training rows", 
				tree.target().getId(), 
				tree.overallStats().n()));
		out.println(String.format(" Nodes = %d, Depth = %d",
				(int)tree.nodes().count(),
				tree.nodes().mapToInt(TreeNode::depth).max().orElse(0)));
		out.println(" Accuracy on test: " + tree.evaluateOnTestData().toString());
		out.println(" Accuracy on training: " + tree.evaluateOnTrainingData().toString());
		// This fetches the same info as above, reduced working
		Map<DataColumn, Double> importance = tree.evaluateOnTrainingData().fieldImportance();
		out.println(" Field Importance: " + importanceToString(importance));
	}
	
	// Navigate through the tree and write out a basic representation
	private void printStructure() {
		tree.nodes().forEach(node -> {
			// The root has no split field, so only non-root nodes are printed.
			if (node.parent() == null)
				return ;
			
			out.print(getValueComparison(node));
				
			// Indentation is two spaces per depth level.
			for ( int i = 0; i < node.depth(); i++)
				out.print("  ");
			out.println(DecisionTree.splitField(node)
					+ " = "
					+ values(node, DecisionTree.splitField(node)));
		});

	}

	/** Format the list of distinct values for the field at the given node as a
	 * comma delimited string (alphabetical ordered).
	 * @param node
	 * @param field
	 * @return
	 */
	private String values (TreeNode<NodeContent> node, DataColumn field) {
		// Sorting happens before blanks are replaced, so "<MISSING>" keeps the sort position of
		// the blank labels.
		return node.content().splitValues().stream()
				.map(i -> columnValueNamer.nameOf(field, i))
				.sorted()
				.map(s -> s.trim().isEmpty() ? "<MISSING>" : s)
				.collect(Collectors.joining(", "));
	}
}
