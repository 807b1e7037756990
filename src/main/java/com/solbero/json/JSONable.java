/*
 * Contract for objects that produce their JSON text as a builder or a string.
 */
package com.solbero.json;

public interface JSONable {

	public abstract StringBuilder toJSONStringBuilder();
	
	public abstract String toJSONString();
	
}
