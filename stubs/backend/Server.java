package backend;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small working replacement of the app's REST backend, for the tests and the start: an HTTP server
 * on the loopback address (the JDK's com.sun.net.httpserver) that answers the requests
 * Logic/DataServices makes under /api/ (R.string.urlBase) from the in-memory Store, and serves the
 * thumbnails (/images/, under R.string.url) and photos (/documents/, R.string.urlDocument) as image
 * bytes. Server.start(port) starts it once and reseeds it; the build passes the port as
 * -Dbackend.port. The client reads no status code, so every outcome is told in the body: a failure
 * is a quoted message. A protected request without valid HTTP Basic credentials gets 401 with a
 * Basic challenge, as the client's RestClient expects before it sends the stored login.
 */
public final class Server {

	private static final String[] PROFILE = { "Email", "FirstName", "LastName", "ScreenName", "Phone", "UILanguage" };
	private static final String[] RATINGS = { "FoodRating", "ValueRating", "ServiceRating", "AmbienceRating", "ToiletsRating" };
	private static HttpServer http;
	private static Store store;

	/** Starts the server on 127.0.0.1:port unless it runs already, and gives it a freshly seeded store. */
	public static synchronized Store start(int port) throws IOException, JSONException {
		// a server started from another class loader (another Robolectric sandbox) may hold the port
		Object other = System.getProperties().get(Server.class.getName());
		if (http == null || other != http) {
			if (other instanceof HttpServer) ((HttpServer) other).stop(0);
			http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			http.createContext("/", exchange -> new Server(exchange).answer());
			http.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "backend");
				t.setDaemon(true);
				return t;
			}));
			http.start();
			System.getProperties().put(Server.class.getName(), http);
		}
		return store = new Store();
	}

	public static synchronized Store store() {
		return store;
	}

	private final HttpExchange ex;
	private final Store s = store();
	private final Map<String, String> query = new HashMap<>();
	private byte[] in;
	private String route;
	/** The groups of the last route matched. */
	private String[] g;
	private int status = 200;

	private Server(HttpExchange ex) {
		this.ex = ex;
	}

	private void answer() throws IOException {
		Object out;
		try {
			in = ex.getRequestBody().readAllBytes();
			String q = ex.getRequestURI().getRawQuery();
			for (String pair : q == null ? new String[0] : q.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
			}
			String path = ex.getRequestURI().getPath();
			route = ex.getRequestMethod() + " " + (path.startsWith("/api/") ? path.substring(5) : path);
			synchronized (s) {
				out = route();
			}
		} catch (Exception e) {
			out = fail(400, String.valueOf(e));
		}
		byte[] bytes = out instanceof byte[] ? (byte[]) out : String.valueOf(out).getBytes(UTF_8);
		String type = !(out instanceof byte[]) ? "application/json; charset=utf-8" : bytes[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
		ex.getResponseHeaders().set("Content-Type", type);
		// each RestClient makes a new client and never closes it: close the connection here
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	private boolean on(String regex) {
		Matcher m = Pattern.compile(regex).matcher(route);
		if (!m.matches()) return false;
		g = new String[m.groupCount() + 1];
		for (int i = 0; i < g.length; i++) g[i] = m.group(i);
		return true;
	}

	private String fail(int code, String message) {
		status = code;
		return JSONObject.quote(message);
	}

	private JSONObject body() throws JSONException {
		return new JSONObject(in.length == 0 ? "{}" : new String(in, UTF_8));
	}

	/** The user whose email and password the request's Basic credentials give, or null. */
	private JSONObject caller() throws JSONException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Basic ")) return null;
		String[] login = new String(Base64.getDecoder().decode(auth.substring(6).trim()), UTF_8).split(":", 2);
		JSONObject u = s.user(login[0]);
		return u != null && login.length == 2 && u.getString("Password").equals(login[1]) ? u : null;
	}

	/** The signed-in caller if the profile key is "me", its Id or its email; else null, with 401 and a challenge, or 403. */
	private JSONObject self(String key) throws JSONException {
		JSONObject u = caller();
		if (u == null) {
			status = 401;
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"restaurantguide\"");
		} else if (!key.equals("me") && !key.equals(u.getString("Id")) && !key.equalsIgnoreCase(u.getString("Email"))) {
			status = 403;
			u = null;
		}
		return u;
	}

	private String denied() {
		return fail(status, status == 401 ? "Sign-in required." : "This is another user's profile.");
	}

	private Object route() throws Exception {
		if (on("GET /(images|documents)/(.+)")) return s.documents.containsKey(g[2]) ? s.documents.get(g[2]) : png(g[2]);
		if (on("GET locations/top")) return s.countries();
		if (on("GET locations/count")) {
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject l : s.locations.values())
				if (Filter.between(l.getDouble("Latitude"), number("latitudestart"), number("latitudeend"))
						&& Filter.between(l.getDouble("Longitude"), number("longitudestart"), number("longitudeend"))) found.add(s.location(l));
			found.sort(Comparator.comparingInt(l -> -l.optInt("RestaurantCount")));
			JSONArray out = new JSONArray();
			for (JSONObject l : found.subList(0, Math.min(found.size(), (int) number("maxcount"))))
				out.put(new JSONObject().put("Key", l).put("Value", l.getInt("RestaurantCount")));
			return out;
		}
		if (on("GET locations/(\\d+)")) {
			JSONObject l = s.locations.get(Integer.parseInt(g[1]));
			return l == null ? fail(404, "No such location.") : s.location(l);
		}
		if (on("GET locations")) {
			String name = Filter.fold(query.getOrDefault("name", "")), country = query.getOrDefault("country", "null");
			JSONArray out = new JSONArray();
			for (JSONObject l : s.locations.values())
				if (Filter.fold(l.getString("Name")).contains(name) && (country.equals("null") || l.getString("Country").equalsIgnoreCase(country))) out.put(s.location(l));
			return out;
		}
		if (on("GET promocodes/(\\w+)/locations")) {
			JSONArray promotions = s.promotions(g[1], null), out = new JSONArray();
			Set<Integer> seen = new LinkedHashSet<>();
			for (int i = 0; i < promotions.length(); i++) {
				JSONObject l = promotions.getJSONObject(i).getJSONObject("Location");
				if (seen.add(l.getInt("Id"))) out.put(l);
			}
			return out;
		}
		if (on("GET promocodes/(\\w+)/restaurants")) return s.promotions(g[1], query.get("locationId"));
		if (on("GET codes/(\\w+)")) return s.codes.containsKey(g[1]) ? s.codes.get(g[1]) : fail(404, "No such code group.");
		if (on("POST restaurants/(basicsearch|search|tableavailability)")) return search(g[1], body());
		if (on("GET reservations/(\\d+)")) return s.reservations.containsKey(g[1]) ? s.reservations.get(g[1]) : fail(404, "No such reservation.");
		if (on("DELETE reservations/(\\d+)")) {
			JSONObject b = s.reservations.get(g[1]);
			return b == null ? fail(404, "No such reservation.") : b.put("CancellationTime", LocalDateTime.now().format(Store.TIME));
		}
		if (on("POST profiles")) return register(body());
		if (on("DELETE profiles/([^/]+)/password")) {
			if (s.user(g[1]) == null) return fail(404, "Unknown email.");
			s.passwordResets.add(g[1]);
			return "";
		}
		if (on("(GET|PUT|DELETE) profiles/([^/]+)(/password|/reservations|/reviews|/favorites|/favorites/\\d+)?")) return profile(g[1], g[3], self(g[2]));
		if (on("\\w+ restaurants/(\\d+)(/.*)?") && s.restaurants.containsKey(Integer.parseInt(g[1]))) return restaurant(s.restaurants.get(Integer.parseInt(g[1])));
		return fail(404, "Not found: " + route);
	}

	private double number(String name) {
		return Double.parseDouble(query.get(name));
	}

	private Object register(JSONObject b) throws JSONException {
		if (!b.optString("Email").matches("[^@\\s]+@[^@\\s]+") || b.optString("Password").length() < 5)
			return fail(400, "An email and a password of at least 5 characters are needed.");
		if (s.user(b.getString("Email")) != null) return fail(409, "This email is already registered.");
		JSONObject u = new JSONObject().put("Id", s.newId()).put("Password", b.getString("Password")).put("UILanguage", 9);
		for (String k : PROFILE) if (b.has(k)) u.put(k, b.get(k));
		s.users.put(u.getString("Id"), u);
		status = 201;
		return Store.profile(u);
	}

	/** The requests under profiles/{key}: the caller's own profile, password, reservations, reviews and favourites. */
	private Object profile(String method, String sub, JSONObject u) throws JSONException {
		if (u == null) return denied();
		String id = u.getString("Id");
		JSONArray out = new JSONArray();
		if (sub == null) {
			if (method.equals("PUT")) for (String k : PROFILE) if (body().has(k)) u.put(k, body().get(k));
			return Store.profile(u);
		}
		if (sub.equals("/password") && method.equals("PUT")) {
			if (!u.getString("Password").equals(body().optString("OldPassword"))) return fail(403, "The old password is wrong.");
			if (body().optString("NewPassword").length() < 5) return fail(400, "The new password is too short.");
			u.put("Password", body().getString("NewPassword"));
			return "";
		}
		if (sub.equals("/reservations")) {
			List<JSONObject> list = new ArrayList<>();
			String now = LocalDateTime.now().format(Store.TIME);
			for (JSONObject b : s.reservations.values())
				if (id.equals(b.optString("UserId")) && (!"true".equals(query.get("futureOnly")) || b.getString("ReservationTime").compareTo(now) > 0)) list.add(b);
			list.sort(Comparator.comparing(b -> b.optString("ReservationTime")));
			return new JSONArray(list);
		}
		if (sub.equals("/reviews")) return reviews(id, "UserId");
		Set<Integer> favorites = s.favorites.computeIfAbsent(id, k -> new LinkedHashSet<>());
		if (sub.equals("/favorites") && method.equals("GET")) {
			for (int f : favorites) out.put(new JSONObject().put("Restaurant", s.listItem(s.restaurants.get(f))));
			return out;
		}
		if (!sub.startsWith("/favorites/")) return fail(405, "Not allowed: " + route);
		int rid = Integer.parseInt(route.substring(route.lastIndexOf('/') + 1));
		if (!s.restaurants.containsKey(rid)) return fail(404, "No such restaurant.");
		if (method.equals("PUT")) favorites.add(rid);
		if (method.equals("DELETE")) return favorites.remove(rid) ? "" : fail(404, "Not a favourite.");
		return favorites.contains(rid) ? new JSONObject().put("Restaurant", s.listItem(s.restaurants.get(rid))) : fail(404, "Not a favourite.");
	}

	/** The reviews whose key (RestaurantId or UserId) holds value, newest first, paged by skipResults and resultsCount. */
	private JSONArray reviews(Object value, String key) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject rv : s.reviews) if (String.valueOf(value).equals(rv.optString(key))) list.add(s.review(rv));
		list.sort(Comparator.comparing((JSONObject rv) -> rv.optString("ReviewTime")).reversed());
		int skip = Integer.parseInt(query.getOrDefault("skipResults", "0")), count = Integer.parseInt(query.getOrDefault("resultsCount", "100"));
		return new JSONArray(list.subList(Math.min(skip, list.size()), Math.min(list.size(), skip + count)));
	}

	/** restaurants/search (Filter), tableavailability (Filter and ReservationTime) and basicsearch (its own keys, made into a Filter). */
	private JSONObject search(String kind, JSONObject b) throws JSONException {
		String filter = b.optString("Filter", "1"), time = b.optString("ReservationTime", null);
		int party = 0;
		if (kind.equals("basicsearch")) {
			List<String> terms = new ArrayList<>();
			if (b.has("LatitudeFrom")) terms.add("BOX(" + b.get("LatitudeFrom") + "," + b.get("LongitudeFrom") + "," + b.get("LatitudeTo") + "," + b.get("LongitudeTo") + ")");
			if (b.has("RestaurantName")) terms.add("NAME !?! " + literal(b.getString("RestaurantName")));
			if (b.has("Country")) terms.add("COUNTRY = " + literal(b.getString("Country")));
			anyOf(terms, b.optJSONArray("LocationIDs"), "LOCATION(%s)");
			anyOf(terms, b.optJSONArray("CostRanges"), "COST_RANGE = '%s'");
			anyOf(terms, b.optJSONArray("Cuisines"), "CUISINE_REGION = '%1$s', CUISINE_STYLE = '%1$s', CUISINE_SPECIAL = '%1$s'");
			filter = terms.isEmpty() ? "1" : "AND(" + String.join(",", terms) + ")";
			time = b.optString("BookTime", null);
			party = b.optInt("BookCount", 2);
		}
		Filter f = new Filter(filter);
		List<JSONObject> hits = new ArrayList<>();
		for (JSONObject r : s.restaurants.values()) {
			int max = r.optInt("MaxReservationHeadCount");
			if (f.test.test(r) && (time == null || s.isFree(r, time) && (max == 0 || party <= max))) hits.add(r);
		}
		boolean byDistance = "DISTANCE".equals(b.optString("Sort")) || String.valueOf(b.optJSONArray("SortFields")).contains("\"DISTANCE\"");
		if (byDistance && f.centre != null) hits.sort(Comparator.comparingDouble(r -> Filter.distance(f.centre, r)));
		int skip = b.optInt("SkipResultsCount"), count = b.optInt("MaxResultsCount", b.optInt("PageSize", 50));
		JSONArray page = new JSONArray();
		for (int i = skip; i < Math.min(hits.size(), skip + count); i++) page.put(s.listItem(hits.get(i)));
		return new JSONObject().put("Results", page).put("FilteredResultsCount", hits.size());
	}

	private static String literal(String text) {
		return "'" + text.replace("'", "''") + "'";
	}

	/** Adds OR(...) of the format filled with each value, when there are values. */
	private static void anyOf(List<String> terms, JSONArray values, String format) throws JSONException {
		List<String> any = new ArrayList<>();
		for (int i = 0; values != null && i < values.length(); i++) any.add(String.format(format, values.getString(i).replace("'", "''")));
		if (!any.isEmpty()) terms.add("OR(" + String.join(",", any) + ")");
	}

	/** The requests under restaurants/{id}. */
	private Object restaurant(JSONObject r) throws Exception {
		int id = r.getInt("Id");
		if (on("GET restaurants/\\d+")) return s.details(r);
		if (on("POST restaurants/\\d+/trackUI")) {
			s.tracked.add(id + " " + query.get("type"));
			return "";
		}
		if (on("GET restaurants/\\d+/reviews")) return reviews(id, "RestaurantId");
		if (on("POST restaurants/\\d+/reviews")) {
			JSONObject u = self("me"), b = body();
			if (u == null) return denied();
			for (JSONObject rv : s.reviews)
				if (rv.getInt("RestaurantId") == id && u.getString("Id").equals(rv.optString("UserId"))) return fail(409, "You have reviewed this restaurant already.");
			if (b.optString("ReviewText").trim().isEmpty()) return fail(400, "The review has no text.");
			JSONObject rv = new JSONObject().put("Id", s.newId()).put("RestaurantId", id).put("UserId", u.get("Id")).put("Source", "APP")
					.put("ReviewText", b.getString("ReviewText")).put("ReviewTime", LocalDateTime.now().format(Store.TIME));
			for (String k : RATINGS) {
				if (b.optInt(k) < 1 || b.optInt(k) > 10) return fail(400, k + " must be 1 to 10.");
				rv.put(k, b.optInt(k));
			}
			s.reviews.add(rv);
			status = 201;
			return "";
		}
		if (on("POST restaurants/\\d+/votes")) {
			JSONObject u = caller();
			String voter = u != null ? u.getString("Id") : "device " + ex.getRequestHeaders().getFirst("DeviceId");
			s.votes.computeIfAbsent(id, k -> new HashMap<>()).put(voter, body().getBoolean("Recommend"));
			return s.details(r).getJSONObject("VotingInfo");
		}
		if (on("POST restaurants/\\d+/documents")) return upload(r);
		if (on("GET restaurants/\\d+/availability/(\\d{4}-\\d\\d-\\d\\d)")) return new JSONArray(s.freeTimes(r, LocalDate.parse(g[1])));
		if (on("GET restaurants/\\d+/promocodes/validation")) {
			String problem = Store.promoProblem(r, query.get("promocode"), query.get("dateTime"));
			return problem == null ? "" : fail(400, problem);
		}
		if (on("POST restaurants/\\d+/reservations")) return reserve(r, body());
		if (on("GET restaurants/\\d+/concierge")) return String.valueOf(r.optBoolean("IsConcierge") && r.optBoolean("ConciergeOnDuty"));
		return fail(404, "Not found: " + route);
	}

	/** A booking: answers the reservation and `Location: reservations/<id>`, or a quoted message. */
	private Object reserve(JSONObject r, JSONObject b) throws JSONException {
		if (!r.optBoolean("IsBookable") && !r.optBoolean("IsConcierge")) return fail(409, "This restaurant takes no reservations.");
		for (String k : new String[] { "FirstName", "LastName", "Email", "ReservationTime" })
			if (b.optString(k).isEmpty()) return fail(400, k + " is missing.");
		if (b.has("RestaurantId") && !b.getString("RestaurantId").equals(r.getString("Id"))) return fail(400, "The booking names another restaurant.");
		int party = b.optInt("PartyCount"), max = r.optInt("MaxReservationHeadCount");
		if (party < 1 || max > 0 && party > max) return fail(400, "This party size cannot be booked.");
		String time = b.getString("ReservationTime"), code = b.optString("PromoCode");
		JSONObject booking = new JSONObject();
		if (!code.isEmpty()) {
			String problem = Store.promoProblem(r, code, time);
			if (problem != null) return fail(400, problem);
			JSONObject p = Store.promotion(r, code);
			booking.put("PromoCodeData", new JSONObject().put("Code", p.get("Code")).put("Title", p.get("Title")).put("Description", p.get("Description")));
		}
		if (!s.isFree(r, time)) return fail(409, "Reservation time is not available.");
		for (String k : new String[] { "FirstName", "LastName", "Email", "Phone", "Notes", "Source", "SMSNotification" }) booking.put(k, b.opt(k));
		JSONObject u = b.has("User") ? s.users.get(b.getJSONObject("User").optString("Id")) : caller();
		if (u != null) booking.put("UserId", u.get("Id"));
		booking = s.addReservation(booking.put("RestaurantId", r.get("Id")).put("PartyCount", party).put("ReservationTime", time), r);
		ex.getResponseHeaders().set("Location", "reservations/" + booking.getString("Id"));
		status = 201;
		return booking;
	}

	/** A photo upload, multipart/mixed with unnamed parts told apart by their Content-Type: stored, then listed in UserPhotos. */
	private Object upload(JSONObject r) throws JSONException {
		String type = String.join(";", ex.getRequestHeaders().getOrDefault("Content-Type", List.of()));
		if (!type.contains("boundary=")) return fail(400, "A multipart body is expected.");
		byte[] body = ("\r\n" + new String(in, ISO_8859_1)).getBytes(ISO_8859_1);
		byte[] delimiter = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9).split("[;\\s]")[0]).getBytes(ISO_8859_1);
		JSONObject meta = new JSONObject();
		byte[] image = null;
		for (int at = indexOf(body, delimiter, 0), end; at >= 0 && (end = indexOf(body, delimiter, at + delimiter.length)) >= 0; at = end) {
			String part = new String(body, at + delimiter.length, end - at - delimiter.length, ISO_8859_1);
			int split = part.indexOf("\r\n\r\n");
			byte[] content = Arrays.copyOfRange(body, at + delimiter.length + split + 4, end);
			if (part.substring(0, split).toLowerCase().contains("application/json")) meta = new JSONObject(new String(content, UTF_8));
			else if (part.substring(0, split).toLowerCase().contains("image/")) image = content;
		}
		if (image == null) return fail(400, "The upload holds no image.");
		String name = "u" + s.newId() + ".jpg";
		s.documents.put(name, image);
		JSONObject photo = new JSONObject().put("Data", name).put("Text", meta.optString("Text")).put("UploadedBy", meta.optJSONObject("UploadedBy"));
		r.getJSONArray("UserPhotos").put(photo);
		status = 201;
		return photo;
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		outer: for (int i = from; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
			return i;
		}
		return -1;
	}

	/** A small image of one colour, taken from the name, for every thumbnail and photo that was not uploaded. */
	private static byte[] png(String name) throws IOException {
		BufferedImage image = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[80 * 60];
		Arrays.fill(pixels, name.hashCode() & 0xffffff);
		image.setRGB(0, 0, 80, 60, pixels, 0, 80);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
