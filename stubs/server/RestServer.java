/*
 * Stand-in for the Connect server that RestClient calls; it is not that server. A small working
 * replacement, JDK only, with the calls the client makes:
 *   POST /api/oauth/token       form body checked against the account file; hands out a token
 *   /api/v1/<path>?access_token  GET and POST on a collection, GET, PUT and DELETE on an item
 * Items are JSON objects kept in memory per collection; a path whose last segment is a number is an
 * item of the collection before it.
 *
 * Start: java stubs/server/RestServer.java [port] [account file]   (8080, stubs/auth.properties)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class RestServer {

	private final Properties account = new Properties();
	private final Set<String> tokens = new HashSet<>();
	private final Map<String, Map<Long, Map<String, String>>> collections = new HashMap<>();
	private long nextId = 1;
	private HttpServer server;

	/**
	 * Starts the server on the given port (0 takes a free one). Requests are handled one at a time
	 * on the server's own thread.
	 */
	public static RestServer start(int port, String accountFile) throws IOException {
		RestServer rest = new RestServer();
		try (InputStream in = new FileInputStream(accountFile)) {
			rest.account.load(in);
		}
		rest.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		rest.server.createContext("/", rest::handle);
		rest.server.start();
		return rest;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (path.equals("/api/oauth/token")) {
			Map<String, String> form = decodeForm(body);
			boolean granted = method.equals("POST") && "password".equals(form.get("grant_type"))
					&& account.getProperty("CLIENT_ID").equals(form.get("client_id"))
					&& account.getProperty("CLIENT_SECRET").equals(form.get("client_secret"))
					&& account.getProperty("USERNAME").equals(form.get("username"))
					&& account.getProperty("PASSWORD").equals(form.get("password"));
			if (!granted) {
				send(exchange, 401, null);
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			send(exchange, 200, "{\"access_token\":\"" + token + "\"}");
		} else if (path.startsWith("/api/v1/")) {
			String query = exchange.getRequestURI().getRawQuery();
			if (!tokens.contains(decodeForm(query == null ? "" : query).get("access_token"))) {
				send(exchange, 401, null);
				return;
			}
			resource(exchange, method, path.substring("/api/v1".length()), body);
		} else {
			send(exchange, 404, null);
		}
	}

	private void resource(HttpExchange exchange, String method, String path, String body) throws IOException {
		String last = path.substring(path.lastIndexOf('/') + 1);
		boolean isItem = last.matches("\\d+");
		String collectionPath = isItem ? path.substring(0, path.lastIndexOf('/')) : path;
		String name = collectionPath.substring(collectionPath.lastIndexOf('/') + 1);
		String singular = name.endsWith("s") ? name.substring(0, name.length() - 1) : name;
		Map<Long, Map<String, String>> items = collections.computeIfAbsent(collectionPath, k -> new LinkedHashMap<>());
		Map<String, String> fields = null;
		if (method.equals("POST") || method.equals("PUT")) {
			fields = parseObject(body);
			if (fields == null) {
				send(exchange, 400, null);
				return;
			}
		}

		if (!isItem) {
			if (method.equals("GET")) {
				String list = items.values().stream().map(RestServer::toJson).collect(Collectors.joining(","));
				send(exchange, 200, "{\"" + name + "\":[" + list + "]}");
			} else if (method.equals("POST")) {
				long id = nextId++;
				fields.put("\"id\"", Long.toString(id));
				items.put(id, fields);
				send(exchange, 200, "{\"" + singular + "\":" + toJson(fields) + "}");
			} else {
				send(exchange, 405, null);
			}
			return;
		}

		long id = Long.parseLong(last);
		if (!items.containsKey(id)) {
			send(exchange, 404, null);
			return;
		}
		if (method.equals("PUT")) {
			fields.put("\"id\"", Long.toString(id));
			items.put(id, fields);
		} else if (method.equals("DELETE")) {
			fields = items.remove(id);
		} else if (method.equals("GET")) {
			fields = items.get(id);
		} else {
			send(exchange, 405, null);
			return;
		}
		send(exchange, 200, "{\"" + singular + "\":" + toJson(fields) + "}");
	}

	private static void send(HttpExchange exchange, int status, String json) throws IOException {
		if (json == null) {
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
			return;
		}
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> decodeForm(String text) {
		Map<String, String> values = new HashMap<>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static String toJson(Map<String, String> fields) {
		return fields.entrySet().stream().map(field -> field.getKey() + ":" + field.getValue())
				.collect(Collectors.joining(",", "{", "}"));
	}

	/**
	 * Reads one JSON object into its fields: each key and value kept as its JSON text, in order.
	 * Returns null when the text is not a single JSON object.
	 */
	private static Map<String, String> parseObject(String text) {
		Parser parser = new Parser(text);
		try {
			Map<String, String> fields = parser.object();
			parser.space();
			return parser.pos == text.length() ? fields : null;
		} catch (RuntimeException ex) {
			return null;
		}
	}

	private static class Parser {
		private final String text;
		private int pos;

		Parser(String text) {
			this.text = text;
		}

		void space() {
			while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) {
				pos++;
			}
		}

		char next() {
			space();
			return text.charAt(pos);
		}

		void expect(char c) {
			if (next() != c) {
				throw new IllegalArgumentException("expected " + c + " at " + pos);
			}
			pos++;
		}

		boolean comma() {
			if (next() != ',') {
				return false;
			}
			pos++;
			return true;
		}

		Map<String, String> object() {
			Map<String, String> fields = new LinkedHashMap<>();
			expect('{');
			if (next() != '}') {
				do {
					space();
					int start = pos;
					string();
					String key = text.substring(start, pos);
					expect(':');
					space();
					start = pos;
					value();
					fields.put(key, text.substring(start, pos));
				} while (comma());
			}
			expect('}');
			return fields;
		}

		void value() {
			char c = next();
			if (c == '{') {
				object();
			} else if (c == '[') {
				pos++;
				if (next() != ']') {
					do {
						value();
					} while (comma());
				}
				expect(']');
			} else if (c == '"') {
				string();
			} else {
				int start = pos;
				while (pos < text.length() && "{}[]:,\" \t\r\n".indexOf(text.charAt(pos)) < 0) {
					pos++;
				}
				if (!text.substring(start, pos).matches("true|false|null|-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) {
					throw new IllegalArgumentException("not a JSON value at " + start);
				}
			}
		}

		void string() {
			expect('"');
			while (text.charAt(pos) != '"') {
				pos += text.charAt(pos) == '\\' ? 2 : 1;
			}
			pos++;
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String accountFile = args.length > 1 ? args[1] : "stubs/auth.properties";
		RestServer rest = start(port, accountFile);
		System.out.println("Stand-in Connect server on http://localhost:" + rest.getPort() + ", account from " + accountFile);
	}
}
