/*
 * Holds a softly referenced map of Slack users plus an expiry time, and searches that map. The
 * garbage collector may clear the map at any time, after which the map getter returns null and
 * searches return an empty list whatever isExpired says. Matches are ranked in three tiers: name
 * starts with the term, a later word starts with it, or the term appears anywhere. Each tier is
 * sorted by name.
 */
package com.ibm.bi.collaboration.model;

import com.ibm.bi.json.JsonObject;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SlackUsersCache {

	private long nextUpdateTime;
	private SoftReference<Map<String, SlackUser>> ref;
	private static final Pattern PATTERN = Pattern.compile("[ .]");

	public long getNextUpdateTime() {
		return nextUpdateTime;
	}

	public SlackUsersCache setNextUpdateTime(long nextUpdateTime) {
		this.nextUpdateTime = nextUpdateTime;
		return this;
	}

	public Map<String, SlackUser> getUsersMap() {
		Map<String, SlackUser> usersMap = (ref != null) ? ref.get() : null;
		// Read-only view of the same map given to setUsersMap, so later changes to that map still
		// show through.
		return (usersMap != null) ? Collections.unmodifiableMap(usersMap) : null;
	}

	public SlackUsersCache setUsersMap(Map<String, SlackUser> usersMap) {
		ref = new SoftReference<>(usersMap);
		return this;
	}

	public boolean isExpired() {
		// Compares epoch milliseconds; the default of 0 makes a new cache count as expired.
		return nextUpdateTime < System.currentTimeMillis();
	}

	public List<SlackUser> getSearchUsers(JsonObject data) {
		Locale locale = Locale.US;
		return getSearchUsers(data, locale);
	} 

	public List<SlackUser> getSearchUsers(JsonObject data, Locale locale) {
		List<SlackUser> users = new ArrayList<>();
		// Holding the map in a local keeps it from being cleared midway through the loop.
		Map<String, SlackUser> usersMap = (ref != null) ? ref.get() : null;

		if (usersMap != null && !usersMap.isEmpty()) {

			List<SlackUser> usersLastNameStartsWith = new ArrayList<>();
			List<SlackUser> usersContains = new ArrayList<>();

			for (SlackUser user : usersMap.values()) {

				if (!exclude(data, user)) {

					String searchTerm = data.getString("searchTerm");
					// A missing or empty searchTerm returns every user not excluded, sorted by
					// name.
					if (searchTerm == null || searchTerm.isEmpty()) {
						users.add(user);
						continue;
					}

					String name = user.getName();
					String displayName = user.getDisplayName();

					// Each user lands in the first tier that matches; for the term "smi",
					// "smith.j" goes to tier one, "john smith" to tier two and "jsmith" to tier
					// three.
					if (searchByFirstNameStartsWith(name, searchTerm)
							|| searchByFirstNameStartsWith(displayName, searchTerm)) {
						users.add(user);
					}
					else if (searchByLastNameStartsWith(name, searchTerm)
							|| searchByLastNameStartsWith(displayName, searchTerm)) {
						usersLastNameStartsWith.add(user);
					}
					else if (searchByContains(name, searchTerm)
							|| searchByContains(displayName, searchTerm)) {
						usersContains.add(user);
					}
				}
			}

			SlackUserComparator slackusercomparator = new SlackUserComparator(locale);
			Collections.sort(users, slackusercomparator);
			Collections.sort(usersLastNameStartsWith, slackusercomparator);
			Collections.sort(usersContains, slackusercomparator);

			// Appending the tiers after sorting keeps stronger matches first regardless of
			// alphabetical order.
			users.addAll(usersLastNameStartsWith);
			users.addAll(usersContains);

		}

		return Collections.unmodifiableList(users);
	}

	private static boolean isInSearch(JsonObject data, SlackUser user) {
		String searchTerm = data.getString("searchTerm");

		if (searchTerm == null || searchTerm.isEmpty()) {
			return true;
		}

		String name = user.getName();
		String displayName = user.getDisplayName();

		if ("contains".equals(data.get("searchMethod"))) {
			if ("name".equals(data.get("searchBy"))) {
				return searchByContains(name, searchTerm);
			}
			if ("displayName".equals(data.get("searchBy"))) {
				return searchByContains(displayName, searchTerm);
			}
			return searchByContains(name, searchTerm) || searchByContains(displayName, searchTerm);
		}

		if ("name".equals(data.get("searchBy"))) {
			return searchByFirstNameStartsWith(name, searchTerm);
		}

		if ("displayName".equals(data.get("searchBy"))) {
			return searchByFirstNameStartsWith(displayName, searchTerm);
		}

		return searchByFirstNameStartsWith(name, searchTerm) || searchByFirstNameStartsWith(displayName, searchTerm);
	}

	private static boolean searchByFirstNameStartsWith(String name, String term) {
		return (name != null && term != null) && name.toLowerCase().startsWith(term.toLowerCase());
	}

	/**
	 * Tests the term at position 0 and just after each space or dot. For "mary.ann lee" and "lee",
	 * position 0 fails, the dot moves the check to 5 and fails, and the space moves it to 9, which
	 * matches.
	 */
	private static boolean searchByLastNameStartsWith(String name, String term) {
		if (name == null || term == null || name.isEmpty() || term.isEmpty()) {
			return false;
		}
		name = name.toLowerCase();
		term = term.toLowerCase();
		int index = -1;
		do {
			index += 1;
			if (name.indexOf(term, index) == index) {
				return true;
			}
			// continue from the next word separator
			Matcher matcher = PATTERN.matcher(name);
			// find(index) looks for the next separator from the current word start; when none
			// remains, -1 ends the loop.
			index = matcher.find(index) ? matcher.start() : -1;
		}
		while (index != -1);
		return false;
	}

	private static boolean searchByContains(String name, String term) {
		return (name != null && term != null) && name.toLowerCase().contains(term.toLowerCase());
	}

	private static boolean exclude(JsonObject data, SlackUser user) {
		// Only a JSON boolean true enables exclusion; a missing key or the string "true" does not.
		return (Boolean.TRUE.equals(data.get("excludeDeleted")) && user.isDeleted());
	}

}
