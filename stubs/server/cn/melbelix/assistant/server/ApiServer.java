// Replacement for the app's API server (api-server.example) and update server (update-server.example),
// which cannot be had: state in memory, seeded from seed.txt; the app reaches it through http.proxyHost/Port.
package cn.melbelix.assistant.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class ApiServer implements HttpHandler {

	public static final String SEED = "stubs/server/cn/melbelix/assistant/server/seed.txt";
	static final String TOKEN_APIS = "get_userinfo|add_u_device|remove_u_device|remark_u_device|update_temp|get_u_device|temp_sip|search_pub|get_pub_sn|get_star_pub|get_d_info";

	static class Account {
		String email, pwd, active, cloud, user, token;
		List<String[]> devices = new ArrayList<String[]>();// {name, number}

		Account(String email, String pwd, String active, String cloud, String user) {
			this.email = email;
			this.pwd = pwd;
			this.active = active;
			this.cloud = cloud;
			this.user = user;
		}
	}

	private HttpServer server;
	private final List<Account> accounts = new ArrayList<Account>();
	private final Map<String, String[]> boxes = new HashMap<String, String[]>();// code -> {number, numbers, names, states}
	private final Map<String, String> pubs = new LinkedHashMap<String, String>();// name -> number
	private final Map<String, Account> temps = new HashMap<String, Account>();// temporary code -> account
	private final Random random = new Random();
	private volatile int version;

	public static ApiServer start(int port) throws IOException {
		ApiServer api = new ApiServer();
		for (String line : Files.readAllLines(Paths.get(SEED), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			if (f[0].equals("account"))
				api.accounts.add(new Account(f[1], f[2], f[3], f[4], f[5]));
			else if (f[0].equals("device"))
				api.find(f[1]).devices.add(new String[] { f[2], f[3] });
			else if (f[0].equals("box"))
				api.boxes.put(code(f[1]), new String[] { f[1], f[2], f[3], f[4] });
			else if (f[0].equals("pub"))
				api.pubs.put(f[1], f[2]);
			else if (f[0].equals("version"))
				api.version = Integer.parseInt(f[1]);
		}
		api.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		api.server.createContext("/", api);
		api.server.start();
		return api;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public static void main(String[] args) throws IOException {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).port());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		// Asked through the proxy setting, the request line holds the absolute URL with its host.
		URI uri = exchange.getRequestURI();
		String host = String.valueOf(uri.getHost()), path = uri.getPath(), body = null;
		if (host.equals("update-server.example") && path.equals("/app/ver.txt"))
			body = String.valueOf(version);
		else if (host.equals("update-server.example") && path.equals("/app/client.apk"))
			body = "placeholder apk";
		else if (host.equals("api-server.example") && path.matches("/api/\\w+\\.php"))
			body = answer(path.substring(5, path.length() - 4), query(uri.getRawQuery()));
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
		}
		exchange.close();
	}

	private String answer(String api, Map<String, String> q) {
		Account a = find(q.getOrDefault("email", ""));
		if (api.matches(TOKEN_APIS) && (a == null || a.token == null || !a.token.equals(q.get("token"))))
			return "expired";
		String sn = q.getOrDefault("sn", ""), remark = q.get("remark");
		String[] device = a == null ? null : device(a, sn);
		switch (api) {
		case "check_login":
			if (q.getOrDefault("email", "").matches(".*@[^.]*"))// an e-mail without a domain
				return "check";
			if (a == null)
				return "noreg";
			if (!a.pwd.equals(q.get("pwd")))
				return "error";
			a.token = UUID.randomUUID().toString().replace("-", "");
			return info(a);
		case "check_reg":
			if (a != null)
				return "existed";
			accounts.add(new Account(q.get("email"), q.get("pwd"), "0", newCloud(), q.get("email")));
			return "succes";
		case "third_reg":
			String name = q.get("name");
			if (!md5(name + q.get("pwd") + "vocloudandroid").equalsIgnoreCase(q.get("check")))
				return "error";
			if (find(name) != null)
				return "existed";
			accounts.add(new Account(name, q.get("pwd"), "1", newCloud(), name));
			return "succes";
		case "check_forgot":
		case "request_verify":
			return a == null ? "noreg" : "send";
		case "check_email":
			return a == null ? "succes" : "existed";
		case "get_userinfo":
			return info(a);
		case "get_u_device":
			String list = "";
			for (String[] d : a.devices)
				list += d[0] + ":" + d[1] + "&";
			return list.isEmpty() ? "none" : list;
		case "add_u_device":
			if (sn.length() != 4 || remark == null || remark.isEmpty())
				return "check";
			if (!boxes.containsKey(sn))
				return "wrong";
			if (device != null)
				return "exsit";
			a.devices.add(new String[] { remark, boxes.get(sn)[0] });
			return "succes";
		case "remark_u_device":
			if (device == null)
				return "none";
			device[0] = remark;
			return "succes";
		case "remove_u_device":
			return device != null && a.devices.remove(device) ? "succes" : "none";
		case "get_d_info":
			String[] box = boxes.get(code(sn));
			return box == null ? "none" : "succes:" + box[1] + "&" + box[2] + "&" + box[3];
		case "get_star_pub":
			return "succes:" + String.join("&", pubs.keySet());
		case "search_pub":
			List<String> found = new ArrayList<String>();
			for (String pub : pubs.keySet())
				if (pub.toLowerCase().contains(q.getOrDefault("pub", "").toLowerCase()))
					found.add(pub);
			return found.isEmpty() ? "none" : "succes:" + String.join("&", found);
		case "get_pub_sn":
			String number = pubs.get(q.get("pub"));
			return number == null ? "none" : "succes:" + number;
		case "update_temp":
			String temp = String.format("%05d", random.nextInt(100000));
			temps.put(temp, a);
			return temp;
		case "temp_sip":
			Account callee = temps.get(q.get("code"));
			return callee == null ? "wrong" : callee.cloud;
		default:
			return null;
		}
	}

	// The app names an account by its e-mail, or after login by the user name the login answered.
	private Account find(String id) {
		for (Account a : accounts)
			if (a.email.equalsIgnoreCase(id) || a.user.equals(id))
				return a;
		return null;
	}

	// A device is known by its 4-character code, the end of its number.
	private String[] device(Account a, String sn) {
		for (String[] d : a.devices)
			if (code(d[1]).equals(code(sn)))
				return d;
		return null;
	}

	private static String code(String sn) {
		return sn.substring(Math.max(0, sn.length() - 4));
	}

	private String info(Account a) {
		return "succes&" + a.user + "&" + a.token + "&" + a.active + "&" + a.cloud;
	}

	private String newCloud() {
		return String.valueOf(800001 + accounts.size());
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	private static String md5(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
