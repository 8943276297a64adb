package com.ibm.bi.platform.commons.crypto.internal.utils;

import java.util.Objects;

/**
 * Internal utility which provides various tuples.
 *
 */
public class Tuples {

	/**
	 * A basic class to pair two values.
	 *
	 * @param <FIRST> The type of the first value.
	 * @param <SECOND> The type of the second value.
	 */
	public static class Tuple2<FIRST, SECOND> {
		public final FIRST _1;
		public final SECOND _2;
		
		public Tuple2(FIRST first, SECOND second) {
			this._1 = first;
			this._2 = second;
		}

		/**
		 * Returns <code>true</code> if that object is a {@code Tuple2} and its
		 * components are equal to the components of this {@code Tuple2}.
		 * 
		 * @param that the object to compare with this
		 * @return <code>true</code> if the specified object is equal to this
		 *         tuple; <code>false</code> otherwise
		 */
		@Override
		@SuppressWarnings("unchecked")
		public boolean equals(Object that) {
			if (that instanceof Tuple2) {
				return Objects.equals(_1, ((Tuple2<FIRST, SECOND>) that)._1)
						&& Objects.equals(_2, ((Tuple2<FIRST, SECOND>) that)._2);
			}
			return false;
		}

		@Override
		public int hashCode() {
			return Objects.hash(_1, _2);
		}
	}
	
}
