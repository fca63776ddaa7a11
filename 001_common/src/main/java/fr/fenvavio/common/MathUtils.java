/*
 * Number formatting helpers that scale large values by powers of a thousand and append a unit
 * letter, plus a float rounder, a screen-angle calculator and a nested week helper that finds a
 * locale's first and last day of the week. The helpers are static and independent. Only the two
 * format overloads share the suffixes map, which floorEntry searches to pick the largest power not
 * above the value. getDivisorUnit and getDivisorValue test the same thresholds, so a value divided
 * by one and labelled with the other stay in step.
 */
package fr.fenvavio.common;

import java.awt.Point;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.WeekFields;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

@Deprecated
public class MathUtils {


	public static class MyLocalizedWeek {

		/**
		 * Captured once when the class is initialised, so the no-argument getters do not see later
		 * changes to the default zone.
		 */
		private static final ZoneId TZ = ZoneId.systemDefault();

		private final Locale locale;
		private final DayOfWeek firstDayOfWeek;
		private final DayOfWeek lastDayOfWeek;

		public MyLocalizedWeek(Locale locale) {
			this.locale = locale;
			this.firstDayOfWeek = WeekFields.of(locale).getFirstDayOfWeek();

			// Gives the day before the first day, wrapping the ISO values 1..7: a first day of
			// MONDAY (1) gives (1+5)%7+1 = 7, SUNDAY, and SUNDAY (7) gives 12%7+1 = 6, SATURDAY.
			this.lastDayOfWeek = DayOfWeek.of((firstDayOfWeek.getValue() + 5) % DayOfWeek.values().length + 1);
		}

		public LocalDate getFirstDay() {
			// Goes back to the most recent first day, or keeps today if today is that day.
			return LocalDate.now(TZ).with(TemporalAdjusters.previousOrSame(firstDayOfWeek));
		}

		public LocalDate getLastDay() {
			return LocalDate.now(TZ).with(TemporalAdjusters.nextOrSame(lastDayOfWeek));
		}

		/**
		 * Keeps the argument's time and zone and moves only the date, so callers set the time of
		 * day first, as main does with 00:00:00 here and 23:59:59 before getLastDay.
		 */
		public ZonedDateTime getFirstDay(ZonedDateTime ld) {
			return ld.with(TemporalAdjusters.previousOrSame(firstDayOfWeek));
		}

		public ZonedDateTime getLastDay(ZonedDateTime ld) {
			return ld.with(TemporalAdjusters.nextOrSame(lastDayOfWeek));
		}

		@Override
		public String toString() {
			return String.format("The %s week starts on %s and ends on %s", locale.getDisplayName(), firstDayOfWeek,
					lastDayOfWeek);
		}
	}

	/**
	 * Prints formatNoSuffix samples for positive, negative and both infinite values, then stops
	 * the JVM with System.exit(0).
	 */
	public static void main(String[] args) throws IOException {
		System.out.println(formatNoSuffix(1000000.0255425, 2));
		System.out.println(formatNoSuffix(-1000000.0255425, 1));
		System.out.println(formatNoSuffix(Double.POSITIVE_INFINITY, 1));
		System.out.println(formatNoSuffix(Double.NEGATIVE_INFINITY, 1));
		System.exit(0);
		Double d1 = 3427.3054629629605;
		System.out.println(d1);
		System.out.println(d1.floatValue());
		System.out.println(format(d1));
		MyLocalizedWeek frenchWeek = new MyLocalizedWeek(Locale.FRANCE);
		ZonedDateTime date = ZonedDateTime.now().minusMonths(2);
		YearMonth month = YearMonth.from(date);
		month.lengthOfMonth();

		System.out.println("TETS : " + date.withDayOfMonth(month.lengthOfMonth()));

		Calendar cal = Calendar.getInstance();
		cal.setTime(Date.from(date.toInstant()));
		System.out.println("TETS2 : " + cal.get(Calendar.WEEK_OF_YEAR));

		while (date.isBefore(ZonedDateTime.now())) {
			ZonedDateTime firstday = frenchWeek.getFirstDay(date.withHour(0).withMinute(0).withSecond(0).withNano(0));
			ZonedDateTime lastday = frenchWeek
					.getLastDay(date.withHour(23).withMinute(59).withSecond(59).withNano(0));

			if (lastday.isBefore(ZonedDateTime.now())) {
				System.out.println(firstday);
				System.out.println(lastday);

			}
			date = date.plusWeeks(1);
		}
	}

	/**
	 * Thresholds are tested from the inside out, and each nested test runs only if the one before
	 * it passed: 2,500,000 passes 1000 and 1,000,000, fails 1e9 and yields "M". Any value below
	 * 1000, negatives included, gives an empty string, and a null value throws
	 * NullPointerException on unboxing.
	 */
	public static String getDivisorUnit(Double value) {
		if (value >= 1000) {
			if (value >= 1000000) {
				if (value >= 1000000000) {
					if (value >= 1000000000000L) {
						if (value >= 1000000000000000L) {
							return "P";
						}
						return "T";
					}
					return "G";
				}
				return "M";
			}
			return "K";
		}
		return "";
	}

