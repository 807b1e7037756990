/*
 * Builds encoded polylines, each a point string plus a per-point zoom-level string. dpEncode
 * simplifies a Track with Douglas-Peucker and records each kept point's distance. The private
 * createEncodings then writes the endpoints and kept points as delta, zigzag, 5-bit characters and
 * records the bounding box that getBounds returns, while encodeLevels maps the same distances to
 * levels through zoomLevelBreaks. The static createEncodings(Track, int, int) skips
 * simplification, samples points at a fixed stride and gives them all one level. The other static
 * methods parse text into Tracks.
 */
package com.solbero.util;

import com.solbero.GeoPoint;
import com.solbero.Polyline;

import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;

/** This class encodes a track into a Google maps encoded overlay. The encoding allows for a variable 
 *	number of zoom levels defined at construction time. Each zoom level can have different granularity, 
 *	the approach is to use the Douglas Peucker algorithm to remove points below a certain perpendicular
 *	offset.
 */

public class PolylineEncoder {

	private int numLevels = 18;
	private int zoomFactor = 2;
	private double verySmall = 0.00001;
	private boolean forceEndpoints = true;
	/**
	 * Entry i is verySmall * zoomFactor^(numLevels-i-1), decreasing to exactly verySmall at the
	 * last index; with the defaults, entry 0 is 1.31072 and entry 17 is 0.00001.
	 */
	private double[] zoomLevelBreaks;
	/**
	 * Replaced on each dpEncode call; null before the first.
	 */
	private HashMap<String, Double> bounds;

	public PolylineEncoder() {
		zoomLevelBreaks = new double[numLevels];
		for (int i = 0; i < numLevels; i++) {
			zoomLevelBreaks[i] = verySmall
					* Math.pow(zoomFactor, numLevels - i - 1);
		}
	}

	public PolylineEncoder(int numLevels, int zoomFactor, double verySmall,
			boolean forceEndpoints) {
		this.numLevels = numLevels;
		this.zoomFactor = zoomFactor;
		this.verySmall = verySmall;
		this.forceEndpoints = forceEndpoints;
		zoomLevelBreaks = new double[numLevels];
		for (int i = 0; i < numLevels; i++) {
			zoomLevelBreaks[i] = Math.pow(zoomFactor, numLevels - i - 1)
					* verySmall;
		}
	}

	public static void main(String[] args) {

		Track t = new Track();
		t.addTrackpoint(new GeoPoint(new Double("52.29834").doubleValue(),
				new Double("8.94328").doubleValue()));
		t.addTrackpoint(new GeoPoint(new Double("52.29767").doubleValue(),
				new Double("8.93614").doubleValue()));
		t.addTrackpoint(new GeoPoint(new Double("52.29322").doubleValue(),
				new Double("8.93301").doubleValue()));
		t.addTrackpoint(new GeoPoint(new Double("52.28938").doubleValue(),
				new Double("8.93036").doubleValue()));
		t.addTrackpoint(new GeoPoint(new Double("52.27014").doubleValue(),
				new Double("8.97475").doubleValue()));

		Polyline polyline = PolylineEncoder.createEncodings(t, 17, 1);
		System.out.println(polyline);
		System.out.println(polyline.getEncodedPoints());

	}

