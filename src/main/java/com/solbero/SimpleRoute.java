/*
 * A straight path from p1 to p2 with a distance that is stored as given and never computed from
 * the points. getStart and getEnd return the same fields as getP1 and getP2; RouteConnection uses
 * them to rebuild a reversed segment.
 */
package com.solbero;

import com.solbero.json.JSONable;

import java.io.Serializable;

/**
 * This class represents a simple route, that is, a two points straight path. It has a starting and an
 * ending point.
 *
 */
public class SimpleRoute implements Serializable, JSONable, BasicRoute {

  private static final long serialVersionUID = -6574473539378564610L;

  private GeoPoint p1 = null, p2 = null;

  /**
   * Stays 0 when the empty or the two-argument constructor is used.
   */
  private double distance = 0D;

  public SimpleRoute() {

  }

  public SimpleRoute(GeoPoint p1, GeoPoint p2) {
    this.p1 = p1;
    this.p2 = p2;
  }

  public SimpleRoute(GeoPoint p1, GeoPoint p2, double distance) {
    this.p1 = p1;
    this.p2 = p2;
    this.distance = distance;
  }

  @Override
  public String toString() {
    return "SimpleRoute [p1=" + p1 + ", p2=" + p2 + ", distance=" + distance + "]";
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    long temp;
    // Uses the same fields as equals, so routes that are equal hash alike. GeoPoint inherits
    // Object's hashCode, so each point adds an identity-based hash.
    temp = Double.doubleToLongBits(distance);
    result = prime * result + (int)(temp ^ (temp >>> 32));
    result = prime * result + ((p1 == null) ? 0 : p1.hashCode());
    result = prime * result + ((p2 == null) ? 0 : p2.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if(this == obj)
      return true;
    if(obj == null)
      return false;
    if(getClass() != obj.getClass())
      return false;
    SimpleRoute other = (SimpleRoute)obj;
    // Distances compare by bit pattern, so NaN matches NaN while 0.0 and -0.0 differ. Points match
    // only when they are the same instance, since GeoPoint keeps Object's equals. Two routes
    // between the same coordinates held in separate GeoPoint objects are therefore unequal.
    if(Double.doubleToLongBits(distance) != Double.doubleToLongBits(other.distance))
      return false;
    if(p1 == null) {
      if(other.p1 != null)
        return false;
    } else if(!p1.equals(other.p1))
      return false;
    if(p2 == null) {
      if(other.p2 != null)
        return false;
    } else if(!p2.equals(other.p2))
      return false;
    return true;
  }

  public final GeoPoint getP1() {
    return p1;
  }

  public void setP1(GeoPoint p1) {
    this.p1 = p1;
  }

  public final GeoPoint getP2() {
    return p2;
  }

  public void setP2(GeoPoint p2) {
    this.p2 = p2;
  }

  public double getDistance() {
    return distance;
  }

  public void setDistance(double distance) {
    this.distance = distance;
  }

  @Override
  public String toJSONString() {
    return toJSONStringBuilder().toString();
  }

  @Override
  public StringBuilder toJSONStringBuilder() {
    // The distance is left out of the JSON. Both points must be non-null, or p1.toJSONString or
    // p2.toJSONString throws a NullPointerException.
    return new StringBuilder(256).append(
        "{\n").append("\"startPoint\":").append(p1.toJSONString()).append(",\n").append("\"endPoint\":").append(p2.toJSONString())
        .append(
            "\n")
        .append("}");
  }

  @Override
  public GeoPoint getStart() {
    return p1;
  }

  @Override
  public GeoPoint getEnd() {
    return p2;
  }
}
