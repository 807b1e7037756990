package com.solbero;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Provides some geometric operations with geopoints and segments.
 * This class is ThreadSafe.
 *
 */
public class GeoOperationsImpl implements GeoConstants {

  /**
   * When true, nothing in this class reads this flag.
   */
  private static final boolean DEBUG = false;

  /* No instances allowed */
  private GeoOperationsImpl() {
  }

  /**
   * @return Distance in KM from point P3(x3, y3) to line segment P1(x1, y1) P2(x2, y2).
   */
  public static final Double distanceToSegment(double x3, double y3, double x1, double y1, double x2, double y2) {
    GeoPoint p3 = new GeoPoint(x3, y3);
    return distanceToSegment(new GeoPoint(x1, y1), new GeoPoint(x2, y2), p3);
  }

  /**
   * @return Distance in KM from point P3(x3, y3) to line segment P1(x1, y1) P2(x2, y2).
   */
  public static final Double geodistanceToSegment(double x3, double y3, double x1, double y1, double x2, double y2) {
    GeoPoint p3 = new GeoPoint(x3, y3);
    return geodistanceToSegment(new GeoPoint(x1, y1), new GeoPoint(x2, y2), p3);
  }

  /**
   * @return Distance in KM from point p3 to line segment p1 p2
   */
  public static final Double distanceToSegment(GeoPoint p1, GeoPoint p2, GeoPoint p3) {
    double dx = p2.getX() - p1.getX();
    double dy = p2.getY() - p1.getY();

    if ((dx == 0) && (dy == 0)) {
      /* It's a point not a line segment. */
      return p1.distance(p3);
    }

    /* Calculate the t that minimizes the distance. */
    double t = ((p3.getX() - p1.getX()) * dx + (p3.getY() - p1.getY()) * dy) / (dx * dx + dy * dy);

    /* See if this represents one of the segment's end points or a point in the middle. */
    GeoPoint closestPoint = null;
    // Same clamping as closestPointToSegment; the final distance is measured with
    // GeoPoint.distance.
    if (t < 0) {
      closestPoint = p1;
    } else if (t > 1) {
      closestPoint = p2;
    } else {
      closestPoint = new GeoPoint(p1.getX() + t * dx, p1.getY() + t * dy);
    }

    return closestPoint.distance(p3);
  }

  /**
   * @return Distance in KM from point p3 to line segment p1 p2
   */
  public static final Double geodistanceToSegment(GeoPoint p1, GeoPoint p2, GeoPoint p3) {

    // Same result as distanceToSegment, but the distance is taken through geodistance.
    return geodistance(closestPointToSegment(p1, p2, p3), p3);
  }

  /**
   * Returns the point of segment p1-p2 nearest to p3, or p1 when the segment has zero length.
   * Endpoints are returned as the same instances.
   */
  public static final GeoPoint closestPointToSegment(GeoPoint p1, GeoPoint p2, GeoPoint p3) {
    double dx = p2.getX() - p1.getX();
    double dy = p2.getY() - p1.getY();

    if ((dx == 0) && (dy == 0)) {
      /* It's a point not a line segment. */
      return p1;
    }

    /* Calculate the t that minimizes the distance. */
    double t = ((p3.getX() - p1.getX()) * dx + (p3.getY() - p1.getY()) * dy) / (dx * dx + dy * dy);

    /* See if this represents one of the segment's end points or a point in the middle. */
    GeoPoint closestPoint = null;
    // t is p3's projection in raw degree coordinates, so the search is planar and only later
    // distances are spherical. Clamping t to [0,1] keeps the result on the segment. Example:
    // p1=(0,0), p2=(0,2), p3=(1,1) gives t=2/4=0.5 and the point (0,1).
    if (t < 0) {
      closestPoint = p1;
    } else if (t > 1) {
      closestPoint = p2;
    } else {
      closestPoint = new GeoPoint(p1.getX() + t * dx, p1.getY() + t * dy);
    }

    return closestPoint;
  }

