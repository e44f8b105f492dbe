/*
 * Runs DataServices' country checks and Expression-built WHERE clauses against the local database
 * opened through DatabaseAdapter under Robolectric. The first test shows the checks are false
 * before any rows exist, true once rows are written and the adapter is reopened, and still false
 * for another country or null. The second inserts three restaurants and uses the ids helper to
 * read back which ones each filter selects.
 */
package com.valvivia.restaurantguide.Logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final DataServices dataServices = new DataServices();

	@Test
	public void countryChecksAnswerFromTheInstalledDatabase() {
		DatabaseAdapter db = new DatabaseAdapter(context).open();
		// Both checks start false, so the database holds no 'sk' rows before the inserts below.
		assertFalse(dataServices.checkCountryRestaurantsExist("sk", db, context));
		assertFalse(dataServices.checkCountryLocationsExist("sk", db, context));

		db.beginTransaction();
		db.execSQL("INSERT INTO Restaurant (Id, Name, NameAscii, Country, Location) VALUES (1, 'Zlatý bažant', 'Zlaty bazant', 'sk', 5)");
		db.execSQL("INSERT INTO Location (Id, Name, Country) VALUES (5, 'Bratislava', 'sk')");
		db.endTransaction();
		db.close();

		// a second open keeps the installed database with its new rows
		db = new DatabaseAdapter(context).open();
		assertTrue(dataServices.checkCountryRestaurantsExist("sk", db, context));
		assertTrue(dataServices.checkCountryLocationsExist("sk", db, context));
		assertFalse(dataServices.checkCountryRestaurantsExist("at", db, context));
		// A null country answers false instead of matching any row.
		assertFalse(dataServices.checkCountryLocationsExist(null, db, context));
		db.close();
	}

	@Test
	public void filterExpressionsSelectTheMatchingRestaurants() {
		DatabaseAdapter db = new DatabaseAdapter(context).open();
		db.execSQL("INSERT INTO Restaurant (Id, NameAscii, Country, Location, Latitude, Longitude) VALUES (1, 'Zur Muhle', 'at', 3, 48.2, 16.4)");
		db.execSQL("INSERT INTO Restaurant (Id, NameAscii, Country, Location, Latitude, Longitude) VALUES (2, 'Zlaty bazant', 'sk', 5, 48.1, 17.1)");
		db.execSQL("INSERT INTO Restaurant (Id, NameAscii, Country, Location, Latitude, Longitude) VALUES (3, 'Pizza Muhle', 'sk', 5, 48.7, 21.2)");

		// Without a position, LOCATION(5) compares the Location column, ZLATÝ folds to a ZLATY
		// prefix match, and COUNTRY = 'all' adds no restriction, so only row 2 passes.
		assertEquals("2", ids(db, new Expression().SQLExpression("AND(LOCATION(5),NAME ?! 'ZLATÝ', COUNTRY = 'all')")));
		// Rows 1 and 3 end in Muhle and row 1 is also not 'sk'; row 2 fails both branches.
		assertEquals("1,3", ids(db, new Expression().SQLExpression("OR(NAME !? 'MÜHLE', NOT(COUNTRY = 'sk'))")));
		// Given a position, LOCATION(5) is replaced by a box around 48.0, 16.5: rows 1 (48.2,
		// 16.4) and 2 (48.1, 17.1) fall inside it, while row 3 at longitude 21.2 does not.
		assertEquals("1,2", ids(db, new Expression().SQLExpressionWithLocation("AND(LOCATION(5), COUNTRY = 'all')", 48.0, 16.5, 50000)));
		db.close();
	}

	private String ids(DatabaseAdapter db, String where) {
		// Ordering by Id makes the joined result stable, for example "1,3"; no match gives an
		// empty string.
		Cursor c = db.rawQuery("SELECT Id FROM Restaurant WHERE " + where + " ORDER BY Id", null);
		String ids = "";
		while (c.moveToNext())
			ids += (ids.isEmpty() ? "" : ",") + c.getInt(0);
		c.close();
		return ids;
	}
}
