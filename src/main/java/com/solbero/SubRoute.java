/*
 * Cuts the stretch of a wrapped route's point list that lies between a given start and end point,
 * and encodes it as a polyline, separately for the route's first and second list. The three- and
 * four-argument constructors check their arguments and then run the search for one list or both.
 * Each search walks every segment of its list and keeps, for each point, the vertex after the
 * nearest segment. It then cuts the list between those two indices, or on a circuit wraps around
 * its end. The wrapped route is only read, and the start and end points are added to a copy.
 */
package com.solbero;

import com.solbero.util.GeoOperationUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * Part of another route between a start and an end point. It reads the wrapped route and turns the
 * matching stretch into an encoded polyline, which getEncodedPath and getEncodedPath2 hand on (null
 * when it was not computed, as for a SubRoute built from a route alone). Apart from these, getStart,
 * getEnd and the circuit checks, the interface methods throw UnsupportedOperationException.
 */
public class SubRoute implements IComplexRoute {

	/**
	 * Direction codes for the four-argument constructor: 1 computes only the path from getRoute(),
	 * 2 only the path from getRoute2(), and 3 computes both.
	 */
	public static final int DIRECTION_1 = 1;
	public static final int DIRECTION_2 = 2;
	public static final int DIRECTION_BOTH = 3;
	
	private static final String END_CANNOT_BE_NULL_MSG = "End parameter cannot be null.";
	private static final String START_CANNOT_BE_NULL_MSG = "Start parameter cannot be null.";
	/**
	 * A segment counts as near a point only when its distance, in whatever unit
	 * GeoOperationsImpl.geodistanceToSegment returns, is strictly below this value; no code in
	 * this class changes it.
	 */
	private static final double DEFAULT_NEAR_POINT_THRESHOLD = 0.4;
	private static final String ROUTE_CANNOT_BE_NULL_MSG = "Route parameter cannot be null.";

	/**
	 * Both stay null when the route-only constructor is used, so getStart and getEnd then return
	 * null.
	 */
	private GeoPoint startPoint = null;
	private GeoPoint endPoint = null;
	
	private double nearPointThreshold = DEFAULT_NEAR_POINT_THRESHOLD;
	
	private IComplexRoute route = null;
	
	/**
	 * Set only after a polyline has been built, so a search that ends with an empty string leaves
	 * its flag false.
	 */
	private boolean isNewEPCalculated = false;
	private boolean isNewEPCalculated2 = false;
	/**
	 * Stays null when its path was not requested or its search ended with an empty string, since
	 * that string is returned but never stored.
	 */
	private String encodedPath;
	private String encodedPath2;
	
	/**
	 * Being private, it keeps other classes from creating an instance with no route.
	 */
	private SubRoute () {
		
	}
	
	/**
	 * No search runs here, so both encoded paths and both points stay null.
	 */
	public SubRoute(IComplexRoute route) {
		Validate.notNull(route, ROUTE_CANNOT_BE_NULL_MSG);
		this.route = route;
	}
	
	/**
	 * Validate.notNull throws a NullPointerException with the given message, so a null argument
	 * stops construction before any search.
	 */
	public SubRoute(IComplexRoute route, GeoPoint startPoint, GeoPoint endPoint) {
		Validate.notNull(route, ROUTE_CANNOT_BE_NULL_MSG);
		Validate.notNull(startPoint, START_CANNOT_BE_NULL_MSG);
		Validate.notNull(endPoint, END_CANNOT_BE_NULL_MSG);
		this.route = route;
		this.startPoint = startPoint;
		this.endPoint = endPoint;
		calcNewEncodedPath();
		calcNewEncodedPath2();
	}
	
