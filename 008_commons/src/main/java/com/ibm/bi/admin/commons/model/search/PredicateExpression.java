/*
 * Wraps one sub-filter, which the serializer encloses in square brackets.
 */
package com.ibm.bi.admin.commons.model.search;

public class PredicateExpression implements SearchFilter
{
    private SearchFilter filter;

    public PredicateExpression(SearchFilter filter)
    {
        this.filter = filter;
    }

    public SearchFilter getFilter()
    {
        return this.filter;
    }

}
