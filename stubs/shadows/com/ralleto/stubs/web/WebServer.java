/*
 * Stand-in for the web services the app calls by name: the push
 * blacklist at push.example (add) and push.vendor.example (remove), and the user-account check
 * at accounts.example (Accounts, from stubs/accounts.properties). One small HTTPS server on
 * 127.0.0.1:443 (com.sun.net.httpserver) with the self-signed certificate of stubs/web-key.p12;
 * stubs/hosts points the names at this machine (-Djdk.net.hosts.file=stubs/hosts) and
 * stubs/web-trust.p12 (password "changeit") is the trust store that takes the certificate
 * (-Djavax.net.ssl.trustStore=stubs/web-trust.p12).
 *
 * Tests start it in-process (start()) and stop it when done (stop()), since the port can be held
 * by one server only. A service is a path in routes with its handler; every request is kept as
 * "host/path?query", and each host's blacklist (Blacklist), for tests to read.
 */
package com.ralleto.stubs.web;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class WebServer {
	public static final int PORT = 443;
	static final String KEY_STORE = "stubs/web-key.p12";
	static final char[] PASSWORD = "changeit".toCharArray();

	private static WebServer running;

	/** The requests served, oldest first, as "host/path?query". */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	private final HttpsServer server;
	private final Blacklist blacklist = new Blacklist();
	/** Path to the service that answers it. */
	private final Map<String, HttpHandler> routes = new HashMap<String, HttpHandler>();

	private WebServer(HttpsServer server) {
		this.server = server;
		routes.put("/update_push_blacklist.php", blacklist);
		routes.put("/UserAccount/login.php", new Accounts());
	}

	/** The blacklist of that host: its entries' token, serverid, devicename, username and type. */
	public Set<List<String>> blacklist(String host) {
		return blacklist.lists.getOrDefault(host, Collections.<List<String>>emptySet());
	}

	/**
	 * Starts the server, or gives the one running. While another process holds the port it waits
	 * for it (up to 30 s).
	 */
	public static synchronized WebServer start() throws Exception {
		if (running != null) {
			return running;
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEY_STORE)) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);

		HttpsServer https = null;
		for (int attempt = 0; https == null; attempt++) {
			try {
				https = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			} catch (BindException e) {
				if (attempt == 300) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		final WebServer web = new WebServer(https);
		https.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				web.serve(exchange);
			}
		});
		https.start();
		running = web;
		return web;
	}

	public synchronized void stop() {
		server.stop(0);
		synchronized (WebServer.class) {
			if (running == this) {
				running = null;
			}
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(host(exchange) + path + (query == null ? "" : "?" + query));
		HttpHandler handler = routes.get(path);
		if (handler == null) {
			answer(exchange, 404, "not found");
		} else {
			handler.handle(exchange);
		}
	}

	/** The name the request was sent to, without a port. */
	static String host(HttpExchange exchange) {
		return exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
	}

	/** The fields of a query or form body ("a=1&b=2"), decoded; none for null. */
	static Map<String, String> fields(String encoded) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return fields;
	}

	static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
