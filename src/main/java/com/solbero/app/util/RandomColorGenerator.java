/*
 * Keeps one shared static array of random semi-transparent colours, 280 of them made at class
 * load, and regrows it only when more are asked for.
 */
package com.solbero.app.util;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RandomColorGenerator {
	
	public static final int DEFAULT_ALPHA = 180;
	public static final int DEFAULT_MAX = 240;
	public static final int DEFAULT_NUM_INIT_COLORS = 280;

	public static Integer[] colors = generateColorsArray(DEFAULT_NUM_INIT_COLORS);

	public static Integer[] generateColorsArray(int num) {
		// A request for at most the current length returns the whole existing array, which may be
		// longer than num; a larger request replaces it with num new colours.
		if (colors == null || num > colors.length) {
			Integer[] rndc = new Integer[num];
			
			for (int i = 0; i < rndc.length; i++) {
				rndc[i] = Color.argb(DEFAULT_ALPHA, getRnd(0,DEFAULT_MAX), getRnd(0,DEFAULT_MAX), getRnd(0,DEFAULT_MAX));
			}
			colors = rndc;
		}
		
		return colors;
	}
	
	private static int getRnd(int min, int max) {
		return min + (int) (Math.random() * ((max - min) + 1));
	}

    public static List<Integer> generateColorsList(int num) {
        return new ArrayList<>(Arrays.asList(generateColorsArray(num)));
    }
}
