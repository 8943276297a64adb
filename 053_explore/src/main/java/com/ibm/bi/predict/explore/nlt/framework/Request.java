package com.ibm.bi.predict.explore.nlt.framework;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;

/** 
 * A request is a basket of items relevant for an operation
 *  
 */
public class Request implements RequestProvider {

    private final Map<Class<?>, Object> contents;
    
    public Request(Map<Class<?>, Object> contents) {
        // Copied so that later changes to the caller's map do not affect this request.
        this.contents = new HashMap<>(contents);
        
        // Each value must be non-null and an instance of its key class
        for (Map.Entry<Class<?>, Object> entry : contents.entrySet()) {
            Class<?> k = entry.getKey();
            Object v = entry.getValue();
            if (v == null) throw new IllegalArgumentException("Cannot store null values for type: " + k);
            
            // Each stored value can be cast to its key class, which getOpt depends on.
            if (! k.isInstance(v)) throw new IllegalArgumentException(v + " is not an instance of " + k);
            
            this.contents.put(k, v);
        }
    }

    @Override
    public Request getRequest() { return this; }
    
    /**
     * Obtain the value placed in the request by the given class. If the request
     * does not contain a value for that class, NoSuchElementException is thrown.
     * 
     * @param <T> the type of value that will be returned
     * @param type the class of the value to obtain
     * @return the value in this request for the given type (never null)
     */
    public <T> T get(Class<? extends T> type) {
        return getOpt(type).orElseThrow(() -> new NoSuchElementException("Expected content not present: " + type));       
    }
    
    public boolean has(Class<?> type) {
        return getOpt(type).isPresent();
    }
    
    public <T> Optional<T> getOpt(Class<? extends T> type) {
        // The lookup uses the exact key. A value stored under a subclass key is not found when
        // asked for by its superclass.
        return Optional.ofNullable(type.cast(contents.get(type)));
    }
    
    public static Request create(Map<Class<?>,Object> contents) {
        return new Request(contents);
    }

    public boolean isOriginal() {
        // A derived request stores its parent under the Request.class key.
        return ! contents.containsKey(Request.class);
    }

    public boolean isDerived() {
        return contents.containsKey(Request.class);
    }
    
    public Map<Class<?>,Object> getContents() {
        // Returns the internal map, not a copy, so changes made through it skip the constructor's
        // checks.
        return contents;
    }
    
    public Request original() {
        Request r = this;
        while (r.isDerived()) r = r.get(Request.class);
        return r;
    }
}
