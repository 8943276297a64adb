package com.ibm.bi.platform.commons.crypto.internal.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class GenericUtils {
	/*
	 * Custom functional definitions for supporting generic execution patterns
	 */
	public interface ThrowingSupplier<T, E extends Exception> {
        public T get() throws E;
   }
	
    /**
	 * Runs the provided suppliers in order and returns the first non-null result.
	 * Suppliers that throw a RuntimeException are skipped; the remaining suppliers
	 * are not run once a result is found. Empty if no supplier yields a result.
	 * @param suppliers : 0 or more suppliers of compatible types
	 * @return an optional of the computed value
	 */
    public static <T> Optional<T> firstSuccessfulResult(
    		Supplier<T>... suppliers) {
    	return Arrays.stream(suppliers)
		      .map( supplier -> { 
		    	  try { 
		    		  return supplier.get();
		    	  } catch (final RuntimeException e) { 
		    		  return null; 
	    	   }
    	})
		.filter(Objects::nonNull)
		.findFirst(); //chooses the first non-null value as the result
    }
    
    public static <T> Supplier<T> throwingSupplierToSupplier(final ThrowingSupplier<T, Exception> supplier) {
    	return () -> {
    		try {
				return supplier.get();
			} catch (final Exception ex) {
				throw new RuntimeException(ex);
			}
    	};
    }
			
	public static <K, V> Map<K, V> mapFromKeyValTuples(final Tuples.Tuple2<K,V> ... kvTuples) {
		return Arrays.stream(kvTuples).collect(Collectors.toMap(t -> t._1, t-> t._2));
	}
	
	/**
	 * Returns an optional from the return value of a supplier method, or an empty 
	 * optional if an exception is thrown
	 * @param errorProneSupplier is a supplier that may or may not throw an exception
	 * @return an optional with the result of errorProneSupplier, or empty if execution throws
	 */
	public static <T> Optional<T> supplierToOptional(final Supplier<T> errorProneSupplier) {
		try { 
			return Optional.ofNullable(errorProneSupplier.get());
		} catch (final Throwable t) {
			return Optional.empty();
		}
	}
	
	public static <T> List<T> buildListSafely(final T ... elts) {
		return Arrays.stream(elts)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}
	
	public static Optional<String> systemProperty(final String key) {
		return Optional.ofNullable(System.getProperty(key));
	}
}
