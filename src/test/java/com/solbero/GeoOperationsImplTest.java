/*
 * Checks the spherical geometry of GeoOperationsImpl on small hand-built routes: point and segment
 * distances, projections, bearings, along-track offsets, links between two routes and direction
 * checks. Most routes come from line, a row of points along one latitude, so expected closest
 * points and segment indexes can be read off the longitudes. Distances are in kilometres.
 */
package com.solbero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.solbero.GeoOperationsImpl.PointAndDistance;

public class GeoOperationsImplTest {

	/**
	 * Arc length of one degree on a sphere of radius 6371 km, about 111.19 km.
	 */
	private static final double KM_PER_DEGREE = 6371 * Math.PI / 180;

	/** n points along latitude lat, from lon0 eastwards every step degrees. */
	static List<GeoPoint> line(double lat, double lon0, double step, int n) {
		List<GeoPoint> points = new ArrayList<GeoPoint>();
		for (int i = 0; i < n; i++) {
			points.add(new GeoPoint(lat, lon0 + i * step));
		}
		return points;
	}

	@Test
	public void distancesAreGreatCircleKm() {
		GeoPoint origin = new GeoPoint(0, 0);
		assertEquals(KM_PER_DEGREE, GeoOperationsImpl.geodistance(origin, new GeoPoint(1, 0)), 1e-9);
		assertEquals(KM_PER_DEGREE, origin.distance(new GeoPoint(0, 1)), 1e-9);
		// (0,3) lies one degree past the segment's end.
		assertEquals(KM_PER_DEGREE, GeoOperationsImpl.distanceToSegment(0, 3, 0, 0, 0, 2), 1e-9);
		// A segment of zero length measures to its one point.
		assertEquals(KM_PER_DEGREE, GeoOperationsImpl.distanceToSegment(1, 0, 0, 0, 0, 0), 1e-9);
		// (1,1) sits one degree north of the middle of the equatorial segment, so its distance is
		// one degree of arc.
		assertEquals(KM_PER_DEGREE, GeoOperationsImpl.geodistanceToSegment(1, 1, 0, 0, 0, 2), 1e-9);
	}

	@Test
	public void closestPointToSegmentProjectsAndClampsToTheEnds() {
		GeoPoint p1 = new GeoPoint(0, 0), p2 = new GeoPoint(0, 2);
		// (1,1) projects onto the equator at longitude 1, inside the segment. Points beyond either
		// end return that end object itself, and a zero-length segment returns p1.
		GeoPoint middle = GeoOperationsImpl.closestPointToSegment(p1, p2, new GeoPoint(1, 1));
		assertEquals(0, middle.getLat(), 1e-12);
		assertEquals(1, middle.getLon(), 1e-12);
		assertSame(p1, GeoOperationsImpl.closestPointToSegment(p1, p2, new GeoPoint(1, -1)));
		assertSame(p2, GeoOperationsImpl.closestPointToSegment(p1, p2, new GeoPoint(1, 3)));
		assertSame(p1, GeoOperationsImpl.closestPointToSegment(p1, p1, new GeoPoint(1, 1)));
	}

	@Test
	public void closestPointOnRouteGivesPointDistanceAndSegment() {
		List<GeoPoint> route = line(20.65, -103.40, 0.001, 4);
		GeoPoint pt = new GeoPoint(20.6505, -103.3975);
		// The points lie at longitudes -103.400, -103.399, -103.398 and -103.397, so -103.3975
		// falls on segment 2 and projects straight south onto it.
		PointAndDistance pd = GeoOperationsImpl.getClosestPointAndDistanceToRoute(pt, route);
		assertEquals(2, pd.getIndex());
		assertEquals(20.65, pd.getClosestPoint().getLat(), 1e-12);
		assertEquals(-103.3975, pd.getClosestPoint().getLon(), 1e-12);
		assertEquals(GeoOperationsImpl.geodistance(pd.getClosestPoint(), pt), pd.getDistance(), 1e-12);
		SimpleRoute sr = GeoOperationsImpl.getClosestRouteToRoute(pt, route);
		assertSame(pt, sr.getP1());
		assertEquals(pd.getDistance(), sr.getDistance(), 1e-12);
		// A shared vertex belongs to the earlier segment.
		assertEquals(1, GeoOperationsImpl.getClosestPointAndDistanceToRoute(route.get(2), route).getIndex());
	}

	@Test
	public void bearingIsFromNorthWithRhumbDistance() {
		GeoPoint origin = new GeoPoint(0, 0);
		// bearing returns the heading in radians from north, then the rhumb distance in km.
		Double[] north = GeoOperationsImpl.bearing(origin, new GeoPoint(1, 0));
		// Due east at 60 degrees north a degree of longitude is half as long.
		Double[] east = GeoOperationsImpl.bearing(new GeoPoint(60, 0), new GeoPoint(60, 1));
		assertEquals(0, north[0], 1e-12);
		assertEquals(KM_PER_DEGREE, north[1], 1e-9);
		assertEquals(Math.PI / 2, east[0], 1e-12);
		assertEquals(KM_PER_DEGREE / 2, east[1], 1e-9);
		// Across the antimeridian the rhumb goes the short way, still east.
		Double[] across = GeoOperationsImpl.bearing(new GeoPoint(0, 179), new GeoPoint(0, -179));
		assertEquals(Math.PI / 2, across[0], 1e-12);
		assertEquals(2 * KM_PER_DEGREE, across[1], 1e-9);
	}

