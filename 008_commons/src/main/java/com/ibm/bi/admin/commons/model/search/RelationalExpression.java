/*
 * Filter node comparing a property with a constraint string by "=" or "!="; the constructor
 * rejects any other operator.
 */
package com.ibm.bi.admin.commons.model.search;

public class RelationalExpression implements SearchFilter
{
    private final String operator;
    private final String property;
    private final String constraint;

    public RelationalExpression(String operator, String property, String constraint)
    {
        // Unlike the other nodes, the operator is matched exactly, with no lowercasing; a null
        // operator makes the string switch throw NullPointerException.
        switch (operator)
        {
            case "=":
            case "!=":
                this.operator = operator;
                break;
            default:
                throw new IllegalArgumentException("invalid operator type: " + operator);
        }
        this.property = property;
        this.constraint = constraint;
    }

    public String getOperator()
    {
        return operator;
    }

    public String getProperty()
    {
        return property;
    }

    public String getConstraint()
    {
        return constraint;
    }
}
