package com.solbero;

/**
 * Generic interface to represent a route.
 *
 */
public interface Route {
}
