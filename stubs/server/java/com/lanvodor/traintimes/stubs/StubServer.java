/*
 * Stand-in for the servers the app calls (timetables, line statuses, delays and feeds), written
 * for the tests and the start command; not part of the app. It serves the files of
 * stubs/server/data and keeps the delay reports it receives. The JVM hosts file stubs/hosts
 * (-Djdk.net.hosts.file=stubs/hosts) maps the app's host names to 127.0.0.1, where this listens
 * on port 80.
 */
package com.lanvodor.traintimes.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
	private static final String APP = "/android/traintrapper";
	private static final String TEXT = "text/plain; charset=utf-8";
	private static StubServer running;

	private final HttpServer server;
	private final ExecutorService executor;
	private final Path dataDir;
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private final List<String> delayReports = new CopyOnWriteArrayList<>();

	private StubServer(HttpServer server, ExecutorService executor, Path dataDir) {
		this.server = server;
		this.executor = executor;
		this.dataDir = dataDir;
	}

	/**
	 * Starts the stand-in on 127.0.0.1:80 (or the address the setting stubs.server.address names,
	 * matching the hosts file given to the JVM) with the data folder stubs/server/data (once).
	 */
	public static synchronized StubServer start() {
		if (running == null) {
			String host = System.getProperty("stubs.server.address", "127.0.0.1");
			running = start(new InetSocketAddress(host, 80), Paths.get("stubs/server/data"));
		}
		return running;
	}

	public static StubServer start(InetSocketAddress address, Path dataDir) {
		Path data = dataDir.toAbsolutePath().normalize();
		if (!Files.isDirectory(data)) {
			throw new IllegalStateException("No data folder at " + data + " (run from the project root)");
		}
		ExecutorService executor = Executors.newCachedThreadPool(task -> {
			Thread thread = new Thread(task, "stub-server");
			thread.setDaemon(true);
			return thread;
		});
		try {
			HttpServer http = HttpServer.create(address, 0);
			StubServer stub = new StubServer(http, executor, data);
			http.createContext("/", stub::handle);
			http.setExecutor(executor);
			// Started from a daemon thread so that its dispatcher thread is one too and never
			// keeps the JVM alive.
			Thread starter = new Thread(http::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
			return stub;
		} catch (IOException e) {
			executor.shutdown();
			// Under Robolectric each sandbox has its own copy of this class: a second sandbox's
			// start() lands here unless the package is kept out of the sandboxes
			// (InstrumentationConfiguration.Builder.doNotAcquirePackage).
			throw new UncheckedIOException("Cannot listen on " + address + " (already in use? by another"
					+ " server, or by this stand-in started from another Robolectric sandbox)", e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
	}

	public void stop() {
		server.stop(0);
		executor.shutdown();
		synchronized (StubServer.class) {
			if (running == this) {
				running = null;
			}
		}
	}

	/** The query strings of the delay reports received, oldest first. */
	public List<String> getDelayReports() {
		return List.copyOf(delayReports);
	}

	public void clearDelayReports() {
		delayReports.clear();
	}

	/** The path and query of every request received, in order. */
	public List<String> getRequests() {
		return List.copyOf(requests);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			exchange.getRequestBody().readAllBytes();
			String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			requests.add(query == null ? path : path + "?" + query);
			boolean appdev = host.equals("appdev.example") || host.equals("www.appdev.example");

			if (host.equals("timetables.example") && path.startsWith("/v2/")) {
				sendFile(exchange, path.substring("/v2/".length()));
			} else if (appdev && path.startsWith(APP + "/timetables/v2/")) {
				sendFile(exchange, path.substring((APP + "/timetables/v2/").length()));
			} else if (appdev && path.startsWith(APP + "/feeds/")) {
				sendFile(exchange, path.substring(APP.length() + 1));
			} else if (appdev && path.equals(APP + "/services/report_delay.php")) {
				reportDelay(exchange, query);
			} else if (appdev && path.equals(APP + "/services/get_delays.php")) {
				send(exchange, 200, "text/xml; charset=utf-8", delaysXml());
			} else if (host.equals("www.metrotrains.com.au") && path.equals("/api")
					&& "get_healthboard_alerts".equals(params(query).get("op"))) {
				sendFile(exchange, "healthboard.json");
			} else {
				send(exchange, 404, TEXT, "Not found: " + host + path);
			}
		} finally {
			exchange.close();
		}
	}

	private void sendFile(HttpExchange exchange, String name) throws IOException {
		Path file = dataDir.resolve(name).normalize();
		if (!file.startsWith(dataDir) || !Files.isRegularFile(file)) {
			send(exchange, 404, TEXT, "Not found: " + name);
			return;
		}
		String type = name.endsWith(".csv") ? "text/csv"
				: name.endsWith(".json") || name.endsWith(".data") ? "application/json"
				: name.endsWith(".xml") ? "application/xml"
				: "text/plain";
		send(exchange, 200, type + "; charset=utf-8", Files.readAllBytes(file));
	}

	private void reportDelay(HttpExchange exchange, String query) throws IOException {
		Map<String, String> report = params(query);
		if (!isNumber(report.get("service_id")) || !isNumber(report.get("delay"))) {
			send(exchange, 400, TEXT, "Sorry, that delay report could not be read.");
			return;
		}
		delayReports.add(query);
		send(exchange, 200, TEXT, "Thanks, your delay report was received.");
	}

	/** The latest reported delay of each service, in the form GetHealthBoardAlerts reads. */
	private String delaysXml() {
		Map<String, String> latest = new LinkedHashMap<>();
		for (String query : delayReports) {
			Map<String, String> report = params(query);
			latest.remove(report.get("service_id"));
			latest.put(report.get("service_id"), report.get("delay"));
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<delays>\n");
		latest.forEach((service, delay) ->
				xml.append("  <delay service_id=\"").append(service).append("\" delay=\"").append(delay).append("\"/>\n"));
		return xml.append("</delays>\n").toString();
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}

	private static Map<String, String> params(String query) {
		Map<String, String> params = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static boolean isNumber(String value) {
		return value != null && value.matches("-?\\d{1,9}");
	}
}
