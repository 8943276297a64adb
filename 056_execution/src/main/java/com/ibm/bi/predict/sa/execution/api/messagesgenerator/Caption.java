/*
 * Immutable pair of the short and long texts shown for one annotation outcome.
 */
package com.ibm.bi.predict.sa.execution.api.messagesgenerator;

public class Caption {
    public final String shortMessage;
    public final String longMessage;

    public Caption(String shortMessage, String longMessage) {
        this.shortMessage = shortMessage;
        this.longMessage = longMessage;
    }
}
