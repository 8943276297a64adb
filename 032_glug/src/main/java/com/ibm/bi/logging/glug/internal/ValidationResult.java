package com.ibm.bi.logging.glug.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of validating a logging configuration or topic: ok, plus the messages of every problem
 * found. Serialised with Gson into the body of 400 responses.
 */
public class ValidationResult {

    private boolean ok;
    private final List<GlugMessage> messages = new ArrayList<>();

    public ValidationResult(boolean ok) {
        this.ok = ok;
    }

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public void addMessage(GlugMessage message) {
        messages.add(message);
    }

    @Override
    public String toString() {
        return String.format("ValidationResult: ok=%s, messages=%s", ok, messages);
    }
}
