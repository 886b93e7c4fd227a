/*
 * Stand-in for the user-account check at accounts.example/UserAccount/login.php, served by
 * WebServer: a POST of the form fields "email" and "password" is answered {"error":false} when
 * stubs/accounts.properties (e-mail = password) holds that account, else {"error":true}.
 */
package com.ralleto.stubs.web;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

class Accounts implements HttpHandler {
	static final String DATA = "stubs/accounts.properties";

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Properties accounts = new Properties();
		try (InputStream in = new FileInputStream(DATA)) {
			accounts.load(in);
		}
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String password = form.get("password");
		boolean known = "POST".equals(exchange.getRequestMethod()) && password != null
				&& password.equals(accounts.getProperty(String.valueOf(form.get("email"))));
		WebServer.answer(exchange, 200, "{\"error\":" + !known + "}");
	}
}
