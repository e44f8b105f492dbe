/*
 * Checks that Expression turns the filter language into SQL WHERE text. COUNTRY = 'all' becomes 1,
 * LOCATION becomes a latitude/longitude box when a position is given, and the name operators !?!,
 * ?! and !? become accent-folded LIKE patterns for contains, starts with and ends with.
 */
package com.valvivia.restaurantguide.Logic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExpressionTest {

	@Test
	public void filterLanguageBecomesSql() {
		Expression expression = new Expression();
		// A radius of 25000 around 48.5, 17.5 yields bounds 0.5 degree either side on both axes:
		// 48.0 to 49.0 and 17.0 to 18.0.
		assertEquals("(Latitude > 48.0 AND Latitude < 49.0 AND Longitude > 17.0 AND Longitude < 18.0 AND 1)",
				expression.SQLExpressionWithLocation("AND(LOCATION(12),COUNTRY = 'all')", 48.5, 17.5, 25000));
		// a plain SQLExpression forgets the position given before
		assertEquals("(NOT(Location = '12') AND (NameAscii LIKE '%Muller%' OR NameAscii LIKE 'Zlaty%' OR NameAscii LIKE '%Strasse') AND 1)",
				expression.SQLExpression("AND(NOT(LOCATION(12)), OR(NAME !?! 'Müller', NAME ?! 'Zlatý', NAME !? 'Straße'), COUNTRY = 'all')"));
		assertEquals("(Latitude > 48.0 AND Latitude < 49.0 AND Longitude > 17.0 AND Longitude < 18.0 AND Country = 'sk')",
				expression.SQLExpression("AND(POSITION(48.5,17.5,25000), COUNTRY = 'sk')"));
		// a location written as a quoted string, like the other values
		assertEquals("(Location = '12' AND Country = 'sk')", expression.SQLExpression("AND(LOCATION('12'), COUNTRY = 'sk')"));
	}
}
