/*
 * Stand-in for the push blacklist at push.example and push.vendor.example
 * (/update_push_blacklist.php), served by WebServer. A request whose query has update=add or
 * update=remove and gives each of token, serverid, devicename, username and type puts that entry
 * on the host's blacklist or takes it off, and is answered "UPDATE SUCCESS"; a request that lacks
 * one of them or names another update changes nothing and is answered "UPDATE FAILED". Each host
 * keeps its own list.
 */
package com.ralleto.stubs.web;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

class Blacklist implements HttpHandler {
	static final String[] FIELDS = { "token", "serverid", "devicename", "username", "type" };

	/** Host to its entries, each the values of FIELDS in that order. */
	final Map<String, Set<List<String>>> lists = new ConcurrentHashMap<String, Set<List<String>>>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = WebServer.fields(exchange.getRequestURI().getRawQuery());
		List<String> entry = new ArrayList<String>();
		for (String field : FIELDS) {
			String value = query.get(field);
			if (value == null || value.isEmpty()) {
				WebServer.answer(exchange, 200, "UPDATE FAILED");
				return;
			}
			entry.add(value);
		}
		Set<List<String>> list = lists.computeIfAbsent(WebServer.host(exchange), host -> ConcurrentHashMap.newKeySet());
		String update = query.get("update");
		if ("add".equals(update)) {
			list.add(entry);
		} else if ("remove".equals(update)) {
			list.remove(entry);
		} else {
			WebServer.answer(exchange, 200, "UPDATE FAILED");
			return;
		}
		WebServer.answer(exchange, 200, "UPDATE SUCCESS");
	}
}
