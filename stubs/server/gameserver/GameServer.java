/*
 * Stand-in for the game's server, which is not part of this project. It listens on 127.0.0.1, on a
 * port of the system's choosing, keeps its accounts in memory and speaks the protocol that the
 * client code shows:
 * - HTTP: a POST whose multipart body holds the request JSON in base64; the answer is the base64 of
 *   {"DE_KEY_0": "<result JSON text>"}, or of {} for a request that gets no result. The notify
 *   poll (202) and the pull (0) get no result of their own, only "DE_NOTIF" when pushes wait.
 * - TCP (plain, no length prefix): "cauth <AUTH_KEY> <0|1>" logs in and is answered with the base64
 *   of {"UID","Hash","Name"}; "creq 0 <base64("ZIP" + deflate(json))>" (or "creq 1 <base64(json)>")
 *   carries a request, in its DE_VALUE on the game socket and as the JSON itself on the game
 *   center's, and is answered with the base64 of its result. Every message
 *   to the client ends in "\nEND\r\n"; pushes and session-control codes go out when a test asks.
 * Actions: 101 passport login, 102 register, 104 game-server login, 112 server list, 115 register
 * state, 801 chat versions, 802 chat data, 805 send a chat message; any other action is
 * answered ok with the request's fields echoed.
 * It also answers the chat translation service's request (GET /t2.php, reached as an HTTP proxy):
 * it checks the sign and, as it cannot translate, gives the text back in language "und".
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
	private static class Account {
		String name;
		String authKey = UUID.randomUUID().toString();
		String passwordHash;
		final int uid = nextUid++;
	}

	private static int nextUid = 10001;

	/** One logged-in TCP connection. */
	private static class Session {
		final Socket socket;
		final boolean gameCenter;

		Session(Socket socket, boolean gameCenter) {
			this.socket = socket;
			this.gameCenter = gameCenter;
		}

		synchronized void write(String text) throws IOException {
			OutputStream out = socket.getOutputStream();
			out.write(text.getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
	}

	private static final String END = "\nEND\r\n";

	private final HttpServer http;
	private final ServerSocket tcp;
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Account> gcAccounts = new HashMap<String, Account>();
	private final JSONObject pushes = new JSONObject();
	private final Set<Integer> silenced = new HashSet<Integer>();
	private int version;
	private final List<List<JSONObject>> chatRooms = new ArrayList<List<JSONObject>>();

	/** The ACTION of every request received, in order. */
	public final List<Integer> actions = new ArrayList<Integer>();

	public GameServer() throws IOException {
		for (int room = 0; room < 4; room++) {
			chatRooms.add(new ArrayList<JSONObject>());
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		tcp = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread("game-server-tcp") {
			@Override
			public void run() {
				while (true) {
					try {
						final Socket socket = tcp.accept();
						new Thread("game-server-session") {
							@Override
							public void run() {
								serve(socket);
							}
						}.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int tcpPort() {
		return tcp.getLocalPort();
	}

	/** Base64 of the message, ended as every message to a socket client is. */
	public static String message(JSONObject json) {
		return Base64.getEncoder().encodeToString(json.toString().getBytes(StandardCharsets.UTF_8)) + END;
	}

	/** Writes raw text to every logged-in connection of the game socket (not the game center). */
	public void write(String text) throws IOException {
		for (Session session : sessions) {
			if (!session.gameCenter) {
				session.write(text);
			}
		}
	}

	/** Closes every connection of the game socket, as a broken link would; with reset, the client's end is reset. */
	public void breakLinks(boolean reset) throws IOException {
		for (Session session : sessions) {
			if (!session.gameCenter) {
				sessions.remove(session);
				session.socket.setSoLinger(reset, 0);
				session.socket.close();
			}
		}
	}

	private boolean hasGameSession() {
		for (Session session : sessions) {
			if (!session.gameCenter) {
				return true;
			}
		}
		return false;
	}

	private void serve(Socket socket) {
		Session session = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null;) {
				String[] parts = line.trim().split(" ");
				if (parts.length == 3 && parts[0].equals("cauth")) {
					Account account = find(parts[1], null);
					if (account == null) {
						continue;
					}
					session = new Session(socket, parts[2].equals("1"));
					sessions.add(session);
					JSONObject login = new JSONObject();
					login.put("UID", String.valueOf(account.uid));
					login.put("Hash", UUID.randomUUID().toString().replace("-", ""));
					login.put("Name", account.name);
					session.write(message(login));
				} else if (parts.length == 3 && parts[0].equals("creq") && session != null) {
					byte[] data = Base64.getDecoder().decode(parts[2]);
					if (parts[1].equals("0")) {
						data = inflate(data);
					}
					JSONObject packet = new JSONObject(new String(data, StandardCharsets.UTF_8));
					JSONObject result = answer(packet.has("DE_VALUE") ? new JSONObject(packet.getString("DE_VALUE")) : packet);
					if (result != null) {
						session.write(message(result));
					}
				}
			}
		} catch (Exception e) {
			// the link is gone
		} finally {
			sessions.remove(session);
		}
	}

	/** Skips the "ZIP" mark and inflates the rest. */
	private static byte[] inflate(byte[] zipped) throws Exception {
		Inflater inflater = new Inflater();
		inflater.setInput(zipped, 3, zipped.length - 3);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (!inflater.finished()) {
			out.write(buffer, 0, inflater.inflate(buffer));
		}
		inflater.end();
		return out.toByteArray();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + httpPort() + path;
	}

	public synchronized void addAccount(String name, String password) {
		Account account = new Account();
		account.name = name;
		account.passwordHash = md5Base64(password);
		accounts.put(name, account);
	}

	/**
	 * Sends a push to the game socket's connections at once; with none, the next notify poll (202)
	 * or pull (0) carries it.
	 */
	public synchronized void push(int code, JSONObject data) throws JSONException, IOException {
		if (hasGameSession()) {
			JSONObject notify = new JSONObject().put(String.valueOf(code), data);
			write(message(new JSONObject().put("DE_NOTIF", new JSONObject().put("Notify", notify))));
		} else {
			pushes.put(String.valueOf(code), data);
		}
	}

	/** Requests with this action get no result from now on. */
	public synchronized void silence(int action) {
		silenced.add(action);
	}

	private void handle(HttpExchange exchange) throws IOException {
		if (exchange.getRequestURI().getPath().equals("/t2.php")) {
			translate(exchange);
			return;
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// the part's headers end in a blank line, and its base64 text runs to the closing boundary
		int start = body.indexOf("\r\n\r\n") + 4;
		int end = body.indexOf("\r\n--", start);
		byte[] answer;
		try {
			JSONObject request = new JSONObject(new String(Base64.getDecoder().decode(body.substring(start, end).trim()),
					StandardCharsets.UTF_8));
			JSONObject reply = new JSONObject();
			int action = request.getInt("ACTION");
			JSONObject result = answer(request);
			boolean poll = action == 202 || action == 0;
			if (result != null && !poll) {
				reply.put("DE_KEY_0", result.toString());
			}
			synchronized (this) {
				if (poll && pushes.length() > 0) {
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
			answer = Base64.getEncoder().encode(reply.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException | IllegalArgumentException e) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, answer.length);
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
		case 801: {
			JSONObject versions = new JSONObject();
			for (int room = 1; room <= 4; room++) {
				versions.put("Chat" + room, chatRooms.get(room - 1).size());
			}
			result.put("ChatVersions", versions);
			break;
		}
		case 802: {
			String me = request.optString("DE_USER_NAME");
			JSONObject known = request.getJSONObject("ChatVersions");
			JSONObject info = new JSONObject();
			for (int room = 1; room <= 4; room++) {
				JSONArray newer = new JSONArray();
				for (JSONObject message : chatRooms.get(room - 1)) {
					boolean mine = me.equals(message.getString("From"));
					// private messages are seen by their two ends only
					if (message.getInt("NO") > known.optInt("Chat" + room)
							&& (room != 3 || mine || me.equals(message.optString("To")))) {
						newer.put(new JSONObject(message.toString()).put("Myself", mine ? 1 : 0));
					}
				}
				info.put("Chat" + room, newer);
			}
			result.put("ChatInfo", info);
			break;
		}
		case 805: {
			List<JSONObject> messages = chatRooms.get(request.getInt("ChatRoom") - 1);
			String from = request.optString("DE_USER_NAME");
			JSONObject message = new JSONObject();
			message.put("NO", messages.size() + 1);
			message.put("Data", request.getString("Message"));
			message.put("Time", System.currentTimeMillis() / 1000);
			message.put("From", from).put("ST1", 0).put("PR1", "").put("Info1", new JSONObject().put("Name", from));
			if (request.has("To")) {
				String to = request.getString("To");
				message.put("To", to).put("ST2", 0).put("PR2", "").put("Info2", new JSONObject().put("Name", to));
			}
			if (request.has("GroupName")) {
				message.put("GroupName", request.getString("GroupName"));
			}
			messages.add(message);
			result.put("NO", message.getInt("NO"));
			break;
		}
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
		result.put("GCPort", tcpPort());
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

	private void translate(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		byte[] answer;
		try {
			String text = new String(Base64.getDecoder().decode(query.getOrDefault("src", "")), StandardCharsets.UTF_8);
			String sign = HexFormat.of().formatHex(md5(text + query.get("to") + query.get("time") + "TRANSLATE_SIGN_KEY"));
			if (!sign.equals(query.get("sign"))) {
				throw new IllegalArgumentException("bad sign");
			}
			JSONObject translation = new JSONObject().put("translatedText", text).put("detectedSourceLanguage", "und");
			answer = new JSONObject().put("data", new JSONObject().put("translations", new JSONArray().put(translation)))
					.toString().getBytes(StandardCharsets.UTF_8);
		} catch (JSONException | IllegalArgumentException e) {
			exchange.sendResponseHeaders(403, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(answer);
		}
	}

	private static byte[] md5(String text) {
		try {
			return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String md5Base64(String text) {
		return Base64.getEncoder().encodeToString(md5(text));
	}
}
