/*
 * Checks two message resources. Every list message in the English insights bundle must have a key
 * for each argument count. Messages.get must format a message only when given exactly the
 * arguments it expects, and must reject unknown keys.
 */
package com.ibm.bi.predict.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class BundlesTest {

    /**
     * Insights over a list of fields read NAME_MAXARGS and then NAME_0 .. NAME_n or NAME_ANDOTHERS.
     */
    @Test
    void everyListMessageHasAKeyPerLength() {
        ResourceBundle insights = ResourceBundle.getBundle("Predict_Insights", Locale.ENGLISH, new UTF8ResourceBundleControl());
        for (String key : insights.keySet()) {
            if (key.endsWith("_MAXARGS")) {
                // For a key X_MAXARGS the base is X, and a value of 2 requires X_0, X_1, X_2 and
                // X_ANDOTHERS.
                String base = key.substring(0, key.length() - "_MAXARGS".length());
                int max = Integer.parseInt(insights.getString(key));
                for (int i = 0; i <= max; i++) {
                    assertTrue(insights.containsKey(base + "_" + i), base + "_" + i);
                }
                assertTrue(insights.containsKey(base + "_ANDOTHERS"), base + "_ANDOTHERS");
            }
        }
    }

    @Test
    void argumentsMustMatchTheMessage() {
        Messages messages = Messages.getMessagesFor("Predict_Messages", Locale.ENGLISH);
        // The arguments are 5 then 4, yet the text reads "4 of 5", so the message uses its second
        // argument first.
        assertEquals("Relationships were computed for 4 of 5 fields.", messages.get("EXPLORE_RELATIONSHIP_FIELD_COUNTS", 5, 4));
        // One argument too few must throw, not leave a placeholder unfilled.
        assertThrows(IllegalArgumentException.class, () -> messages.get("EXPLORE_RELATIONSHIP_FIELD_COUNTS", 4));
        assertThrows(IllegalArgumentException.class, () -> messages.get("NO_SUCH_KEY"));
    }
}