  /**
   * Haversine great-circle distance in km on a sphere of radius 6371; x is read as latitude, y as
   * longitude. One degree of latitude gives about 6371*π/180 ≈ 111.2 km.
   */
  public static final Double geodistance(GeoPoint p1, GeoPoint p2) {
    double lat1 = p1.getX(), lat2 = p2.getX(), lon1 = p1.getY(), lon2 = p2.getY();
    double dLat = Math.toRadians(lat2 - lat1);
    double dLon = Math.toRadians(lon2 - lon1);

    double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
            * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

    double d = 6371 * c; // Distance in KM

    return d;
  }

/**
   * @return Bearing to move from loc to loc2
   */
  public static final Double[] bearing(GeoPoint p1, GeoPoint p2) {
    // Returns {bearing in radians, rhumb-line distance in km}. The bearing comes from atan2, lies
    // in [-π, π] and is measured from north.
    double lat1 = p1.getX(), lat2 = p2.getX(), lon1 = p1.getY(), lon2 = p2.getY();
    double dLon = Math.toRadians(lon2 - lon1);
    double dLat = Math.toRadians(lat2 - lat1);
    // Difference of Mercator-stretched latitudes, the north component of the rhumb line.
    double y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat2) / 2) / Math.tan(Math.PI / 4 + Math.toRadians(lat1) / 2));
    double x = dLat / y;

    // When both latitudes are equal, dLat and y are both 0 and 0/0 is NaN; the east-west case then
    // scales by cos(lat1) instead.
    if (Double.isNaN(x)) {
      x = Math.cos(Math.toRadians(lat1));
    }

    // if dLon over 180 take shorter rhumb across 180 meridian:
    if (Math.abs(dLon) > Math.PI) {
      // Example: a dLon of 200° becomes -160°, so the rhumb goes the short way round.
      dLon = dLon > 0 ? -(2 * Math.PI - dLon) : (2 * Math.PI + dLon);
    }

    double d = Math.sqrt((dLat * dLat) + (x * x * dLon * dLon)) * 6371; // Rhumb distance in km

    double b = Math.atan2(dLon, y);
    return new Double[]{b, d};
  }

  /**
   * Commonly known as intrack distance.
   *
   * IN KM!!
   *
   * @param p1 Start of segment
   * @param p2 Point to determine the alongTrack distance
   * @param p3 End of segment
   * @return Along track distance of p2 to p1 p3
   */
  public static final Double[] alongTrackDistance(GeoPoint p1, GeoPoint p2, GeoPoint p3) {
    // Returns {along-track, cross-track} in km. Distances are divided by 6371 to get angles in
    // radians and multiplied back. The bearings are the rhumb bearings from bearing().
    // In the formula's names, 3 is the point (p2 here) and 2 the segment's end (p3 here).
    double d13 = geodistance(p1, p2);
    double b13 = bearing(p1, p2)[0];
    double b12 = bearing(p1, p3)[0];

    double dXt = Math.asin(Math.sin(d13 / 6371) * Math.sin(b13 - b12)) * 6371;
    double dAt = Math.acos(Math.cos(d13 / 6371) / Math.cos(dXt / 6371)) * 6371; // Intrack distance
    return new Double[]{dAt, dXt};
  }

  private static final double DEFAULT_NEAR_ROUTES_THRESHOLD = 0.100D; // km

  /**
   * Finds all near routes to a given point with an specific threshold.
   * Meaning implied by near here is that the point is at a distance less
   * than <code>threshold</code> from the nearest point on any of the segments
   * that compose the route.
   *
   * @param p1 Point to locate near routes
   * @param routes Candidates to be near routes
   * @param threshold Threshold to be used to determine near routes
   * @return All routes having at least one segment closer than <i>threshold</i> to the point
   */
  public static final Map<Integer, IComplexRoute> getNearRoutes(GeoPoint p1, List<IComplexRoute> routes, double threshold) {
    // Capacity size/0.75+1 holds every route under the default load factor without rehashing, e.g.
    // 30 routes give 41.
    Map<Integer, IComplexRoute> nearRoutes = new HashMap<Integer, IComplexRoute>((int) (routes.size() / 0.75) + 1);
    for (Iterator<IComplexRoute> riter = routes.iterator(); riter.hasNext();) {
      IComplexRoute route = riter.next();
      boolean added = false;

      // Both point lists are checked. A list with fewer than two points contributes no segments.
      List<GeoPoint> aR = route.getRoute(),
              aR2 = route.getRoute2();
      int i;
      for (i = 0; i < (aR.size() - 1); i++) {
        GeoPoint q1 = aR.get(i);
        GeoPoint q2 = aR.get(i + 1);
        GeoPoint closePt = closestPointToSegment(q1, q2, p1);
        double dist = geodistance(closePt, p1);
        // Strictly less than threshold; one near segment is enough for the route to match.
        if (dist < threshold) {
          added = true;
          break;
        }
      }

      // check route 2
      int k;
      for (k = 0; k < (aR2.size() - 1); k++) {
        GeoPoint q1 = aR2.get(k);
        GeoPoint q2 = aR2.get(k + 1);
        GeoPoint closePt = closestPointToSegment(q1, q2, p1);
        double dist = geodistance(closePt, p1);
        if (dist < threshold) {
          added = true;
          break;
        }
      }
      if (added) {
        // Keyed by getId(), so a later route with the same id replaces an earlier one.
        nearRoutes.put(route.getId(), route);
      }
    }
    return nearRoutes;
  }

  public static final Map<Integer, IComplexRoute> getNearRoutes(GeoPoint pt, List<IComplexRoute> routes) {
    return getNearRoutes(pt, routes, DEFAULT_NEAR_ROUTES_THRESHOLD);
  }

  public static final SimpleRoute getClosestRouteToRoute(GeoPoint pt, List<GeoPoint> route) {
    PointAndDistance pd = getClosestPointAndDistanceToRoute(pt, route);
    // The closest point is null when route has fewer than two points.
    SimpleRoute closestRoute = new SimpleRoute(pt, pd.getClosestPoint(), pd.getDistance());

    return closestRoute;
  }

  public static final PointAndDistance getClosestPointAndDistanceToRoute(GeoPoint pt, List<GeoPoint> pts) {
    double distance, minDistance = Double.MAX_VALUE;
    GeoPoint closestPoint = null, q1q2Closest = null;
    int segId = -1;
    // Fewer than two points leaves a null point, Double.MAX_VALUE and index -1. Ties keep the
    // earliest segment because the comparison is strict.
    for (int i = 0; i < (pts.size() - 1); i++) {
      GeoPoint q1 = pts.get(i), q2 = pts.get(i + 1);
      q1q2Closest = closestPointToSegment(q1, q2, pt);
      distance = geodistance(q1q2Closest, pt).doubleValue();
      if (distance < minDistance) {
        minDistance = distance;
        closestPoint = q1q2Closest;
        // The index is that of the segment's first point: segment i joins pts[i] and pts[i+1].
        segId = i;
      }
    }
    return new PointAndDistance(closestPoint, minDistance, segId);
  }

  public static class PointAndDistance {

    private GeoPoint closestPoint;
    private double distance;
    private int index;

    public PointAndDistance(GeoPoint closestPoint, double distance, int index) {
      this.closestPoint = closestPoint;
      this.distance = distance;
      this.index = index;

    }

    public GeoPoint getClosestPoint() {
      return closestPoint;
    }

    public double getDistance() {
      return distance;
    }

    public int getIndex() {
      return index;
    }
  }

  /**
   * Keeps only the routes whose selected direction (given after "_" in the key) passes
   * closer than <code>threshold</code> to the point; the given map is modified.
   */
  public static final Map<String, IComplexRoute> getNearRoutes(GeoPoint pt, Map<String, IComplexRoute> routes, double threshold) {
    // The given map is changed in place. Removal goes through the iterator so the loop does not
    // hit ConcurrentModificationException.
    for(Iterator<Map.Entry<String, IComplexRoute>> iter = routes.entrySet().iterator(); iter.hasNext();) {
      Map.Entry<String, IComplexRoute> entry = iter.next();
      IComplexRoute route = entry.getValue();
      String desc = entry.getKey();
      // Keys must contain "_". The trimmed field after the first "_" picks the list: "1" for
      // getRoute, "2" for getRoute2.
      String routeNum = desc.split("_")[1].trim();
      List<GeoPoint> aR = null;
      if(routeNum.equals("1")) {
        aR = route.getRoute();
      } else if(routeNum.equals("2")) {
        aR = route.getRoute2();
      }
      boolean added = false;
      int i;
      for (i = 0; i < (aR.size() - 1); i++) {
        GeoPoint q1 = aR.get(i);
        GeoPoint q2 = aR.get(i + 1);
        GeoPoint closePt = closestPointToSegment(q1, q2, pt);
        double dist = geodistance(closePt, pt);
        if (dist < threshold) {
          added = true;
          break;
        }
      }
      if(!added) {
        iter.remove();
      }
    }
    return routes;
  }

  /**
   * @param r1 route to compare to another
   * @param r2 route to compare
   * @param thresholdDist get all routes closer than this threshold
   * @return The simple routes between both routes, sampled about every 0.1 km, shorter than thresholdDist
   */
  public static final List<SimpleRoute> getRoutesBetweenTwoRoutes(List<GeoPoint> r1, List<GeoPoint> r2,
          double thresholdDist) {
    List<SimpleRoute> nearPoints = new ArrayList<SimpleRoute>();

    double totalDistance = 0;
    // Lengths of r1 segments add up until 0.1 km is reached. Only the segment crossing that mark
    // is compared, then the count restarts. Example: lengths 0.04, 0.04, 0.04 compare only the
    // third (total 0.12).
    for (int i = 0; i < (r1.size() - 1); i++) {
      GeoPoint q1 = r1.get(i);
      GeoPoint q2 = r1.get(i + 1);
      double distq1q2 = geodistance(q1, q2);
      totalDistance += distq1q2;
      // Only compare segments once at least 0.1 km has been walked along each route
      if (totalDistance >= 0.1) {
        // The same sampling restarts along r2 for every compared r1 segment.
        double secondSegmentTotalDistance = 0;
        for (int j = 0; j < (r2.size() - 1); j++) {
          GeoPoint qp1 = r2.get(j);
          GeoPoint qp2 = r2.get(j + 1);
          double distqp1qp2 = geodistance(qp1, qp2);
          secondSegmentTotalDistance += distqp1qp2;
          if (secondSegmentTotalDistance >= 0.1) {
            // Calculate distance from each side
            List<SimpleRoute> distances = new ArrayList<SimpleRoute>(4);
            // SimpleRoute q1q2 qp1qp2 with distance from closest point
            GeoPoint closestPointQp1 = closestPointToSegment(q1, q2, qp1);
            // In every entry p1 lies on r1 and p2 on r2. Each compared pair adds up to four
            // entries, and these may repeat points.
            distances.add(new SimpleRoute(closestPointQp1, qp1, geodistance(closestPointQp1, qp1)));

            GeoPoint closestPointQp2 = closestPointToSegment(q1, q2, qp2);
            distances.add(new SimpleRoute(closestPointQp2, qp2, geodistance(closestPointQp2, qp2)));

            GeoPoint closestPointQ1 = closestPointToSegment(qp1, qp2, q1);
            distances.add(new SimpleRoute(q1, closestPointQ1, geodistance(q1, closestPointQ1)));

            GeoPoint closestPointQ2 = closestPointToSegment(qp1, qp2, q2);
            distances.add(new SimpleRoute(q2, closestPointQ2, geodistance(q2, closestPointQ2)));

            /* Keep those of the four distances within threshold */
            for (int k = 0; k < 4; k++) {
              if (distances.get(k).getDistance() < thresholdDist) {
                nearPoints.add(distances.get(k));
              }
            }
            secondSegmentTotalDistance = 0;
          }
        }
        totalDistance = 0;
      }
    }

    return nearPoints;
  }

  public static final SimpleRoute getClosestRouteBetweenTwoRoutes(List<GeoPoint> r1, List<GeoPoint> r2) {
    // Compares every segment pair, so cost grows with r1.size() * r2.size(). Routes with fewer
    // than two points return null points with Double.MAX_VALUE.
    double minDistance = Double.MAX_VALUE;
    GeoPoint p1 = null;
    GeoPoint p2 = null;
    for (int i = 0; i < (r1.size() - 1); i++) {
      GeoPoint q1 = r1.get(i);
      GeoPoint q2 = r1.get(i + 1);
      for (int j = 0; j < (r2.size() - 1); j++) {
        GeoPoint qp1 = r2.get(j);
        GeoPoint qp2 = r2.get(j + 1);
        // Calculate distance from each side
        List<Double> distances = new ArrayList<Double>(4);
        List<SimpleRoute> routes = new ArrayList<SimpleRoute>(4);
        // SimpleRoute q1q2 qp1qp2 with distance from closest point
        GeoPoint closestPointQp1 = closestPointToSegment(q1, q2, qp1);
        routes.add(new SimpleRoute(closestPointQp1, qp1));
        distances.add(geodistance(closestPointQp1, qp1));

        GeoPoint closestPointQp2 = closestPointToSegment(q1, q2, qp2);
        routes.add(new SimpleRoute(closestPointQp2, qp2));
        distances.add(geodistance(closestPointQp2, qp2));

        GeoPoint closestPointQ1 = closestPointToSegment(qp1, qp2, q1);
        // Unlike the first two entries, these put the r2 point first. The returned p1 and p2 are
        // therefore not always on r1 and r2 respectively.
        routes.add(new SimpleRoute(closestPointQ1, q1));
        distances.add(geodistance(closestPointQ1, q1));

        GeoPoint closestPointQ2 = closestPointToSegment(qp1, qp2, q2);
        routes.add(new SimpleRoute(closestPointQ2, q2));
        distances.add(geodistance(closestPointQ2, q2));
        for (int k = 0; k < distances.size(); k++) {
          Double d = distances.get(k);
          if (d.doubleValue() < minDistance) {
            minDistance = d.doubleValue();
            SimpleRoute sr = routes.get(k);
            p1 = sr.getP1();
            p2 = sr.getP2();
          }
        }
      }
    }

    return new SimpleRoute(p1, p2, minDistance);
  }

  /**
   * @param src origin point
   * @param route route direction to check for
   * @param dst destination point
   * @return true if the route is in the right direction, e.g. that dst is after src
   */
  public static boolean isRouteInTheRightDirection(GeoPoint src, List<GeoPoint> route, GeoPoint dst) {
    // Compares nearest-segment indexes. If both points fall on the same segment, the result is
    // false. Routes with fewer than two points give -1 for both, and so also false.
    PointAndDistance srcPandD =  getClosestPointAndDistanceToRoute(src,route);
    PointAndDistance dstPandD = getClosestPointAndDistanceToRoute(dst,route);
    return (srcPandD.getIndex() < dstPandD.getIndex());
  }


  public static void main(String[] args) {

  }
}
