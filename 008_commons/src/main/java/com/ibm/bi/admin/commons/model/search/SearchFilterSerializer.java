/*
 * Writes a filter tree back to text by recursing over the node types, appending to one shared
 * StringBuilder. Relational terms become @property op "value", function calls name(@first,"rest"),
 * predicates are bracketed, and conditional nodes are written either as adjacent predicates or as
 * infix and/or with parentheses only where needed. A node of any other type, or null, adds
 * nothing.
 */
package com.ibm.bi.admin.commons.model.search;

public final class SearchFilterSerializer
{

    private SearchFilterSerializer()
    {
    }

    /**
     * Starts a fresh buffer and returns its text.
     */
    public static String serialize(SearchFilter filter)
    {
        StringBuilder buffer = new StringBuilder();
        serialize(filter, buffer);
        return buffer.toString();
    }

    public static void serialize(SearchFilter filter, StringBuilder buffer)
    {
        if (filter instanceof RelationalExpression)
        {
            RelationalExpression f = (RelationalExpression) filter;
            // Example: property name, operator !=, constraint x gives @name!="x"; the constraint
            // is written without escaping.
            buffer.append('@').append(f.getProperty()).append(f.getOperator()).append('"')
                  .append(f.getConstraint()).append('"');
        }
        else if (filter instanceof FunctionCall)
        {
            FunctionCall f = (FunctionCall) filter;
            String[] params = f.getParameters();
            // params[0] must exist; {"name","abc"} with contains gives contains(@name,"abc"), the
            // first parameter unquoted and the rest quoted.
            buffer.append(f.getFunction()).append("(@").append(params[0]);
            for (int i = 1; i < params.length; ++i)
            {
                buffer.append(",\"").append(params[i]).append('"');
            }
            buffer.append(')');
        }
        else if (filter instanceof ConditionalExpression)
        {
            ConditionalExpression f = (ConditionalExpression) filter;
            boolean leftIsPredicate = f.getLeft() instanceof PredicateExpression;
            boolean rightIsPredicate = f.getRight() instanceof PredicateExpression;
            // A predicate mixed with a non-predicate operand is rejected.
            if (!(leftIsPredicate && rightIsPredicate) &&
                (leftIsPredicate || rightIsPredicate))
            {
                throw new IllegalArgumentException("both filters must be predicates or none");
            }
            // Two predicates joined by "and" are written back to back with no operator, e.g.
            // [@a="1"][@b="2"].
            if (leftIsPredicate && rightIsPredicate)
            {
                if (!f.getCondition().equals("and"))
                {
                    throw new IllegalArgumentException("predicates must have an 'and' relationship");
                }
                serialize(f.getLeft(), buffer);
                serialize(f.getRight(), buffer);
            }
            else
            {
                // Example: and(or(a,b),c) is written as (@a="1" or @b="2") and @c="3".
                serializeOperand(f.getLeft(), f.getCondition(), buffer);
                buffer.append(' ').append(f.getCondition()).append(' ');
                serializeOperand(f.getRight(), f.getCondition(), buffer);
            }
        }
        else if (filter instanceof PredicateExpression)
        {
            PredicateExpression f = (PredicateExpression) filter;
            buffer.append('[');
            serialize(f.getFilter(), buffer);
            buffer.append(']');
        }
    }

    private static void serializeOperand(SearchFilter operand, String condition, StringBuilder buffer)
    {
        // "and" binds tighter than "or", so only an "or" under an "and" needs parentheses.
        boolean group = operand instanceof ConditionalExpression && condition.equals("and")
            && ((ConditionalExpression) operand).getCondition().equals("or");
        if (group)
        {
            buffer.append('(');
        }
        serialize(operand, buffer);
        if (group)
        {
            buffer.append(')');
        }
    }
}
