/*
 * Filter node that joins two sub-filters with a boolean operator, limited by the constructor to
 * "and" or "or".
 */
package com.ibm.bi.admin.commons.model.search;

public class ConditionalExpression implements SearchFilter
{
    private final String op;
    private final SearchFilter left;
    private final SearchFilter right;

    public ConditionalExpression(String operator, SearchFilter left, SearchFilter right)
    {
        // Lowercasing first lets "AND" or "Or" pass, and the stored value is always lowercase,
        // which the serializer's equals("and") tests depend on.
        operator = operator.toLowerCase();
        switch (operator)
        {
            case "and":
            case "or":
                this.op = operator;
                break;
            default:
                throw new IllegalArgumentException("invalid operator type:" + operator);
        }

        this.left = left;
        this.right = right;
    }

    public String getCondition()
    {
        return op;
    }

    public SearchFilter getLeft()
    {
        return left;
    }

    public SearchFilter getRight()
    {
        return right;
    }
}
