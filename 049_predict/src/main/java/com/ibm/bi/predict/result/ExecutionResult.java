package com.ibm.bi.predict.result;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A generic result of any execution of Predict.
 */
public class ExecutionResult<T>
{
    /**
     * le status of the execution
     */
    private final StatusCode status;
    
    /**
     * le content of the execution
     */
    private final T content;
    
    /**
     * le lists of messages accumulated
     */
    private final List<Message> errorMessages;
    private final List<Message> warningMessages;
    
    /**
     * diagnostic messages
     */
    private final List<String> diagnosticMessages;
    
    /**
     * ctor
     */
    public ExecutionResult(StatusCode status, T content) {
        this.status = status;
        this.content = content;
        // The lists start empty and are never replaced, so they are never null.
        this.errorMessages = new ArrayList<Message>();
        this.warningMessages = new ArrayList<Message>();
        this.diagnosticMessages = new ArrayList<String>();
    }

    /**
     * @return the status
     */
    public StatusCode getStatus() {
        return status;
    }

    /**
     * @return the errorMessages
     */
    public List<Message> getErrorMessages() {
        // Returns the live list; changes made by callers show up in this result.
        return errorMessages;
    }

    /**
     * @return the warningMessages
     */
    public List<Message> getWarningMessages() {
        return warningMessages;
    }
    
    /**
     * @return the diagnosticMessages
     */
    public List<String> getDiagnosticMessages() {
        return diagnosticMessages;
    }

    /**
     * adds a single error message
     * @param message
     */
    public ExecutionResult<T> addErrorMessage(Message message) {
        this.errorMessages.add(message);
        // Returns this so several add calls can be chained.
        return this;
    }
    
    /**
     * adds a single warning message
     * @param message
     */
    public ExecutionResult<T> addWarningMessage(Message message) {
        this.warningMessages.add(message);
        return this;
    }
    
    /**
     * adds a single diagnostic message
     * @param message
     */
    public ExecutionResult<T> addDiagnosticMessage(String message) {
        this.diagnosticMessages.add(message);
        return this;
    }

    /**
     * adds a list of error messages
     * @param messages
     */
    public ExecutionResult<T> addErrorMessages(Collection<Message> messages) {
        // A null collection throws NullPointerException; the messages are appended after the
        // existing ones in the order given.
        this.errorMessages.addAll(messages);
        return this;
    }
    
    /**
     * adds a list of warning messages
     * @param messages
     */
    public ExecutionResult<T> addWarningMessages(Collection<Message> messages) {
        this.warningMessages.addAll(messages);
        return this;
    }
    
    /**
     * adds a list of diagnostic messages
     * @param messages
     */
    public ExecutionResult<T> addDiagnosticMessages(Collection<String> messages) {
        this.diagnosticMessages.addAll(messages);
        return this;
    }
    
    /**
     * merges all messages in result into this execution result
     * @param result the execution result
     * @return @code{this}
     */
    public ExecutionResult<T> addMessages(ExecutionResult<?> result) {
        // Only messages are merged; the status and content of the other result are left out.
        this.warningMessages.addAll(result.warningMessages);
        this.errorMessages.addAll(result.errorMessages);
        this.diagnosticMessages.addAll(result.diagnosticMessages);
        return this;
    }

    /**
     * Provides access to the contents. There may be nothing in the contents if the status is not success.
     * @return the the content object of the result
     */
    public T getContent() {
        // May be null or partial when the status is not SUCCESS.
        return content;
    }

}
