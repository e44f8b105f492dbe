/*
 * Checks MathHelpers' reservation-time arithmetic and flat distance, and the MD5 authorization
 * token MyApplication derives from a stored token. Each time case adds 120 minutes and then rounds
 * up to the next half hour.
 */
package com.valvivia.restaurantguide.Logic;

import static org.junit.Assert.assertEquals;

import com.valvivia.restaurantguide.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class MathHelpersTest {

	private final MathHelpers mh = new MathHelpers();

	@Test
	public void reservationTimeIsTwoHoursAheadRoundedToTheNextHalfHour() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		// 14:10:45 plus two hours is 16:10:45, which becomes 16:30. An exact 16:00 still moves on
		// to 16:30, and 23:50 rolls over to midnight of the next day.
		String[][] cases = { { "2024-06-03 14:10:45.123", "2024-06-03 16:30:00.000" },
				{ "2024-06-03 14:45:00.000", "2024-06-03 17:00:00.000" },
				{ "2024-06-03 14:00:00.000", "2024-06-03 16:30:00.000" },
				{ "2024-06-03 21:50:00.000", "2024-06-04 00:00:00.000" } };
		for (String[] c : cases)
			assertEquals(c[1], f.format(mh.roundDateTimeValue(mh.addDateTimeMinutesInterval(f.parse(c[0]), 120))));
	}

	@Test
	public void flatDistanceIsInKilometres() {
		assertEquals(0, mh.getFlatDistance(48.1486, 17.1077, 48.1486, 17.1077), 0);
		// One degree of latitude comes to about 111.134 km, and swapping the two points leaves the
		// distance unchanged.
		assertEquals(111.134, mh.getFlatDistance(48, 17, 49, 17), 0.001);
		// Vienna to Bratislava, either way
		assertEquals(54.79, mh.getFlatDistance(48.2082, 16.3738, 48.1486, 17.1077), 0.01);
		assertEquals(54.79, mh.getFlatDistance(48.1486, 17.1077, 48.2082, 16.3738), 0.01);
	}

	@Test
	public void authorizationTokenIsTheMd5OfTheBareTokenAndTheKey() {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		// The stored value carries quotes and a trailing newline; the expected hash is taken from
		// the token without them.
		app.setAuthorizationToken("\"t122\"\n");
		// the hash starts with zeros, which stay in the 32 hex digits
		assertEquals("004bfe229822428ed1cc09752e4c8349", app.getAuthorizationToken());
	}
}
