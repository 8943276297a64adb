/*
 * Filter node for a named function over string parameters; "contains" is the only name accepted,
 * in any letter case.
 */
package com.ibm.bi.admin.commons.model.search;

public class FunctionCall implements SearchFilter
{
    private final String function;
    private final String[] parameters;

    public FunctionCall(String function, String[] parameters)
    {
        function = function.toLowerCase();
        switch (function)
        {
            case "contains":
                this.function = function;
                break;
            default:
                throw new IllegalArgumentException("invalid function name: " + function);
        }

        // The array is kept as given, with no length check, though the serializer reads its first
        // element unconditionally.
        this.parameters = parameters;
    }

    public String getFunction()
    {
        return this.function;
    }

    public String[] getParameters()
    {
        return this.parameters;
    }
}
