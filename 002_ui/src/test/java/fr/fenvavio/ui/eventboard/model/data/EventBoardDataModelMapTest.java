/*
 * Checks EventBoardDataModelMap, which stores one event set per group. update also merges every
 * group into a mixed set ordered on the "t" timestamp, with id breaking ties and events without
 * "t" last. purgeOutDatedData drops events outside the time window, or whose reference field is
 * older than the purge delay in minutes; -1 turns the second check off. The count methods give
 * per-group totals and per-status counts.
 */
package fr.fenvavio.ui.eventboard.model.data;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

class EventBoardDataModelMapTest {

	static final long MIN = 60000L, DAY = 1440 * MIN;

	static EventModel event(String id, Long time, Long reference, int status) {
		EventModel e = new EventModel(id, "t");
		if (time != null) e.getEventFieldMap().put("t", new TimestampEventFieldModel(time));
		if (reference != null) e.getEventFieldMap().put("ref", new TimestampEventFieldModel(reference));
		e.getEventFieldMap().put("s", new StatusEventFieldModel(status));
		return e;
	}

	@Test
	void groupsAndMixedNaturalOrder() {
		EventModel noTime = event("a", null, null, 0), late = event("b", 300L, null, 0);
		EventModel tieA = event("a", 100L, null, 0), tieB = event("b", 100L, null, 0);
		EventBoardDataModelMap map = new EventBoardDataModelMap();
		map.update(Map.of(1, new TreeSet<>(List.of(noTime, tieB)), 2, new TreeSet<>(List.of(late, tieA))));
		// tieA and tieB share time 100 and sort by id; noTime has no "t" and comes last.
		assertEquals(List.of(tieA, tieB, late, noTime), new ArrayList<>(map.getEventModelMixedSubSet()));
		assertEquals(Set.of(noTime, tieB), map.getEventModelGroupSubSet(1));
		// A group never stored yields an empty set, not null.
		assertTrue(map.getEventModelGroupSubSet(3).isEmpty());
	}

	@Test
	void purgeRemovesEventsOutsideWindowAndPastPurgeDelay() {
		long now = System.currentTimeMillis(), far = now + 5 * DAY;
		// Reference 10 min ago is within the 60-minute delay, 5 days ahead is outside the window,
		// and 2 h ago is past the delay.
		EventModel kept = event("kept", now, now - 10 * MIN, 0), outside = event("outside", far, null, 0);
		EventModel expired = event("expired", now, now - 2 * 60 * MIN, 0), noTime = event("none", null, now - 2 * 60 * MIN, 0);
		EventBoardDataModelMap map = new EventBoardDataModelMap();
		map.putEventModelSet(1, new TreeSet<>(List.of(kept, outside, expired, noTime)));
		// noTime survives although its reference is 2 h old, so an event lacking the window field
		// is kept.
		map.purgeOutDatedData(12, 1, 1, "t", 60, "ref");
		assertEquals(Set.of(kept, noTime), map.getEventModelGroupSubSet(1));

		// hours: the window starts at the current hour truncated to minute 0
		long hour = new DateTime(now).hourOfDay().roundFloorCopy().getMillis();
		EventModel before = event("before", hour - 1, null, 0), atStart = event("start", hour, null, 0);
		map.putEventModelSet(2, new TreeSet<>(List.of(before, atStart)));
		// Bounds 0 and 0 at hour unit keep only events from the hour's start onward. One
		// millisecond earlier is dropped, and -1 skips the reference check.
		map.purgeOutDatedData(11, 0, 0, "t", -1, "ref");
		assertEquals(Set.of(atStart), map.getEventModelGroupSubSet(2));
	}

	@Test
	void countsPerGroupAndPerStatus() {
		EventBoardDataModelMap map = new EventBoardDataModelMap();
		map.putEventModelSet(1, new TreeSet<>(List.of(event("a", 1L, null, 2), event("b", 2L, null, 2), event("c", 3L, null, 9))));
		assertEquals(3, map.getTotalEventModelNumberInGroup(1));
		Map<Integer, Integer> expected = new HashMap<>();
		// An empty group still reports statuses -1 through 6 at zero. A status outside that range,
		// such as 9, is added as an extra key.
		for (int i = -1; i < 7; i++) expected.put(i, 0);
		assertEquals(expected, map.getEventModelNumberInGroupInStatusMap(2, "s"));
		expected.put(2, 2);
		expected.put(9, 1);
		assertEquals(expected, map.getEventModelNumberInGroupInStatusMap(1, "s"));
	}
}
