package com.weltaria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.weltaria.common.login.PasswordLoginTask;
import com.weltaria.common.utils.CryptUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Stand-in for the maker's servers, on 127.0.0.1: sign on and sign off against its own users and
 * the pay order query (unpaid unless a test's own call sets an order paid). Not the real servers.
 *
 * main: --port N --user NAME:PASSWORD ... --cache ID:TYPE:TABLE[:PARAM2] ... --package VERSION=ZIPFILE ...
 */
public class StandInServer {

	private final HttpServer server;
	private final Map<String, String> users = new ConcurrentHashMap<String, String>();
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private final List<JSONObject> cacheRecords = new ArrayList<JSONObject>();
	private final Set<String> paidOrders = ConcurrentHashMap.newKeySet();

	public StandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ctsys/signon.do", this::signOn);
		server.createContext("/ctsys/signoff.do", this::signOff);
		server.createContext("/pay/query.do", this::payQuery);
	}

	public StandInServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getAddr() {
		return "127.0.0.1:" + getPort();
	}

	public void addUser(String name, String password) {
		users.put(name, password);
	}

	/** A cache update record (CACHEUPREC) for clients whose lastupid is older. */
	@SuppressWarnings("unchecked")
	public void addCacheRecord(int id, String upType, String upTable, String param2) {
		JSONObject record = new JSONObject();
		record.put("ID", id);
		record.put("UPTYPE", upType);
		record.put("UPTABLE", upTable);
		record.put("PARAM2", param2);
		synchronized (cacheRecords) {
			cacheRecords.add(record);
		}
	}

	/** For tests only: the pay order query answers this order paid. */
	public void setPaid(String orderNo) {
		paidOrders.add(orderNo);
	}

	@SuppressWarnings("unchecked")
	private void payQuery(HttpExchange exchange) throws IOException {
		boolean paid = paidOrders.contains(parseQuery(exchange.getRequestURI().getRawQuery()).get("orderNos"));
		JSONObject json = new JSONObject();
		json.put("code", paid ? "0" : "1");
		json.put("msg", paid ? "已支付" : "未支付");
		answer(exchange, json);
	}

	@SuppressWarnings("unchecked")
	private void signOn(HttpExchange exchange) throws IOException {
		Map<String, String> q = parseQuery(exchange.getRequestURI().getRawQuery());
		String name = q.get("username");
		String stored = name == null ? null : users.get(name);
		boolean byClient = PasswordLoginTask.CLIENT_LOGIN_FLAG.equals(q.get("token"));
		if (stored == null || !(byClient || encrypt(stored).equals(q.get("password")))) {
			answer(exchange, error("用户名或密码错误"));
			return;
		}
		String sessionId = UUID.randomUUID().toString();
		sessions.put(sessionId, name);
		JSONObject userInfo = new JSONObject();
		userInfo.put("USERNAME", name);
		JSONArray records = new JSONArray();
		int lastUpId = q.containsKey("lastupid") ? Integer.parseInt(q.get("lastupid")) : 0;
		synchronized (cacheRecords) {
			for (JSONObject record : cacheRecords) {
				if (((Number) record.get("ID")).intValue() > lastUpId) records.add(record);
			}
		}
		JSONObject json = new JSONObject();
		json.put("USERINFO", userInfo);
		json.put("USESSIONID", sessionId);
		json.put("CACHEUPREC", records);
		answer(exchange, json);
	}

	@SuppressWarnings("unchecked")
	private void signOff(HttpExchange exchange) throws IOException {
		String sessionId = parseQuery(exchange.getRequestURI().getRawQuery()).get("usessionId");
		if (sessionId == null || sessions.remove(sessionId) == null) {
			answer(exchange, error("会话不存在"));
			return;
		}
		JSONObject json = new JSONObject();
		json.put("result", "ok");
		answer(exchange, json);
	}

	@SuppressWarnings("unchecked")
	private static JSONObject error(String message) {
		JSONObject json = new JSONObject();
		json.put("error", message);
		return json;
	}

	private static String encrypt(String password) {
		try {
			return CryptUtil.encrypt(password);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
		Map<String, String> map = new HashMap<String, String>();
		if (query == null) return map;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	private static void answer(HttpExchange exchange, JSONObject json) throws IOException {
		answer(exchange, "application/json; charset=utf-8", json.toJSONString().getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = 8090;
		List<String> rest = new ArrayList<String>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			if ("--port".equals(args[i])) port = Integer.parseInt(args[i + 1]);
			else rest.add(args[i] + " " + args[i + 1]);
		}
		StandInServer server = new StandInServer(port);
		for (String option : rest) {
			String[] kv = option.split(" ", 2);
			String[] parts = kv[1].split(":");
			if ("--user".equals(kv[0])) server.addUser(parts[0], parts[1]);
			else if ("--cache".equals(kv[0])) server.addCacheRecord(Integer.parseInt(parts[0]), parts[1], parts[2], parts.length > 3 ? parts[3] : "");
		}
		server.start();
		System.out.println("stand-in server on " + server.getAddr());
	}
}
