/*
 * Sorts route connections ascending by getSr().getDistance(); equal distances, and any comparison
 * involving NaN, return 0.
 */
package com.solbero.util;

import com.solbero.RouteConnection;

import java.util.Comparator;

public class RouteConnectionDistanceComparator implements Comparator<RouteConnection>{

	@Override
	public int compare(RouteConnection r1, RouteConnection r2) {
		if(r1.getSr().getDistance()>r2.getSr().getDistance()){
			return 1;
		}else if(r1.getSr().getDistance()<r2.getSr().getDistance()){
			return -1;
		}
		return 0;
	}

}
