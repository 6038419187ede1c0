/*
 * Stand-in for the information service that URLInvoker initialises: it can't be had here.
 * Start it with "java stubs/InformationService.java"; it listens on port 8080.
 * POST /information/init with the form fields service.url and resource.id prints the
 * registration of that resource at that URL and answers an empty body; a missing or empty field answers an error line.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("nls")
public class InformationService {
	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(8080), 0);
		server.createContext("/information/init", InformationService::init);
		server.start();
		System.out.println("Information service stand-in on port 8080");
	}

	private static void init(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		try (InputStream in = exchange.getRequestBody()) {
			for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		String url = form.get("service.url");
		String id = form.get("resource.id");
		String answer = "";
		if (url == null || url.isEmpty() || id == null || id.isEmpty()) {
			answer = "service.url and resource.id are both needed.\n";
		} else {
			System.out.println("Registered resource " + id + " at " + url);
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
