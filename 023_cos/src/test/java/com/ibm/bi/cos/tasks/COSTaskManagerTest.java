/*
 * Checks getClonedPassport by overriding clonePassport with a list of answers (first the passport
 * itself, then a clone) and recording each invalidatePassport call.
 */
package com.ibm.bi.cos.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The cloned passports that uploads run with. */
class COSTaskManagerTest {

	@Test
	void aFailedCloneIsRetriedAndTheUsersOwnPassportIsNotLoggedOut() {
		List<String> clones = new ArrayList<>(List.of("p1", "clone1"));
		List<String> loggedOut = new ArrayList<>();
		COSTaskManager manager = new COSTaskManager() {
			@Override
			String clonePassport(String passport) {
				// the first clone fails: the passport itself is answered
				return clones.remove(0);
			}

			@Override
			void invalidatePassport(String passport) {
				loggedOut.add(passport);
			}
		};
		// The first clone is p1 itself, so a second call clones again.
		assertEquals("p1", manager.getClonedPassport("p1"));
		assertEquals("clone1", manager.getClonedPassport("p1"));
		// The list is empty by now, and remove(0) would throw, so this answer must come from a
		// cached clone.
		assertEquals("clone1", manager.getClonedPassport("p1"));
		assertTrue(loggedOut.isEmpty(), loggedOut::toString);
	}
}
