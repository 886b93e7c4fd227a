/*
 * Stand-in for the user-account check at accounts.example/UserAccount/login.php, served by
 * WebServer: a POST of the form fields "email" and "password" is answered {"error":false} when
 * stubs/accounts.properties (e-mail = password) holds that account, else {"error":true}.
 */
package com.ralleto.stubs.web;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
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
		Map<String, String> form = WebServer.fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String password = form.get("password");
		boolean known = "POST".equals(exchange.getRequestMethod()) && password != null
				&& password.equals(accounts.getProperty(String.valueOf(form.get("email"))));
		WebServer.answer(exchange, 200, "{\"error\":" + !known + "}");
	}
}
