package com.solbero;

/**
 * Constants shared by the geometry classes.
 */
public interface GeoConstants {
}
