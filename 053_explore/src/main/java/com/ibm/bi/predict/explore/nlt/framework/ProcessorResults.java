/*
 * Holds a list of result items plus error and warning messages grouped by log level, which the
 * framework stages append to and merge. Errors and warnings can be sent to a logger as they are
 * recorded. Merging copies another instance's messages and items into this one and returns this
 * instance.
 */
package com.ibm.bi.predict.explore.nlt.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.slf4j.Logger;

public class ProcessorResults<T> {

    /**
     * A message list is created only when the first message of its level arrives, so a level with
     * no messages has no entry, and the getters then return an immutable empty list.
     */
    private final Map<Level, List<String>> messages = new HashMap<>();
    private final List<T> content = new ArrayList<>();
    
    public ProcessorResults() {
    }
    
    public ProcessorResults<T> addAll(Collection<? extends T> items) {
        content.addAll(items);
        return this;
    }

    /**
     * When the throwable has a message, it is appended after a colon, for example "Error in update
     * for: op" becomes "Error in update for: op: boom". The stack trace goes only to the logger.
     */
    public ProcessorResults<T> addError(String message, Throwable throwable, Logger logger) {
        if (logger != null) {
            if (throwable == null) logger.error(message);
            else logger.error(message, throwable);
        }
        // In general we do not print stack traces to the end-user, but sometimes highly relevant to report the cause.
        if ((throwable != null) && (throwable.getMessage() != null)) {
            return addError(message + ": " + throwable.getMessage());
        }
        else {
            return addError(message);
        }
    }
    
    public ProcessorResults<T> addError(String message) {
        messages.computeIfAbsent(Level.ERROR, lvl -> new ArrayList<>()).add(message);
        return this;
    }
    
    public <S> ProcessorResults<T> addMessagesFrom(ProcessorResults<S> other) {
        other.messages.forEach((k,v) -> messages.computeIfAbsent(k, o -> new ArrayList<>()).addAll(v));
        return this;
    }
    
    public ProcessorResults<T> addWarning(String message, Logger logger) {
        if (logger != null) logger.warn(message);
        return addWarning(message);
    }
    
    public ProcessorResults<T> addWarning(String message) {
        messages.computeIfAbsent(Level.WARN, lvl -> new ArrayList<>()).add(message);
        return this;
    }
    
    /**
     * This returns the live backing list, not a copy, so callers such as filters receive the list
     * itself.
     */
    public List<T> content() {
        return content;
    }

    public List<String> errorMessages() {
        return messages.getOrDefault(Level.ERROR, Collections.emptyList());
    }
    
    /**
     * Merges the given ProcessorResults into this one and returns the modified
     * instance.
     * 
     * @param other the other to merge into this
     * @return this, but after adding messages/items from other
     */
    public ProcessorResults<T> merge(ProcessorResults<T> other) {
        return addMessagesFrom(other).addAll(other.content);
    }

    public ProcessorResults<T> replaceContent(List<T> newContent) {
        // Passing the same list instance does nothing, because clearing content first would also
        // empty the source before it is copied back.
        if (newContent == content) return this;
        content.clear();
        return addAll(newContent);
    }
    
    public List<String> warningMessages() {
        return messages.getOrDefault(Level.WARN, Collections.emptyList());
    }   
}
