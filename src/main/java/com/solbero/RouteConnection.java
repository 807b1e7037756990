/*
 * Links two routes through a SimpleRoute whose start and end are the joining points, together with
 * the id and direction value of the route on each side. invert reverses the segment, the ids and
 * the directions as one step.
 */
package com.solbero;

/**
 * Representation of a connection between two routes.
 *
 * IT IS NOT THREAD SAFE!!
 *
 */
public class RouteConnection {

  private long id;
  private SimpleRoute sr;
  private int startRouteId, endRouteId;
  private int startRouteDir, endRouteDir;
  private boolean swapped;


  public RouteConnection(long id, SimpleRoute sr, int startRouteId, int endRouteId,
                         int startRouteDir, int endRouteDir) {
    super();
    this.id = id;
    this.sr = sr;
    this.startRouteId = startRouteId;
    this.endRouteId = endRouteId;
    this.startRouteDir = startRouteDir;
    this.endRouteDir = endRouteDir;
  }

  /**
   * Swap pointers of this connection to be connected from end route to start route
   */
  public void invert() {
    // The three swaps run together so that the segment's start stays on the start route's side. sr
    // is replaced by a new object, so a SimpleRoute taken earlier from getSr keeps the old
    // orientation. A second call restores the first order, but swapped stays true.
    invertSR();
    invertStartAndEndRouteIds();
    invertStartAndEndRouteDirs();
    swapped = true;
  }

  private void invertSR() {
    sr = new SimpleRoute(this.sr.getEnd(), sr.getStart(), sr.getDistance());
  }

  private void invertStartAndEndRouteIds() {
    int tmp = startRouteId;
    startRouteId = endRouteId;
    endRouteId = tmp;
  }

  private void invertStartAndEndRouteDirs() {
    int tmp = endRouteDir;
    endRouteDir = startRouteDir;
    startRouteDir = tmp;
  }

  public GeoPoint getSRStartPoint() { return sr.getStart(); }
  public GeoPoint getSREndPoint() { return sr.getEnd(); }
  public SimpleRoute getSr() {
    return sr;
  }

  public int getStartRouteId() {
    return startRouteId;
  }

  public int getEndRouteId() {
    return endRouteId;
  }

  public int getStartRouteDir() {
    return startRouteDir;
  }

  public int getEndRouteDir() {
    return endRouteDir;
  }

  public long getId() {
    return id;
  }

  public boolean isSwapped() {
    return swapped;
  }
}
