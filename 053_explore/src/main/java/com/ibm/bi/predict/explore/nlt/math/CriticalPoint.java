package com.ibm.bi.predict.explore.nlt.math;

/**
 * This is a class CriticalPoint which represents a critical point (in our case, minimal and maximum) for regression
 * for function y=f(x)
 * 
 */
public class CriticalPoint {
    /**
     * CriticalPointsFinder sets MIN when the polynomial rises just to the right of the point, and
     * MAX otherwise.
     */
    public enum CriticalPointType {
        MIN,
        MAX
    };

    private double x;
    private double y;
    private CriticalPointType eType;
    /**
     * This is the column index passed to CriticalPointsFinder.findExtrema, stored without
     * checking.
     */
    private int fieldIndex;
    private String explanatoryName;

    public CriticalPoint(double x, double y, CriticalPointType eType, int fieldIndex, String explanatoryName) {
        this.x = x;
        this.y = y;
        this.eType = eType;
        this.fieldIndex = fieldIndex;
        this.explanatoryName = explanatoryName;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public CriticalPointType geteType() {
        return eType;
    }

    public int getFieldIndex() {
        return fieldIndex;
    }
        
    public String getExplanatoryName() {
        return explanatoryName;
    }

}
