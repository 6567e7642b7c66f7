/*
 * Stand-in for the app's web API (http://m.evletor.be/api/... and the news feed), which can't be
 * had here. Every answer is computed from the request, the clock and stubs/api-data.txt: lines,
 * itineraries with the vehicles present, closest stops, stop search, waiting times, timetables,
 * the home message and the news feed, in the formats the app's parsers read. An unknown line or
 * stop gives HTTP 404, a missing parameter 400. See README.md.
 *
 * Run alone (port 80 needs root; stubs/hosts maps the API's host name to 127.0.0.1):
 *   java stubs/server/apistub/ApiServer.java [port]
 */
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

public final class ApiServer {

	/** Minutes a vehicle takes from one stop to the next. */
	static final int MINUTES_BETWEEN_STOPS = 2;
	/** Waiting times further away than this are not announced. */
	static final int HORIZON_MINUTES = 60;
	static final int CLOSEST_STOPS = 8;
	static final double CLOSEST_MAX_KM = 2.0;

	record Stop(String id, String name, double latitude, double longitude) {
	}

	/**
	 * A line; stops are in the order of direction 2. Times are minutes after the start of the
	 * service day, so a last departure past midnight is above 1440.
	 */
	record Line(String id, String mode, String fgcolor, String bgcolor, int first, int last, int headway,
			Map<String, String[]> destinations, List<Stop> stops) {

		/** The stops in the order travelled in a direction (1 or 2). */
		List<Stop> stops(int direction) {
			List<Stop> ordered = new ArrayList<>(stops);
			if (direction == 1) {
				java.util.Collections.reverse(ordered);
			}
			return ordered;
		}

		String destination(int direction, String lang) {
			return destinations.get("nl".equals(lang) ? "nl" : "fr")[direction - 1];
		}
	}

	private final Map<String, Stop> stops = new LinkedHashMap<>();
	private final Map<String, Line> lines = new LinkedHashMap<>();
	private final Map<String, String[]> interruptions = new HashMap<>();
	private final Map<String, String[]> notes = new HashMap<>();
	private final Map<String, String[]> messages = new HashMap<>();
	private final List<String[]> news = new ArrayList<>();
	private final Clock clock;
	private HttpServer server;

	ApiServer(Path data, Clock clock) throws IOException {
		this.clock = clock;
		for (String row : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (row.isBlank() || row.startsWith("#")) {
				continue;
			}
			String[] f = row.split("\\|", -1);
			switch (f[0]) {
			case "stop" -> stops.put(f[1], new Stop(f[1], f[2], Double.parseDouble(f[3]), Double.parseDouble(f[4])));
			case "line" -> {
				int first = minutes(f[5]);
				int last = minutes(f[6]);
				List<Stop> route = new ArrayList<>();
				for (String id : f[12].split(",")) {
					route.add(stops.get(id));
				}
				lines.put(f[1], new Line(f[1], f[2], f[3], f[4], first, last < first ? last + 1440 : last,
						Integer.parseInt(f[7]), Map.of("fr", new String[] { f[8], f[9] }, "nl", new String[] { f[10], f[11] }),
						route));
			}
			case "interruption" -> interruptions.put(f[1], new String[] { f[2], f[3], f[4] });
			case "note" -> notes.put(f[1], new String[] { f[2], f[3], f[4] });
			case "message" -> messages.put(f[2], new String[] { f[1], f[3], f[4] });
			case "news" -> news.add(f);
			default -> throw new IOException("Unknown row: " + row);
			}
		}
	}

	/** Starts a server on 127.0.0.1 at the given port. */
	public static ApiServer start(int port, Path data, Clock clock) throws IOException {
		ApiServer api = new ApiServer(data, clock);
		api.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		api.server.createContext("/", api::handle);
		api.server.start();
		return api;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		start(port, Paths.get(System.getProperty("api.data", "stubs/api-data.txt")), Clock.systemDefaultZone());
		System.out.println("Web API stand-in listening on 127.0.0.1:" + port);
	}

	static int minutes(String time) {
		String[] hm = time.split(":");
		return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
	}

	/** The HTTP status and body of one answer. */
	record Answer(int status, String contentType, String body) {
		static Answer error(int status) {
			return new Answer(status, "text/plain; charset=utf-8", "error " + status);
		}

