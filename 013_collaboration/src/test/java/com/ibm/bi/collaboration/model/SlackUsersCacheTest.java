/*
 * Builds a cache of five users in insertion order and checks how getSearchUsers ranks and filters
 * them, and when the cache counts as expired. The third constructor argument is the display name.
 * The sixth marks the one user that excludeDeleted drops, U4.
 */
package com.ibm.bi.collaboration.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.bi.json.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The search of the cached Slack users of a workspace. */
class SlackUsersCacheTest {

	private static SlackUsersCache cache() {
		Map<String, SlackUser> users = new LinkedHashMap<>();
		for (SlackUser u : new SlackUser[] { new SlackUser("U1", "Tom Bauer", null, null, false, false),
				new SlackUser("U2", "Ann Toller", null, null, false, false), new SlackUser("U3", "bob", "Stom", null, false, false),
				new SlackUser("U4", "Tim Old", null, null, false, true), new SlackUser("U5", "Zoe Smith", "tomz", null, false, false) }) {
			// Keyed by id; a LinkedHashMap keeps insertion order, so any other order in the
			// results comes from the cache's sorting.
			users.put(u.getId(), u);
		}
		return new SlackUsersCache().setUsersMap(users);
	}

	private static List<String> search(JsonObject data) {
		return cache().getSearchUsers(data).stream().map(SlackUser::getId).collect(Collectors.toList());
	}

	@Test
	void prefixMatchesComeFirstThenWordStartsThenAnyMatchEachSortedByName() {
		// U1 and U5 (its display name) start with "to"; U2 has a word starting with it; U3's display name contains it
		assertEquals(List.of("U1", "U5", "U2", "U3"), search(new JsonObject().set("searchTerm", "TO").set("excludeDeleted", true)));
	}

	@Test
	void deletedUsersAreLeftOutOnlyWhenAsked() {
		// With no term, all five come back sorted by name ignoring case: Ann, bob, Tim, Tom, Zoe.
		// So lower-case bob sits between Ann and Tim.
		assertEquals(List.of("U2", "U3", "U4", "U1", "U5"), search(new JsonObject()));
		// Only U4 is left out, five becoming four.
		assertEquals(4, search(new JsonObject().set("excludeDeleted", true)).size());
	}

	@Test
	void anExpiredOrEmptiedCacheIsToBeReloaded() {
		SlackUsersCache cache = cache();
		// No next update time has been set, so a newly filled cache is already expired.
		assertEquals(true, cache.isExpired());
		cache.setNextUpdateTime(System.currentTimeMillis() + 60_000);
		assertEquals(false, cache.isExpired());
		// A cache that never got a user map returns an empty list instead of failing.
		assertEquals(0, new SlackUsersCache().getSearchUsers(new JsonObject()).size());
	}
}