	/**
	 * For example, direction 0 or 4 fails the range check below, while 2 skips the first search
	 * entirely and leaves encodedPath null.
	 */
	public SubRoute(IComplexRoute route, GeoPoint startPoint, GeoPoint endPoint, int direction) {
		Validate.notNull(route, ROUTE_CANNOT_BE_NULL_MSG);
		Validate.notNull(startPoint, START_CANNOT_BE_NULL_MSG);
		Validate.notNull(endPoint, END_CANNOT_BE_NULL_MSG);
		if(direction < DIRECTION_1 || direction > DIRECTION_BOTH)
			throw new RuntimeException("Direction is not a valid value.");
		this.route = route;
		this.startPoint = startPoint;
		this.endPoint = endPoint;
		if(direction == DIRECTION_1 || direction == DIRECTION_BOTH)
			calcNewEncodedPath();
		if(direction == DIRECTION_2 || direction == DIRECTION_BOTH)
			calcNewEncodedPath2();
	}
	
	private String calcNewEncodedPath() {
		System.out.println("calcNewEncodedPath()");
		if(isNewEPCalculated == false) {
			GeoPoint sp = startPoint;
			GeoPoint ep = endPoint;
			// The wrapped list is never modified: sublists taken from it are copied before the end
			// points are added.
			List<GeoPoint> gpArray = route.getRoute();
			double minStartDistance = nearPointThreshold;
			double minEndDistance = nearPointThreshold;
			int sindex = -1;
			int eindex = -1;
			int foundStartPoint=0;
			int foundEndPoint=0;
			
	    	// Segment i joins points i and i+1, so a list with fewer than two points gives no
	    	// iterations, leaves both indices at -1, and ends with an empty string.
	    	for (int i = 0; i < gpArray.size()-1; i++) {

				GeoPoint tempsp = gpArray.get(i);
				GeoPoint tempep = gpArray.get(i+1);
				double startDistance = GeoOperationsImpl.geodistanceToSegment(tempsp, tempep, sp);
				// The strict comparison keeps the earliest of equal distances. For example, with
				// distances 0.3 at segment 0-1 and 0.1 at both 4-5 and 6-7, sindex ends as 5.
				if(startDistance < minStartDistance)
					if(foundStartPoint == 0){
						// An exact hit fixes the index. A start lying exactly on vertex 4 touches
						// segments 3-4 and 4-5, and the first gives sindex 4, which then stays 4
						// rather than becoming 5.
						if(startDistance == 0.0){
							// Both indices are the vertex after the nearest segment. For example, a
							// start nearest segment 2-3 gives sindex 3, and an end nearest segment
							// 7-8 gives eindex 8, so subList(3, 8) keeps points 3 to 7.
							sindex = i+1;
							minStartDistance = startDistance;
							foundStartPoint = 1;
						} else {
							sindex = i+1;
							minStartDistance = startDistance;
						}
					} 
				// The end point is tested against the same segment in the same pass, independently
				// of the start point.
				double endDistance = GeoOperationsImpl.geodistanceToSegment(tempsp, tempep, ep);
				if(endDistance < minEndDistance)
					if(foundEndPoint == 0){
						if(endDistance == 0.0){
							eindex = i+1;
							minEndDistance = endDistance;
							foundEndPoint = 1;
						} else {
							eindex = i+1;
							minEndDistance = endDistance;
						}
					} 
			}
			
			System.out.println("min sdistance: " + minStartDistance + " min edistance: " + minEndDistance);
			System.out.println("min sindex: " + sindex + " min eindex: " + eindex);

			if(minStartDistance == 0.0 && minEndDistance == 0.0)
				;
			else
				System.out.println();
			
			// This also covers the case where neither point is near the route (both -1), and a
			// start found after the end of a route that is no circuit. The cached flag is not set
			// here, so the next call searches again.
			if(sindex == eindex || (sindex > eindex && eindex != -1 && !route.isACircuit()))
				return "";
			else {
				// Outside the wrap-around case, a start index alone gives the vertices from sindex
				// to the last one, and an end index alone gives those from the first vertex up to,
				// but not including, eindex.
				List<GeoPoint> tempRoute;
				// Example of the wrap: with indices 0 to 9, sindex 7 and eindex 3, firstPart holds
				// 7 and 8 (index 9 is left out), lastPart holds 0, 1 and 2, giving 7, 8, 0, 1, 2.
				if(sindex > eindex && route.isACircuit()){
					// In circuits which their route goes from the end of the array to the start while passing through the first point.
					List<GeoPoint> firstPart = gpArray.subList(sindex, gpArray.size()-1);
					// Combined into a new list because two views of gpArray cannot be joined in
					// place.
					List<GeoPoint> lastPart = gpArray.subList(0, eindex);
					tempRoute = new ArrayList<GeoPoint>(firstPart);
					tempRoute.addAll(lastPart);
				} else {
					if(sindex != -1 && eindex != -1)
						tempRoute = gpArray.subList(sindex, eindex);
					else if (sindex != -1)
						tempRoute = gpArray.subList(sindex, gpArray.size());
					else if (eindex != -1)
						tempRoute = gpArray.subList(0, eindex);
					else
						tempRoute = gpArray;
				}
				// The given start and end points are added at the two ends, so the polyline begins
				// and ends at them rather than at the nearest route vertices. They go into a copy,
				// since a subList would add them to the wrapped route itself.
				tempRoute = new ArrayList<GeoPoint>(tempRoute);
				tempRoute.add(0, sp);
				tempRoute.add(tempRoute.size(), ep);
				encodedPath = GeoOperationUtils.generatePolylineFromRoute(tempRoute, 17, 1);
				// The flag is set only here, after a successful encoding, so a later call returns
				// the stored polyline without searching again.
				isNewEPCalculated = true;
				return encodedPath;
			}
		} else {
			// Returns the path stored by the earlier successful search.
			return encodedPath;
		}
	}
	
