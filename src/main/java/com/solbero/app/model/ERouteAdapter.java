/*
 * Wraps an IERoute and adds point-list behaviour on top of it, passing every plain route field
 * read or write straight through to the wrapped object, so changes show up there too. The
 * constructor turns each of the two encoded strings into a decoded path with
 * GeoOperationUtils.decodeRoute, splits that into coordinate pairs with decodeGPolyline, and fills
 * one GeoPoint list per path. Distances, end points and the circuit test then work only on those
 * lists, and the decoded strings and distances are cached in fields after first use. Points are
 * built once, so later changes to the wrapped encoded strings do not reach the lists.
 */
package com.solbero.app.model;

import com.solbero.GeoOperationsImpl;
import com.solbero.GeoPoint;
import com.solbero.IComplexRoute;
import com.solbero.util.GeoOperationUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public final class ERouteAdapter implements IComplexRoute {

	private static final long serialVersionUID = 8330229120882729927L;
	
	/**
	 * Receives every IERoute call; the adapter keeps no copy of these values.
	 */
	private final IERoute eroute;
	/**
	 * Point lists for the first and second path, filled by the constructor and by addPoint or
	 * addPoint2; getRoute and getRoute2 hand out these same lists, so edits through them change
	 * this object's state.
	 */
	private List<GeoPoint> route = null;
	private List<GeoPoint> route2 = null;
	/**
	 * Cached path lengths; a value of 0 or less means not yet computed, so the sum is taken again
	 * on the next call.
	 */
	private double distance = 0D;
	private double distance2 = 0D;
	/**
	 * Cached results of decodeRoute; null means not yet decoded.
	 */
	private String encodedPath = null;
	private String encodedPath2 = null;

	/**
	 * Order matters here: the field initializers have already set the caches to null, and
	 * getEncodedPath and getEncodedPath2 fill them before the loops run. A null route throws
	 * NullPointerException at the first getEncodedPath call. Each decoded entry yields one point
	 * from its first two values.
	 */
	public ERouteAdapter(IERoute route) {
		this.eroute = route;
		this.route = new ArrayList<GeoPoint>();
		this.route2 = new ArrayList<GeoPoint>();
		List<Double[]> path = GeoOperationUtils.decodeGPolyline(getEncodedPath());
		List<Double[]> path2 = GeoOperationUtils.decodeGPolyline(getEncodedPath2());
		for(int i = 0; i < path.size(); i++) {
			Double[] curr = path.get(i);
			addPoint(new GeoPoint(curr[0].doubleValue(), curr[1].doubleValue()));
		}
		// The if governs the whole loop, so a blank second path leaves route2 empty even though it
		// was decoded above.
		if(!StringUtils.isBlank(getEncodedPath2()))
		for(int i = 0; i < path2.size(); i++) {
			Double[] curr = path2.get(i);
			addPoint2(new GeoPoint(curr[0].doubleValue(), curr[1].doubleValue()));
		}
	}
	
	/* (non-Javadoc)
	 * @see com.solbero.app.model.IERoute#getUrl()
	 */
	@Override
	public String getUrl() {
		return eroute.getUrl();
	}

	/* (non-Javadoc)
	 * @see com.solbero.app.model.IERoute#setUrl(java.lang.String)
	 */
	@Override
	public void setUrl(String url) {
		eroute.setUrl(url);
	}

	/* (non-Javadoc)
	 * @see com.solbero.app.model.IERoute#getEncodedLevels()
	 */
	@Override
	public String getEncodedLevels() {
		return eroute.getEncodedLevels();
	}

	/* (non-Javadoc)
	 * @see com.solbero.app.model.IERoute#setEncodedLevels(java.lang.String)
	 */
	@Override
	public void setEncodedLevels(String encodedLevels) {
		eroute.setEncodedLevels(encodedLevels);
	}

	/* (non-Javadoc)
	 * @see com.solbero.app.model.IERoute#getSchedule()
	 */
	@Override
	public String getSchedule() {
		return eroute.getSchedule();
	}

	/* (non-Javadoc)
	 * @see com.solbero.app.model.IERoute#setSchedule(java.lang.String)
	 */
	@Override
	public void setSchedule(String schedule) {
		eroute.setSchedule(schedule);
	}

	/* (non-Javadoc)
	 * @see com.solbero.app.model.IERoute#getWpPageId()
	 */
	@Override
	public int getWpPageId() {
		return eroute.getWpPageId();
	}

	/* (non-Javadoc)
	 * @see com.solbero.app.model.IERoute#setWpPageId(int)
	 */
	@Override
	public void setWpPageId(int wpPageId) {
		eroute.setWpPageId(wpPageId);
	}

	/* (non-Javadoc)
	 * @see com.solbero.app.model.IERoute#isActive()
	 */
	@Override
	public boolean isActive() {
		return eroute.isActive();
	}

	/* (non-Javadoc)
	 * @see com.solbero.app.model.IERoute#setActive(boolean)
	 */
	@Override
	public void setActive(boolean active) {
		eroute.setActive(active);
	}

	/* (non-Javadoc)
	 * @see com.solbero.app.model.IERoute#getName()
	 */
	@Override
	public String getName() {
		return eroute.getName();
	}

	/* (non-Javadoc)
	 * @see com.solbero.app.model.IERoute#setName(java.lang.String)
	 */
	@Override
	public void setName(String name) {
		eroute.setName(name);
	}

	/* (non-Javadoc)
	 * @see com.solbero.app.model.IERoute#getDesc()
	 */
	@Override
	public String getDesc() {
		return eroute.getDesc();
	}

	/* (non-Javadoc)
	 * @see com.solbero.app.model.IERoute#setDesc(java.lang.String)
	 */
	@Override
	public void setDesc(String desc) {
		eroute.setDesc(desc);
	}

	/* (non-Javadoc)
	 * @see com.solbero.app.model.IERoute#getId()
	 */
	@Override
	public int getId() {
		return eroute.getId();
	}

	/* (non-Javadoc)
	 * @see com.solbero.app.model.IERoute#setId(int)
	 */
	@Override
	public void setId(int id) {
		eroute.setId(id);
	}

	/* (non-Javadoc)
	 * @see com.solbero.app.model.IERoute#getShortname()
	 */
	@Override
	public String getShortname() {
		return eroute.getShortname();
	}

	/* (non-Javadoc)
	 * @see com.solbero.app.model.IERoute#setShortname(java.lang.String)
	 */
	@Override
	public void setShortname(String shortname) {
		eroute.setShortname(shortname);
	}

	@Override
	public String toJSONString() {
		return toJSONStringBuilder().toString();
	}

	@Override
	public StringBuilder toJSONStringBuilder() {
		// id is written in quotes, as a string. Levels, active, wpPageId and cityId are left out,
		// and a null value appears as the text null inside quotes. Texts are escaped for JSON.
		// 2048 is only the initial capacity.
		return new StringBuilder(2048).append("{\"id\":\n\"").append(getId())
		.append("\",\n\"encodedB64\":\n\"").append(eroute.getEncodedB64())
		.append("\",\n\"encodedB64_2\":\n\"").append(eroute.getEncodedB64_2())
		.append("\",\n\"name\":\n\"").append(StringEscapeUtils.escapeJson(getName()))
		.append("\",\n\"desc\":\n\"").append(StringEscapeUtils.escapeJson(getDesc()))
		.append("\",\n\"shortname\":\n\"").append(StringEscapeUtils.escapeJson(getShortname()))
		.append("\",\n\"schedule\":\n\"").append(StringEscapeUtils.escapeJson(getSchedule()))
		.append("\",\n\"url\":\n\"").append(StringEscapeUtils.escapeJson(getUrl())).append("\"\n}");
	}

	@Override
	public String getEncodedLevels2() {
		return eroute.getEncodedLevels2();
	}

	@Override
	public void setEncodedLevels2(String encodedLevels2) {
		eroute.setEncodedLevels2(encodedLevels2);
	}

	@Override
	public int getCityId() {
		return eroute.getCityId();
	}

	@Override
	public void setCityId(int cityId) {
		eroute.setCityId(cityId);
	}

	@Override
	public final boolean addPoint(GeoPoint point) {
		// A positive cached distance is kept, so points added after the first getDistance call do
		// not change it.
		return route.add(point);
	}

	@Override
	public boolean addPoint2(GeoPoint point) {
		return route2.add(point);
	}

	@Override
	public double getDistance() {
		return calculateTotalDistance();
	}
	
	@Override
	public double getDistance2() {
		return calculateTotalDistance2();
	}

	@Override
	public String getEncodedPath() {
		// The first call stores the decodeRoute result and later calls reuse it; if decodeRoute
		// returns null the decode is repeated on each call.
		if(encodedPath == null) {
			encodedPath = GeoOperationUtils.decodeRoute(eroute.getEncodedB64());
		}
		return encodedPath;
	}

	@Override
	public String getEncodedPath2() {
		if(encodedPath2 == null) {
			encodedPath2 = GeoOperationUtils.decodeRoute(eroute.getEncodedB64_2());
		}
		return encodedPath2;
	}

	@Override
	public String getEncodedPath2B64() {
		return eroute.getEncodedB64_2();
	}

	@Override
	public String getEncodedPathB64() {
		return eroute.getEncodedB64();
	}

	@Override
	public GeoPoint getFinalGeoPoint() {
		// Returns null for an empty list rather than throwing.
		if(route.size() > 0)
			return route.get(route.size() - 1);
		return null;
	}
	
	@Override
	public GeoPoint getFinalGeoPoint2() {
		if(route2.size() > 0)
			return route2.get(route2.size() - 1);
		return null;	
	}

	@Override
	public GeoPoint getInitialGeoPoint() {
		if(route.size() > 0)
			return route.get(0);
		return null;
	}
	
	@Override
	public GeoPoint getInitialGeoPoint2() {
		if(route2.size() > 0)
			return route2.get(0);
		return null;
	}

	@Override
	public int getNumberOfPoints() {
		return route.size();
	}
	
	@Override
	public int getNumberOfPoints2() {
		return route2.size();
	}

	@Override
	public GeoPoint getPoint(int pos) {
		// pos must be from 0 to getNumberOfPoints()-1, otherwise the list throws
		// IndexOutOfBoundsException.
		return route.get(pos);
	}
	
	@Override
	public GeoPoint getPoint2(int pos) {
		return route2.get(pos);
	}

	@Override
	public List<GeoPoint> getRoute() {
		return this.route;
	}
	
	@Override
	public List<GeoPoint> getRoute2() {
		return this.route2;
	}

	@Override
	public boolean isACircuit() {
		// Compares the first and last point with GeoOperationsImpl.geodistance against the 0.02
		// limit; the list must hold at least one point, as get(0) on an empty list throws
		// IndexOutOfBoundsException.
		return GeoOperationsImpl.geodistance(route.get(0), route.get(route.size() - 1)) < 0.02;
	}
	
	@Override
	public boolean isACircuit2() {
		return GeoOperationsImpl.geodistance(route2.get(0), route2.get(route2.size() - 1)) < 0.02;
	}

	@Override
	public void setEncodedPath(String encodedPath) {
		// Sets the value only while the cache is still null; unless decodeRoute returned null in
		// the constructor this has no effect, and it never rebuilds the point list.
		if(this.encodedPath == null) {
			this.encodedPath = encodedPath;
		}
	}

	@Override
	public void setEncodedPath2(String encodedPath2) {
		if(this.encodedPath2 == null) {
			this.encodedPath2 = encodedPath2;
		}
	}

	private double calculateTotalDistance() {
		if(distance <= 0d) {
			double total = 0D;
			// Sums each consecutive segment, so points A, B, C give A.distance(B) + B.distance(C);
			// with fewer than two points the loop does not run and the total is 0.
			for(int i = 0; i < route.size() - 1; i++) {
				total += route.get(i).distance(route.get(i + 1));
			}
			distance = total;
		}
		return distance;
	}
	
	private double calculateTotalDistance2() {
		// Same rule as the first path, applied to route2.
		if(distance2 <= 0d) {
			double total = 0D;
			for(int i = 0; i < route2.size() - 1; i++) {
				total += route2.get(i).distance(route2.get(i + 1));
			}
			distance2 = total;
		}
		return distance2;
	}

	@Override
	public GeoPoint getStart() {
		return null;
	}

	@Override
	public GeoPoint getEnd() {
		return null;
	}

}
