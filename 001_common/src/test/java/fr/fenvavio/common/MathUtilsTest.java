/*
 * Checks MathUtils number formatting, unit suffixes and divisors, rounding and its printed main
 * output. Also checks screen angles and locale-dependent week bounds. Locale-sensitive checks pin
 * the locale, and main runs in its own JVM with a fixed locale and encoding.
 */
package fr.fenvavio.common;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class MathUtilsTest {

	@Test
	void formatsNumbers() throws Exception {
		// The formats use locale-dependent separators, such as "1,234.57". The default is forced
		// to US and restored in finally so later tests see the original locale.
		Locale old = Locale.getDefault();
		Locale.setDefault(Locale.US);
		try {
			assertEquals("1.23M", MathUtils.format(1234567.0));
			assertEquals("-1.5k", MathUtils.format(-1500.0));
			assertEquals("999.99", MathUtils.format(999.99));
			assertEquals("1", MathUtils.format(Double.MIN_VALUE));
			// 12345.678 divided by 1000 gives 12.345678, and one decimal keeps 12.3, so the
			// expected text is "12.3k".
			assertEquals("12.3k", MathUtils.format(12345.678, 1));
			assertEquals("5.556", MathUtils.format(5.55555, 3));
			assertEquals("1,234.57", MathUtils.formatNoSuffix(1234.5678, 2));
		} finally {
			Locale.setDefault(old);
		}
		// 2.5e9 falls in the giga range, giving unit G and divisor 1e9. 999 stays below a
		// thousand, giving an empty unit and divisor 1.
		assertEquals("G", MathUtils.getDivisorUnit(2.5e9));
		assertEquals(1e9f, MathUtils.getDivisorValue(2.5e9));
		assertEquals("", MathUtils.getDivisorUnit(999.0));
		assertEquals(1f, MathUtils.getDivisorValue(999.0));
		assertEquals(new BigDecimal("2.35"), MathUtils.round(2.345f, 2));
	}

	@Test
	void mainPrintsItsFourLines() throws Exception {
		// Starts a separate JVM on the same classpath with en-US and UTF-8 forced, so the grouping
		// commas and the infinity sign do not depend on the host. stderr is merged into the
		// captured output.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.language=en",
				"-Duser.country=US", "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"),
				MathUtils.class.getName()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor());
		// Carriage returns are stripped so the check holds with Windows line endings. The four
		// lines expected are a grouped number, a negative number, infinity and negative infinity.
		assertEquals("1,000,000.03\n-1,000,000\n\u221e\n-\u221e\n", out.replace("\r", ""));
	}

	@Test
	void anglesTurnClockwiseOnScreen() {
		Point o = new Point(0, 0);
		// Angles are in screen coordinates, where y grows downward, so (0,1) gives π/2. From (1,1)
		// to (2,0), dx=1 and dy=-1 give 7π/4. Equal points give NaN.
		assertEquals(0, MathUtils.calculateAngle(o, new Point(5, 0)), 1e-9);
		assertEquals(Math.PI / 2, MathUtils.calculateAngle(o, new Point(0, 1)), 1e-9);
		assertEquals(Math.PI, MathUtils.calculateAngle(o, new Point(-1, 0)), 1e-9);
		assertEquals(5 * Math.PI / 4, MathUtils.calculateAngle(o, new Point(-1, -1)), 1e-9);
		assertEquals(7 * Math.PI / 4, MathUtils.calculateAngle(new Point(1, 1), new Point(2, 0)), 1e-9);
		assertTrue(Double.isNaN(MathUtils.calculateAngle(o, o)));
	}

	@Test
	void weekBoundsFollowTheLocale() {
		ZonedDateTime wed = ZonedDateTime.of(2024, 5, 15, 10, 30, 0, 0, ZoneId.of("Europe/Paris"));
		MathUtils.MyLocalizedWeek fr = new MathUtils.MyLocalizedWeek(Locale.FRANCE);
		MathUtils.MyLocalizedWeek us = new MathUtils.MyLocalizedWeek(Locale.US);
		// The French week starts on Monday, so it runs from the 13th to the 19th around this
		// Wednesday. A Monday is its own first day.
		assertEquals(wed.withDayOfMonth(13), fr.getFirstDay(wed));
		assertEquals(wed.withDayOfMonth(19), fr.getLastDay(wed));
		assertEquals(wed.withDayOfMonth(13), fr.getFirstDay(wed.withDayOfMonth(13)));
		// The US week starts on Sunday, which shifts the bounds one day earlier, to the 12th
		// through the 18th.
		assertEquals(wed.withDayOfMonth(12), us.getFirstDay(wed));
		assertEquals(wed.withDayOfMonth(18), us.getLastDay(wed));
		assertEquals(6, fr.getFirstDay().until(fr.getLastDay(), java.time.temporal.ChronoUnit.DAYS));
	}
}
