package com.solbero;

import java.util.Collections;
import java.util.Map;

/**
 * This class links a point with a group of near routes.
 *
 */
public class PointAndNearRoutes {
    private Map<Integer, IComplexRoute> nearRoutesToPoint;

    private GeoPoint point;

    public PointAndNearRoutes(GeoPoint point, Map<Integer, IComplexRoute> nearRoutesToPoint) {
        // The map is stored as given, so later changes by the caller show through the view.
        this.nearRoutesToPoint = nearRoutesToPoint;
        this.point = point;
    }

    public GeoPoint getPoint() {
        return point;
    }

    /**
     * Provides an unmodifiable view of the near routes.
     *
     * @return An unmodifiable map of the near routes to this point, or null if there is none
     */
    public Map<Integer, IComplexRoute> getNearRoutesToPoint() {
        // A new unmodifiable wrapper is created on every call; null stays null.
        return nearRoutesToPoint == null ? null : Collections.unmodifiableMap(nearRoutesToPoint);
    }
}
