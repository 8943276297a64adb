/*
 * Orders Slack users by name with a collator at primary strength, so case is ignored and "anna"
 * equals "Anna"; a new collator is built for each comparison.
 */
package com.ibm.bi.collaboration.model;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class SlackUserComparator implements Comparator<SlackUser> {

	Locale locale;

	public SlackUserComparator(Locale locale) {
		this.locale = locale;
	}

	@Override
	public int compare(SlackUser user1, SlackUser user2) {
		Collator collator = Collator.getInstance(locale);
		collator.setStrength(Collator.PRIMARY);
		return collator.compare(user1.getName(), user2.getName());
	}

}
