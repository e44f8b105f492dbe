package backend;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the small working replacement of the app's REST backend (stubs/backend, for tests and the
 * start): the in-memory store, seeded from seed.json, and the views and rules Server answers with.
 * Objects are kept in the shapes the client reads; tests may look at the public collections.
 */
public class Store {

	/** The wire format of every date and time: local time, no zone. */
	public static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	/** Keys a restaurant carries only in its details (restaurants/{id}), not in lists. */
	private static final String[] DETAILS_ONLY = { "Photos", "UserPhotos", "PromoCodes", "PhoneNumbers", "Emails", "WebsiteURLs", "Description", "Specialities", "ClosedDays", "ConciergeOnDuty" };

	final JSONArray countries;
	final Map<String, JSONArray> codes = new LinkedHashMap<>();
	public final Map<Integer, JSONObject> locations = new LinkedHashMap<>();
	public final Map<Integer, JSONObject> restaurants = new LinkedHashMap<>();
	/** Profiles by Id, with their Password. */
	public final Map<String, JSONObject> users = new LinkedHashMap<>();
	/** Restaurant ids by user Id. */
	public final Map<String, Set<Integer>> favorites = new HashMap<>();
	public final Map<String, JSONObject> reservations = new LinkedHashMap<>();
	/** Reviews with RestaurantId and UserId (in-app) or ScreenName (TripAdvisor). */
	public final List<JSONObject> reviews = new ArrayList<>();
	/** Recommend votes by restaurant id, then by voter (user Id or DeviceId). */
	public final Map<Integer, Map<String, Boolean>> votes = new HashMap<>();
	/** Uploaded photos by document name (the Data of UserPhotos). */
	public final Map<String, byte[]> documents = new HashMap<>();
	/** Emails that asked for a lost password, and the restaurant views tracked ("id type"). */
	public final List<String> passwordResets = new ArrayList<>(), tracked = new ArrayList<>();
	private int lastId = 1000;

	public Store() throws JSONException {
		JSONObject seed;
		try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
			seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		LocalDate today = LocalDate.now();
		countries = seed.getJSONArray("countries");
		for (JSONObject l : objects(seed.getJSONArray("locations"))) locations.put(l.getInt("Id"), l);
		for (JSONObject r : objects(seed.getJSONArray("restaurants"))) addRestaurant(r, today);
		JSONObject g = seed.getJSONObject("generate");
		JSONObject centre = locations.get(g.getInt("Location"));
		for (int i = 0; i < g.getInt("Count"); i++) {
			// a spiral around the location's centre, each one StepMetres further out
			double metres = (i + 1) * g.getDouble("StepMetres"), angle = i * 2.4, lat = centre.getDouble("Latitude");
			JSONObject r = new JSONObject().put("Id", g.getInt("FirstId") + i).put("Location", g.getInt("Location"))
					.put("Name", String.format(g.getString("Name"), i + 1)).put("Street", String.format(g.getString("Street"), i + 1)).put("ZIP", g.get("ZIP"))
					.put("Latitude", lat + metres * Math.cos(angle) / 111320)
					.put("Longitude", centre.getDouble("Longitude") + metres * Math.sin(angle) / (111320 * Math.cos(Math.toRadians(lat))))
					.put("CostRange", pick(g, "CostRange", i))
					.put("RatingInfo", new JSONObject().put("ReviewsCountTA", 5 * (i % 8)).put("AverageRatingTA", 2.5 + 0.5 * (i % 5)));
			for (String k : new String[] { "CuisinesRegion", "CuisinesStyle", "CuisinesSpecial" }) r.put(k, new JSONArray().put(pick(g, k, i)));
			addRestaurant(r.put("Cuisines", r.getJSONArray("CuisinesRegion")), today);
		}
		JSONObject c = seed.getJSONObject("codes");
		for (String name : c.keySet()) {
			JSONArray items = new JSONArray();
			for (int i = 0; i < c.getJSONArray(name).length(); i++) {
				JSONArray a = c.getJSONArray(name).getJSONArray(i);
				JSONObject item = new JSONObject().put("Key", a.get(0)).put("Text", a.get(1)).put("Group", name);
				items.put(a.length() > 2 ? item.put("Data", a.get(2)) : item);
			}
			codes.put(name, items);
		}
		for (JSONObject u : objects(seed.getJSONArray("users"))) {
			Set<Integer> f = new LinkedHashSet<>();
			for (int i = 0; i < u.getJSONArray("Favorites").length(); i++) f.add(u.getJSONArray("Favorites").getInt(i));
			u.remove("Favorites");
			favorites.put(u.getString("Id"), f);
			users.put(u.getString("Id"), u);
		}
		for (JSONObject rv : objects(seed.getJSONArray("reviews")))
			reviews.add(rv.put("Id", newId()).put("ReviewTime", day(today, rv, "Day").atTime(20, 0).format(TIME)));
		for (JSONObject b : objects(seed.getJSONArray("reservations"))) {
			JSONObject u = users.get(b.getString("UserId"));
			for (String k : new String[] { "FirstName", "LastName", "Email", "Phone" }) b.put(k, u.get(k));
			String time = day(today, b, "Day") + "T" + b.remove("Time") + ":00";
			addReservation(b.put("ReservationTime", time), restaurants.get(b.getInt("RestaurantId")));
		}
	}

