/*
 * Carries an encoded point string and an encoded level string as one immutable pair, with a
 * toString that prints both.
 */
package com.solbero;

/**
 * An encoded polyline: its points and their zoom levels, as PolylineEncoder writes them.
 */
public class Polyline {

	private final String encodedPoints;
	private final String encodedLevels;

	public Polyline(String encodedPoints, String encodedLevels) {
		this.encodedPoints = encodedPoints;
		this.encodedLevels = encodedLevels;
	}

	public String getEncodedPoints() {
		return encodedPoints;
	}

	public String getEncodedLevels() {
		return encodedLevels;
	}

	@Override
	public String toString() {
		return "Polyline [encodedPoints=" + encodedPoints + ", encodedLevels=" + encodedLevels + "]";
	}
}
