/*
 * STAND-IN for the company server's place data (categories, information, opening hours, contacts,
 * locations) and for the school/care food menu server, which can't be had on these machines. The
 * lists come from stubs/data/places and stubs/data/food; the menus are built for the current and
 * the next week (Europe/Stockholm) from stubs/data/food/menus.json.
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesEndpoints {

	/** A JSON answer, or null for 404. */
	private interface Answer {
		JSONObject get(StandInServer.Received request) throws IOException, JSONException;
	}

	private static StandInServer.Handler json(Answer answer) {
		return (request, exchange) -> {
			JSONObject body;
			try {
				body = answer.get(request);
			} catch (JSONException e) {
				throw new IOException(e);
			}
			StandInServer.send(exchange, body == null ? 404 : 200, "application/json", String.valueOf(body));
		};
	}

	static void install(StandInServer server) {
		File places = new File(server.dataDir(), "places");
		File food = new File(server.dataDir(), "food");
		// categoriesUrl = %1$s/mfr/categories/%2$s?category=%3$s: the named category's tree, or all of them
		server.handle("/mfr/categories/", json(request -> {
			JSONArray all = read(new File(places, "categories.json")).getJSONArray("categories");
			String name = query(request.query).get("category");
			JSONObject found = name == null || name.isEmpty() ? null : findCategory(all, name);
			return new JSONObject().put("categories", found == null ? all : new JSONArray().put(found));
		}));
		for (String list : new String[] {"information", "openinghours", "contacts", "locations"}) {
			server.handle("/mfr/" + list + "/", json(request -> read(new File(places, list + ".json"))));
		}
		for (String kind : new String[] {"school", "care"}) {
			File provinces = new File(food, kind.equals("school") ? "schools.json" : "care.json");
			server.handle("/food/" + kind + "/", json(request -> {
				String id = request.path.substring(("/food/" + kind + "/").length()).replace("/", "");
				Map<String, String> q = query(request.query);
				if (!id.isEmpty()) {
					return menu(id, findSchool(read(provinces), id), read(new File(food, "menus.json")));
				} else if (q.containsKey("lat") && q.containsKey("lng")) {
					return nearby(read(provinces), Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lng")));
				}
				return read(provinces);
			}));
		}
	}

	private static JSONObject read(File file) throws IOException {
		try {
			return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(file + ": " + e.getMessage(), e);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> values = new LinkedHashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return values;
	}

	private static JSONObject findCategory(JSONArray categories, String name) throws JSONException {
		for (int i = 0; i < categories.length(); i++) {
			JSONObject category = categories.getJSONObject(i);
			if (name.equals(category.getJSONObject("Category").optString("name"))) {
				return category;
			}
			JSONArray children = category.optJSONArray("children");
			JSONObject found = children == null ? null : findCategory(children, name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static List<JSONObject> schools(JSONObject provinces) throws JSONException {
		List<JSONObject> all = new ArrayList<>();
		JSONArray list = provinces.getJSONArray("provinces");
		for (int p = 0; p < list.length(); p++) {
			JSONArray districts = list.getJSONObject(p).getJSONArray("districts");
			for (int d = 0; d < districts.length(); d++) {
				JSONArray schools = districts.getJSONObject(d).getJSONArray("schools");
				for (int s = 0; s < schools.length(); s++) {
					all.add(schools.getJSONObject(s));
				}
			}
		}
		return all;
	}

	private static JSONObject findSchool(JSONObject provinces, String id) throws JSONException {
		for (JSONObject school : schools(provinces)) {
			if (id.equals(school.getString("id"))) {
				return school;
			}
		}
		return null;
	}

	/** {"schools":[...]}: the schools within 10 km of the point, nearest first. */
	private static JSONObject nearby(JSONObject provinces, double lat, double lng) throws JSONException {
		List<JSONObject> near = new ArrayList<>();
		Map<JSONObject, Double> distances = new LinkedHashMap<>();
		for (JSONObject school : schools(provinces)) {
			double km = distanceKm(lat, lng, school.getDouble("lat"), school.getDouble("lng"));
			if (km <= 10) {
				near.add(school);
				distances.put(school, km);
			}
		}
		near.sort((a, b) -> Double.compare(distances.get(a), distances.get(b)));
		return new JSONObject().put("schools", new JSONArray(near));
	}

	private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * The menu of one school for this week and the next: a day for each entry of the data file from
	 * Monday on (week_day 0, 1, ...), each day
	 * with its items, or with the reason when the data file gives one instead.
	 */
	private static JSONObject menu(String id, JSONObject school, JSONObject menus) throws JSONException {
		JSONArray days = menus.optJSONArray(id);
		if (school == null || days == null) {
			return null;
		}
		LocalDate monday = LocalDate.now(ZoneId.of("Europe/Stockholm")).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
		JSONArray weeks = new JSONArray();
		for (int w = 0; w < 2; w++) {
			LocalDate start = monday.plusWeeks(w);
			JSONArray weekDays = new JSONArray();
			for (int d = 0; d < days.length(); d++) {
				JSONObject day = new JSONObject().put("date", start.plusDays(d).toString()).put("week_day", d);
				Object entry = days.get(d);
				if (entry instanceof JSONArray) {
					day.put("items", entry);
				} else {
					day.put("reason", ((JSONObject) entry).getString("reason"));
				}
				weekDays.put(day);
			}
			weeks.put(new JSONObject().put("week", start.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)).put("days", weekDays));
		}
		return new JSONObject().put("school", new JSONObject().put("id", id).put("name", school.getString("name"))).put("weeks", weeks);
	}
}
