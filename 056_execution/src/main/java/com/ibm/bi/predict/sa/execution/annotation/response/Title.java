/*
 * Holds a title and tooltip text pair, serialises it to a JSON object with title and tooltip keys,
 * and gives value equality on both fields.
 */
package com.ibm.bi.predict.sa.execution.annotation.response;

import com.ibm.bi.predict.dataaccess.exception.IllegalDataAccessRequest;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Title {
    private static final Logger log = PredictLoggerFactory.getLogger(Title.class);

    public final String title;
    public final String tooltip;

    private static final String TITLE_KEY = "title";
    private static final String TOOLTIP_KEY = "tooltip";

    public Title(String title, String tooltip) {
        this.title = title;
        this.tooltip = tooltip;
    }

    /**
     * Both fields are null, so toJson yields an empty JSON object.
     */
    public static Title empty() {
        return new Title(null, null);
    }

    public JSONObject toJson() {
        // If either text is missing, the whole title is dropped: a title with a null tooltip also
        // serialises as an empty object, never as a half-filled one.
        if (this.title == null || this.tooltip == null) {
            return new JSONObject();
        } else {
            try {
                final JSONObject titleJson = new JSONObject();
                titleJson.put(TITLE_KEY, this.title);
                titleJson.put(TOOLTIP_KEY, this.tooltip);
                return titleJson;
            } catch (JSONException e) {
                log.error("JSON exception while generating title, error: ", e);
                throw new IllegalDataAccessRequest("Attempting to put bad values to JSONObject");
            }
        }
    }
    
    /**
     * Both builders handle null fields, so empty titles equal each other and share the same hash.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(title)
                .append(tooltip)
                .toHashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Title)) {
            return false;
        }
        
        Title other = (Title) obj;
        
        return new EqualsBuilder().append(this.title, other.title)
                .append(this.tooltip, other.tooltip)
                .isEquals();
    }
}
