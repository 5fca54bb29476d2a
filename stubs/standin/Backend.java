package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import veltafen.SDK.util.ServerConfig;

/**
 * Stand-in for the SDK's backend on 127.0.0.1: CheckOtaUpdates.php compares the posted firmware
 * version with the newest it holds and answers with that firmware's address, the firmware file is
 * served under /firmware/, and PostHealth.php keeps each well-formed health upload. start() points
 * ServerConfig at it.
 */
public class Backend {
	public final List<JSONObject> healthUploads = new CopyOnWriteArrayList<>();
	/** When set, answers go out chunked, with no Content-Length. */
	public boolean chunked;
	private final HttpServer server;
	private final String firmwareVersion;
	private final byte[] firmware;

	public Backend(String firmwareVersion, byte[] firmware) throws IOException {
		this.firmwareVersion = firmwareVersion;
		this.firmware = firmware;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/OTA/CheckOtaUpdates.php", this::checkOtaUpdates);
		server.createContext("/OTA/PostHealth.php", this::postHealth);
		server.createContext("/firmware/", this::firmware);
	}

	public String start() {
		server.start();
		ServerConfig.baseUrl = url("");
		ServerConfig.checkOtaUpdatesUrl = url("/OTA/CheckOtaUpdates.php");
		ServerConfig.postHealthUrl = url("/OTA/PostHealth.php");
		return ServerConfig.baseUrl;
	}

	public void stop() {
		server.stop(0);
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void checkOtaUpdates(HttpExchange exchange) throws IOException {
		try {
			String posted = new JSONObject(body(exchange)).getString("version");
			JSONObject answer = new JSONObject().put("firmwareVersion", firmwareVersion)
					.put("update", newer(firmwareVersion, posted))
					.put("ftpURL", url("/firmware/" + firmwareVersion + ".hex"));
			answer(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			answer(exchange, 400, "bad request".getBytes());
		}
	}

	private void postHealth(HttpExchange exchange) throws IOException {
		int code = 0;
		try {
			JSONObject upload = new JSONObject(body(exchange));
			JSONArray health = upload.getJSONArray("device_health");
			if (!upload.getString("device_name").isEmpty() && health.length() > 0) {
				healthUploads.add(upload);
				code = 1;
			}
		} catch (JSONException e) {
			code = 0;
		}
		answer(exchange, 200, ("{\"Response_Code\":" + code + "}").getBytes());
	}

	private void firmware(HttpExchange exchange) throws IOException {
		boolean known = exchange.getRequestURI().getPath().equals("/firmware/" + firmwareVersion + ".hex");
		answer(exchange, known ? 200 : 404, known ? firmware : "not found".getBytes());
	}

	/** Dotted versions compared number by number: 1.10 is newer than 1.9. */
	static boolean newer(String candidate, String current) {
		String[] a = candidate.split("\\."), b = current.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y)
				return x > y;
		}
		return false;
	}

	private static String body(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, chunked ? 0 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
