/*
 * Builds meetings from arrival flags and checks the lookups of HipponetMeeting. With flags true,
 * true, false, true (races 11 to 14), the next race is 13 and the last finished race is 12, not
 * 14. The last finished race is therefore the race just before the next one.
 */
package fr.sollafen.hipponet;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HipponetMeetingTest {

	// One race per arrival flag, numbered from 11 upward.
	static HipponetMeeting meeting(boolean... arrived) {
		HipponetRace[] races = new HipponetRace[arrived.length];
		for (int i = 0; i < races.length; i++) {
			races[i] = new HipponetRace();
			races[i].setNumber(11 + i);
			if (arrived[i])
				races[i].setArrival(new int[] { 4, 2, 7 });
		}
		HipponetMeeting m = new HipponetMeeting();
		m.setRaces(races);
		return m;
	}

	@Test
	void nextAndLastFinishedRace() {
		HipponetMeeting m = meeting(true, true, false, true);
		assertEquals(13, m.getNextRace().getNumber());
		assertEquals(12, m.getLastFinishedRace().getNumber());
		assertNull(meeting(false, true).getLastFinishedRace());
		assertNull(meeting(true, true).getNextRace());
	}

	@Test
	void raceByNumber() {
		HipponetMeeting m = meeting(true, false);
		assertEquals(12, m.getRace(12).getNumber());
		// A number that no race carries gives null.
		assertNull(m.getRace(1));
	}
}
