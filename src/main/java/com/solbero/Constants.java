package com.solbero;

/**
 * Constants shared by the route classes.
 */
public interface Constants {
}
