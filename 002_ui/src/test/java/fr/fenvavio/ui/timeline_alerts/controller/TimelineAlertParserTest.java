/*
 * Parses the same alert XML once from a file and once from a string, and checks that both routes
 * give identical alert models. The checks cover titles, levels, statuses, subtitle details and
 * missing-file flags, and the fallbacks for absent or unreadable attributes.
 */
package fr.fenvavio.ui.timeline_alerts.controller;

import static org.junit.jupiter.api.Assertions.*;

import fr.fenvavio.ui.timeline_alerts.model.SubtitleModel;
import fr.fenvavio.ui.timeline_alerts.model.TimelineAlertModel;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TimelineAlertParserTest {

	/**
	 * Only <element> nodes under <elements> count. The first alert has every attribute. Its second
	 * subtitle has an unreadable level and no step. The second alert lacks a material id and a
	 * status, and its start date cannot be read.
	 */
	static final String XML = "<root><element workflowIndex='9' level='0'/><elements>"
			+ "<element workflowIndex='1' materialId='M1' materialTitle='News' channelId='C1' type='Live' level='2'"
			+ " startDate='12/03/2024 10:15:30:50 UTC' status='PAD' startMode='Manual' fileIsMissing='true'>"
			+ "<expectedSubtitles chkFileFound='true'><subtitle inChk='true' level='1' step='QC'>fr</subtitle>"
			+ "<subtitle level='x'>en</subtitle></expectedSubtitles></element>"
			+ "<element workflowIndex='2' materialTitle='Film' level='1' startDate='soon' subtitleIsMissing='true'/>"
			+ "</elements></root>";

	@Test
	void parsesFileAndString(@TempDir File dir) throws Exception {
		File file = new File(dir, "alerts.xml");
		Files.writeString(file.toPath(), XML);
		List<TimelineAlertModel> fromFile = new TimelineAlertParser().parse(file);
		long before = System.currentTimeMillis();
		// The time taken just before parsing the string bounds the start date that an unreadable
		// date falls back to.
		List<TimelineAlertModel> fromString = new TimelineAlertParser().parse(XML);

		for (List<TimelineAlertModel> alerts : List.of(fromFile, fromString)) {
			// the element outside <elements> is ignored
			assertEquals(2, alerts.size());
			TimelineAlertModel a = alerts.get(0);
			assertEquals(1, a.getWorkflowIndex());
			// The title joins materialId and materialTitle with ": ". When materialId is absent,
			// the literal null is joined in, as the second alert shows.
			assertEquals("M1: News", a.getTitle());
			assertEquals(2, a.getLevel());
			// The last colon-separated field of startDate is read as milliseconds, so the 50 ends
			// up as the trailing 050 of this epoch value.
			assertEquals(1710238530050L, a.getStartDate().getTime());
			assertEquals("PAD", a.getStatus());
			assertTrue(a.isFileIsMissing());
			assertTrue(a.isChkFileFound());
			// The subtitle set is copied into a list so that its entries can be checked by
			// position, in document order.
			List<SubtitleModel> subs = new ArrayList<>(a.getSubtitleSet());
			assertEquals("fr", subs.get(0).getSubtitleLanguage());
			assertTrue(subs.get(0).isInChk());
			assertEquals(1, subs.get(0).getAlertLevel());
			assertEquals("QC", subs.get(0).getStep());
			// unreadable level keeps 0, absent step stays null
			assertEquals("en", subs.get(1).getSubtitleLanguage());
			assertFalse(subs.get(1).isInChk());
			assertEquals(0, subs.get(1).getAlertLevel());
			assertNull(subs.get(1).getStep());

			TimelineAlertModel b = alerts.get(1);
			// A missing status attribute becomes UNKNOWN, and a missing chkFileFound reads as
			// false.
			assertEquals("null: Film", b.getTitle());
			assertEquals("UNKNOWN", b.getStatus());
			assertTrue(b.isSubtitleIsMissing());
			assertFalse(b.isChkFileFound());
		}
		// an unreadable date leaves the time of parsing
		long start = fromString.get(1).getStartDate().getTime();
		assertTrue(start >= before && start <= System.currentTimeMillis());
	}
}
