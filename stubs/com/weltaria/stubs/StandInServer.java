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
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Stand-in for the maker's servers, on 127.0.0.1: sign on and sign off against its own users, the pay
 * order query (unpaid unless a test's own call sets an order paid), the H5 update check (it decodes
 * ENCODE_DATA as UserAppEnv encodes it) and the download of its packages. Not the real servers.
 *
 * main: --port N --user NAME:PASSWORD ... --cache ID:TYPE:TABLE[:PARAM2] ... --package VERSION=ZIPFILE ...
 */
public class StandInServer {

	private final HttpServer server;
	private final Map<String, String> users = new ConcurrentHashMap<String, String>();
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private final List<JSONObject> cacheRecords = new ArrayList<JSONObject>();
	private final Set<String> paidOrders = ConcurrentHashMap.newKeySet();
	private final Map<Integer, byte[]> packages = new ConcurrentSkipListMap<Integer, byte[]>();
	private final List<String> askedVersions = new CopyOnWriteArrayList<String>();

	public StandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ctsys/signon.do", this::signOn);
		server.createContext("/ctsys/signoff.do", this::signOff);
		server.createContext("/pay/query.do", this::payQuery);
		server.createContext("/h5/update.do", this::updateCheck);
		server.createContext("/h5/pkg/", this::download);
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

	/** An H5 update package (a zip) that clients with an older lastupver are sent to. */
	public void addPackage(int version, byte[] zip) {
		packages.put(version, zip);
	}

	/** The lastupver of each update check so far, decoded from ENCODE_DATA. */
	public List<String> getAskedVersions() {
		return askedVersions;
	}

	/** For tests only: the pay order query answers this order paid. */
	public void setPaid(String orderNo) {
		paidOrders.add(orderNo);
	}

	@SuppressWarnings("unchecked")
	private void payQuery(HttpExchange exchange) throws IOException {
		boolean paid = paidOrders.contains(parseQuery(exchange.getRequestURI().getRawQuery(), true).get("orderNos"));
		JSONObject json = new JSONObject();
		json.put("code", paid ? "0" : "1");
		json.put("msg", paid ? "已支付" : "未支付");
		answer(exchange, json);
	}

	@SuppressWarnings("unchecked")
	private void updateCheck(HttpExchange exchange) throws IOException {
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String encoded = parseQuery(form, true).get("ENCODE_DATA");
		String data = encoded == null ? "" : new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
		String lastUpVer = parseQuery(data, false).get("lastupver");
		askedVersions.add(String.valueOf(lastUpVer));
		int last = lastUpVer == null || !lastUpVer.matches("\\d+") ? 0 : Integer.parseInt(lastUpVer);
		JSONArray result = new JSONArray();
		for (int version : packages.keySet()) {
			if (version <= last) continue;
			JSONObject item = new JSONObject();
			item.put("upver", Integer.toString(version));
			item.put("upurl", "http://" + getAddr() + "/h5/pkg/" + version + ".zip");
			result.add(item);
		}
		JSONObject json = new JSONObject();
		json.put("result", result);
		answer(exchange, json);
	}

	private void download(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/h5/pkg/".length());
		byte[] zip = name.matches("\\d+\\.zip") ? packages.get(Integer.parseInt(name.replace(".zip", ""))) : null;
		if (zip == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		answer(exchange, "application/zip", zip);
	}

	@SuppressWarnings("unchecked")
	private void signOn(HttpExchange exchange) throws IOException {
		Map<String, String> q = parseQuery(exchange.getRequestURI().getRawQuery(), true);
		q.putAll(parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), true));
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
		String sessionId = parseQuery(exchange.getRequestURI().getRawQuery(), true).get("usessionId");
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

	private static Map<String, String> parseQuery(String query, boolean urlEncoded) throws UnsupportedEncodingException {
		Map<String, String> map = new HashMap<String, String>();
		if (query == null) return map;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) continue;
			String key = pair.substring(0, eq), value = pair.substring(eq + 1);
			map.put(urlEncoded ? URLDecoder.decode(key, "UTF-8") : key, urlEncoded ? URLDecoder.decode(value, "UTF-8") : value);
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
			else if ("--package".equals(kv[0])) {
				String[] pkg = kv[1].split("=", 2);
				server.addPackage(Integer.parseInt(pkg[0]), Files.readAllBytes(Paths.get(pkg[1])));
			} else if ("--cache".equals(kv[0])) server.addCacheRecord(Integer.parseInt(parts[0]), parts[1], parts[2], parts.length > 3 ? parts[3] : "");
		}
		server.start();
		System.out.println("stand-in server on " + server.getAddr());
	}
}
