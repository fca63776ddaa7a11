/*
 * Checks AgendaModel against calendar XML assembled by small string helpers. setTasks turns each
 * appointment into TaskModel entries keyed "appointment id-invitation id", and expands a recurring
 * series into entries suffixed "_n". A second load refreshes surviving tasks in place and drops
 * the rest. A load that throws leaves the current tasks untouched. Two smaller checks cover
 * observer notification on setDateTime and the key=value splitting done by TaskEventBodyParser.
 */
package fr.fenvavio.ui.agenda.model;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.junit.jupiter.api.Test;

class AgendaModelTest {
	// sans millisecondes : la date "until" n'en porte pas
	private final DateTime now = DateTime.now().withMillisOfSecond(0);

	/**
	 * Builds one appointment with a single invitation of id 2, so its key ends in "-2". Start is s
	 * in epoch millis and end is one hour later. The tn attribute is written only when tn is
	 * non-null, and extra is placed inside comp.
	 */
	private static String appt(String id, String name, String tn, DateTime s, String extra) {
		return "<appt id='" + id + "'" + (tn == null ? "" : " tn='" + tn + "'") + "><inv id='2'><comp name='" + name + "'><s u='"
				+ s.getMillis() + "'/><e u='" + s.plusHours(1).getMillis() + "'/>" + extra + "</comp></inv></appt>";
	}

	/**
	 * A recurrence with interval 1; until is either an until element or empty for an open series.
	 */
	private static String rule(String freq, String until) {
		return "<recur><add><rule freq='" + freq + "'><interval ival='1'/>" + until + "</rule></add></recur>";
	}

	private static String cal(String... appts) {
		return "<r><items>" + String.join("", appts) + "</items></r>";
	}

	@Test
	void setTasksBuildsRefreshesAndDropsTasks() throws Exception {
		AgendaModel model = new AgendaModel("Agenda", "cal", 3, 14);
		// The pairs are separated by escaped br tags and by a newline; they yield the command "SRC
		// - DST" and the three true flags checked below.
		String body = "route_src_mnemonic = SRC&lt;br/&gt;route_dst_mnemonic=DST&lt;br/&gt;validation_status=true\n"
				+ "switch_auto=true&lt;br/&gt;switch_status=true";
		String single = appt("1", "Single", "urgent", now.plusHours(2),
				"<at a='Ann' url='ann@x.fr'/><at a='Bob' url='bob@x.fr'/><descHtml>" + body + "</descHtml>");
		// The until date is one day ahead, so the daily series started five days ago stops at now
		// + 1 day.
		String until = "<until d='" + DateTimeFormat.forPattern("yyyyMMdd'T'HHmmss'Z'").print(now.plusDays(1)) + "'/>";
		String daily = appt("3", "Daily", null, now.minusDays(5), rule("DAI", until) + "<desc>hello</desc>");
		String weekly = appt("4", "Weekly", null, now.minusDays(7), rule("WEE", ""));
		// A recur with an empty add has no rule and produces no task; the bad start (non-numeric)
		// is dropped too.
		String noRule = appt("5", "NoRule", null, now, "<recur><add/></recur>");
		String badStart = "<appt id='9'><inv id='2'><comp name='Bad'><s u='x'/><e u='0'/></comp></inv></appt>";
		model.setTasks(cal(single, daily, weekly, noRule, badStart));

		// The expected occurrences fit a window from 3 to 14 days around now, the model's last two
		// arguments. The daily series keeps days -3 to +1, and the weekly one keeps 0, +7 and +14
		// days.
		assertEquals(Set.of("1-2", "3-2_0", "3-2_1", "3-2_2", "3-2_3", "3-2_4", "4-2_0", "4-2_1", "4-2_2"), model.getTasks().keySet());
		TaskModel t = model.getTasks().get("1-2");
		assertEquals("cal", t.getAgendaId());
		assertEquals("1-2", t.getId());
		assertEquals("Single", t.getTaskObject());
		assertEquals(now.plusHours(2), t.getStartTime());
		assertEquals(now.plusHours(3), t.getEndTime());
		assertEquals("Bob", t.getParticipants().get(1).getName());
		assertEquals("bob@x.fr", t.getParticipants().get(1).getEmail());
		assertEquals("urgent", t.getTag());
		assertTrue(t.isCANEvent());
		assertEquals("SRC - DST", t.getCommand());
		assertTrue(t.isValidated() && t.isAuto() && t.isSwitched());

		for (int i = 0; i < 5; i++) {
			// i = 0..4 gives starts at -3..+1 days; the last one equals the until date, so until
			// is inclusive.
			assertEquals(now.plusDays(i - 3), model.getTasks().get("3-2_" + i).getStartTime());
		}
		TaskModel d = model.getTasks().get("3-2_4");
		assertEquals(now.plusDays(1).plusHours(1), d.getEndTime());
		assertEquals("hello", d.getEventBody());
		// Without tn the tag is empty, not null, and a plain desc yields no command.
		assertEquals("", d.getTag());
		assertTrue(d.isValidated());
		assertFalse(d.isCANEvent());
		assertNull(d.getCommand());
		for (int i = 0; i < 3; i++) {
			assertEquals(now.plusWeeks(i), model.getTasks().get("4-2_" + i).getStartTime());
		}

		// second chargement : la série quotidienne a disparu, la tâche simple est rafraîchie
		model.setTasks(cal(appt("1", "Renamed", "urgent", now.plusHours(2), "<desc>note</desc>"), weekly));
		assertEquals(Set.of("1-2", "4-2_0", "4-2_1", "4-2_2"), model.getTasks().keySet());
		// The same TaskModel object is kept and updated, not replaced.
		assertSame(t, model.getTasks().get("1-2"));
		assertEquals("Renamed", t.getTaskObject());
		// The new body has no switch_auto pair, so the flag goes back to false.
		assertFalse(t.isAuto());

		// sans élément items : exception, les tâches restent
		assertThrows(NullPointerException.class, () -> model.setTasks("<r/>"));
		// Still the four tasks of the second load.
		assertEquals(4, model.getTasks().size());
	}

	@Test
	void setDateTimeNotifiesObservers() {
		AgendaModel model = new AgendaModel("Agenda", "cal", 1, 1);
		AtomicInteger calls = new AtomicInteger();
		model.addObserver((o, arg) -> calls.incrementAndGet());
		model.setDateTime(now.plusDays(1));
		assertEquals(1, calls.get());
		assertEquals(now.plusDays(1), model.getDateTime());
	}

	@Test
	void parseEventBodySplitsOnLinesAndTags() {
		// Keys and values are trimmed, "junk" without '=' is skipped, only the first '=' splits
		// ("c=d=e" gives c → "d=e"), and br, CRLF and p tags all separate entries.
		assertEquals(Map.of("a", "b", "c", "d=e", "x", "y"),
				TaskEventBodyParser.parseEventBody(" a = b <br/>junk\r\nc=d=e<p>x= y </p>"));
	}
}