	@Test
	public void alongTrackDistanceGivesAlongAndSignedCrossTrack() {
		GeoPoint start = new GeoPoint(0, 0), end = new GeoPoint(0, 2);
		// A point 0.1 degrees north of the middle of an eastward track lies about one degree along
		// it with a cross-track of minus 0.1 degrees; the point to the south gets a positive sign.
		Double[] north = GeoOperationsImpl.alongTrackDistance(start, new GeoPoint(0.1, 1), end);
		Double[] south = GeoOperationsImpl.alongTrackDistance(start, new GeoPoint(-0.1, 1), end);
		assertEquals(KM_PER_DEGREE, north[0], 1e-3);
		assertEquals(-0.1 * KM_PER_DEGREE, north[1], 1e-3);
		assertEquals(0.1 * KM_PER_DEGREE, south[1], 1e-3);
	}

	@Test
	public void routesBetweenTwoRoutesLinkR1ToR2WithinThreshold() {
		List<GeoPoint> r1 = line(20.65, -103.40, 0.001, 4);
		List<GeoPoint> r2 = line(20.6505, -103.40, 0.001, 4);
		// r2 runs parallel, 0.0005 degrees north, about 0.0556 km, so every link within 0.1 km
		// goes from a point on r1 to one on r2.
		List<SimpleRoute> links = GeoOperationsImpl.getRoutesBetweenTwoRoutes(r1, r2, 0.1);
		assertFalse(links.isEmpty());
		for (SimpleRoute link : links) {
			assertEquals(20.65, link.getP1().getLat(), 1e-12);
			assertEquals(20.6505, link.getP2().getLat(), 1e-12);
			assertEquals(GeoOperationsImpl.geodistance(link.getP1(), link.getP2()), link.getDistance(), 1e-12);
		}
		// The routes are about 56 m apart.
		assertTrue(GeoOperationsImpl.getRoutesBetweenTwoRoutes(r1, r2, 0.05).isEmpty());
	}

	@Test
	public void routesBetweenTwoRoutesSkipSegmentsBeforeEach100m() {
		// r1's 21 m segments are compared only once 100 m are walked (the fifth); r2 is 33 m
		// from the first.
		List<GeoPoint> r1 = line(20.65, -103.40, 0.0002, 6);
		// r2 runs north from r1's first point, so only r1's start lies within 50 m of it; the
		// fifth segment begins about 83 m east, some 90 m from r2's nearest point.
		List<GeoPoint> r2 = Arrays.asList(new GeoPoint(20.6503, -103.40), new GeoPoint(20.6603, -103.40));
		assertTrue(GeoOperationsImpl.getClosestRouteBetweenTwoRoutes(r1, r2).getDistance() < 0.05);
		assertTrue(GeoOperationsImpl.getRoutesBetweenTwoRoutes(r1, r2, 0.05).isEmpty());
	}

	@Test
	public void closestRouteBetweenTwoRoutesJoinsTheNearestPoints() {
		List<GeoPoint> r1 = line(20.65, -103.40, 0.001, 4);
		// r2 climbs along longitude -103.3985 and stops 0.0005 degrees short of r1, so the nearest
		// pair is r2's last point and its projection straight north onto r1.
		List<GeoPoint> r2 = Arrays.asList(new GeoPoint(20.64, -103.3985), new GeoPoint(20.6495, -103.3985));
		SimpleRoute sr = GeoOperationsImpl.getClosestRouteBetweenTwoRoutes(r1, r2);
		assertEquals(20.65, sr.getP1().getLat(), 1e-12);
		assertEquals(-103.3985, sr.getP1().getLon(), 1e-12);
		assertSame(r2.get(1), sr.getP2());
		assertEquals(GeoOperationsImpl.geodistance(sr.getP1(), sr.getP2()), sr.getDistance(), 1e-12);
	}

	@Test
	public void rightDirectionWhenDestinationLiesOnALaterSegment() {
		List<GeoPoint> route = line(20.65, -103.40, 0.001, 4);
		// All three points sit just north of the eastward route: first on segment 0 and last on
		// segment 2. The third point lies east of first but is still on segment 0, so it does not
		// count as the right direction.
		GeoPoint first = new GeoPoint(20.6501, -103.3995), last = new GeoPoint(20.6501, -103.3975);
		assertTrue(GeoOperationsImpl.isRouteInTheRightDirection(first, route, last));
		assertFalse(GeoOperationsImpl.isRouteInTheRightDirection(last, route, first));
		assertFalse(GeoOperationsImpl.isRouteInTheRightDirection(first, route, new GeoPoint(20.6501, -103.3992)));
	}
}
