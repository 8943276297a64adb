/*
 * Result that holds null and always reports itself empty through isEmpty.
 */
package com.ibm.bi.predict.sa.execution.annotation.result;

public class EmptyResult<T> implements AnnotationResult<T> {

    @Override
    public T getResult() {
        return null;
    }
    
    @Override
    public boolean isEmpty(){
        return true;
    }

}
