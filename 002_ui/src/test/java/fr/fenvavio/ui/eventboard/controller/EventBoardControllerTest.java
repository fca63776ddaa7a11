/*
 * Drives EventBoardController through updateData and its control panel, then reads back what the
 * view shows through page(). With group sorting off, events of all groups are mixed in timestamp
 * order and paged two rows at a time. With it on, each group gets its own page. Paging wraps in
 * both directions, and a rotation timer tick advances like the next button. The action that
 * changes page also purges events that fall outside the time window.
 */
package fr.fenvavio.ui.eventboard.controller;

import static org.junit.jupiter.api.Assertions.*;

import fr.fenvavio.ui.eventboard.model.config.EventBoardModel;
import fr.fenvavio.ui.eventboard.model.data.EventModel;
import fr.fenvavio.ui.eventboard.model.data.StatusEventFieldModel;
import fr.fenvavio.ui.eventboard.model.data.TimestampEventFieldModel;
import fr.fenvavio.ui.eventboard.view.EventBoardPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.util.*;

import javax.swing.JLabel;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

class EventBoardControllerTest {

	static final long DAY = 86400000L;

	static EventModel event(String id, long time, int status) {
		EventModel e = new EventModel(id, "t");
		e.getEventFieldMap().put("t", new TimestampEventFieldModel(time));
		e.getEventFieldMap().put("s", new StatusEventFieldModel(status));
		return e;
	}

	/**
	 * Two rows per page, groups listed as 2 then 1, events sorted on field "t", and purge delay
	 * disabled with -1. The window values keep events 10 days ahead and purge one 10 days back, as
	 * the second test shows.
	 */
	static EventBoardModel config(boolean sorting, int rotation) {
		EventBoardModel m = new EventBoardModel();
		m.setEventGroupSorting(sorting);
		m.setEventGroupList(List.of(2, 1));
		m.setRotation(rotation);
		m.setNumberOfRows(2);
		m.setTimeWindowUnit(12);
		m.setTimeWindowInf(1);
		m.setTimeWindowSup(30);
		m.setFieldForSorting("t");
		m.setPurgeAfter(-1);
		return m;
	}

	/** Page label, then the field texts of each row, as the view shows them */
	static String page(EventBoardController c) {
		EventBoardPanel v = c.getView();
		// Component 1 of the control panel is the page label, and component 0 of the view holds
		// one container per row whose children are all JLabels.
		StringBuilder sb = new StringBuilder(((JLabel) v.getEventBoardControlPanel().getComponent(1)).getText());
		for (Component row : ((Container) v.getComponent(0)).getComponents()) {
			// Each row starts with "|" and its fields are joined by spaces, so an empty row adds a
			// bare "|".
			StringJoiner fields = new StringJoiner(" ", "|", "");
			for (Component field : ((Container) row).getComponents()) {
				fields.add(((JLabel) field).getText());
			}
			sb.append(fields);
		}
		return sb.toString();
	}

	@Test
	void pagesOfMixedListWrapAroundWithButtonsAndRotation() throws Exception {
		EventBoardController c = new EventBoardController(config(false, 2));
		// Ten days ahead keeps every event inside the time window.
		long t0 = System.currentTimeMillis() + 10 * DAY;
		// Five events whose groups alternate and whose status equals their rank in time, so the
		// trailing digit of a row shows which event it is.
		c.updateData(Map.of(
				1, new TreeSet<>(List.of(event("a", t0, 1), event("c", t0 + 2 * DAY, 3), event("e", t0 + 4 * DAY, 5))),
				2, new TreeSet<>(List.of(event("b", t0 + DAY, 2), event("d", t0 + 3 * DAY, 4)))));
		String pageA = page(c);
		String a = event("a", t0, 1).getEventFieldMap().get("t").getText();
		// 5 events at 2 rows give 3 pages. Page 1 holds a then b, each row being the timestamp
		// text then the status.
		assertEquals("1 / 3|" + a + " 1|" + event("b", t0 + DAY, 2).getEventFieldMap().get("t").getText() + " 2", pageA);

		c.getView().getEventBoardControlPanel().getNextBtn().doClick();
		assertTrue(page(c).startsWith("2 / 3|") && page(c).endsWith(" 4"), page(c));
		c.getView().getEventBoardControlPanel().getNextBtn().doClick();
		// The last page holds e and one empty row, hence the trailing "|".
		assertTrue(page(c).startsWith("3 / 3|") && page(c).endsWith(" 5|"), page(c));

		// the rotation timer's tick (its source is the timer) also moves forward, wrapping to page 1
		Field f = EventBoardController.class.getDeclaredField("rotationTimer");
		f.setAccessible(true);
		Timer rotation = (Timer) f.get(c);
		assertTrue(rotation.isRunning());
		// An event whose source is the timer takes the rotation path rather than a button's.
		c.actionPerformed(new ActionEvent(rotation, ActionEvent.ACTION_PERFORMED, null));
		// From page 3 the tick wraps back to page 1.
		assertEquals(pageA, page(c));

		c.getView().getEventBoardControlPanel().getPreviousBtn().doClick();
		// Previous from page 1 wraps to the last page.
		assertTrue(page(c).startsWith("3 / 3|"), page(c));
		c.dispose();
	}

	@Test
	void groupSortingShowsEachGroupInTurnAndActionsPurge() {
		EventBoardController c = new EventBoardController(config(true, 1));
		long now = System.currentTimeMillis();
		long later = now + 10 * DAY;
		// Event x lies 10 days back, before the time window.
		Set<EventModel> group1 = new TreeSet<>(List.of(event("a", later, 1), event("x", now - 10 * DAY, 0)));
		c.updateData(Map.of(1, group1, 2, new TreeSet<>(List.of(event("b", later, 2), event("c", later, 3)))));
		// Group 2 comes first because it is listed first, so page 1 holds b and c. There are 2
		// pages, one per group.
		assertTrue(page(c).startsWith("1 / 2|") && page(c).contains(" 2|") && page(c).endsWith(" 3"), page(c));

		c.getView().getEventBoardControlPanel().getNextBtn().doClick();
		// group 1: the event before the time window was purged by the action
		assertTrue(page(c).startsWith("2 / 2|") && page(c).endsWith(" 1|"), page(c));
		// x is gone from the data model itself, not only from the view.
		assertEquals(1, c.getDataModel().getTotalEventModelNumberInGroup(1));
		c.dispose();
	}
}