	/**
	 * Stack entries are index intervals. If the interior point farthest from the segment joining
	 * an interval's ends lies beyond verySmall, its distance is stored in dists and it splits the
	 * interval in two. Points left at 0 are dropped from the output, and absMaxDist ends as the
	 * largest distance computed. Tracks of two or fewer points keep only their endpoints.
	 */
	public HashMap<String, String> dpEncode(Track t) {

		Stack<int[]> stack = new Stack<int[]>();
		int start, end, i, maxLoc;
		double d, maxDist, absMaxDist;
		double[] dists = new double[t.getTrackpoints().size()];
		if (t.getTrackpoints().size() > 2) {
			stack.push(new int[] { 0, t.getTrackpoints().size() - 1 });
			maxLoc = 0;
			absMaxDist = 0;
			while (stack.size() > 0) {
				start = (stack.peek())[0];
				end = (stack.peek())[1];
				stack.pop();
				maxDist = 0;
				for (i = start + 1; i < end; i++) {
					d = distance(t.getTrackpoints().get(i), t.getTrackpoints()
							.get(start), t.getTrackpoints().get(end));
					if (d > maxDist) {
						maxDist = d;
						maxLoc = i;
						if (maxDist > absMaxDist) {
							absMaxDist = maxDist;
						}
					}
				}
				if (maxDist > verySmall) {
					dists[maxLoc] = maxDist;
					stack.push(new int[] { start, maxLoc });
					stack.push(new int[] { maxLoc, end });
				}

			}
		} else {
			absMaxDist = 0;
		}

		String encodedPoints = createEncodings(t.getTrackpoints(), dists);

		// This replaces every backslash character with two backslash
		// characters.
		encodedPoints = replace(encodedPoints, "\\", "\\\\");

		String encodedLevels = encodeLevels(t.getTrackpoints(), dists, absMaxDist);

		HashMap<String, String> encodings = new HashMap<String, String>();
		encodings.put("encodedPoints", encodedPoints);
		encodings.put("encodedLevels", encodedLevels);
		return encodings;
	}

	/**
	 * Literal, non-overlapping replacement scanning left to right; the pattern is not a regular
	 * expression, so replace("xaax", "a", "b") yields xbbx.
	 */
	public String replace(String str, String pattern, String replace) {
		int s = 0;
		int e = 0;
		StringBuffer result = new StringBuffer();

		if (str.equals("")) {
			return "";

		}

		while ((e = str.indexOf(pattern, s)) >= 0) {
			result.append(str.substring(s, e));
			result.append(replace);
			s = e + pattern.length();
		}
		result.append(str.substring(s));
		return result.toString();
	}

	/**
	 * Planar distance in degrees from p to segment p1-p2. u is p's projection as a fraction of the
	 * segment: at or below 0, p1 is nearest; at or above 1, p2 is. Example: p=(1,1), p1=(0,0),
	 * p2=(2,0) gives u=0.5 and distance 1. Equal endpoints would make u's denominator zero, so
	 * that case measures to p2.
	 */
	public double distance(GeoPoint p, GeoPoint p1, GeoPoint p2) {
		double dist;
		if (p1.getLat() == p2.getLat() && p1.getLon() == p2.getLon()) {
			dist = Math.sqrt((Math.pow(p2.getLat() - p.getLat(), 2))
					+ (Math.pow(p2.getLon() - p.getLon(), 2)));
		} else {
			double u = (((p.getLat() - p1.getLat()) * (p2.getLat() - p1
					.getLat())) + ((p.getLon() - p1.getLon()) * (p2.getLon() - p1
					.getLon())))
					/ ((Math.pow(p2.getLat() - p1.getLat(), 2)) + ((Math.pow(p2
							.getLon() - p1.getLon(), 2))));
			if (u <= 0) {
				dist = Math.sqrt((Math.pow(p.getLat() - p1.getLat(), 2))
						+ (Math.pow(p.getLon() - p1.getLon(), 2)));
			} else {
				if (u >= 1) {
					dist = Math.sqrt((Math.pow(p.getLat() - p2.getLat(), 2))
							+ (Math.pow(p.getLon() - p2.getLon(), 2)));
				} else {
					// the closest point is on the segment
					dist = Math.sqrt((Math.pow(p.getLat() - p1.getLat()
							- (u * (p2.getLat() - p1.getLat())), 2))
							+ (Math.pow(p.getLon() - p1.getLon()
									- (u * (p2.getLon() - p1.getLon())), 2)));
				}
			}

		}
		return dist;
	}

	/**
	 * Each line must hold lat and lon separated by a comma and exactly one space.
	 */
	public static Track pointsToTrack(String encString) {
		Track t = new Track();

		StringTokenizer st = new StringTokenizer(encString, "\n");

		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			String[] coords = token.split(", ");
			t.addTrackpoint(new GeoPoint((new Double(coords[0]))
					.doubleValue(), (new Double(coords[1])).doubleValue()));

		}