		static Answer xml(String body) {
			return new Answer(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		Answer answer;
		try {
			answer = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()));
		} catch (RuntimeException e) {
			answer = Answer.error(400);
		}
		byte[] body = answer.body().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", answer.contentType());
		exchange.sendResponseHeaders(answer.status(), body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, String> query(String rawQuery) {
		Map<String, String> params = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	Answer answer(String path, Map<String, String> q) {
		String lang = q.getOrDefault("lang", "fr");
		return switch (path) {
		case "/api/getlinesnew.php" -> lines(lang);
		case "/api/getitinerary.php" -> itinerary(lines.get(q.get("line")), direction(q), lang);
		case "/api/getclosestops.php" -> halts(nearest(Double.parseDouble(q.get("latitude")), Double.parseDouble(q.get("longitude"))), lang);
		case "/api/search.php" -> halts(search(q.get("query")), lang);
		case "/api/getwaitingtimes.php" -> waitingTimes(stops.get(q.get("halt")), lang);
		case "/api/getschedule.php" -> schedule(lines.get(q.get("line")), direction(q), stops.get(q.get("halt")), lang);
		case "/api/getmessage.php" -> message(lang);
		case "/api/news.php" -> news(lang);
		default -> Answer.error(404);
		};
	}

	private static int direction(Map<String, String> q) {
		int direction = Integer.parseInt(q.get("iti"));
		if (direction != 1 && direction != 2) {
			throw new IllegalArgumentException("iti " + direction);
		}
		return direction;
	}

	private Answer lines(String lang) {
		StringBuilder json = new StringBuilder("[");
		for (Line line : lines.values()) {
			if (json.length() > 1) {
				json.append(',');
			}
			json.append("{\"id\":").append(json(line.id())).append(",\"mode\":").append(json(line.mode()))
					.append(",\"fromdestination").append(lang).append("\":").append(json(line.destination(1, lang)))
					.append(",\"todestination").append(lang).append("\":").append(json(line.destination(2, lang)))
					.append(",\"fgcolor\":").append(json(line.fgcolor())).append(",\"bgcolor\":").append(json(line.bgcolor()))
					.append('}');
		}
		return new Answer(200, "application/json; charset=utf-8", json.append(']').toString());
	}

	/** Minutes since midnight on the server's clock. */
	private int now() {
		ZonedDateTime now = ZonedDateTime.now(clock);
		return now.getHour() * 60 + now.getMinute();
	}

	/**
	 * Minutes from now to every passage of the line at the stop with the given index, counting
	 * the service day that started yesterday too; negative for passages gone by. The second value
	 * is 1 for the last departure of the day.
	 */
	private List<int[]> passages(Line line, int index) {
		int now = now();
		List<int[]> passages = new ArrayList<>();
		for (int t = line.first(); t <= line.last(); t += line.headway()) {
			int arrival = t + index * MINUTES_BETWEEN_STOPS;
			for (int day : new int[] { -1440, 0 }) {
				passages.add(new int[] { arrival + day - now, t + line.headway() > line.last() ? 1 : 0 });
			}
		}
		passages.sort(Comparator.comparingInt(p -> p[0]));
		return passages;
	}

	/** A vehicle stands at a stop from its arrival until it leaves for the next one. */
	private boolean present(Line line, int index) {
		return passages(line, index).stream().anyMatch(p -> p[0] <= 0 && p[0] > -MINUTES_BETWEEN_STOPS);
	}

	private Answer itinerary(Line line, int direction, String lang) {
		if (line == null) {
			return Answer.error(404);
		}
		StringBuilder xml = new StringBuilder("<itinerary>");
		List<Stop> route = line.stops(direction);
		for (int i = 0; i < route.size(); i++) {
			Stop stop = route.get(i);
			xml.append("<stop>").append(element("id", stop.id())).append(element("name", stop.name()))
					.append(element("latitude", stop.latitude())).append(element("longitude", stop.longitude()))
					.append(element("present", present(line, i) ? "TRUE" : "FALSE")).append("</stop>");
		}
		String[] interruption = interruptions.get(line.id());
		if (interruption != null) {
			xml.append(element("unavailabilityMessage", byLanguage(interruption, lang)));
		}
		return Answer.xml(xml.append("</itinerary>").toString());
	}

	private static String byLanguage(String[] frNlEn, String lang) {
		return "nl".equals(lang) ? frNlEn[1] : "en".equals(lang) ? frNlEn[2] : frNlEn[0];
	}

	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private List<Stop> nearest(double latitude, double longitude) {
		Function<Stop, Double> distance = s -> distanceKm(latitude, longitude, s.latitude(), s.longitude());
		return stops.values().stream().filter(s -> distance.apply(s) <= CLOSEST_MAX_KM)
				.sorted(Comparator.comparing(distance)).limit(CLOSEST_STOPS).toList();
	}

	static String fold(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	private List<Stop> search(String query) {
		String folded = fold(query.trim());
		return stops.values().stream().filter(s -> fold(s.name()).contains(folded)).toList();
	}

	/** Stops with the lines that leave from them, one destination per direction served. */
	private Answer halts(List<Stop> found, String lang) {
		StringBuilder xml = new StringBuilder("<halts>");
		for (Stop stop : found) {
			xml.append("<halt>").append(element("id", stop.id())).append(element("name", stop.name()))
					.append(element("latitude", stop.latitude())).append(element("longitude", stop.longitude()))
					.append("<destinations>");
			for (Line line : lines.values()) {
				for (int direction = 1; direction <= 2; direction++) {
					List<Stop> route = line.stops(direction);
					int index = route.indexOf(stop);
					if (index >= 0 && index < route.size() - 1) {
						xml.append("<destination>").append(element("line", line.id())).append(element("destcode", direction))
								.append(element("mode", line.mode())).append(element("name", line.destination(direction, lang)))
								.append("</destination>");
					}
				}
			}
			xml.append("</destinations></halt>");
		}
		return Answer.xml(xml.append("</halts>").toString());
	}

	private static final Map<String, String> LAST_DEPARTURE = Map.of("fr", "Dernier passage", "nl", "Laatste doorgang",
			"en", "Last departure");

	/** The next passages of every line at the stop, with the stop's position and message. */
	private Answer waitingTimes(Stop stop, String lang) {
		if (stop == null) {
			return Answer.error(404);
		}
		StringBuilder xml = new StringBuilder("<waitingtimes>").append(element("stopname", stop.name()))
				.append("<position>").append(element("latitude", stop.latitude()))
				.append(element("longitude", stop.longitude())).append("</position>");
		String message = "";
		for (Line line : lines.values()) {
			for (int direction = 1; direction <= 2; direction++) {
				List<Stop> route = line.stops(direction);
				int index = route.indexOf(stop);
				if (index < 0 || index == route.size() - 1) {
					continue;
				}
				if (interruptions.containsKey(line.id())) {
					message = byLanguage(interruptions.get(line.id()), lang);
				}
				List<int[]> coming = passages(line, index).stream().filter(p -> p[0] >= 0 && p[0] <= HORIZON_MINUTES).limit(2).toList();
				for (int[] passage : coming) {
					xml.append("<waitingtime>").append(element("mode", line.mode())).append(element("line", line.id()))
							.append(element("destination", line.destination(direction, lang)))
							.append(element("minutes", passage[0]))
							.append(passage[1] == 1 ? element("message", LAST_DEPARTURE.getOrDefault(lang, LAST_DEPARTURE.get("fr"))) : "")
							.append("</waitingtime>");
				}
			}
		}
		return Answer.xml(xml.append(element("message", message)).append("</waitingtimes>").toString());
	}

	/** A stop's timetable for a line and direction: one entry per hour with its minutes. */
	private Answer schedule(Line line, int direction, Stop stop, String lang) {
		int index = line == null ? -1 : line.stops(direction).indexOf(stop);
		if (index < 0) {
			return Answer.error(404);
		}
		Map<Integer, List<Integer>> hours = new LinkedHashMap<>();
		if (index < line.stops().size() - 1) {
			for (int t = line.first(); t <= line.last(); t += line.headway()) {
				int arrival = t + index * MINUTES_BETWEEN_STOPS;
				hours.computeIfAbsent(arrival / 60 % 24, h -> new ArrayList<>()).add(arrival % 60);
			}
		}
		StringBuilder xml = new StringBuilder("<schedules>");
		hours.forEach((hour, minutes) -> {
			xml.append("<schedule>").append(element("hour", hour)).append("<minutes>");
			minutes.forEach(m -> xml.append(element("minute", String.format("%02d", m))));
			xml.append("</minutes></schedule>");
		});
		xml.append("<notes>");
		String[] note = notes.get(line.id());
		if (note != null) {
			xml.append("<note>").append(element("destination", "nl".equals(lang) ? note[2] : note[1]))
					.append(element("indicator", note[0])).append("</note>");
		}
		return Answer.xml(xml.append("</notes></schedules>").toString());
	}

	private Answer message(String lang) {
		String[] message = messages.get(lang);
		if (message == null) {
			return Answer.error(404);
		}
		return Answer.xml("<message id=\"" + message[0] + "\">" + element("title", message[1])
				+ element("content", message[2]) + "</message>");
	}

	private static final DateTimeFormatter DATA_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	private static final DateTimeFormatter RSS_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

	private String rssDate(String date) {
		return LocalDateTime.parse(date, DATA_DATE).atZone(clock.getZone()).format(RSS_DATE);
	}

	private Answer news(String lang) {
		StringBuilder xml = new StringBuilder("<rss version=\"2.0\"><channel><title>News</title>");
		for (String[] item : news) {
			if (item[1].equals(lang)) {
				xml.append("<item>").append(element("title", item[2]))
						.append(element("description", item[3].replace("\\n", "\n")))
						.append(element("startdate", rssDate(item[4])))
						.append(item[5].isEmpty() ? "" : element("enddate", rssDate(item[5])))
						.append(element("link", item[6])).append("</item>");
			}
		}
		return Answer.xml(xml.append("</channel></rss>").toString());
	}

	private static String element(String name, Object value) {
		String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + text + "</" + name + ">";
	}

	private static String json(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
