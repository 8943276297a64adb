package com.ibm.bi.predict.algorithms.forecasting.util;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;
import org.apache.commons.math3.util.ArithmeticUtils;

public final class FourierUtils {
	
	private FourierUtils() {}

	/**
	 * Utilises {@link FastFourierTransformer} to perform FFTs. Will automatically
	 * pad the input vector if it's not a length of power 2.
	 * 
	 * @param y being the input vector.
	 * @return Fourier coefficients
	 */
	public static Complex[] fft( double[] y ) {
		// FastFourierTransformer accepts only power-of-two lengths. For example, 12 values get 4
		// trailing zeros to reach 16, so the result is longer than the input.
		if(!ArithmeticUtils.isPowerOfTwo(y.length)) {
			//a non power of 2 length will require padding up to the
			//next power of 2 after input.length
			y = padWithZeros(y, nextPowerOfTwo(y.length) - y.length);
		}
		// STANDARD normalization leaves the forward transform unscaled.
		FastFourierTransformer transformer = new FastFourierTransformer(DftNormalization.STANDARD);
		return transformer.transform(y, TransformType.FORWARD);
	}
	
	/**
	 * Appends {@code length} zeros to the end of an input array.
	 * 
	 * @param input the input array.
	 * @param length the number of zeros to append.
	 * @return A new array containing the elements of {@code input} followed by {@code length} zeros.
	 */
	public static double[] padWithZeros(double[] input, int length) {
		// Returns a new array and leaves the input untouched.
		return ArrayUtils.addAll( input, new double[length] );
	}	
	
	/**
	 * Computes the next power of two for an input integer {@code x},
	 * ie, {@code 2^p}, where the {@code x <= 2^p}.
	 * <p>
	 * Uses bit-twiddling.
	 * If {@code x} is a power of two, it will be returned.
	 * @param x input integer.
	 * @return the value of the next power of two.
	 */
	public static int nextPowerOfTwo(int x) {
		int log2 = 0;
		//if x == 0 then do not use this!
	    if( x > 0 && (x & (x - 1)) == 0 ) {
	    	return x;
	    }
	    // For an x that is not a power of two, this counts the bits of x. For example, 12 (binary
	    // 1100) shifts four times, giving 1 << 4 = 16. An x of 0 skips the loop and returns 1.
	    while(x != 0) {
	    	//halve until nothing is left, counting the bits
	    	x >>= 1;
	    	log2++;
	    }
	    //2^log2, assuming not already a power
	    return 1 << log2;   
	}
	
	/**
	 * Calculates the magnitude of a Complex number {@code n} squared.
	 * @param n the complex number.
	 * @return the squared magnitude of {@code n}. 
	 */
	public static double squareMagnitude(Complex n) {
		// Equals the magnitude of n squared, without the square root that abs() takes.
		return ( (n.getReal() * n.getReal()) + (n.getImaginary() * n.getImaginary()) );
	}

}