	/**
	 * This mirrors calcNewEncodedPath, but for the second path: it reads getRoute2(), asks
	 * isACircuit2() and caches into encodedPath2.
	 */
	private String calcNewEncodedPath2() {
		System.out.println("calcNewEncodedPath2()");
		if(isNewEPCalculated2 == false) {
			GeoPoint sp = startPoint;
			GeoPoint ep = endPoint;
			// Reads the second point list, so the two paths can cover different stretches for the
			// same start and end points.
			List<GeoPoint> gpArray = route.getRoute2();
			double minStartDistance = nearPointThreshold;
			double minEndDistance = nearPointThreshold;
			int sindex = -1;
			int eindex = -1;
			int foundStartPoint=0;
			int foundEndPoint=0;
			
	    	for (int i = 0; i < gpArray.size()-1; i++) {

				GeoPoint tempsp = gpArray.get(i);
				GeoPoint tempep = gpArray.get(i+1);
				double startDistance = GeoOperationsImpl.geodistanceToSegment(tempsp, tempep, sp);
				if(startDistance < minStartDistance)
					if(foundStartPoint == 0){
						if(startDistance == 0.0){
							sindex = i+1;
							minStartDistance = startDistance;
							foundStartPoint = 1;
						} else {
							sindex = i+1;
							minStartDistance = startDistance;
						}
					} 
				double endDistance = GeoOperationsImpl.geodistanceToSegment(tempsp, tempep, ep);
				if(endDistance < minEndDistance)
					if(foundEndPoint == 0){
						if(endDistance == 0.0){
							eindex = i+1;
							minEndDistance = endDistance;
							foundEndPoint = 1;
						} else {
							eindex = i+1;
							minEndDistance = endDistance;
						}
					} 
			}
			
			System.out.println("min sdistance: " + minStartDistance + " min edistance: " + minEndDistance);
			System.out.println("min sindex: " + sindex + " min eindex: " + eindex);

			if(minStartDistance == 0.0 && minEndDistance == 0.0)
				;
			else
				System.out.println();
			
			// Uses isACircuit2, so the second list's wrap-around decision is independent of the
			// first list's.
			if(sindex == eindex || (sindex > eindex && eindex != -1 && !route.isACircuit2()))
				return "";
			else {
				List<GeoPoint> tempRoute;
				if(sindex > eindex && route.isACircuit2()){
					// In circuits which their route goes from the end of the array to the start while passing through the first point.
					List<GeoPoint> firstPart = gpArray.subList(sindex, gpArray.size()-1);
					List<GeoPoint> lastPart = gpArray.subList(0, eindex);
					tempRoute = new ArrayList<GeoPoint>(firstPart);
					tempRoute.addAll(lastPart);
				} else {
					if(sindex != -1 && eindex != -1)
						tempRoute = gpArray.subList(sindex, eindex);
					else if (sindex != -1)
						tempRoute = gpArray.subList(sindex, gpArray.size());
					else if (eindex != -1)
						tempRoute = gpArray.subList(0, eindex);
					else
						tempRoute = gpArray;
				}
				tempRoute = new ArrayList<GeoPoint>(tempRoute);
				tempRoute.add(0, sp);
				tempRoute.add(tempRoute.size(), ep);
				// Writes only encodedPath2, leaving the first path and its flag untouched.
				encodedPath2 = GeoOperationUtils.generatePolylineFromRoute(tempRoute, 17, 1);
				isNewEPCalculated2 = true;
				return encodedPath2;
			}
		} else {
			return encodedPath2;
		}
	}
	
