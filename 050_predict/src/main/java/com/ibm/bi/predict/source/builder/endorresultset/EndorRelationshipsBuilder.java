package com.ibm.bi.predict.source.builder.endorresultset;

import com.ibm.bi.predict.source.ColumnGroup;
import com.ibm.bi.predict.source.ColumnIdentifier;
import com.ibm.bi.predict.source.ColumnRelationship;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Builds a list of relationships between columns using the EndorMetadata objects.
 * 
 */
public class EndorRelationshipsBuilder
{

    /**
     * Build the relationships between columns from the provided metadata. The relationships
     * are along the form: "statistic:median": median_column statistic:median statistic_column
     * 
     * @param meta the metadata for a given dataset
     * 
     * @return a list of relationships (yet to be combined into a relationships object)
     */
    public static List<ColumnRelationship> buildRelationships(final EndorMetadata meta)
    {
        final List<ColumnRelationship> result = new ArrayList<>();
        // Group ids must be unique, because toMap throws on a duplicate key.
        final Map<String, ColumnGroup> groupMap = meta.columnGroups().stream().collect(Collectors.toMap(g -> g.id().toString(), g -> g));
        // Map key order is unspecified, so the order of the returned relationships is not fixed.
        final List<String> statIds = groupMap.keySet().stream().filter(EndorRelationshipsBuilder::isStatisticID).collect(Collectors.toList());
        for (final String statId : statIds)
        {
            final ColumnGroup statGroup = groupMap.get(statId);
            // An id such as "median:sales" splits into the statistic "median" and the base group
            // "sales". Only the first two parts are used.
            final String[] statInfo = splitStatisticsID(statId);
            final String relationshipName = EndorResultSetParser.STATISTIC_PREFIX + statInfo[0];
            final String mainId = statInfo[1];
            final ColumnGroup mainGroup = groupMap.getOrDefault(mainId, null);
            // A statistic whose base group is absent adds no relationships.
            if (mainGroup != null)
            {
                for (final ColumnIdentifier a : mainGroup.columns())
                {
                    for (final ColumnIdentifier b : statGroup.columns())
                    {
                        // Every base column is linked to every statistic column; 2 base and 3
                        // statistic columns give 6 relationships.
                        result.add(new ColumnRelationship(a, relationshipName, b));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Return whether the provided input id matches a statistic in the input json.
     * 
     * @param id the id of the column or statistic
     * 
     * @return true if the provided id matches a statistic, false otherwise
     */
    private static boolean isStatisticID(final String id)
    {
        return id.contains(":");
    }

    /**
     * Split the provided id of a statistic.
     * 
     * Pre-condition: the provided id is in fact a statistic.
     * Post-condition: result should be a string containing the statistic type followed
     *      by the id for the original column.
     * 
     * @param id the id to split
     * 
     * @return the statistic type followed by the id for the original column
     */
    private static String[] splitStatisticsID(final String id)
    {
        return id.split(":");
    }
}
