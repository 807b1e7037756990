/*
 * Checked exception for route handling. Each constructor just passes its message and cause to
 * Exception, and toString adds nothing to the inherited form.
 */
package com.solbero;

/**
 * Thrown when managing basic routes
 *
 */
public class RouteException extends Exception {

  private static final long serialVersionUID = 6713907363540591103L;

  @Override
  public String toString() {
    return super.toString();
  }

  public RouteException() {
    super();
  }

  public RouteException(String s, Throwable ex) {
    super(s, ex);
  }

  public RouteException(String s) {
    super(s);
  }

  public RouteException(Throwable ex) {
    super(ex);
  }
}
