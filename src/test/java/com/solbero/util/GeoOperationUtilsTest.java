/*
 * Tests GeoOperationUtils' polyline encoding and decoding, route reversal, Base64 route wrapping,
 * file loading and main. GOOGLE and GOOGLE_POINTS serve as a fixed pair: encoding the points must
 * give the string exactly, and decoding the string must give the points back. The reversal and
 * two-path tests build on that pair. Text-file loading is checked with a temporary file that has a
 * blank line and spaces around the numbers.
 */
package com.solbero.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solbero.ComplexRoute;
import com.solbero.RouteException;

public class GeoOperationUtilsTest {

	/** Google's documented example polyline and its points. */
	private static final String GOOGLE = "_p~iF~ps|U_ulLnnqC_mqNvxq`@";
	private static final double[][] GOOGLE_POINTS = { { 38.5, -120.2 }, { 40.7, -120.95 }, { 43.252, -126.453 } };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Each decoded point matches the expected lat, lon pair within delta. */
	public static void assertPoints(double[][] expected, List<Double[]> actual, double delta) {
		// Sizes are compared first, so a shorter decoded list fails here instead of with an index
		// error.
		assertEquals(expected.length, actual.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i][0], actual.get(i)[0], delta);
			assertEquals(expected[i][1], actual.get(i)[1], delta);
		}
	}

	@Test
	public void encodesPointsAsGooglePolyline() {
		List<Double[]> points = new ArrayList<Double[]>();
		for (double[] p : GOOGLE_POINTS) {
			points.add(new Double[] { p[0], p[1] });
		}
		// The two numeric arguments are passed unchanged to the encoder; the test pins only the
		// output for this pair.
		assertEquals(GOOGLE, GeoOperationUtils.generatePolylineFromListOfDoubles(points, 3, 1));
	}

	@Test
	public void decodeReadsBackWhatWasGenerated() {
		// GOOGLE is what generatePolylineFromListOfDoubles writes for GOOGLE_POINTS (test above).
		assertPoints(GOOGLE_POINTS, GeoOperationUtils.decodeGPolyline(GOOGLE), 1e-9);
	}

	@Test
	public void reverseRouteDirectionReversesThePoints() {
		// clone() copies only the outer array, and Arrays.asList writes the reordering through to
		// that copy, so GOOGLE_POINTS keeps its order.
		double[][] reversed = GOOGLE_POINTS.clone();
		Collections.reverse(Arrays.asList(reversed));
		// Re-encoding floors each coordinate, which can move it by one 1e-5 unit.
		assertPoints(reversed, GeoOperationUtils.decodeGPolyline(GeoOperationUtils.reverseRouteDirection(GOOGLE)), 1.1e-5);
	}

	@Test
	public void decodeRouteUndoesEncodeRoute() throws Exception {
		// encodeRoute trims the surrounding space and newline and wraps the polyline as "a@" +
		// GOOGLE + "~g" before Base64; decodeRoute removes that wrapping again.
		String b64 = GeoOperationUtils.encodeRoute(" " + GOOGLE + "\n");
		assertEquals("a@" + GOOGLE + "~g", new String(java.util.Base64.getDecoder().decode(b64), "UTF-8"));
		assertEquals(GOOGLE, GeoOperationUtils.decodeRoute(b64));
	}

	@Test
	public void decodeGPolylinesIntoRouteFillsBothPaths() {
		// The first argument fills getRoute and the second fills getRoute2, so the third point of
		// route2 is GOOGLE's first point, 38.5.
		ComplexRoute route = GeoOperationUtils.decodeGPolylinesIntoRoute(GOOGLE, GeoOperationUtils.reverseRouteDirection(GOOGLE));
		assertEquals(3, route.getRoute().size());
		assertEquals(43.252, route.getRoute().get(2).getLat(), 1e-9);
		assertEquals(3, route.getRoute2().size());
		assertEquals(38.5, route.getRoute2().get(2).getLat(), 1e-9);
	}

	@Test
	public void getRouteFromFileReadsOneLatLonPerLine() throws Exception {
		String sep = System.getProperty("line.separator");
		File file = tmp.newFile("route.txt");
		// Three lines give two points, because the blank line is skipped and the spaces in "
		// 20.68964 , -103.32573" are trimmed before parsing.
		Files.write(file.toPath(), ("20.67294,-103.39233" + sep + sep + " 20.68964 , -103.32573" + sep).getBytes("UTF-8"));
		ComplexRoute route = GeoOperationUtils.getRouteFromFile(file.getPath());
		assertEquals(2, route.getRoute().size());
		assertEquals(20.68964, route.getRoute().get(1).getLat(), 1e-12);
		assertEquals(-103.32573, route.getRoute().get(1).getLon(), 1e-12);
	}

	@Test(expected = RouteException.class)
	public void getRouteFromFileRejectsABadNumber() throws Exception {
		File file = tmp.newFile("bad.txt");
		// The malformed "-103.3x" surfaces as RouteException rather than a bare number-format
		// error.
		Files.write(file.toPath(), "20.67294,-103.3x".getBytes("UTF-8"));
		GeoOperationUtils.getRouteFromFile(file.getPath());
	}

	@Test
	public void mainPrintsAPolylineAndThePointsItDecodes() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			GeoOperationUtils.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = buf.toString().split("\\r?\\n");
		// main prints six lines: the polyline first, then decoded points.
		assertEquals(6, lines.length);
		assertEquals("{td}B`y`vRkgBg_LhwAslCf{@bjAdw@|x@", lines[0]);
		// Only a prefix of the first decoded point is checked, which leaves its last digits free;
		// the line itself serves as the failure message.
		assertTrue(lines[1], lines[1].startsWith("20.67294, -103.3923"));
	}
}
