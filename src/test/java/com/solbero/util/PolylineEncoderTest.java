/*
 * Tests PolylineEncoder. dpEncode keeps a point that lies off the straight line between its
 * neighbours and drops one that lies on it. The encodedPoints it produces equal
 * createEncodings(track, 17, 1).getEncodedPoints() on the points kept, and getBounds is read after
 * dpEncode has run. Text tracks are parsed as "lat, lon" lines and KML as lon,lat,altitude tuples.
 */
package com.solbero.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.solbero.GeoPoint;

public class PolylineEncoderTest {

	@Test
	public void dpEncodeKeepsACornerWithItsLevelAndGivesBounds() {
		Track track = PolylineEncoder.pointsToTrack("0.0, 0.0\n0.5, 1.0\n0.0, 2.0");
		PolylineEncoder encoder = new PolylineEncoder();
		Map<String, String> encodings = encoder.dpEncode(track);
		// All three points are kept, so the points string equals createEncodings over the whole
		// track.
		assertEquals(PolylineEncoder.createEncodings(track, 17, 1).getEncodedPoints(), encodings.get("encodedPoints"));
		// Endpoints get the top level 17 ('P'); the 0.5 offset gets level 15 ('N').
		assertEquals("PNP", encodings.get("encodedLevels"));
		Map<String, Double> bounds = new HashMap<String, Double>();
		bounds.put("minlat", 0.0);
		bounds.put("maxlat", 0.5);
		bounds.put("minlon", 0.0);
		bounds.put("maxlon", 2.0);
		// The bounds cover all input points: latitude 0 to 0.5, longitude 0 to 2.
		assertEquals(bounds, encoder.getBounds());
	}

	@Test
	public void dpEncodeDropsAPointOnTheLine() {
		Track ends = PolylineEncoder.pointsToTrack("0.0, 0.0\n0.0, 2.0");
		// (0, 1) lies on the line from (0, 0) to (0, 2), so it is dropped: the result matches the
		// two-point track, with levels "PP".
		Map<String, String> encodings = new PolylineEncoder().dpEncode(PolylineEncoder.pointsToTrack("0.0, 0.0\n0.0, 1.0\n0.0, 2.0"));
		assertEquals(PolylineEncoder.createEncodings(ends, 17, 1).getEncodedPoints(), encodings.get("encodedPoints"));
		assertEquals("PP", encodings.get("encodedLevels"));
	}

	@Test
	public void tracksFromTextAndFromKmlCoordinates() {
		Track text = PolylineEncoder.pointsToTrack("52.29834, 8.94328\n52.29767, 8.93614");
		assertEquals(2, text.getTrackpoints().size());
		GeoPoint p = text.getTrackpoints().get(1);
		assertArrayEquals(new double[] { 52.29767, 8.93614 }, new double[] { p.getLat(), p.getLon() }, 1e-12);
		// KML gives lon,lat,altitude.
		Track kml = PolylineEncoder.kmlLineStringToTrack("-103.39233,20.67294,0 -103.375,20.678,5");
		assertEquals(2, kml.getTrackpoints().size());
		p = kml.getTrackpoints().get(1);
		// Latitude and longitude come out swapped from KML order, and altitude 5 comes from the
		// third field.
		assertArrayEquals(new double[] { 20.678, -103.375, 5 }, new double[] { p.getLat(), p.getLon(), p.getAltitude() }, 1e-12);
	}

	@Test
	public void mainPrintsThePolylineOfItsTrack() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			PolylineEncoder.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String points = "soe~Hovqu@dCrk@xZpR~VpOfwBmtG";
		// main prints the Polyline's toString, then the points alone; "PPPPP" gives five points,
		// all at level 17.
		assertArrayEquals(new String[] { "Polyline [encodedPoints=" + points + ", encodedLevels=PPPPP]", points },
				buf.toString().split("\\r?\\n"));
	}
}
