/*
 * Enumerates the chart types a visualization recommendation can name.
 */
package com.ibm.bi.predict.explore.visrecommender;

public enum ChartType {
	Area, StackedArea,
	Bar, ClusteredBar, StackedBar,
	Bubble,
	Column, ClusteredColumn, StackedColumn,
	Crosstab, Heatmap,
	Line, ClusteredLine, DualAxis,
	Tiledmap,
	PackedBubble, HierarchicalPackedBubble,
	Pie, HierarchicalPie,
	Point, ClusteredPoint,
	Dial,
	Scatter,
	Singleton,
	List,
	Treemap,
	Wordle,
	Spiral,
	Tree,
	Sunburst;

	/**
	 * Case-insensitive lookup by constant name, so "bar" and "BAR" both give Bar. An unknown or
	 * null name returns null instead of throwing.
	 */
	public static ChartType fromString(final String name) {
		for (ChartType value : values()) {
			if (value.name().equalsIgnoreCase(name)) {
				return value;
			}
		}

		return null;
	}
}
