/*
 * STAND-IN: not part of the product. It stands in for the route-list site
 * (http://www.rutasjalisco.gob.mx, read by KMLScanner) and for the app's server.
 */
package com.solbero.stubs;

import com.solbero.GeoOperationsImpl;
import com.solbero.GeoPoint;
import com.solbero.IComplexRoute;
import com.solbero.app.model.ERouteAdapter;
import com.solbero.app.model.IERoute;
import com.solbero.app.sql.DBInitializer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves the files under a site folder on 127.0.0.1. Clients reach it as an HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the request line carries the absolute
 * URI and only its path is used: "/a/b.kml" serves siteRoot/a/b.kml, "/a/" serves
 * siteRoot/a/index.html, anything else is a 404.
 * <p>
 * It also answers the app's three questions from the routes the app bundles (DBInitializer):
 * .../getNearRoutesJSON.php?lat=..&lon=..&ratio=.. (active routes within ratio metres),
 * .../getRouteJSON.php?rid=.. (one route) and /?s=.. (active routes whose name holds the text).
 */
public class StandInServer implements HttpHandler {

	public static final int DEFAULT_PORT = 8089;
	public static final String DEFAULT_SITE_ROOT = "stubs/site";

	/** The routes the app bundles, built once. */
	private static final List<IERoute> ROUTES = DBInitializer.getAllRoutes();

	private final File siteRoot;

	private StandInServer(File siteRoot) {
		this.siteRoot = siteRoot;
	}

	/**
	 * Starts a server on 127.0.0.1:port (0 picks a free port) serving siteRoot.
	 */
	public static HttpServer start(int port, File siteRoot) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new StandInServer(siteRoot));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		HttpServer server = start(port, new File(DEFAULT_SITE_ROOT));
		System.out.println("StandInServer listening on 127.0.0.1:" + server.getAddress().getPort()
				+ ", serving " + new File(DEFAULT_SITE_ROOT).getAbsolutePath());
	}

	/**
	 * The one entry point for every request: endpoints other than files are dispatched here.
	 */
	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			if (path.endsWith("/getNearRoutesJSON.php")) {
				sendJson(ex, nearRoutes(query));
			} else if (path.endsWith("/getRouteJSON.php")) {
				sendJson(ex, route(query.get("rid")));
			} else if (query.containsKey("s")) {
				sendJson(ex, search(query.get("s")));
			} else {
				serveFile(ex);
			}
		} finally {
			ex.close();
		}
	}

	private void serveFile(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path == null || path.isEmpty()) {
			path = "/";
		}
		if (path.endsWith("/")) {
			path = path + "index.html";
		}
		File file = new File(siteRoot, path);
		// Only files inside siteRoot are served, so ".." cannot leave it.
		if (!file.getCanonicalPath().startsWith(siteRoot.getCanonicalPath() + File.separator) || !file.isFile()) {
			byte[] body = ("Not found: " + path).getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			ex.sendResponseHeaders(404, body.length);
			ex.getResponseBody().write(body);
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		String type = "application/octet-stream";
		if (path.endsWith(".html")) {
			type = "text/html; charset=UTF-8";
		} else if (path.endsWith(".kml")) {
			type = "application/vnd.google-earth.kml+xml";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
	}

	private static Map<String, String> query(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return query;
	}

	private static String nearRoutes(Map<String, String> query) {
		GeoPoint point = new GeoPoint(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
		List<IComplexRoute> active = new ArrayList<IComplexRoute>();
		for (IERoute route : ROUTES) {
			if (route.isActive()) {
				active.add(new ERouteAdapter(route));
			}
		}
		StringBuilder json = new StringBuilder("{\"routes\":[");
		for (IComplexRoute route : GeoOperationsImpl.getNearRoutes(point, active,
				Double.parseDouble(query.get("ratio")) / 1000).values()) {
			json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"id\":").append(quote(String.valueOf(route.getId())))
					.append(",\"name\":").append(quote(route.getName()))
					.append(",\"encodedPath\":").append(quote(route.getEncodedPathB64()))
					.append(",\"encodedPath2\":").append(quote(route.getEncodedPath2B64())).append("}");
		}
		return json.append("]}").toString();
	}

	/**
	 * Null for an unknown route, which is answered with a 404.
	 */
	private static String route(String rid) {
		for (IERoute route : ROUTES) {
			if (String.valueOf(route.getId()).equals(rid)) {
				return "{\"name\":" + quote(route.getName()) + ",\"encodedPath\":" + quote(route.getEncodedB64())
						+ ",\"encodedPath2\":" + quote(route.getEncodedB64_2()) + "}";
			}
		}
		return null;
	}

	private static String search(String text) {
		StringBuilder json = new StringBuilder("{\"routes\":[");
		for (IERoute route : ROUTES) {
			if (route.isActive() && route.getName().toLowerCase().contains(text.trim().toLowerCase())) {
				json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"title\":").append(quote(route.getName()))
						.append(",\"id\":").append(quote(String.valueOf(route.getId())))
						.append(",\"url\":").append(quote(route.getUrl()))
						.append(",\"post_id\":").append(quote(String.valueOf(route.getWpPageId())))
						.append(",\"schedule_type\":").append(quote(route.getSchedule())).append("}");
			}
		}
		return json.append("]}").toString();
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void sendJson(HttpExchange ex, String json) throws IOException {
		if (json == null) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		byte[] body = json.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
	}
}
