/*
 * Base class for activity query parameters: sort field, order, page size, parsed filters, scope
 * and wait. Subclasses parse the raw filters and sortBy request strings into JSON in
 * parseFiltersString and parseSortByString. They then call the protected helpers here, which pull
 * sort, order and scope out of that JSON. Each helper writes straight into this object's fields,
 * so a parse method must run before the matching getters hold request values.
 */
package com.ibm.bi.manage.apimodel;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.manage.services.Filters;
import com.ibm.bi.manage.services.Scope;
import com.ibm.bi.manage.utils.JsonUtils;
import com.wordnik.swagger.annotations.ApiModel;

@ApiModel
public abstract class ActivitiesQueryParams
{
    private String sort;
    private String order;
    private Long pageSize;
    private Filters filters;
    private Scope scope;
    private Long wait;

    public abstract void parseFiltersString(String filters);
    public abstract void parseSortByString(String sortBy);


    /**
     * Sets sort to startTime first, and replaces it only when propName holds a non-empty string.
     * For example, {"propName":"priority"} gives priority, while {} or null keeps startTime.
     */
    protected void getSortFromSortBy(JsonObject sortByJson)
    {
        setSort("startTime");
        if (sortByJson != null && !sortByJson.isEmpty())
        {
            String sort = JsonUtils.getValidString(sortByJson, "propName", false);
            if (sort != null && !sort.isEmpty())
            {
                setSort(sort);
            }
        }
    }

    /**
     * Uses the same defaulting as sort: order starts as ascending and only a non-empty order value
     * replaces it.
     */
    protected void getOrderFromSortBy(JsonObject sortByJson)
    {
        setOrder("ascending");
        if (sortByJson != null && !sortByJson.isEmpty())
        {
            String order = JsonUtils.getValidString(sortByJson, "order", false);
            if (order != null && !order.isEmpty())
            {
                this.setOrder(order);
            }
        }
    }

    /**
     * Replaces the scope only when the scope object read from filters is non-empty; otherwise any
     * scope set earlier stays in place.
     */
    protected void getScopeFromFilters(JsonObject filtersJson)
    {
        JsonObject scopeJson = JsonUtils.getValidJsonObject(filtersJson, "scope", false);
        if (!scopeJson.isEmpty())
        {
            this.setScope(new Scope(scopeJson));
        }
    }

    public String getSort()
    {
        return sort;
    }

    public void setSort(String sort)
    {
        this.sort = sort;
    }

    /**
     * Falls back to defaultValue when sort is null or zero-length; the other two-argument string
     * setters follow the same rule.
     */
    public void setSort(String sort, String defaultValue)
    {
        this.sort = (sort == null || sort.length() == 0 ? defaultValue : sort);
    }

    public String getOrder()
    {
        return order;
    }

    public void setOrder(String order)
    {
        this.order = order;
    }

    public void setOrder(String order, String defaultValue)
    {
        this.order = (order == null || order.length() == 0 ? defaultValue : order);
    }

    public Long getPageSize()
    {
        return pageSize;
    }

    public void setPageSize(Long pageSize)
    {
        this.pageSize = pageSize;
    }

    /**
     * Only null falls back to defaultValue here, so a page size of zero is kept as given.
     */
    public void setPageSize(Long pageSize, Long defaultValue)
    {
        this.pageSize = (pageSize == null ? defaultValue : pageSize);
    }

    public Filters getFilters()
    {
        return filters;
    }

    public void setFilters(Filters filters)
    {
        this.filters = filters;
    }

    public Scope getScope()
    {
        return scope;
    }

    public void setScope(Scope scope)
    {
        this.scope = scope;
    }

    public Long getWait()
    {
        return wait;
    }

    public void setWait(Long wait)
    {
        this.wait = wait;
    }

    public void setWait(Long wait, Long defaultValue)
    {
        this.wait = (wait == null ? defaultValue : wait);
    }
}
