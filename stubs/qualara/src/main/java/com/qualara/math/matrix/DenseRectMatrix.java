/*
 * Stand-in for the com.qualara statistics library (not on any registry): the dense rectangular
 * matrix type. The prediction code only names it as a return type and never builds one.
 */
package com.qualara.math.matrix;

public class DenseRectMatrix {
}
