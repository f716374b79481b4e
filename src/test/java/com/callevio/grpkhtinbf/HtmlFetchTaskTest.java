/*
 * Tests the task that fetches a stream server's status page. A local server answers /7.html with
 * the page and status set by each test, and the stream address ends in "/;stream.mp3". The task
 * reports through LoadCallback: onLoaded receives parsed metadata, and onError receives the stream
 * uri and a code. The codes checked are -1 for a page in the wrong form, -3 for an HTTP error and
 * -2 when no server answers, and each failing fetch also yields the shared TrackMetadata.empty().
 */
package com.callevio.grpkhtinbf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HtmlFetchTaskTest {

	private HttpServer server;
	private String stream;
	/** What the server's /7.html answers; any other path is a 404. */
	private volatile int status = 200;
	/**
	 * These fields are volatile because the server's handler thread reads them while the test
	 * thread sets them.
	 */
	private volatile String page;
	private final List<String> errors = new ArrayList<>();
	private TrackMetadata loaded;

	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = page.getBytes("UTF-8");
				exchange.sendResponseHeaders(status, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		// The port is the one the system picked when the server was bound to port 0.
		stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private TrackMetadata fetch(String uri) throws Exception {
		// Only errors is reset. loaded keeps its earlier value, so a fetch whose onLoaded never
		// runs returns the previous result.
		errors.clear();
		HtmlFetchTask task = new HtmlFetchTask(new HtmlFetchTask.LoadCallback() {
			@Override
			public void onLoaded(TrackMetadata metadata) {
				loaded = metadata;
			}

			@Override
			public void onError(String html, int code) {
				errors.add(code + " " + html);
			}
		});
		task.execute(uri);
		// get() waits for the background fetch, and idling the main looper then runs the
		// callbacks.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
		return loaded;
	}

	@Test
	public void readsTheStreamServersStatusPage() throws Exception {
		// The body has seven comma-separated fields, in order: current listeners, status, peak,
		// max, unique, bitrate and title. The title keeps its own comma, and &amp; is decoded to
		// &.
		page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>12,1,40,100,30,128,Rock &amp; Roll, Part 2</body></html>";
		TrackMetadata metadata = fetch(stream);
		assertEquals("[]", errors.toString());
		assertEquals("12 1 40 100 30 128 Rock & Roll, Part 2", metadata.currentListeners + " " + metadata.status + " "
			+ metadata.peakListeners + " " + metadata.maxListeners + " " + metadata.uniqueListeners + " " + metadata.bitrate
			+ " " + metadata.getSongTitle());

		// No source connected: status 0 (offline) and no song.
		page = "<html><body>0,0,5,100,3,0,</body></html>";
		metadata = fetch(stream);
		// An empty seventh field gives an empty song title.
		assertEquals("0 0 ", metadata.currentListeners + " " + metadata.status + " " + metadata.getSongTitle());
	}

	@Test
	public void pageThatIsNoStatusPageIsErrorMinusOne() throws Exception {
		// The three bad pages are a page with no fields, one with only four fields, and one with
		// non-numeric fields.
		for (String bad : new String[]{"<html>Not found</html>", "<body>1,1,2,3</body>", "<body>1,one,2,3,4,5,x</body>"}) {
			page = bad;
			assertSame(bad, TrackMetadata.empty(), fetch(stream));
			assertEquals(bad, "[-1 " + stream + "]", errors.toString());
		}
	}

	@Test
	public void httpErrorIsMinusThreeAndNoServerMinusTwo() throws Exception {
		// The body is well formed, so only the 500 status can cause the -3.
		status = 500;
		page = "<body>1,1,1,1,1,1,x</body>";
		assertSame(TrackMetadata.empty(), fetch(stream));
		assertEquals("[-3 " + stream + "]", errors.toString());

		// With the server stopped, the connection fails and the task reports -2.
		server.stop(0);
		assertSame(TrackMetadata.empty(), fetch(stream));
		assertEquals("[-2 " + stream + "]", errors.toString());
	}
}
