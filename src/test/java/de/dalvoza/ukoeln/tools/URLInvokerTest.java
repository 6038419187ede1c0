/*
 * Checks what URLInvoker.main sends to an information service and what it prints back, using an
 * in-process HTTP server on port 8080. The handler stores the request path and body in fields, and
 * the tests read them after main returns.
 */
package de.dalvoza.ukoeln.tools;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Scanner;

import org.junit.Test;

@SuppressWarnings("nls")
public class URLInvokerTest {
	/**
	 * Set by the server's handler during the call, then read by the test method.
	 */
	private String _path;
	private String _body;

	/** Runs URLInvoker against a server on port 8080 that answers with the given body; returns what it printed after the settings line. */
	private String invokeAgainst(final String answer) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(8080), 0);
		server.createContext("/", exchange -> {
			_path = exchange.getRequestURI().getPath();
			_body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
			byte[] bytes = answer.getBytes("UTF-8");
			// A length of -1 tells HttpExchange that no body follows; a length of 0 would mean a
			// chunked body of unknown length.
			exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			URLInvoker.main(new String[] { "localhost" });
		} finally {
			// Restoring stdout and stopping the server in finally frees port 8080 for the next
			// test even if main throws.
			System.setOut(out);
			server.stop(0);
		}
		// Strips the settings line, e.g. "Looking for properties in: x\nERROR\n" becomes
		// "ERROR\n".
		return printed.toString().replaceFirst("Looking for properties in: .*\n", "");
	}

	@Test
	public void initPostsServiceUrlAndResourceId() throws Exception {
		assertEquals("", invokeAgainst(""));
		assertEquals("/information/init", _path);
		assertEquals("service.url=http://localhost:8080/information&resource.id=/services/urn:infoservice", _body);
	}

	@Test
	public void answerWithBodyPrintsError() throws Exception {
		assertEquals("ERROR\n", invokeAgainst("no such service\n"));
	}
}