	/**
	 * Returns the divisor that matches getDivisorUnit's letter for the same value, e.g. 1e6F for
	 * 2,500,000 and 1F below 1000; as a float, the large divisors are the nearest float values.
	 */
	public static float getDivisorValue(Double value) {
		if (value >= 1000) {
			if (value >= 1000000) {
				if (value >= 1000000000) {
					if (value >= 1000000000000L) {
						if (value >= 1000000000000000L) {
							return 1000000000000000F;
						}
						return 1000000000000F;
					}
					return 1000000000F;
				}
				return 1000000F;
			}
			return 1000F;
		}
		return 1F;
	}

	/**
	 * Keyed by each unit's lower bound; floorEntry picks the largest key not above the value, so
	 * 5e9 maps to 1e9 and "G".
	 */
	private static final NavigableMap<Double, String> suffixes = new TreeMap<>();
	static {
		suffixes.put(1_000.0, "k");
		suffixes.put(1_000_000.0, "M");
		suffixes.put(1_000_000_000.0, "G");
		suffixes.put(1_000_000_000_000.0, "T");
		suffixes.put(1_000_000_000_000_000.0, "P");
		suffixes.put(1_000_000_000_000_000_000.0, "E");
	}

	public static BigDecimal round(float number, int decimalPlace) {
		// Going through Float.toString starts from the float's short decimal form rather than its
		// exact binary expansion, so 2.345f rounds half up to 2.35 at two places.
		BigDecimal bd = new BigDecimal(Float.toString(number));
		bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
		return bd;
	}

	public static String format(Double value) {
		// DecimalFormat rounds half even, keeps at most two fraction digits and groups digits by
		// the default locale.
		DecimalFormat f = new DecimalFormat();
		f.setMaximumFractionDigits(2);
		// Double.MIN_VALUE is the smallest positive double, not the most negative one, so only
		// that single tiny value becomes "1".
		if (value == Double.MIN_VALUE)
			return format(1.0);
		// Negatives are formatted by their magnitude with a minus sign in front, so the suffix
		// lookup only ever sees values of 1000 or more.
		if (value < 0)
			return "-" + format(-value);
		if (value < 1000)
			return f.format(value);

		Map.Entry<Double, String> e = suffixes.floorEntry(value);
		Double divideBy = e.getKey();
		String suffix = e.getValue();

		// Trace for 1,234,567: the entry is 1e6 and "M", divideBy/10 is 100,000, truncated is
		// 12.34567, and dividing by 10 gives 1.234567, printed as "1.23M".
		Double truncated = value / (divideBy / 10);
		return f.format(truncated / 10) + suffix;
	}

	/**
	 * Follows the same path as format(Double) but allows maxDigit fraction digits, and passes
	 * maxDigit on in the recursive call for negatives.
	 */
	public static String format(Double value, int maxDigit) {
		DecimalFormat f = new DecimalFormat();
		f.setMaximumFractionDigits(maxDigit);
		if (value == Double.MIN_VALUE)
			return format(1.0);
		if (value < 0)
			return "-" + format(-value, maxDigit);
		if (value < 1000)
			return f.format(value);

		Map.Entry<Double, String> e = suffixes.floorEntry(value);
		Double divideBy = e.getKey();
		String suffix = e.getValue();

		Double truncated = value / (divideBy / 10);
		return f.format(truncated / 10) + suffix;
	}

	/**
	 * Applies no scaling and no suffix, only grouping and rounding, so 1000000.0255425 with two
	 * digits prints as 1,000,000.03 where commas group digits.
	 */
	public static String formatNoSuffix(Double value, int maxDigit) {
		DecimalFormat f = new DecimalFormat();
		f.setMaximumFractionDigits(maxDigit);
		return f.format(value);
	}

	/**
	 * Calculates angle between x-axis and vector from source to target in radians.
	 * Angle is measured clockwise from x axis.
	 */
	public static double calculateAngle(Point source, Point target) {
		// Calculate angle
		double dx = target.x - source.x;
		double dy = target.y - source.y;

		double length = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));

		// asin of |dy|/length gives the angle to the x axis in 0..π/2, and the checks below place
		// it in its quadrant. Trace for (0,0) to (-1,-1): π/4, negated to -π/4 because dy<0, then
		// π-(-π/4) = 5π/4 because dx<0.
		double theta = Math.asin(Math.abs(dy) / length);

		if (dy < 0) {
			theta = -theta;
		}

		if (dx < 0) {
			theta = Math.PI - theta;
		}

		// Results fall in [0, 2π): the remainder keeps its sign, so the negative angle from dy<0
		// with dx≥0 is lifted by a full turn. Identical points give a zero length and a NaN
		// result.
		theta %= 2 * Math.PI;

		if (theta < 0) {
			theta += 2 * Math.PI;
		}

		return theta;
	}

}
