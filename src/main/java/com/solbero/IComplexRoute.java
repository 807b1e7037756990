package com.solbero;

import com.solbero.json.JSONable;

import java.io.Serializable;
import java.util.List;

/**
 * Represents a complex route.
 * A complex route aggregates two lists of points and some other metadata.
 *
 * @see BasicRoute
 */
public interface IComplexRoute extends BasicRoute, JSONable, Serializable, Constants {
    /**
     * Gets the complex route as a list of points.
     *
     * @return The complex route as a list of points
     */
    public List<GeoPoint> getRoute();

    /**
     * Second list of points. GeoOperationsImpl.getNearRoutes checks it along with getRoute, and a
     * map key whose field after "_" is "2" selects it.
     */
    public List<GeoPoint> getRoute2();

    public boolean isACircuit();

    public boolean isACircuit2();

    public String getName();

    /**
     * Adds a point to this complex route
     * @param pt The point to add
     */
    public boolean addPoint(GeoPoint pt);

    public boolean addPoint2(GeoPoint pt);

    public void setDesc(String desc);

    public int getNumberOfPoints();

    public GeoPoint getFinalGeoPoint();

    public String getDesc();

    public String getEncodedPath();

    public int getNumberOfPoints2();

    public GeoPoint getFinalGeoPoint2();

    public double getDistance2();

    public String getSchedule();

    public String getShortname();

    public GeoPoint getInitialGeoPoint();

    public GeoPoint getInitialGeoPoint2();

    public double getDistance();

    public GeoPoint getPoint(int i);

    public GeoPoint getPoint2(int i);

    public void setEncodedPath(String encodedPath);

    /**
     * getNearRoutes uses this as its map key, so routes passed together need distinct ids.
     */
    public int getId();

    public void setId(int id);

    public void setName(String name);

    public void setShortname(String shortname);

    public boolean isActive();

    public void setActive(boolean active);

    public void setSchedule(String schedule);

    public String toJSONString();

    public StringBuilder toJSONStringBuilder();

    public String getUrl();

    public void setUrl(String url);

    public String getEncodedLevels();

    public void setEncodedLevels(String encodedLevels);

    public String getEncodedPathB64();

    public int getWpPageId();

    public void setWpPageId(int wpPageId);

    public int getCityId();

    public void setCityId(int cityId);

    public void setEncodedPath2(String encodedPath2);

    public void setEncodedLevels2(String encodedLevels2);

    public String getEncodedLevels2();

    public String getEncodedPath2B64();
    public String getEncodedPath2();
}
