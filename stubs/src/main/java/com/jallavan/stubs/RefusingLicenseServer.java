package com.jallavan.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN, NOT THE REAL THING: a stand-in for the licence server that MeteredLicenseInfo reports metered usage
 * to, which cannot be had. It listens on this machine only (the loopback address) and ALWAYS refuses: every
 * request gets HTTP 403 and the reply {@code accepted=false}. It is built with the tests (a test source root);
 * the client finds it through the {@code pdfts_license_server} setting (default {@code http://localhost:8765/}).
 * Start it by hand with {@code java -cp target/test-classes com.jallavan.stubs.RefusingLicenseServer [port]}.
 */
public class RefusingLicenseServer {

	public static final int DEFAULT_PORT = 8765;

	private final HttpServer server;
	private final AtomicInteger requests = new AtomicInteger();

	/** Starts the stand-in on the given port of the loopback address (0: any free port). */
	public RefusingLicenseServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::refuse);
		server.start();
	}

	private void refuse(HttpExchange exchange) throws IOException {
		requests.incrementAndGet();
		try (InputStream in = exchange.getRequestBody()) {
			in.readAllBytes();
		}
		byte[] reply = "accepted=false\n".getBytes(StandardCharsets.US_ASCII);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=US-ASCII");
		exchange.sendResponseHeaders(403, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	/** The URL to set as {@code pdfts_license_server}. */
	public String getUrl() {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	/** How many requests it has refused. */
	public int getRequests() {
		return requests.get();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		RefusingLicenseServer s = new RefusingLicenseServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("Licence server stand-in (refuses every request) at " + s.getUrl());
	}
}