	private static List<JSONObject> objects(JSONArray a) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) list.add(a.getJSONObject(i));
		return list;
	}

	/** today plus the days an object's key holds; the key is dropped. */
	private static LocalDate day(LocalDate today, JSONObject o, String key) {
		return today.plusDays(((Number) o.remove(key)).longValue());
	}

	private static Object pick(JSONObject g, String key, int i) throws JSONException {
		return g.getJSONArray(key).get(i % g.getJSONArray(key).length());
	}

	private void addRestaurant(JSONObject r, LocalDate today) throws JSONException {
		int id = r.getInt("Id");
		JSONObject l = locations.get(r.getInt("Location"));
		r.put("Location", "locations/" + l.getInt("Id")).put("City", l.get("Name")).put("Country", l.get("Country"))
				.put("Uri", "restaurants/" + id).put("ThumbnailUrl", "images/r" + id + ".png").put("UserPhotos", new JSONArray());
		JSONArray photos = new JSONArray();
		for (int i = 0; r.has("Photos") && i < r.getJSONArray("Photos").length(); i++)
			photos.put(new JSONObject().put("Data", r.getJSONArray("Photos").get(i)));
		r.put("Photos", photos);
		for (JSONObject p : objects(r.optJSONArray("PromoCodes") == null ? new JSONArray() : r.getJSONArray("PromoCodes")))
			p.put("ValidFrom", day(today, p, "From").atStartOfDay().format(TIME))
					.put("ValidTo", day(today, p, "To").atStartOfDay().format(TIME));
		restaurants.put(id, r);
	}

	/** Stores a reservation (which names its RestaurantId, and UserId when a user made it) under a new Id. */
	public JSONObject addReservation(JSONObject b, JSONObject restaurant) throws JSONException {
		String id = newId();
		b.put("Id", id).put("Uri", "reservations/" + id).put("Restaurant", new JSONObject().put("Id", restaurant.get("Id")).put("Name", restaurant.get("Name")));
		reservations.put(id, b);
		return b;
	}

	public String newId() {
		return String.valueOf(++lastId);
	}

	public JSONObject user(String idOrEmail) throws JSONException {
		for (JSONObject u : users.values())
			if (u.getString("Id").equals(idOrEmail) || u.getString("Email").equalsIgnoreCase(idOrEmail)) return u;
		return null;
	}

	static JSONObject copy(JSONObject o) throws JSONException {
		return new JSONObject(o.toString());
	}

	/** A profile as the client reads it: without the password. */
	static JSONObject profile(JSONObject u) throws JSONException {
		JSONObject p = copy(u);
		p.remove("Password");
		return p;
	}

	/** A restaurant as restaurants/{id} answers: with the in-app ratings and the votes it got. */
	public JSONObject details(JSONObject r) throws JSONException {
		JSONObject d = copy(r), info = d.has("RatingInfo") ? d.getJSONObject("RatingInfo") : new JSONObject();
		String[] kinds = { "FoodRating", "ValueRating", "ServiceRating", "AmbienceRating", "ToiletsRating" };
		int count = 0;
		double[] sums = new double[kinds.length];
		for (JSONObject rv : reviews)
			if (rv.getInt("RestaurantId") == r.getInt("Id") && !rv.getString("Source").equals("TRIPADVISOR")) {
				count++;
				for (int k = 0; k < kinds.length; k++) sums[k] += rv.optInt(kinds[k]);
			}
		info.put("ReviewsCount", count);
		for (int k = 0; count > 0 && k < kinds.length; k++) info.put(kinds[k], sums[k] / count);
		Map<String, Boolean> v = votes.getOrDefault(r.getInt("Id"), new HashMap<>());
		return d.put("RatingInfo", info).put("VotingInfo", new JSONObject()
				.put("PositiveVotes", v.values().stream().filter(b -> b).count()).put("TotalVotes", v.size()));
	}

	/** A restaurant as lists show it. */
	public JSONObject listItem(JSONObject r) throws JSONException {
		JSONObject d = details(r);
		for (String k : DETAILS_ONLY) d.remove(k);
		return d;
	}

	public JSONObject location(JSONObject l) throws JSONException {
		int count = 0;
		for (JSONObject r : restaurants.values()) if (r.getString("Location").equals("locations/" + l.getInt("Id"))) count++;
		String country = l.getString("Country");
		for (JSONObject c : objects(countries)) if (c.getString("CountryCode").equals(country)) country = c.getString("Country");
		return copy(l).put("RestaurantCount", count).put("FullName", l.getString("Name") + ", " + country);
	}

	/** GET locations/top: the countries with their cities and cost ranges. */
	JSONArray countries() throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject c : objects(countries)) {
			JSONArray cities = new JSONArray(), costs = new JSONArray();
			for (JSONObject l : locations.values())
				if (l.getString("Country").equals(c.getString("CountryCode"))) cities.put(new JSONObject().put("Id", String.valueOf(l.get("Id"))).put("Name", l.get("Name")));
			for (int i = 0; i < c.getJSONArray("CostRanges").length(); i++)
				costs.put(new JSONObject().put("Key", "COST_" + (i + 1)).put("Text", c.getJSONArray("CostRanges").get(i)));
			out.put(copy(c).put("Cities", cities).put("CostRanges", costs));
		}
		return out;
	}

	/** A review with its author's profile (or TripAdvisor screen name) and its restaurant. */
	JSONObject review(JSONObject rv) throws JSONException {
		JSONObject u = rv.has("UserId") ? profile(users.get(rv.getString("UserId"))) : new JSONObject().put("ScreenName", rv.opt("ScreenName"));
		return copy(rv).put("User", u).put("Restaurant", listItem(restaurants.get(rv.getInt("RestaurantId"))));
	}

	/** The half-hour slots a bookable or concierge restaurant offers: lunch 11:30-14:00, dinner 18:00-23:30. */
	private static final List<Integer> SLOTS = new ArrayList<>();
	static {
		for (int m = 11 * 60 + 30; m <= 23 * 60 + 30; m += 30) if (m <= 14 * 60 || m >= 18 * 60) SLOTS.add(m);
	}

	/** The free times of a date: the slots still ahead, on a day the restaurant is open, with no reservation yet (one table a slot). */
	public List<String> freeTimes(JSONObject r, LocalDate date) throws JSONException {
		List<String> free = new ArrayList<>();
		if (!r.optBoolean("IsBookable") && !r.optBoolean("IsConcierge")) return free;
		if (r.has("ClosedDays") && Filter.contains(r.getJSONArray("ClosedDays"), date.getDayOfWeek().name())) return free;
		for (int m : SLOTS) {
			LocalDateTime t = date.atTime(m / 60, m % 60);
			if (t.isBefore(LocalDateTime.now())) continue;
			boolean taken = false;
			for (JSONObject b : reservations.values())
				taken |= b.getInt("RestaurantId") == r.getInt("Id") && !b.has("CancellationTime") && b.getString("ReservationTime").equals(t.format(TIME));
			if (!taken) free.add(t.format(TIME));
		}
		return free;
	}

	public boolean isFree(JSONObject r, String time) throws JSONException {
		return freeTimes(r, LocalDateTime.parse(time, TIME).toLocalDate()).contains(time);
	}

	/** The restaurant's promotion with that code, or null. */
	static JSONObject promotion(JSONObject r, String code) throws JSONException {
		for (JSONObject p : objects(r.optJSONArray("PromoCodes") == null ? new JSONArray() : r.getJSONArray("PromoCodes")))
			if (p.getString("Code").equalsIgnoreCase(code)) return p;
		return null;
	}

	/** Null when the code is valid at that time (after ValidFrom, before the end of ValidTo's day), else the message the client looks for. */
	static String promoProblem(JSONObject r, String code, String time) throws JSONException {
		JSONObject p = promotion(r, code);
		if (p == null) return "Promo code does not exist.";
		LocalDateTime t = LocalDateTime.parse(time, TIME);
		boolean valid = t.isAfter(LocalDateTime.parse(p.getString("ValidFrom"), TIME)) && t.isBefore(LocalDateTime.parse(p.getString("ValidTo"), TIME).plusDays(1));
		return valid ? null : "Promo code is not valid for this date.";
	}

	/** The promotions not yet over of a country's restaurants, in one location or all (locationId null). */
	JSONArray promotions(String country, String locationId) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject r : restaurants.values()) {
			if (!r.getString("Country").equalsIgnoreCase(country) || locationId != null && !r.getString("Location").equals("locations/" + locationId)) continue;
			for (JSONObject p : objects(r.optJSONArray("PromoCodes") == null ? new JSONArray() : r.getJSONArray("PromoCodes")))
				if (LocalDateTime.parse(p.getString("ValidTo"), TIME).plusDays(1).isAfter(LocalDateTime.now()))
					out.put(copy(p).put("Restaurant", listItem(r)).put("Location", location(locations.get(Integer.parseInt(r.getString("Location").substring(10))))));
		}
		return out;
	}
}
