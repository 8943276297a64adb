package com.ibm.bi.predict.sa.execution.annotation;

import com.ibm.bi.predict.dataaccess.Decorator;
import com.ibm.bi.predict.sa.execution.annotation.result.AnnotationResult;

import java.util.Locale;

/**
 * Decoration contract for {@link Annotation} objects. Hides the details of
 * decoration to ensure the application logic within an {@link Annotation} is
 * not cluttered by decoration details.
 * 
 * @param <T>
 *            The {@link AnnotationResult} type.
 */
public interface DecorationStrategy<T> {
	/**
	 * Decorates the {@link Decorator} with the
	 * {@link AnnotationResult}, which represents the result of the
	 * {@link Annotation} implementation.
	 * <p>
	 * Implement in subclass as needed. Default implementation is NO-OP.
	 * 
	 * @param decorator
	 *            The {@link Decorator} to decorate.
	 * @param result
	 *            The {@link AnnotationResult} (can be considered the result of
	 *            the {@link Annotation} implemented by this object)
	 * @param locale
	 *            User locale for message translation
	 */
	default void decorate(Decorator decorator, AnnotationResult<T> result,
			Locale locale) {
	};

	/**
	 * Adds data to the {@link Decorator} from the {@link AnnotationResult}.
	 * <p>
	 * Implement in subclass as needed. Default implementation is NO-OP.
	 * 
	 * @param decorator
	 *            The {@link Decorator} to decorate.
	 * @param result
	 *            The {@link AnnotationResult} (can be considered the result of
	 *            the {@link Annotation} implemented by this object)
	 * @param locale
	 *            User locale for message translation
	 */
	default void addData(Decorator decorator, AnnotationResult<T> result,
			Locale locale) {
	};
}
