/*
 * Immutable value holding two node names, the strength of the relationship between them and the
 * field each node refers to.
 */
package com.ibm.bi.predict.explore.result;

/**
 * Represents the strength of the relationship between two columns/attributes
 *
 */
public final class RelationshipStrength {

	private final String nodeA;
	private final String nodeB;
	private final double strength;
	private final String fieldA;
	private final String fieldB;
	
	public RelationshipStrength(String nodeA, String nodeB, double strength, String fieldA, String fieldB) {
		super();
		this.nodeA = nodeA;
		this.nodeB = nodeB;
		this.strength = strength;
		this.fieldA = fieldA;
		this.fieldB = fieldB;
	}
	
	public final String getA() {
		return nodeA;
	}
	
	public final String getB() {
		return nodeB;
	}
	
	public final double getStrength() {
		return strength;
	}
	
	public final String getFieldA() {
		return fieldA;
	}
	
	public final String getFieldB() {
		return fieldB;
	}
	
	@Override
	public String toString() {
		// Renders as, for example, A<->B 0.5 (f1<->f2), with the strength in Java's default double
		// formatting.
		return nodeA + "<->" + nodeB + " " + strength + " (" + fieldA + "<->" + fieldB + ")";
	}

}
