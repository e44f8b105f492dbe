package backend;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the small working replacement of the app's REST backend (stubs/backend, for tests and the
 * start): parses the Filter expression that restaurants/search and restaurants/tableavailability
 * receive into a test on the stored restaurant objects. Grammar as the client builds it: AND(...),
 * OR(...), NOT(...) with ',' or ';' between operands, LOCATION(id), POSITION(lat,lon[,metres]),
 * IS_CONCIERGE(), FIELD op VALUE with op = '=' | '>=' | '<=' | '>' | '<' | '!?!' (contains) | '?!'
 * (starts with) | '!?' (ends with), and '1' (all). BOX(lat1,lon1,lat2,lon2) is the server's own
 * term for restaurants/basicsearch's bounding box.
 */
final class Filter {

	private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|!\\?!|!\\?|\\?!|>=|<=|[=<>(),;]|[^\\s'(),;=<>!?]+)\\s*");

	private final List<String> tokens = new ArrayList<>();
	private int at;
	/** The centre of the first POSITION or BOX term, from which SortFields DISTANCE sorts. */
	double[] centre;
	final Predicate<JSONObject> test;

	Filter(String expression) {
		Matcher m = TOKEN.matcher(expression);
		for (int end = 0; end < expression.length(); end = m.end()) {
			if (!m.find(end) || m.start() != end) throw new IllegalArgumentException("Bad filter at: " + expression.substring(end));
			tokens.add(m.group(1));
		}
		test = expr();
		if (at < tokens.size()) throw new IllegalArgumentException("Unexpected " + tokens.get(at));
	}

	private String next() {
		if (at >= tokens.size()) throw new IllegalArgumentException("Filter ends too early");
		return tokens.get(at++);
	}

	private Predicate<JSONObject> expr() {
		String word = next().toUpperCase(Locale.ROOT);
		if (word.equals("1")) return r -> true;
		if (at < tokens.size() && tokens.get(at).equals("(")) {
			at++;
			List<Predicate<JSONObject>> terms = new ArrayList<>();
			List<String> args = new ArrayList<>();
			String sep = ")";
			boolean logical = word.equals("AND") || word.equals("OR") || word.equals("NOT");
			if (logical || !tokens.get(at).equals(")")) {
				do {
					if (logical) terms.add(expr()); else args.add(next());
					sep = next();
				} while (sep.equals(",") || sep.equals(";"));
			} else at++;
			if (!sep.equals(")")) throw new IllegalArgumentException("')' expected, not " + sep);
			switch (word) {
				case "AND": return r -> terms.stream().allMatch(t -> t.test(r));
				case "OR": return r -> terms.stream().anyMatch(t -> t.test(r));
				case "NOT": return terms.get(0).negate();
				case "LOCATION": return r -> r.optString("Location").equals("locations/" + args.get(0));
				case "IS_CONCIERGE": return r -> r.optBoolean("IsConcierge");
				case "POSITION": return position(args);
				case "BOX": return box(args);
				default: throw new IllegalArgumentException("Unknown function " + word);
			}
		}
		return comparison(word, next(), next());
	}

	/** POSITION(lat,lon[,metres]); coordinates that are not numbers (the client may send null) restrict nothing. */
	private Predicate<JSONObject> position(List<String> args) {
		double[] c;
		try {
			c = new double[] { Double.parseDouble(args.get(0)), Double.parseDouble(args.get(1)) };
		} catch (NumberFormatException e) {
			return r -> true;
		}
		double metres = args.size() > 2 ? Double.parseDouble(args.get(2)) : 1000;
		if (centre == null) centre = c;
		return r -> distance(c, r) <= metres;
	}

	private Predicate<JSONObject> box(List<String> a) {
		double lat1 = Double.parseDouble(a.get(0)), lon1 = Double.parseDouble(a.get(1));
		double lat2 = Double.parseDouble(a.get(2)), lon2 = Double.parseDouble(a.get(3));
		if (centre == null) centre = new double[] { (lat1 + lat2) / 2, (lon1 + lon2) / 2 };
		return r -> between(r.optDouble("Latitude"), lat1, lat2) && between(r.optDouble("Longitude"), lon1, lon2);
	}

	static boolean between(double v, double a, double b) {
		return v >= Math.min(a, b) && v <= Math.max(a, b);
	}

	private Predicate<JSONObject> comparison(String field, String op, String literal) {
		String v = literal.startsWith("'") ? literal.substring(1, literal.length() - 1).replace("''", "'") : literal;
		switch (field) {
			case "NAME": return r -> text(op, fold(r.optString("Name")), fold(v));
			case "COUNTRY": return r -> v.equalsIgnoreCase("all") || text(op, r.optString("Country"), v);
			case "COST_RANGE": return r -> text(op, r.optString("CostRange"), v);
			case "BOOKABLE": return r -> r.optBoolean("IsBookable") == v.equalsIgnoreCase("TRUE");
			case "CUISINE": return r -> contains(r.optJSONArray("Cuisines"), v);
			case "CUISINE_REGION": return r -> contains(r.optJSONArray("CuisinesRegion"), v);
			case "CUISINE_STYLE": return r -> contains(r.optJSONArray("CuisinesStyle"), v);
			case "CUISINE_SPECIAL": return r -> contains(r.optJSONArray("CuisinesSpecial"), v);
			case "MAX_RESERVATION_HEADCOUNT":
				// no headcount or 0 stands for NULL: no limit
				if (v.equalsIgnoreCase("NULL")) return r -> r.optInt("MaxReservationHeadCount") == 0 == op.equals("=");
				double n = Double.parseDouble(v);
				return r -> r.optInt("MaxReservationHeadCount") > 0 && number(op, r.optInt("MaxReservationHeadCount"), n);
			default: throw new IllegalArgumentException("Unknown field " + field);
		}
	}

	private static boolean text(String op, String a, String b) {
		a = a.toLowerCase(Locale.ROOT);
		b = b.toLowerCase(Locale.ROOT);
		switch (op) {
			case "!?!": return a.contains(b);
			case "?!": return a.startsWith(b);
			case "!?": return a.endsWith(b);
			case "=": return a.equals(b);
			default: throw new IllegalArgumentException("Operator " + op + " needs a number");
		}
	}

	private static boolean number(String op, double a, double b) {
		switch (op) {
			case "=": return a == b;
			case ">=": return a >= b;
			case "<=": return a <= b;
			case ">": return a > b;
			case "<": return a < b;
			default: throw new IllegalArgumentException("Operator " + op + " needs a text");
		}
	}

	static boolean contains(JSONArray codes, String code) {
		for (int i = 0; codes != null && i < codes.length(); i++)
			if (codes.optString(i).equalsIgnoreCase(code)) return true;
		return false;
	}

	/** Lower case without accents, so that "cafe" finds "Café Crème" and "zurich" finds "Zürich". */
	static String fold(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	/** Metres between a {lat, lon} point and a restaurant or location object. */
	static double distance(double[] c, JSONObject o) {
		double dLat = Math.toRadians(o.optDouble("Latitude") - c[0]), dLon = Math.toRadians(o.optDouble("Longitude") - c[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(c[0])) * Math.cos(Math.toRadians(o.optDouble("Latitude"))) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}
}