		return t;
	}

	/**
	 * KML tuples are lon,lat,alt and are reordered to latitude, longitude, altitude; each tuple
	 * needs three fields.
	 */
	public static Track kmlLineStringToTrack(String encString) {
		Track t = new Track();

		StringTokenizer st = new StringTokenizer(encString, " "); // KML
																	// co-ords
																	// are
																	// separated
																	// by space
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			String[] coords = token.split(",");
			t.addTrackpoint(new GeoPoint((new Double(coords[1]))
					.doubleValue(), (new Double(coords[0])).doubleValue(),
					(new Double(coords[2])).doubleValue()));
		}

		return t;
	}

	/**
	 * Field 0 is taken as longitude and field 1 as latitude; later fields are ignored, and each
	 * pair is printed.
	 */
	public static Track pointsAndAltitudeToTrack(String encString) {
		System.out.println("pointsAndAltitudeToTrack");
		Track t = new Track();

		StringTokenizer st = new StringTokenizer(encString, "\n");
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			String[] coords = token.split(",");
			t.addTrackpoint(new GeoPoint((new Double(coords[1]))
					.doubleValue(), (new Double(coords[0])).doubleValue()));
			System.out.println((new Double(coords[1])).toString() + ", "
					+ (new Double(coords[0])).toString());
		}

		return t;
	}

	/**
	 * Floors toward negative infinity: 0.000014 gives 1, and -0.000014 gives -2.
	 */
	private static int floor1e5(double coordinate) {
		return (int) Math.floor(coordinate * 1e5);
	}

	/**
	 * Zigzag folding puts the sign in the low bit: 1 becomes 2, -1 becomes 1, and -3 becomes 5.
	 */
	private static String encodeSignedNumber(int num) {
		int sgn_num = num << 1;
		if (num < 0) {
			sgn_num = ~(sgn_num);
		}
		return (encodeNumber(sgn_num));
	}

	/**
	 * Emits 5-bit groups low first, adding 0x20 to every group but the last and 63 to each.
	 * Example: 100 gives 4+32+63=99 (c), then 3+63=66 (B), so the result is cB.
	 */
	private static String encodeNumber(int num) {
		StringBuilder encodeString = new StringBuilder();

		while (num >= 0x20) {
			int nextValue = (0x20 | (num & 0x1f)) + 63;
			encodeString.append((char) (nextValue));
			num >>= 5;
		}
		num += 63;
		encodeString.append((char) (num));

		return encodeString.toString();
	}

	/**
	 * Endpoints get numLevels-1 under forceEndpoints, otherwise the level of the largest distance.
	 * Interior entries appear only where dists is non-zero, mirroring the points createEncodings
	 * emits, so a track of two or more points gets one level per emitted point. A larger distance
	 * never gives a lower level.
	 */
	private String encodeLevels(List<GeoPoint> points, double[] dists,
			double maxDist) {

		StringBuilder encodedLevelsBuffer = new StringBuilder();

		if (forceEndpoints) {
			encodedLevelsBuffer.append(encodeNumber(numLevels - 1));
		} else {
			encodedLevelsBuffer.append(encodeNumber(numLevels
					- computeLevel(maxDist) - 1));
		}

		for (int i = 1; i < points.size() - 1; ++i) {
			if (dists[i] != 0) {
				int level = numLevels - computeLevel(dists[i]) - 1;
				encodedLevelsBuffer.append(encodeNumber(level));
			}
		}
		if (forceEndpoints) {
			encodedLevelsBuffer.append(encodeNumber(numLevels - 1));
		} else {
			encodedLevelsBuffer.append(encodeNumber(numLevels
					- computeLevel(maxDist) - 1));
		}

		return encodedLevelsBuffer.toString();
	}

	/**
	 * Returns the first index whose break is at or below dd; the last break equals verySmall, so
	 * the loop ends in range. Example with the defaults: dd=0.001 passes 0.00128 at index 10 and
	 * stops at 0.00064 at index 11, giving level 18-11-1=6.
	 */
	private int computeLevel(double dd) {

		if (dd > verySmall) {
			int lev = 0;
			while (dd < zoomLevelBreaks[lev]) {
				lev++;
			}
			return lev;
		} else {
			return 0;
		}

	}

	/**
	 * Emits the first point, the last point and every point with a non-zero distance, each as its
	 * change from the previous emitted point. The previous values start at 0, so the first point
	 * is encoded as absolute. Bounds cover every point, including dropped ones.
	 */
	private String createEncodings(List<GeoPoint> trackPoints, double[] dists) {

		StringBuilder encodedPointsBuffer = new StringBuilder();

		// Using "maxlat" for the latitude of the northernmost point.
		// Using "maxlon" for the longitude of the easternmost point.
		// Using "minlat" for the latitude of the southernmost point.
		// Using "minlon" for the longitude of the westernmost point.
		HashMap<String, Double> bounds = new HashMap<String, Double>();

		double maxlat = 0.0d;
		double minlat = 0.0d;
		double maxlon = 0.0d;
		double minlon = 0.0d;

		int plat = 0;
		int plng = 0;

		for (int i = 0; i < trackPoints.size(); i++) {

			if (i == 0) {
				maxlat = trackPoints.get(i).getLat();
				minlat = maxlat;
				maxlon = trackPoints.get(i).getLon();
				minlon = maxlon;

			} else if (trackPoints.get(i).getLat() > maxlat) {
				maxlat = trackPoints.get(i).getLat();
			} else if (trackPoints.get(i).getLat() < minlat) {
				minlat = trackPoints.get(i).getLat();
			}

			if (trackPoints.get(i).getLon() > maxlon) {
				maxlon = trackPoints.get(i).getLon();
			} else if (trackPoints.get(i).getLon() < minlon) {
				minlon = trackPoints.get(i).getLon();
			}

			if (dists[i] != 0 || i == 0 || i == (trackPoints.size() - 1)) {

				GeoPoint trackPoint = trackPoints.get(i);

				int lat = floor1e5(trackPoint.getLat());
				int lng = floor1e5(trackPoint.getLon());

				int dlat = lat - plat;
				int dlng = lng - plng;

				plat = lat;
				plng = lng;

				encodedPointsBuffer.append(encodeSignedNumber(dlat));
				encodedPointsBuffer.append(encodeSignedNumber(dlng));
			}

		}

		bounds.put("maxlat", new Double(maxlat));

		bounds.put("minlat", new Double(minlat));

		bounds.put("maxlon", new Double(maxlon));

		bounds.put("minlon", new Double(minlon));

		setBounds(bounds);

		return encodedPointsBuffer.toString();
	}

	private void setBounds(HashMap<String, Double> bounds) {
		this.bounds = bounds;

	}

	/**
	 * Takes indices 0, step, 2*step and so on, so the last point is kept only if size-1 is a
	 * multiple of step: size 6 with step 2 encodes indices 0, 2 and 4. Every kept point gets the
	 * same level character; for example, 17 gives P.
	 */
	public static Polyline createEncodings(Track track, int level, int step) {

		HashMap<String, String> encodings = new HashMap<String, String>();

		StringBuilder encodedPointsBuffer = new StringBuilder();
		StringBuilder encodedLevelsBuffer = new StringBuilder();

		int plat = 0;
		int plng = 0;
		List<GeoPoint> trackPoints = track.getTrackpoints();
		int size = trackPoints.size();
		for (int i = 0; i < size; i += step) {

			GeoPoint trackPoint = trackPoints.get(i);

			int lat = floor1e5(trackPoint.getLat());
			int lng = floor1e5(trackPoint.getLon());

			int dlat = lat - plat;
			int dlng = lng - plng;

			plat = lat;
			plng = lng;

			encodedPointsBuffer.append(encodeSignedNumber(dlat));
			encodedPointsBuffer.append(encodeSignedNumber(dlng));
			
			encodedLevelsBuffer.append(encodeNumber(level));

		}

		encodings.put("encodedPoints", encodedPointsBuffer.toString());

		encodings.put("encodedLevels", encodedLevelsBuffer.toString());

		return new Polyline(encodedPointsBuffer.toString(),
				encodedLevelsBuffer.toString());
	}

	/**
	 * Keys are maxlat, minlat, maxlon and minlon.
	 */
	public HashMap<String, Double> getBounds() {
		return bounds;
	}

}
