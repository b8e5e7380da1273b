/*
 * Stand-in for the game's server, which is not part of this project. It listens on 127.0.0.1, on a
 * port of the system's choosing, keeps its accounts in memory and speaks the protocol that the
 * client code shows:
 * - HTTP: a POST whose multipart body holds the request JSON in base64; the answer is the base64 of
 *   {"DE_KEY_0": "<result JSON text>"} plus "DE_NOTIF" when pushes wait for a notify request.
 * Actions: 101 passport login, 102 register, 104 game-server login, 112 server list, 115 register
 * state, 202 notify; any other action is answered ok with the request's fields echoed.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
	private static class Account {
		String name;
		String authKey = UUID.randomUUID().toString();
		String passwordHash;
	}

	private final HttpServer http;
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Account> gcAccounts = new HashMap<String, Account>();
	private final JSONObject pushes = new JSONObject();
	private final Set<Integer> silenced = new HashSet<Integer>();
	private int version;

	/** The ACTION of every request received, in order. */
	public final List<Integer> actions = new ArrayList<Integer>();

	public GameServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + http.getAddress().getPort() + path;
	}

	public synchronized void addAccount(String name, String password) {
		Account account = new Account();
		account.name = name;
		account.passwordHash = md5Base64(password);
		accounts.put(name, account);
	}

	/** Queues a push; the next notify request (202) carries it. */
	public synchronized void push(int code, JSONObject data) throws JSONException {
		pushes.put(String.valueOf(code), data);
	}

	/** Requests with this action get no result from now on. */
	public synchronized void silence(int action) {
		silenced.add(action);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// the part's headers end in a blank line, and its base64 text runs to the closing boundary
		int start = body.indexOf("\r\n\r\n") + 4;
		int end = body.indexOf("\r\n--", start);
		byte[] answer;
		try {
			JSONObject request = new JSONObject(new String(Base64.getDecoder().decode(body.substring(start, end).trim()),
					StandardCharsets.UTF_8));
			JSONObject reply = new JSONObject();
			JSONObject result = answer(request);
			if (result != null) {
				reply.put("DE_KEY_0", result.toString());
			}
			synchronized (this) {
				if (request.getInt("ACTION") == 202 && pushes.length() > 0) {
					JSONObject notif = new JSONObject();
					notif.put("Version", ++version);
					notif.put("BVersion", version);
					notif.put("Notify", new JSONObject(pushes.toString()));
					reply.put("DE_NOTIF", notif);
					for (Iterator<String> keys = pushes.keys(); keys.hasNext();) {
						keys.next();
						keys.remove();
					}
				}
			}
			answer = (reply.length() == 0) ? new byte[0]
					: Base64.getEncoder().encode(reply.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException | IllegalArgumentException e) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(answer);
		}
	}

	/** The result of one request, or null when it gets none. */
	synchronized JSONObject answer(JSONObject request) throws JSONException {
		int action = request.getInt("ACTION");
		actions.add(action);
		if (silenced.contains(action)) {
			return null;
		}
		JSONObject result = new JSONObject();
		result.put("ACTION", action);
		result.put("ACTION_KEY", request.opt("ACTION_KEY"));
		result.put("ACTION_COM", 0);
		switch (action) {
		case 102: {
			Account account = new Account();
			account.name = "player" + (accounts.size() + gcAccounts.size() + 1);
			accounts.put(account.name, account);
			putLogin(result, account);
			break;
		}
		case 101: {
			Account account;
			if (request.has("Password")) {
				account = accounts.get(request.optString("Name"));
				if (account == null || !request.getString("Password").equals(account.passwordHash)) {
					return error(result, 1012, "wrong name or password");
				}
			} else if (request.optInt("GCType") != 0) {
				String gcName = request.optString("GCName");
				if (gcName.isEmpty()) {
					return error(result, 1010, "no game-center name");
				}
				String key = request.getInt("GCType") + "@" + gcName;
				account = gcAccounts.get(key);
				if (account == null) {
					account = new Account();
					account.name = "gc" + (accounts.size() + gcAccounts.size() + 1);
					gcAccounts.put(key, account);
				}
			} else {
				account = accounts.get(request.optString("Name"));
				if (account == null || !account.authKey.equals(request.optString("AUTH_KEY"))) {
					return error(result, 1011, "no such account");
				}
			}
			putLogin(result, account);
			result.put("SID", 1);
			break;
		}
		case 104: {
			Account account = find(request.optString("AUTH_KEY"), request.optString("Name"));
			if (account == null) {
				return error(result, 1011, "not logged in to the passport server");
			}
			result.put("Name", account.name);
			break;
		}
		case 112: {
			JSONArray list = new JSONArray();
			list.put(new JSONObject().put("SID", 1).put("Name", "Server 1").put("Url", url("/game")));
			result.put("ServerList", list);
			break;
		}
		case 115:
			result.put("Registered", find(request.optString("AUTH_KEY"), null) != null
					|| gcAccounts.containsKey(request.optInt("GCType") + "@" + request.optString("GCName")) ? 1 : 0);
			break;
		case 202:
			break;
		default:
			for (Iterator<String> keys = request.keys(); keys.hasNext();) {
				String key = keys.next();
				if (!result.has(key)) {
					result.put(key, request.get(key));
				}
			}
			break;
		}
		return result;
	}

	private void putLogin(JSONObject result, Account account) throws JSONException {
		result.put("AUTH_KEY", account.authKey);
		result.put("Name", account.name);
		result.put("Url", url("/game"));
		result.put("GCIP", "127.0.0.1");
		result.put("GCPort", 0);
	}

	private static JSONObject error(JSONObject result, int code, String extraInfo) throws JSONException {
		result.put("ACTION_COM", code);
		result.put("ExtraInfo", extraInfo);
		return result;
	}

	private Account find(String authKey, String name) {
		List<Account> all = new ArrayList<Account>(accounts.values());
		all.addAll(gcAccounts.values());
		for (Account account : all) {
			if (account.authKey.equals(authKey) && (name == null || account.name.equals(name))) {
				return account;
			}
		}
		return null;
	}

	static String md5Base64(String text) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(md5);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
