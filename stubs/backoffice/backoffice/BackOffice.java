// Stand-in for the app's back office (HTTP calls, directions, geocode and the TCP upload link),
// which can't be had here. Plain JDK; answers from backoffice-data.txt and what it is sent.
//
// Alone (from the project dir; HTTP 8080, TCP 8090, lines typed on stdin go to the driver):
//   java stubs/backoffice/backoffice/BackOffice.java [dataPath]
// In a test: BackOffice bo = BackOffice.start(0, 0, null); System.setProperty("backoffice.url", bo.getBaseUrl()); ... bo.stop();
package backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackOffice {

	public static final int HTTP_PORT = 8080, TCP_PORT = 8090;
	public static final String DEFAULT_DATA = "stubs/backoffice/backoffice/backoffice-data.txt";
	static final String[] BOOKING_FIELDS = { "BookingID", "CustomerName", "CustomerNo", "FromPlace",
			"ToPlace", "DriverDistance", "CustomerLat", "CustomerLong", "CarType", "TariffType", "MinKm",
			"DayStartFare", "AddtDayFare", "AddtNightFare", "WaitingFare", "Amount", "Hours", "KMs",
			"CouponCode", "RideCharge", "Landmark", "AddtHours", "DriverBatta" };
	static final DateTimeFormatter APP_DATE = DateTimeFormatter.ofPattern("y-M-d");
	static final DateTimeFormatter US_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");

	/** A trip end (code 11) received over TCP, as the trip history answers it. */
	record Trip(LocalDate day, Map<String, String> row) {}

	private final Map<String, List<Map<String, String>>> data = new LinkedHashMap<>();
	private final List<Map<String, String>> open = new ArrayList<>();
	private final Set<String> taken = new HashSet<>();
	private final List<Trip> trips = new ArrayList<>();
	private final List<String> received = new CopyOnWriteArrayList<>();
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private HttpServer http;
	private ExecutorService pool;
	private ServerSocket tcp;
	private volatile Socket driverSocket;
	private boolean verbose;
	private int nextId = 1;

	// ---- test API ----

	/** Starts both servers on 127.0.0.1; a port of 0 takes a free one; dataPath null = default file. */
	public static BackOffice start(int httpPort, int tcpPort, String dataPath) throws IOException {
		BackOffice bo = new BackOffice();
		bo.load(dataPath);
		InetAddress local = InetAddress.getByName("127.0.0.1");
		bo.tcp = new ServerSocket(tcpPort, 50, local);
		bo.http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
		bo.http.createContext("/", bo::handle);
		bo.pool = Executors.newCachedThreadPool();
		bo.http.setExecutor(bo.pool);
		bo.http.start();
		Thread t = new Thread(bo::acceptLoop, "backoffice-tcp");
		t.setDaemon(true);
		t.start();
		return bo;
	}

	public int getHttpPort() { return http.getAddress().getPort(); }

	public int getTcpPort() { return tcp.getLocalPort(); }

	/** The value for the app's "backoffice.url" setting, e.g. "http://127.0.0.1:8080/". */
	public String getBaseUrl() { return "http://127.0.0.1:" + getHttpPort() + "/"; }

	/** Every line received over TCP so far, in order. */
	public List<String> getReceivedLines() { return new ArrayList<>(received); }

	/** The raw path of every HTTP request so far, in order, e.g. "/RejectBooking/5001/...". */
	public List<String> getRequests() { return new ArrayList<>(requests); }

	/** Waits up to millis for a received line starting with prefix; returns it, or null. */
	public String awaitLine(String prefix, long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50))
			for (String line : received)
				if (line.startsWith(prefix)) return line;
		return null;
	}

	/** Sends a server message (e.g. "##msg,1,Please come to gate 2@@") to the last connected driver. */
	public boolean sendToDriver(String message) {
		Socket s = driverSocket;
		return s != null && write(s, message);
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
		try {
			tcp.close();
			if (driverSocket != null) driverSocket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	public static void main(String[] args) throws Exception {
		BackOffice bo = start(HTTP_PORT, TCP_PORT, args.length > 0 ? args[0] : null);
		bo.verbose = true;
		System.out.println("back-office stand-in: " + bo.getBaseUrl() + " (HTTP), TCP port " + bo.getTcpPort()
				+ "; lines typed here go to the driver");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;)
			if (!line.isBlank()) System.out.println(bo.sendToDriver(line.trim()) ? "sent" : "no driver connected");
	}

	// ---- data ----

	private void load(String dataPath) throws IOException {
		Path path = Path.of(dataPath != null ? dataPath : DEFAULT_DATA);
		InputStream in = dataPath == null && !Files.exists(path)
				? BackOffice.class.getResourceAsStream("backoffice-data.txt") : Files.newInputStream(path);
		if (in == null) throw new IOException("no data file " + path.toAbsolutePath());
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null;) {
				line = line.trim();
				int colon = line.indexOf(':');
				if (line.isEmpty() || line.startsWith("#") || colon < 0) continue;
				Map<String, String> rec = new LinkedHashMap<>();
				for (String pair : line.substring(colon + 1).split(";")) {
					int eq = pair.indexOf('=');
					if (eq > 0) rec.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
				}
				rows(line.substring(0, colon).trim()).add(rec);
			}
		}
		open.addAll(rows("booking"));
		for (Map<String, String> b : open) nextId = Math.max(nextId, Integer.parseInt(b.get("BookingID")) + 1);
	}

	private List<Map<String, String>> rows(String kind) {
		return data.computeIfAbsent(kind, k -> new ArrayList<>());
	}

	private Map<String, String> find(String kind, String key, String value) {
		for (Map<String, String> rec : rows(kind))
			if (value.equals(rec.get(key))) return rec;
		return null;
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		requests.add(ex.getRequestURI().getRawPath());
		String[] seg = ex.getRequestURI().getRawPath().substring(1).split("/", -1);
		for (int i = 0; i < seg.length; i++)
			seg[i] = URLDecoder.decode(seg[i].replace("+", "%2B"), StandardCharsets.UTF_8);
		int status = 200;
		String body;
		try {
			body = answer(seg);
			if (body == null) { status = 404; body = "unknown call"; }
		} catch (RuntimeException e) {
			status = 400;
			body = "bad request: " + e;
		}
		log("HTTP " + ex.getRequestURI() + " -> " + status + " " + body);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The answer to base + "<Name>/<v1>/<v2>/..." (seg[0] = Name), in the shape the app's task parses. */
	synchronized String answer(String[] s) {
		Map<String, String> driver = rows("driver").get(0);
		switch (s[0]) {
		case "Version": // AppVersionTask: quoted {"Table":[{"DriverAppVersion":..}]}
			return quoted(table("Table", rows("version")));
		case "Login": // LoginTask: {"TaxiDriverLoginResult":"<status>[~12 fields]"}; s = user, password, app code, device id
			return jsonObject("TaxiDriverLoginResult", login(driver, s[1], s[2], s[4]));
		case "BookingList": // BookingListTask (HttpFetcher): quoted {"Table":[..]}, or quoted "" when none
			boolean mine = s[1].equals(driver.get("DriverOID"));
			return quoted(mine && !open.isEmpty() ? table("Table", open) : "");
		case "AcceptBooking": // AcceptBookingTask: quoted 1 / 2 / 0 or {"Table":[package tiers]}; s[11] = book type
			return quoted(accept(s[1], s[11]));
		case "RejectBooking": // RejectBookingTask: raw {"RejectDriverBookingsResult":"1|2|0"}
			return jsonObject("RejectDriverBookingsResult", reject(s[1]));
		case "TripHistory": // TripHistoryTask: quoted {"Table":[trips]}; s = driver, from, to, user, token
			return quoted(table("Table", tripsBetween(LocalDate.parse(s[2], APP_DATE), LocalDate.parse(s[3], APP_DATE))));
		case "BalanceHistory": // BalanceHistoryTask: quoted balance##history; s = from, to, mobile, company
			return quoted(balance(LocalDate.parse(s[1], APP_DATE), LocalDate.parse(s[2], APP_DATE)));
		case "Packages": // PackageLoader: quoted {"Table":[{Hours,KMs,..}]}##0, "0" for no packages
			return quoted((rows("package").isEmpty() ? "0" : table("Table", rows("package"))) + "##0");
		case "SelfBooking": // SelfBookingTask: raw {"SelfDriverBookingResult":"1~<id>|2|0"}
			return jsonObject("SelfDriverBookingResult", selfBooking(s));
		case "Directions": // *RouteTask: raw routes[0].overview_polyline.points and legs[0].distance.text
			return directions(Double.parseDouble(s[1]), Double.parseDouble(s[2]), Double.parseDouble(s[3]),
					Double.parseDouble(s[4]));
		case "Geocode": // AddressLoader: raw results[0].formatted_address
			return geocode(Double.parseDouble(s[1]), Double.parseDouble(s[2]));
		default:
			return null;
		}
	}

	private String login(Map<String, String> d, String user, String password, String deviceId) {
		if (!user.equals(d.get("Username"))) return "0";
		if (!password.equals(d.get("Password"))) return "2";
		if (!deviceId.equals(d.get("DeviceId"))) return "3";
		return String.join("~", "1", d.get("DriverOID"), d.get("UserOID"), d.get("CompanyID"), d.get("DriverName"),
				d.get("DriverMobileNo"), d.get("VehicleNo"), "127.0.0.1", String.valueOf(getTcpPort()),
				d.get("DeviceImeiNo"), d.get("OrganzId"), d.get("TokenID"), d.get("DriverPhoto"));
	}

	private Map<String, String> openBooking(String id) {
		for (Map<String, String> b : open)
			if (b.get("BookingID").equals(id)) return b;
		return null;
	}

	private String accept(String id, String bookType) {
		Map<String, String> b = openBooking(id);
		if (b == null) return taken.contains(id) ? "2" : "0";
		open.remove(b);
		taken.add(id);
		return bookType.equals("1") && !rows("package").isEmpty() ? table("Table", rows("package")) : "1";
	}

	private String reject(String id) {
		Map<String, String> b = openBooking(id);
		if (b == null) return taken.contains(id) ? "2" : "0";
		open.remove(b);
		taken.add(id);
		return "1";
	}

	private List<Map<String, String>> tripsBetween(LocalDate from, LocalDate to) {
		List<Map<String, String>> list = new ArrayList<>();
		for (Trip t : trips)
			if (!t.day().isBefore(from) && !t.day().isAfter(to)) list.add(t.row());
		return list;
	}

	private String balance(LocalDate from, LocalDate to) {
		BigDecimal sum = BigDecimal.ZERO;
		List<Map<String, String>> history = new ArrayList<>();
		for (Map<String, String> w : rows("wallet")) {
			BigDecimal amount = new BigDecimal(w.get("PayAmount"));
			sum = w.get("WalletTypeID").equals("S") ? sum.subtract(amount) : sum.add(amount);
			LocalDate day = LocalDate.parse(w.get("PaymentDate").substring(0, 10), US_DATE);
			if (!day.isBefore(from) && !day.isAfter(to)) history.add(w);
		}
		String balance = rows("wallet").isEmpty() ? "0"
				: table("Table", List.of(Map.of("PayAmount", sum.stripTrailingZeros().toPlainString())));
		return balance + "##" + (history.isEmpty() ? "0" : table("Table1", history));
	}

	/**
	 * s = mobile, name, journey (car), tariff, car type (package spinner position), coupon, pickup, lat, lng,
	 * date-time, company, driver, imei, drop, extra km, extra hours, user, token, organization.
	 */
	private String selfBooking(String[] s) {
		String couponFare = "0";
		if (!s[6].equals("0")) {
			Map<String, String> coupon = find("coupon", "Code", s[6]);
			if (coupon == null) return "2";
			couponFare = coupon.get("Fare");
		}
		Map<String, String> fare = find("fare", "TariffType", s[4]);
		int pack = Integer.parseInt(s[5]);
		if (fare == null || (s[4].equals("2") && (pack < 1 || pack > rows("package").size()))) return "0";
		try {
			Double.parseDouble(s[8]);
			Double.parseDouble(s[9]);
		} catch (NumberFormatException e) {
			return "0";
		}
		Map<String, String> b = new LinkedHashMap<>();
		for (String field : BOOKING_FIELDS) b.put(field, "0");
		b.put("Landmark", "");
		b.putAll(fare);
		if (s[4].equals("2")) b.putAll(rows("package").get(pack - 1));
		int id = nextId++;
		b.put("BookingID", String.valueOf(id));
		b.put("CustomerName", s[2]);
		b.put("CustomerNo", s[1]);
		b.put("FromPlace", unswap(s[7]));
		b.put("ToPlace", s[14].equals("null") ? "null" : unswap(s[14]));
		b.put("DriverDistance", "0 km");
		b.put("CustomerLat", s[8]);
		b.put("CustomerLong", s[9]);
		b.put("CarType", s[3]);
		b.put("CouponCode", couponFare);
		open.add(b);
		return "1~" + id;
	}

	/** Undoes the app's swaps of characters that clash with URLs ("/" -> "~", ":" -> "$$", "&" -> "$"). */
	private static String unswap(String text) {
		return text.replace("$$", ":").replace("$", "&").replace("~", "/");
	}

	/**
	 * Unlike the Google Directions service, which follows roads, this answers a straight two-point
	 * line with its great-circle distance on a 6371 km earth.
	 */
	private static String directions(double lat1, double lng1, double lat2, double lng2) {
		double km = 6371 * 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
						* Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2)));
		String points = encode(new StringBuilder(), lat1, lng1, 0, 0).toString();
		points = encode(new StringBuilder(points), lat2, lng2, lat1, lng1).toString();
		return "{\"routes\":[{\"overview_polyline\":{\"points\":" + str(points) + "},\"legs\":[{\"distance\":{\"text\":"
				+ str(String.format(Locale.ROOT, "%.1f km", km)) + ",\"value\":" + Math.round(km * 1000)
				+ "}}]}],\"status\":\"OK\"}";
	}

	/** Appends one point of an encoded polyline (the format PolylineDecoder reads): deltas in 1e-5 degrees. */
	private static StringBuilder encode(StringBuilder out, double lat, double lng, double prevLat, double prevLng) {
		for (long delta : new long[] { Math.round(lat * 1e5) - Math.round(prevLat * 1e5),
				Math.round(lng * 1e5) - Math.round(prevLng * 1e5) }) {
			long v = delta < 0 ? ~(delta << 1) : delta << 1;
			for (; v >= 0x20; v >>= 5) out.append((char) ((0x20 | (v & 0x1f)) + 63));
			out.append((char) (v + 63));
		}
		return out;
	}

	/**
	 * Unlike a real reverse geocode, this gives the address of the nearest place row in the data
	 * file by flat degree distance, however far away it is.
	 */
	private String geocode(double lat, double lng) {
		Map<String, String> best = null;
		double bestDist = Double.MAX_VALUE;
		for (Map<String, String> p : rows("place")) {
			double dLat = Double.parseDouble(p.get("Lat")) - lat, dLng = Double.parseDouble(p.get("Lng")) - lng;
			if (dLat * dLat + dLng * dLng < bestDist) { bestDist = dLat * dLat + dLng * dLng; best = p; }
		}
		return best == null ? "{\"results\":[],\"status\":\"ZERO_RESULTS\"}"
				: "{\"results\":[{\"formatted_address\":" + str(best.get("Address")) + "}],\"status\":\"OK\"}";
	}

	// ---- JSON ----

	private static String str(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** A JSON text sent as a JSON string, as the tasks that strip backslashes and the outer quotes read it. */
	private static String quoted(String json) { return str(json); }

	private static String jsonObject(String key, String value) { return "{" + str(key) + ":" + str(value) + "}"; }

	private static String table(String name, List<Map<String, String>> rows) {
		StringBuilder sb = new StringBuilder("{").append(str(name)).append(":[");
		for (int i = 0; i < rows.size(); i++) {
			sb.append(i > 0 ? ",{" : "{");
			int n = 0;
			for (Map.Entry<String, String> e : rows.get(i).entrySet())
				sb.append(n++ > 0 ? "," : "").append(str(e.getKey())).append(':').append(str(e.getValue()));
			sb.append('}');
		}
		return sb.append("]}").toString();
	}

	// ---- TCP ----

	private void acceptLoop() {
		while (!tcp.isClosed()) {
			try {
				Socket s = tcp.accept();
				driverSocket = s;
				log("TCP driver connected from " + s.getRemoteSocketAddress());
				Thread t = new Thread(() -> readLoop(s), "backoffice-driver");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void readLoop(Socket s) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1))) {
			for (String line; (line = in.readLine()) != null;) {
				line = line.trim();
				if (line.isEmpty()) continue;
				received.add(line);
				log("TCP <- " + line);
				try {
					String reply = onLine(line);
					if (reply != null) write(s, reply);
				} catch (RuntimeException e) {
					log("TCP line not understood: " + e);
				}
			}
		} catch (IOException e) {
			// the app closed its socket
		}
	}

	/**
	 * Reads the codes TripAlertSender writes: status rows 01..07 ("##<code>,..,<OID>,@@") answer vehst,
	 * panic 08 ("##08,..,<OID>") answers panic, a trip end 11 is kept for the trip history.
	 */
	private synchronized String onLine(String line) {
		String body = line.endsWith(",@@") ? line.substring(0, line.length() - 3) : line;
		String[] f = body.split(",", -1);
		String last = f[f.length - 1];
		switch (f[0]) {
		case "##01": case "##02": case "##03": case "##04": case "##05": case "##07":
			return "##vehst," + last + "@@";
		case "##08":
			return "##panic," + last + "@@";
		case "##11": // tripId, imei, date (y-M-d), time (HH:mm:ss), tariff, duration, km, fare, lat, lng, booking, ...
			if (f.length > 11) {
				LocalDate day = LocalDate.parse(f[3], APP_DATE);
				Map<String, String> row = new LinkedHashMap<>();
				row.put("TripID", f[1]);
				row.put("Amount", f[8]);
				row.put("Distance", f[7]);
				row.put("Duration", f[6]);
				row.put("BookingID", f[11]);
				row.put("Date", day.format(US_DATE) + " 12:00:00 AM");
				row.put("Time", f[4].length() >= 5 ? f[4].substring(0, 5) : f[4]);
				trips.add(new Trip(day, row));
			}
			return null;
		default:
			return null;
		}
	}

	/** Each message is its own write: the app's MessageReader takes what is available per pass. */
	private boolean write(Socket s, String message) {
		try {
			synchronized (s) {
				OutputStream out = s.getOutputStream();
				out.write(message.getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			}
			log("TCP -> " + message);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void log(String text) {
		if (verbose) System.out.println(text);
	}
}
