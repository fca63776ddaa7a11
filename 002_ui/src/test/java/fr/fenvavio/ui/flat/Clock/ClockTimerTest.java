/*
 * Checks that ClockTimer.start updates a ClockTimer about once per second, even when another
 * instance's updateTime throws. UtcClock fixes the zone to UTC and records each tick as a second
 * of the day, so the result can be compared with the current UTC time.
 */
package fr.fenvavio.ui.flat.Clock;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalTime;
import java.time.ZoneId;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ClockTimerTest {

	static class UtcClock extends ClockTimer {
		final AtomicInteger ticks = new AtomicInteger();
		/**
		 * -1 until the first tick.
		 */
		volatile int secondOfDay = -1;

		@Override
		protected String getTimeZone() {
			return "UTC";
		}

		@Override
		protected void setTime(int h, int m, int s) {
			secondOfDay = h * 3600 + m * 60 + s;
			ticks.incrementAndGet();
		}

		@Override
		protected void updateTime() {
			LocalTime t = LocalTime.now(ZoneId.of(getTimeZone()));
			setTime(t.getHour(), t.getMinute(), t.getSecond());
		}

		@Override
		public void componentShownListener() {
		}

		@Override
		public void componentHiddenListener() {
		}
	}

	@Test
	void startUpdatesEveryClockOnceASecondEvenWhenOneThrows() throws Exception {
		// Created first and throws on every update; the second clock must keep ticking regardless.
		UtcClock broken = new UtcClock() {
			@Override
			protected void updateTime() {
				throw new IllegalStateException("broken clock");
			}
		};
		UtcClock clock = new UtcClock();
		long t0 = System.nanoTime();
		ClockTimer.start();
		try {
			long end = System.currentTimeMillis() + 5000;
			while (clock.ticks.get() < 3 && System.currentTimeMillis() < end)
				Thread.sleep(20);
			long elapsedMs = (System.nanoTime() - t0) / 1_000_000;
			assertTrue(clock.ticks.get() >= 3, "ticks " + clock.ticks);
			// The first tick may come at once and the next two a second apart each, so three ticks
			// need at least about 2 s.
			assertTrue(elapsedMs >= 1800 && elapsedMs < 4000, "elapsed " + elapsedMs);
			int now = LocalTime.now(ZoneId.of("UTC")).toSecondOfDay();
			// floorMod absorbs midnight: now = 0 and recorded 86399 give a gap of 1.
			assertTrue(Math.floorMod(now - clock.secondOfDay, 86400) <= 1);
		} finally {
			ClockTimer.stop();
		}
	}
}
