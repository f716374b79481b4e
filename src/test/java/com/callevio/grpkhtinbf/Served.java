package com.callevio.grpkhtinbf;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.function.Function;

/**
 * Files served on 127.0.0.1:18938, where the screens' playlists point: each path gets the body the test gives for it
 * (a .wav as audio/wav); the stream's status page /7.html answers with pageStatus and counts its requests.
 */
final class Served implements AutoCloseable {

	volatile int pageStatus = 200;
	volatile int pageRequests;
	private HttpServer server;

	Served(Function<String, byte[]> files) throws Exception {
		for (long end = System.currentTimeMillis() + 60000; server == null; ) { // another run may hold the port a while
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18938), 0);
			} catch (BindException e) {
				assertTrue(System.currentTimeMillis() < end);
				Thread.sleep(100);
			}
		}
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean page = path.equals("/7.html");
			pageRequests += page ? 1 : 0;
			byte[] body = files.apply(path);
			if (path.endsWith(".wav")) {
				exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			}
			exchange.sendResponseHeaders(page ? pageStatus : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
