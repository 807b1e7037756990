/*
 * Declares an empty class with no fields or methods.
 */
package com.solbero.app.util;

public class MapUtils {
}