	@Override
	public String toJSONString() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public StringBuilder toJSONStringBuilder() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Returns the point given to the constructor, not the nearest vertex on the route.
	 */
	@Override
	public GeoPoint getStart() {
		return startPoint;
	}

	@Override
	public GeoPoint getEnd() {
		return endPoint;
	}

	@Override
	public boolean addPoint(GeoPoint gp) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean addPoint2(GeoPoint gp) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getDesc() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public double getDistance() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public double getDistance2() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getEncodedLevels() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getEncodedLevels2() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Returns only the stored value and never starts a search, so it reflects the direction chosen
	 * at construction.
	 */
	@Override
	public String getEncodedPath() {
		return encodedPath;
	}

	@Override
	public String getEncodedPath2() {
		return encodedPath2;
	}

	@Override
	public String getEncodedPath2B64() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getEncodedPathB64() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public GeoPoint getFinalGeoPoint() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public GeoPoint getFinalGeoPoint2() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int getId() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public GeoPoint getInitialGeoPoint() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public GeoPoint getInitialGeoPoint2() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getName() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int getNumberOfPoints() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int getNumberOfPoints2() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public GeoPoint getPoint(int i) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public GeoPoint getPoint2(int i) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Because this throws, a SubRoute cannot wrap another SubRoute: the constructor's search calls
	 * route.getRoute() and would fail with this exception.
	 */
	@Override
	public List<GeoPoint> getRoute() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Likewise, the second-list search over a wrapped SubRoute would fail here.
	 */
	@Override
	public List<GeoPoint> getRoute2() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getSchedule() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getShortname() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String getUrl() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int getWpPageId() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean isActive() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setActive(boolean bln) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setDesc(String string) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setEncodedLevels(String string) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setEncodedLevels2(String string) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * The encoded paths can therefore only be set by the constructors.
	 */
	@Override
	public void setEncodedPath(String string) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setEncodedPath2(String string) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setId(int i) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setName(String string) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setSchedule(String string) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setShortname(String string) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setUrl(String string) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setWpPageId(int i) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Answers for the whole wrapped route, not for the stretch kept here.
	 */
	@Override
	public boolean isACircuit() {
		return route.isACircuit();
	}

	/**
	 * Delegates in the same way for the second list, which calcNewEncodedPath2 also asks directly.
	 */
	@Override
	public boolean isACircuit2() {
		return route.isACircuit2();
	}

	@Override
	public void setCityId(int cityId) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int getCityId() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public static void main(String[] args) {
	}
	
}
