/*
 * Tests KMLScanner's route-page crawler, KML checksummer, pool shutdown and main against
 * StandInServer serving files under stubs/site. Each test starts the server on port 0, so the
 * system picks a free port, read back from getAddress(). It then points the JVM-wide
 * http.proxyHost and http.proxyPort properties at that port, so KMLScanner's unchanged site URLs
 * reach the local files. @After clears both properties before stopping the server, so later tests
 * in the same JVM connect directly again.
 */
package com.solbero.oldscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.solbero.stubs.StandInServer;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs against StandInServer, reached as the HTTP proxy for KMLScanner's real site URLs.
 */
public class KMLScannerTest {

	private static final File SITE = new File("stubs/site");
	private static final String BASE = KMLScanner.BASE_URL_RUTASJAL;

	private HttpServer server;

	@Before
	public void startServer() throws IOException {
		server = StandInServer.start(0, SITE);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stopServer() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	/**
	 * Hashes the same file the server hands out, so expected checksums follow the fixture files
	 * instead of being fixed strings.
	 */
	private static String md5(String route) throws IOException {
		return DigestUtils.md5Hex(Files.readAllBytes(new File(SITE, "kml/" + route + ".kml").toPath()));
	}

	@Test
	public void crawlerFindsTheKmlUrl() {
		// The crawler returns the KML link of the route page as an absolute URL under BASE.
		assertEquals(BASE + "/kml/ruta-24.kml", new KMLScanner.KMLURlCrawler(BASE + "/rutas/ruta-24/").call());
	}

	@Test
	public void checksummerGivesTheMd5OfTheFile() throws IOException {
		assertEquals(md5("ruta-51"), new KMLScanner.KMLChecksummer(BASE + "/kml/ruta-51.kml").call());
	}

	@Test
	public void noUrlOrChecksumWhenTheMarkerOrTheFileIsMissing() {
		// The two failures differ: a page that loads but has no KML marker gives null, while a
		// page or file that is not there gives an empty string.
		assertNull(new KMLScanner.KMLURlCrawler(BASE + KMLScanner.ALL_ROUTES_LIST_URL).call());
		assertEquals("", new KMLScanner.KMLURlCrawler(BASE + "/rutas/missing/").call());
		assertEquals("", new KMLScanner.KMLChecksummer(BASE + "/kml/missing.kml").call());
	}

	/** Takes the full 60 s wait. */
	@Test(timeout = 150000)
	public void queuedTasksAreCancelledWhenThePoolTimesOut() {
		ExecutorService pool = Executors.newFixedThreadPool(1);
		pool.submit(() -> {
			// The sleep ends only by interruption, so the pool's single thread stays busy and the
			// second task stays queued.
			Thread.sleep(Long.MAX_VALUE);
			return null;
		});
		Future<String> queued = pool.submit(() -> "never run");
		KMLScanner.shutdownAndAwaitTermination(pool);
		// The queued task never started, so it is cancelled.
		assertTrue(queued.isCancelled());
	}

	@Test
	public void mainPrintsTheRoutePathsThenEachKmlMd5() throws IOException {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// System.out is swapped for a buffer and restored in finally, so a failing main does not
		// leave the output captured.
		System.setOut(new PrintStream(buf, true));
		try {
			KMLScanner.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = buf.toString().split("\\r?\\n");
		// Six lines: the three route paths in list-page order, then one checksum per route.
		assertEquals(6, lines.length);
		assertEquals(Arrays.asList("/rutas/ruta-24/", "/rutas/ruta-51/", "/rutas/ruta-380/"), Arrays.asList(lines).subList(0, 3));
		// Checksums come in no particular order.
		assertEquals(new HashSet<String>(Arrays.asList(md5("ruta-24"), md5("ruta-51"), md5("ruta-380"))),
				new HashSet<String>(Arrays.asList(lines).subList(3, 6)));
	}
}
