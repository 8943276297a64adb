/*
 * Fills NaN gaps in a series by evaluating the straight line through the two nearest non-NaN
 * points. The constructor finds the first and last non-NaN indices, and interpolate uses them to
 * pick neighbours: the next two points for a leading gap, the previous two for a trailing gap, and
 * one on each side for an inner gap. The static helpers either fill the array in place or first
 * trim leading and trailing NaNs.
 */
package com.ibm.bi.predict.algorithms.forecasting.data;

import com.ibm.bi.predict.utils.Tuple;

import java.util.Arrays;
import java.util.function.IntFunction;
import java.util.function.IntUnaryOperator;

public class NearestNeighborsLinearInterpolation {

    public static double[ ] interpolateMissingValues( final double[ ] y ) {
        final NearestNeighborsLinearInterpolation model = new NearestNeighborsLinearInterpolation( y );
        for ( int i = 0; i < y.length; ++i ) {
            if ( Double.isNaN( y[ i ] ) )  {
                // The model reads the same array being written, so a value filled here can serve
                // as a neighbour for a later gap.
                y[ i ] = model.interpolate( i );
            }
        }

        return y;
    }

    public static Tuple<Integer, double[ ]> handleMissingValues( final double[ ] y, final boolean interpolateMissingValues ) {
        final NearestNeighborsLinearInterpolation model = new NearestNeighborsLinearInterpolation( y );
        final int firstNonMissing = model.getFirstNonMissingIndex();
        final int lastNonMissing = model.getLastNonMissingIndex();

        // If length is 5 and the last value is at index 2, then 2 are removed; an all-NaN array
        // gives lastNonMissing -1, so its whole length counts.
        final int removedFromEnd = y.length - lastNonMissing - 1;

        final double[ ] copy;
        if ( firstNonMissing == 0 && lastNonMissing == y.length - 1 ) {
            // No trimming is needed, so the result aliases y and any interpolation changes the
            // caller's array.
            copy = y;
        } else if ( firstNonMissing > -1 ) {
            copy = Arrays.copyOfRange( y, firstNonMissing, lastNonMissing + 1 );
        } else {
            copy = new double[ 0 ];
        }

        if ( interpolateMissingValues && firstNonMissing > -1 ) {
            for ( int i = 0; i < copy.length; ++i ) {
                if ( Double.isNaN( copy[ i ] ) )  {
                    // The model indexes the untrimmed array, so the copy index is shifted by the
                    // trimmed prefix.
                    copy[ i ] = model.interpolate( i + firstNonMissing );
                }
            }
        }

        return Tuple.of( removedFromEnd, copy );
    }

    private double[ ] data;
    private int firstNonMissingIndex;
    private int lastNonMissingIndex;

    public NearestNeighborsLinearInterpolation( final double[ ] data ) {
        this.data = data;
        makeBounds();
    }

    public double interpolate( final int j ) {
        // Returns NaN when the series has no value or only one, since a line needs two points.
        if ( isInvalid() ) return Double.NaN;
        final Tuple<Integer, Integer> kAndL = nearestNonMissing( j );
        final int k = kAndL._1;
        final int l = kAndL._2;
        final double xk = data[ k ];
        final double xl = data[ l ];
        // Line through (l, xl) and (k, xk) at j: k=1, xk=4, l=3, xl=8, j=2 gives 8 + (-4/-2)*(-1)
        // = 6.
        return xl + ( xk - xl ) / ( k - l ) * ( j - l );
    }

    private Tuple<Integer, Integer> nearestNonMissing( final int j ) {
        if ( j <= firstNonMissingIndex ) {
            final int k = firstNonMissing( j, v -> v > data.length - 1, v -> v + 1 );
            final int l = firstNonMissing( k + 1, v -> v > data.length - 1, v -> v + 1 );
            return new Tuple<>( k, l );
        } else if ( j >= lastNonMissingIndex ) {
            final int k = firstNonMissing( j, v -> v < 0, v -> v - 1 );
            final int l = firstNonMissing( k - 1, v -> v < 0, v -> v - 1 );
            return new Tuple<>( k, l );
        } else {
            // Inner gap: k is the nearest value before j and l is the nearest value after.
            final int k = firstNonMissing( j - 1, v -> v < 0, v -> v - 1 );
            final int l = firstNonMissing( j + 1, v -> v > data.length - 1, v -> v + 1 );
            return new Tuple<>( k, l );
        }
    }

    private void makeBounds( ) {
        if ( data.length == 0 ) {
            firstNonMissingIndex = -1;
            lastNonMissingIndex = -1;
        } else {
            firstNonMissingIndex = firstNonMissing( 0, v -> v > data.length - 1, v -> v + 1 );
            lastNonMissingIndex = firstNonMissing( data.length - 1, v -> v < 0, v -> v - 1 );
        }
    }

    private boolean isInvalid( ) {
        return firstNonMissingIndex == -1 || lastNonMissingIndex == -1 || firstNonMissingIndex == lastNonMissingIndex;
    }


    /**
     * Steps m with update until data[m] is not NaN, returning -1 once stopFunction says m left the
     * array; m must be a valid index on entry.
     */
    private int firstNonMissing( int m, final IntFunction<Boolean> stopFunction, final IntUnaryOperator update ) {
        while( Double.isNaN( data[ m ] ) ) {
            m = update.applyAsInt( m );
            if ( stopFunction.apply( m ) ) return -1;
        }
        return m;
    }

    public int getFirstNonMissingIndex( ) {
        return firstNonMissingIndex;
    }

    public int getLastNonMissingIndex( ) {
        return lastNonMissingIndex;
    }
}
