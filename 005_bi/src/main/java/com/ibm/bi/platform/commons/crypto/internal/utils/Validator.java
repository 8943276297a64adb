package com.ibm.bi.platform.commons.crypto.internal.utils;

import com.ibm.bi.platform.commons.messages.Message;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Internal utility minimal implementation of validator.
 *
 * @param <T> A type to run the validation on.
 */
@FunctionalInterface
public interface Validator<T> {

	/**
	 * Generates a validator that is the conjunction (&&) of the given list of validators.
	 *
	 * @param validators A non-<code>null</code> list of validators to chain.
	 * @param <T> The type of the validator.
	 * @return A validator that is the conjunction of the given list of validators. Will not be <code>null</code>.
	 */
	public static <T> Validator<T> fromConjunction(final List<Validator<T>> validators) {
		Objects.requireNonNull(validators);
		return (t -> validators.stream().map(validator -> validator.validate(t)).reduce((validation1, validation2) -> {
			boolean isValidConjunction = validation1.isValid && validation2.isValid;
			final Stream<Message> messageStream1 = validation1.messages != null
					? validation1.messages.stream()
							: Stream.empty();
			final Stream<Message> messageStream2 = validation2.messages != null
					? validation2.messages.stream()
							: Stream.empty();
			final List<Message> combinedMessages = Stream.concat(messageStream1, messageStream2)
					.filter(Objects::nonNull)
					.collect(Collectors.toList());
			return new ValidatorResult(isValidConjunction, combinedMessages);
		}).orElse(new ValidatorResult(true, null)));
	}

	/**
	 * Returns the validation results for the specified object.
	 * 
	 * @param object
	 *            The object to test
	 * @return The validation results for the specified object
	 */
	public ValidatorResult validate(T object);

	/**
	 * Represents the result of validation, with possible messages pointing to
	 * the invalid results if any.
	 *
	 */
	public static class ValidatorResult {
		/**
		 * True if the object is valid otherwise false
		 */
		public final boolean isValid;

		/**
		 * Messages explaining why the object is not valid; may be null.
		 */
		public final List<Message> messages;

		public ValidatorResult(boolean isValid, List<Message> messages) {
			this.isValid = isValid;
			this.messages = messages;
		}
	}
	
}
